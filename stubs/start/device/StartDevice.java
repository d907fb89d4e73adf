/*
 * Stand-in for a device: starts the app under Robolectric the way Android would. It creates the
 * Application named in the manifest, launches the launcher activity (or, given -Dpdf=FILE, opens
 * that file with ACTION_VIEW as another app would), prints what the screen shows (action bar,
 * visible texts) and writes a PNG screenshot into the build folder. -Dlibrary=DIR first copies
 * the PDFs of DIR into the app's library folder, as a user would put them there. -Dtap=A|B|...
 * then taps, one after the other, the view, list row or menu item that shows each text (a row's
 * long press with "long:TEXT"; the back key with "back"), following the screens that the taps open.
 * Also "type:TEXT" types into the focused text field, "enter" is the keyboard's action key, and "at:X,Y", "hold:X,Y" and "drag:X1,Y1,X2,Y2"
 * touch the screen at those pixels (a tap, a long press, a finger moved from one point to another).
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.seldetor.config.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-port-xhdpi")
public class StartDevice {

	private static int shots;

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		System.out.println("== Application: " + context.getClass().getName());
		pushLibrary(System.getProperty("library", ""));
		bindServices(context);

		String pdf = System.getProperty("pdf", "");
		Intent intent;
		if (pdf.isEmpty()) {
			intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		} else {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(pdf).getAbsoluteFile()), "application/pdf");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
		}
		launch(context, intent, -1);
		show(top());
		for (String tap : System.getProperty("tap", "").split("\\|")) {
			if (tap.isEmpty())
				continue;
			System.out.println("== Tap: " + tap);
			tap(top(), tap);
			// Time passes between the user's steps, so delayed work (a drawer closing) is done.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			settle();
			follow(context);
			show(top());
		}
	}

	/** The app's activities, the one on the screen first, with the request code each was started for. */
	private static final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	private static final Deque<Integer> requests = new ArrayDeque<>();

	private static Activity top() {
		return stack.peek().get();
	}

	/** Starts what the screen started, and closes what finished, handing its result back as Android does. */
	private static void follow(Context context) throws Exception {
		while (true) {
			Activity activity = top();
			IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
			// A start for a result is also listed with the plain starts.
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				if (context.getPackageManager().resolveActivity(next, 0) == null
						|| !context.getPackageName().equals(context.getPackageManager().resolveActivity(next, 0).activityInfo.packageName)) {
					System.out.println("== Started outside the app (no such app on this device): " + next);
					continue;
				}
				stack.peek().pause().stop();
				launch(context, next, forResult != null ? forResult.requestCode : -1);
				continue;
			}
			if (activity.isFinishing() && stack.size() > 1) {
				ActivityController<? extends Activity> finished = stack.pop();
				int request = requests.pop();
				finished.pause().stop().destroy();
				if (request >= 0)
					shadowOf(top()).receiveResult(finished.getIntent(), shadowOf(activity).getResultCode(),
							shadowOf(activity).getResultIntent());
				stack.peek().restart().resume();
				settle();
				continue;
			}
			return;
		}
	}

	private static void launch(Context context, Intent intent, int request) throws Exception {
		ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
		if (info == null)
			throw new IllegalStateException("No activity of the app answers " + intent);
		System.out.println("== Intent " + intent + " -> " + info.activityInfo.name);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
		stack.push(Robolectric.buildActivity(activityClass, intent).setup());
		requests.push(request);
		// Time passes before the user's first step, so the work the start scheduled is done.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		settle();
		follow(context);
	}

	private static void tap(Activity activity, String label) {
		if (label.equals("back")) {
			activity.onBackPressed();
			return;
		}
		if (label.startsWith("type:")) {
			View focus = windows().get(0).findFocus();
			if (!(focus instanceof EditText))
				focus = firstEditText(windows().get(0));
			if (!(focus instanceof TextView))
				throw new IllegalStateException("No text field has the focus");
			((TextView) focus).setText(label.substring(5));
			return;
		}
		if (label.equals("enter")) {
			View focus = windows().get(0).findFocus();
			if (!(focus instanceof TextView))
				throw new IllegalStateException("No text field has the focus");
			int action = ((TextView) focus).getImeOptions() & EditorInfo.IME_MASK_ACTION;
			((TextView) focus).onEditorAction(action == EditorInfo.IME_ACTION_UNSPECIFIED ? EditorInfo.IME_ACTION_DONE : action);
			return;
		}
		if (label.startsWith("at:") || label.startsWith("hold:") || label.startsWith("drag:")) {
			String[] xy = label.substring(label.indexOf(':') + 1).split(",");
			float x = Float.parseFloat(xy[0]), y = Float.parseFloat(xy[1]);
			float toX = xy.length > 2 ? Float.parseFloat(xy[2]) : x, toY = xy.length > 2 ? Float.parseFloat(xy[3]) : y;
			touch(windows().get(0), x, y, toX, toY, label.startsWith("hold:") ? 1500 : 100);
			return;
		}
		boolean longPress = label.startsWith("long:");
		String text = longPress ? label.substring(5) : label;
		Menu menu = shadowOf(activity).getOptionsMenu();
		if (menu != null) {
			for (int i = 0; i < menu.size(); i++) {
				if (text.contentEquals(String.valueOf(menu.getItem(i).getTitle()))) {
					shadowOf(activity).clickMenuItem(menu.getItem(i).getItemId());
					return;
				}
			}
		}
		for (View root : windows()) {
			View view = find(root, text);
			if (view == null)
				continue;
			for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
				View parent = (View) child.getParent();
				if (child.hasOnClickListeners() && !longPress) {
					child.performClick();
					return;
				}
				if (parent instanceof AdapterView) {
					AdapterView<?> list = (AdapterView<?>) parent;
					int position = list.getPositionForView(child);
					if (longPress && list.getOnItemLongClickListener() != null)
						list.getOnItemLongClickListener().onItemLongClick(list, child, position, list.getItemIdAtPosition(position));
					else if (longPress)
						child.performLongClick();
					else
						list.performItemClick(child, position, list.getItemIdAtPosition(position));
					return;
				}
				if (child.isClickable() && !longPress) {
					child.performClick();
					return;
				}
			}
			if (longPress)
				view.performLongClick();
			else
				view.performClick();
			return;
		}
		throw new IllegalStateException("Nothing on the screen shows \"" + text + "\"");
	}

	/** A finger down at (x, y), moved in steps to (toX, toY) and lifted after the given time. */
	private static void touch(View window, float x, float y, float toX, float toY, long millis) {
		long down = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		int steps = 10;
		for (int i = 1; i <= steps; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(millis / steps));
			shadowOf(Looper.getMainLooper()).idle();
			window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
					x + (toX - x) * i / steps, y + (toY - y) * i / steps, 0));
		}
		window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, toY, 0));
	}

	/** The windows on the screen, the top one first: the activity, dialogs, popups. */
	private static List<View> windows() {
		WindowManagerGlobal global = WindowManagerGlobal.getInstance();
		List<View> windows = new ArrayList<>();
		for (String name : global.getViewRootNames())
			windows.add(0, global.getRootView(name));
		return windows;
	}

	private static EditText firstEditText(View view) {
		if (view instanceof EditText && view.isShown())
			return (EditText) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static View find(View view, String text) {
		if (!view.isShown())
			return null;
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
			return view;
		if (view.getContentDescription() != null && text.contentEquals(view.getContentDescription()))
			return view;
		if (view instanceof ViewGroup) {
			for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	public static void pushLibrary(String dir) throws Exception {
		if (dir.isEmpty())
			return;
		File library = new File(Global.DOCUMENTS_DIR);
		library.mkdirs();
		File[] files = new File(dir).listFiles();
		if (files == null)
			return;
		for (File file : files) {
			if (file.isFile()) {
				Files.copy(file.toPath(), new File(library, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
				System.out.println("== Put into the library: " + file.getName());
			}
		}
	}

	/** Android creates an app's own service when the app binds to it; Robolectric needs it handed in. */
	public static void bindServices(Context context) throws Exception {
		PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
		if (info.services == null)
			return;
		for (ServiceInfo service : info.services) {
			@SuppressWarnings("unchecked")
			Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(service.name);
			ComponentName name = new ComponentName(context, serviceClass);
			Service instance = Robolectric.buildService(serviceClass, new Intent().setComponent(name)).create().get();
			IBinder binder = instance.onBind(new Intent().setComponent(name));
			shadowOf((Application) context).setComponentNameAndServiceForBindService(name, binder);
		}
	}

	/** Lets the main looper and the app's background work (thumbnails, loading) finish. */
	public static void settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void show(Activity activity) throws Exception {
		System.out.println("== Screen: " + activity.getClass().getName());
		if (activity.getActionBar() != null)
			System.out.println("Action bar title: " + activity.getActionBar().getTitle());
		Menu menu = shadowOf(activity).getOptionsMenu();
		if (menu != null) {
			for (int i = 0; i < menu.size(); i++) {
				if (menu.getItem(i).isVisible())
					System.out.println("Action bar item: " + menu.getItem(i).getTitle());
			}
		}
		View root = activity.getWindow().getDecorView();
		// The windows above the activity (dialogs, popups), then the activity itself.
		for (View window : windows()) {
			if (window != root)
				System.out.println("-- Window: " + window.getClass().getSimpleName());
			printTexts(window);
			if (window == root)
				break;
		}

		int width = root.getWidth(), height = root.getHeight();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		// Dialogs and popups over the activity, where they stand on the screen.
		List<View> above = windows().subList(0, Math.max(0, windows().indexOf(root)));
		for (int i = above.size() - 1; i >= 0; i--) {
			View window = above.get(i);
			WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
			Rect at = new Rect();
			Gravity.apply(params.gravity, window.getWidth(), window.getHeight(), new Rect(0, 0, width, height), params.x,
					params.y, at);
			canvas.save();
			canvas.translate(at.left, at.top);
			window.draw(canvas);
			canvas.restore();
		}
		// screen.png is the last screen; screen-N.png the screen after the N-th tap.
		File png = new File(System.getProperty("screenshot", "target/screen.png")).getAbsoluteFile();
		png = new File(png.getParentFile(), png.getName().replace(".png", "-" + shots++ + ".png"));
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Files.copy(png.toPath(), new File(png.getParentFile(), System.getProperty("screenshot", "target/screen.png")
				.replaceAll(".*/", "")).toPath(), StandardCopyOption.REPLACE_EXISTING);
		System.out.println("== Screenshot: " + png + " (" + width + "x" + height + ")");
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0)
				System.out.println("Text: " + text);
		} else if (view.getContentDescription() != null && view.isShown()) {
			System.out.println("View: " + view.getContentDescription());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				printTexts(group.getChildAt(i));
		}
	}
}
