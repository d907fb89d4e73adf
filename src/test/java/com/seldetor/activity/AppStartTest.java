/*
 * Starts the app the way Android would: an intent is resolved through the package manager to its
 * activity class, which Robolectric then builds and runs to the resumed state. One test puts a
 * one-page PDF in the library folder and expects the launcher intent to open the file manager,
 * which lists it without its extension. The other writes a three-page PDF to the cache and opens
 * it with a VIEW intent. It waits for the page counter, then samples the drawn screen for the
 * first page's blue square. Services are bound before each test, and texts reads only the visible
 * part of the view tree.
 */
package com.seldetor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seldetor.config.Global;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import device.StartDevice;

/** The app started as Android starts it: the launcher from the manifest, and a PDF opened by another app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		StartDevice.bindServices(app);
	}

	@Test
	public void launcherShowsTheLibraryWithThePdfPutThere() throws Exception {
		File library = new File(Global.DOCUMENTS_DIR);
		library.mkdirs();
		// The list shows the name without ".pdf", so the assertion below looks for "Quarterly
		// Report".
		writePdf(new File(library, "Quarterly Report.pdf"), 1);

		// The intent comes from the manifest's launcher entry, so this checks which activity the
		// manifest declares, not a class picked by the test.
		Activity activity = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));

		assertTrue(activity instanceof FileManagerActivity);
		assertTrue(texts(activity.getWindow().getDecorView()).contains("Quarterly Report"));
	}

	@Test
	public void pdfOpenedByAnotherAppShowsItsFirstPageAndPageCount() throws Exception {
		File pdf = new File(app.getCacheDir(), "three pages.pdf");
		writePdf(pdf, 3);
		// The resolver matches this file: Uri and PDF MIME type against the manifest's VIEW
		// filters.
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pdf), "application/pdf");

		Activity activity = start(view);

		assertTrue(activity instanceof ViewPageActivity);
		View screen = activity.getWindow().getDecorView();
		// The document loads in the background.
		for (int i = 0; i < 10 && !texts(screen).contains("1 of 3"); i++)
			StartDevice.settle();
		// The message lists every visible text, so a failure shows what the counter read instead.
		assertTrue(texts(screen).toString(), texts(screen).contains("1 of 3"));
		// The first page's blue square is drawn on the screen.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		// Every fourth pixel is sampled in both directions, so each hit stands for about 16 screen
		// pixels. More than 100 exact Color.BLUE hits means the square was drawn in unblended pure
		// blue.
		int blue = 0;
		for (int y = 0; y < shot.getHeight(); y += 4)
			for (int x = 0; x < shot.getWidth(); x += 4)
				if (shot.getPixel(x, y) == Color.BLUE)
					blue++;
		assertTrue("blue pixels: " + blue, blue > 100);
	}

	private Activity start(Intent intent) throws Exception {
		// With flags 0 only the best match is returned; if nothing matches, info is null and the
		// next line throws.
		ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
		// setup drives create, start, resume and visible; settle then runs the work those steps
		// posted.
		Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
		StartDevice.settle();
		return activity;
	}

	/**
	 * Only the first page gets content: a 300 by 300 point square at (100, 400), measured from the
	 * bottom-left of an A4 page of about 595 by 842 points, so it lies fully on the page.
	 */
	private static void writePdf(File file, int pages) throws Exception {
		try (PDDocument document = new PDDocument()) {
			for (int i = 0; i < pages; i++) {
				PDPage page = new PDPage(PDRectangle.A4);
				document.addPage(page);
				if (i == 0) {
					try (PDPageContentStream content = new PDPageContentStream(document, page)) {
						// RGB (0, 0, 1) is pure blue, which is the Color.BLUE value the screen
						// test counts.
						content.setNonStrokingColor(0f, 0f, 1f);
						content.addRect(100, 400, 300, 300);
						content.fill();
					}
				}
			}
			document.save(file);
		}
	}

	/**
	 * Depth-first and parent before children; an INVISIBLE or GONE view drops its whole subtree,
	 * so text inside a hidden group is never returned.
	 */
	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		if (view.getVisibility() != View.VISIBLE)
			return texts;
		if (view instanceof TextView)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return texts;
	}
}
