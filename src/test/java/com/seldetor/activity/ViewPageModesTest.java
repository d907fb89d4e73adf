/*
 * Opens the viewer on the test document under different saved settings and checks what each
 * setting produces. It checks which page view class each page turning mode puts first in the root
 * view, and that a swipe or scroll in that mode reaches page 2. It also checks that night mode
 * darkens the drawn page and that the light theme colours the left side panel. Settings go into
 * the default shared preferences before the activity is built, and tearDown removes the three keys
 * again so the next test starts from defaults. The reflected reset of the settings singleton comes
 * before its context is assigned.
 */
package com.seldetor.activity;

import static com.seldetor.activity.ViewerDocument.texts;
import static com.seldetor.activity.ViewerDocument.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.seldetor.activity.viewfile.PDFViewHorizontal;
import com.seldetor.activity.viewfile.PDFViewReflow;
import com.seldetor.activity.viewfile.PDFViewVertical;
import com.seldetor.util.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import device.StartDevice;

/** The viewer's page turning modes, night mode and theme, chosen in the settings before a file opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-port-xhdpi")
public class ViewPageModesTest {

	private Application app;
	private File pdf;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The settings singleton outlives the application of the test before (one JVM for all
		// tests): it is pointed at this application's settings, as on a device that starts fresh.
		forgetSettings();
		AppPreferences.assignContext(app);
		StartDevice.bindServices(app);
		pdf = ViewerDocument.write(new File(app.getCacheDir(), "Order Guide.pdf"), "http://localhost:1/submit");
	}

	@After
	public void tearDown() {
		// commit writes synchronously, so the removal is done before the next test's setup runs.
		PreferenceManager.getDefaultSharedPreferences(app).edit().remove("preferences_page_turning")
				.remove("preferences_night_mode").remove("preferences_theme_view").commit();
	}

	private static void forgetSettings() throws Exception {
		// The private field is looked up by its name "pre"; if that field is renamed, this throws
		// NoSuchFieldException.
		Field pre = AppPreferences.class.getDeclaredField("pre");
		pre.setAccessible(true);
		pre.set(AppPreferences.INSTANCE, null);
	}

	private View open(String pageTurning, boolean night) throws Exception {
		// The values are committed before the activity is built, so they are in place when it
		// starts; the mode strings must match the values the settings store.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("preferences_page_turning", pageTurning)
				.putBoolean("preferences_night_mode", night).commit();
		return ViewerDocument.open(app, pdf).getWindow().getDecorView();
	}

	private static View pages(View screen) {
		// The first child of root_view is the page view, and its class shows which turning mode is
		// active.
		return ((ViewGroup) screen.findViewById(R.id.root_view)).getChildAt(0);
	}

	@Test
	public void horizontalTurnsToTheNextPageWithASwipeToTheLeft() throws Exception {
		View screen = open("Horizontal", false);
		assertTrue(pages(screen) instanceof PDFViewHorizontal);
		// With the xhdpi qualifier the screen is 822 by 1462 pixels, so this swipe runs from x 650
		// to x 100 across most of its width.
		swipe(screen, 650, 700, 100, 700);
		waitFor("page 2", () -> texts(screen).contains("2 of 3"));
	}

	@Test
	public void verticalTurnsToTheNextPageWithASwipeUp() throws Exception {
		View screen = open("Vertical", false);
		assertTrue(pages(screen) instanceof PDFViewVertical);
		// These are screen pixels again: from y 1300 up to y 200, most of the 1462-pixel height.
		swipe(screen, 400, 1300, 400, 200);
		waitFor("page 2", () -> texts(screen).contains("2 of 3"));
	}

	@Test
	public void continuousScrollsOnToTheNextPage() throws Exception {
		View screen = open("Continuous", false);
		assertTrue(pages(screen) instanceof PDFViewReflow);
		swipe(screen, 400, 1300, 400, 200);
		waitFor("page 2", () -> texts(screen).contains("2 of 3"));
	}

	@Test
	public void nightModeShowsThePageLightOnDark() throws Exception {
		View screen = open("Continuous", true);
		// the page's white turns dark, its black title light
		waitFor("a dark page", () -> pageColour(screen, 600, 1000) == Color.BLACK);
	}

	@Test
	public void lightThemeGivesTheSidePanelsTheLightColour() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("preferences_theme_view", "Light").commit();
		View screen = open("Continuous", false);
		// The left panel's background is expected to be a ColorDrawable; its colour is compared
		// with the theme's light background resource.
		assertEquals(app.getResources().getColor(R.color.theme_light_background),
				((ColorDrawable) screen.findViewById(R.id.scrollViewLeft).getBackground()).getColor());
	}

	private static int pageColour(View screen, int x, int y) {
		// Renders the whole decor view into an off-screen bitmap and reads one pixel; x and y are
		// screen pixels, not PDF points.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		return shot.getPixel(x, y);
	}

	/** A finger put down, moved quickly and lifted. */
	private static void swipe(View screen, float x, float y, float toX, float toY) {
		// Ten ACTION_MOVE events, each 10 ms after the last on the shadow clock, carry the finger
		// evenly from (x, y) to (toX, toY) in 100 ms. For example, x 650 to 100 moves by -55
		// pixels per step. The up event follows at the end point.
		long down = SystemClock.uptimeMillis();
		screen.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(10));
			screen.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
					x + (toX - x) * i / 10, y + (toY - y) * i / 10, 0));
		}
		screen.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, toY, 0));
		// Runs the tasks the gesture posted to the main looper before the caller starts waiting.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
