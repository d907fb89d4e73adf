/*
 * Checks each of the three links on page 1 of the ViewerDocument test file by tapping its box with
 * real touch events. The GoTo link should show page 3, the named NextPage link should show page 2,
 * and the URI link should start a VIEW intent for its address. Each test starts from the viewer
 * opened on a freshly written file with page 1 ready for taps. Each test ends by waiting until the
 * loading overlay is gone again.
 */
package com.seldetor.activity;

import static com.seldetor.activity.ViewerDocument.tapOnPage;
import static com.seldetor.activity.ViewerDocument.texts;
import static com.seldetor.activity.ViewerDocument.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import device.StartDevice;

/** The links of the test document's first page, tapped in the viewer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-port-xhdpi")
public class ViewPageLinkTest {

	private ViewPageActivity viewer;
	private View screen;

	@Before
	public void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		StartDevice.bindServices(app);
		File pdf = ViewerDocument.write(new File(app.getCacheDir(), "Order Guide.pdf"), "http://localhost:1/submit");
		viewer = ViewerDocument.open(app, pdf);
		screen = viewer.getWindow().getDecorView();
		// Links answer taps only once page 1 is drawn with its annotations, so every test waits
		// for that first.
		ViewerDocument.waitForPage(viewer, 0);
	}

	@Test
	public void goToLinkShowsItsPage() throws Exception {
		tapOnPage(viewer, 0, ViewerDocument.LINK_GOTO);
		// "3 of 3" is the viewer's page counter text; the GoTo link's destination is the third
		// page.
		waitFor("page 3", () -> texts(screen).contains("3 of 3"));
		waitFor("the page free to touch", () -> viewer.findViewById(R.id.loadingView).getVisibility() == View.GONE);
	}

	@Test
	public void namedLinkShowsTheNextPage() throws Exception {
		tapOnPage(viewer, 0, ViewerDocument.LINK_NEXT);
		waitFor("page 2", () -> texts(screen).contains("2 of 3"));
		waitFor("the page free to touch", () -> viewer.findViewById(R.id.loadingView).getVisibility() == View.GONE);
	}

	@Test
	public void webLinkOpensTheBrowser() throws Exception {
		tapOnPage(viewer, 0, ViewerDocument.LINK_URI);
		// Robolectric records started activities instead of launching them, so the intent the link
		// produced is read back from the activity's shadow.
		Intent browser = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The address is the one write gives the URI action behind LINK_URI.
		assertEquals("https://example.com/camellia", browser.getDataString());
		waitFor("the page free to touch", () -> viewer.findViewById(R.id.loadingView).getVisibility() == View.GONE);
	}
}
