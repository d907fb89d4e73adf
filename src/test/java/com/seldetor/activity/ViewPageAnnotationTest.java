/*
 * Annotates in ViewPageActivity the way a user does and checks the file the viewer writes. setUp
 * writes a two-page PDF into the app's files folder and opens it through an ACTION_VIEW intent.
 * Tests pick tools through the toolbar callbacks, send touches to the viewer's decor view, tap
 * text found in any window, then save through "More options" and "Save" and read annotations back
 * with PDFBox. Picker screens are built as separate Robolectric activities and their results
 * handed to the viewer by hand. closeDocuments waits for queued page drawing, then closes the
 * shared document, the saved settings and every PDDocument listed in read.
 */
package com.seldetor.activity;

import static com.seldetor.activity.ViewerDocument.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.mbr.camellia.R;
import com.seldetor.activity.viewfile.subview.DrawerStamp;
import com.seldetor.config.Global;
import com.seldetor.model.BaseAnnotation;
import com.seldetor.model.Document;
import com.seldetor.util.AppPreferences;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import device.StartDevice;

/**
 * Annotating in the viewer as a user does it: the tools of the right toolbar, touches on the page,
 * the action modes with their quick actions, the stamp and signature screens and the save menu.
 * Each test reads the file the viewer wrote. The test file has two lines of text low on page 1
 * (about y 930 to 1010 on the screen) and an empty page 2 (from about y 1175).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-port-xhdpi")
public class ViewPageAnnotationTest {

	private Application app;
	private File pdf;
	private ViewPageActivity activity;
	/**
	 * Every PDDocument annotations() opens, closed only in closeDocuments because the annotations
	 * read from it stay in use until the test ends.
	 */
	private final List<PDDocument> read = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		StartDevice.bindServices(app);
		// The same path each test, rewritten before the viewer opens it.
		pdf = new File(app.getFilesDir(), "notes.pdf");
		writePdf(pdf);
		activity = open(pdf);
	}

	@After
	public void closeDocuments() throws Exception {
		// The viewer is left as a user leaves it, so that no page of it keeps drawing.
		if (!activity.isFinishing())
			activity.finish();
		// The page drawings still queued run out before the next test starts.
		CountDownLatch drawn = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks one at a time in order, so the latch opens only after the
		// drawing tasks queued before it have run; the test fails after 60 seconds.
		AsyncTask.SERIAL_EXECUTOR.execute(drawn::countDown);
		assertTrue(drawn.await(60, TimeUnit.SECONDS));
		// Closes the shared document so the next test opens its own.
		if (Document.getInstance() != null)
			Document.getInstance().closeInstance();
		// The settings outlive a test: no tab of its document and no signature are left to the next.
		AppPreferences.INSTANCE.removePathOpened();
		AppPreferences.INSTANCE.saveSignature("");
		for (PDDocument document : read)
			document.close();
	}

	@Test
	public void highlightFromATextSelection() throws Exception {
		// The same start and end held for 1500 ms is a long press at (200, 1000), on the second
		// line, which selects a word.
		touch(200, 1000, 200, 1000, 1500);
		tap("Highlight");
		// No answers the backup question, so the viewer writes into notes.pdf itself.
		tap("No");
		save();

		List<PDAnnotation> annotations = annotations(pdf, 0);
		assertEquals(1, annotations.size());
		assertEquals("Highlight", annotations.get(0).getSubtype());
		// The word "second" of the second line.
		float[] quad = ((COSArray) annotations.get(0).getCOSObject().getDictionaryObject(COSName.QUADPOINTS)).toFloatArray();
		// PDF y runs up from the bottom: the second line sits on y 110 (150 - 40), so the top of
		// its word lies between 110 and 140, and its x lies between 100 and 200.
		assertTrue(quad[0] > 100 && quad[2] < 200 && quad[1] > 110 && quad[1] < 140);
	}

	@Test
	public void strikeOutDrawnAcrossTextWithTheTool() throws Exception {
		// Drags across the second line at screen y 1000.
		drawWith(activity::strikethroughToolbarOnClick, 90, 1000, 400, 1000);
		tap("Done");
		save();

		assertEquals("[StrikeOut]", subtypes(pdf, 0).toString());
	}

	@Test
	public void inkDrawnWithThePen() throws Exception {
		// A single drag from (100, 850) to (300, 950), one stroke, so the ink list has one entry.
		drawWith(activity::inkToolbarOnClick, 100, 850, 300, 950);
		tap("Done");
		save();

		PDAnnotation ink = only(pdf, 0);
		assertEquals("Ink", ink.getSubtype());
		assertEquals(1, ((COSArray) ink.getCOSObject().getDictionaryObject(COSName.INKLIST)).size());
		// A solid stroke sets no dash pattern: other readers stroke nothing with a dash of zeros.
		for (Object token : new PDFStreamParser(ink.getNormalAppearanceStream()).parse())
			assertFalse(token instanceof Operator && ((Operator) token).getName().equals("d"));
	}

	@Test
	public void eraserWipesOutTheInkItCrosses() throws Exception {
		drawWith(activity::inkToolbarOnClick, 100, 850, 300, 950);
		tap("Done");
		activity.eraserToolbarOnClick(null);
		// The eraser goes from (150, 950) to (250, 850), crossing the ink line near (200, 900).
		touch(150, 950, 250, 850, 100);
		tap("Done");
		save();

		assertEquals("[]", subtypes(pdf, 0).toString());
	}

	@Test
	public void lineWithAClosedArrowAndTheWidthPicked() throws Exception {
		drawWith(activity::lineToolbarOnClick, 100, 300, 400, 350);
		tap("Line ends");
		tap("Closed arrow at the end");
		tap("Width");
		tap("5");
		tap("Done");
		save();

		PDAnnotation line = only(pdf, 0);
		assertEquals("Line", line.getSubtype());
		// LE holds one name per end of the line: the start has none and the end the closed arrow.
		assertEquals("[None, ClosedArrow]", names((COSArray) line.getCOSObject().getDictionaryObject(COSName.LE)));
		assertEquals(5f, ((COSDictionary) line.getCOSObject().getDictionaryObject(COSName.BS)).getFloat(COSName.W), 0);
	}

	@Test
	public void circleDrawnWithTheTool() throws Exception {
		drawWith(activity::ovalToolbarOnClick, 100, 400, 300, 500);
		tap("Done");
		save();

		PDAnnotation circle = only(pdf, 0);
		assertEquals("Circle", circle.getSubtype());
		// 1.38 screen pixels to a point, from the top of the page.
		PDRectangle rect = circle.getRectangle();
		// Screen x 100 / 1.38 is about 72.4; screen y 400 / 1.38 is about 290, and the A4 height
		// of about 842 points minus 290 gives the top near 552.
		assertEquals(72.4, rect.getLowerLeftX(), 1);
		assertEquals(217.3, rect.getUpperRightX(), 1);
		assertEquals(552.2, rect.getUpperRightY(), 1);
		assertEquals(479.8, rect.getLowerLeftY(), 1);
	}

	@Test
	public void polygonFromTappedCorners() throws Exception {
		activity.polygonToolbarOnClick(null);
		tap("No");
		// Three short taps, each a corner.
		touch(100, 600, 100, 600, 50);
		touch(300, 600, 300, 600, 50);
		touch(200, 750, 200, 750, 50);
		tap("Done");
		save();

		PDAnnotation polygon = only(pdf, 0);
		assertEquals("Polygon", polygon.getSubtype());
		// Three corners stored as x and y pairs give six numbers.
		assertEquals(6, ((COSArray) polygon.getCOSObject().getDictionaryObject(COSName.VERTICES)).size());
	}

	@Test
	public void freeTextTypedWithTheFontSizeAndOpacityPicked() throws Exception {
		drawWith(activity::textToolbarOnClick, 450, 500, 700, 600);
		// The text field has the focus once the box is drawn.
		type("Free words");
		tap("Size");
		tap("15");
		tap("More options");
		tap("Opacity");
		tap("50");
		tap("Done");
		save();

		PDAnnotation text = only(pdf, 0);
		assertEquals("FreeText", text.getSubtype());
		assertEquals("Free words", text.getContents());
		// The size picked is written into the default appearance string as " 15 Tf".
		assertTrue(text.getCOSObject().getString(COSName.DA).endsWith(" 15 Tf"));
		// An opacity of 50 on the picker is stored as 0.5 in CA.
		assertEquals(0.5f, text.getCOSObject().getFloat(COSName.CA), 0.01);
	}

	@Test
	public void stickyNoteWithAReply() throws Exception {
		activity.noteToolbarOnClick(null);
		tap("No");
		touch(600, 850, 600, 850, 50);
		type("A sticky note");
		tap("Done");
		// The first Done closes the note editor and the second the action mode.
		tap("Done");
		// The note opens with a tap; its comment thread takes the reply.
		touch(605, 855, 605, 855, 50);
		tap("Close");
		tap("More options");
		tap("Comment");
		type("A reply");
		tap("Post");
		tap("Close");
		tap("Done");
		save();

		List<PDAnnotation> annotations = annotations(pdf, 0);
		assertEquals("[Text, Text]", subtypes(pdf, 0).toString());
		PDAnnotation note = annotations.get(0), reply = annotations.get(1);
		assertEquals("A sticky note", note.getContents());
		assertNotNull(note.getNormalAppearanceStream());
		assertEquals("A reply", reply.getContents());
		// The reply's IRT entry holds the note's own dictionary object, not a copy of it.
		assertSame(note.getCOSObject(), reply.getCOSObject().getDictionaryObject(COSName.IRT));
	}

	@Test
	public void standardStampPickedAndPlaced() throws Exception {
		activity.stampToolbarOnClick(null);
		tap("No");
		// The stamp tool starts the picker for a result; the request intent is taken from the
		// viewer's shadow.
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		ActivityController<DrawerStamp> picker = Robolectric.buildActivity(DrawerStamp.class, pick).setup();
		idle();
		// The first stamp of the Standard tab: APPROVED.
		((ViewGroup) picker.get().findViewById(R.id.grid_drawer_stamp_standard)).getChildAt(0).performClick();
		// The picked stamp comes back to the viewer, which places it where the page is touched
		// next.
		returnResult(picker, pick);
		touch(300, 500, 300, 500, 50);
		tap("Done");
		save();

		PDAnnotation stamp = only(pdf, 0);
		assertEquals("Stamp", stamp.getSubtype());
		// The picked stamp is named in the annotation's Name entry.
		assertEquals("SBApproved", stamp.getCOSObject().getNameAsString(COSName.NAME));
		assertNotNull(stamp.getNormalAppearanceStream());
	}

	@Test
	public void customStampPickedAndPlaced() throws Exception {
		activity.stampToolbarOnClick(null);
		tap("No");
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		ActivityController<DrawerStamp> picker = Robolectric.buildActivity(DrawerStamp.class, pick).setup();
		idle();
		tap("Custom");
		// Picture asks the gallery; the picture it picks is made a stamp of the size asked for.
		shadowOf(picker.get()).clickMenuItem(R.id.add_new_picture);
		Intent gallery = shadowOf(picker.get()).getNextStartedActivityForResult().intent;
		// StartDevice.gallery supplies the gallery's answer, handed straight back to the picker.
		shadowOf(picker.get()).receiveResult(gallery, Activity.RESULT_OK, StartDevice.gallery(app));
		idle();
		tap("Medium");
		// The picker finishes itself once a size is chosen, then its result is handed on.
		waitFor(() -> picker.get().isFinishing());
		returnResult(picker, pick);
		touch(300, 500, 300, 500, 50);
		tap("Done");
		save();

		PDAnnotation stamp = only(pdf, 0);
		assertEquals("Stamp", stamp.getSubtype());
		// The picture is kept as an XObject in the stamp's appearance resources.
		assertTrue(stamp.getNormalAppearanceStream().getResources().getXObjectNames().iterator().hasNext());
	}

	@Test
	public void signatureDrawnSavedAndPlacedOnAnEmptyPage() throws Exception {
		activity.signatureToolbarOnClick(null);
		// The signature list is started without a result, so it comes from the plain
		// started-activity queue.
		Intent manage = shadowOf(activity).getNextStartedActivity();
		ActivityController<SignatureActivity> signatures = Robolectric.buildActivity(SignatureActivity.class, manage).setup();
		idle();
		tap("New signature");
		Intent draw = shadowOf(signatures.get()).getNextStartedActivityForResult().intent;
		ActivityController<SignatureDrawerActivity> pad = Robolectric.buildActivity(SignatureDrawerActivity.class, draw).setup();
		idle();
		// One stroke on the drawing pad, from (200, 500) to (500, 600).
		touch(pad.get(), 200, 500, 500, 600, 100);
		tap("Done");
		// The drawing pad's result goes back to the signature list, which saves the signature.
		shadowOf(signatures.get()).receiveResult(draw, shadowOf(pad.get()).getResultCode(), shadowOf(pad.get()).getResultIntent());
		pad.pause().stop().destroy();
		assertTrue(AppPreferences.INSTANCE.getSavedSignature().contains("sign_data"));
		signatures.get().onBackPressed();
		signatures.pause().stop().destroy();
		idle();
		// A long press where there is no text offers the signature.
		touch(300, 1300, 300, 1300, 1500);
		tap("My signature");
		tap("No");
		tap("Done");
		save();

		assertEquals("[]", subtypes(pdf, 0).toString());
		// The signature is placed on page 2 as an Ink annotation; page 1 stays without
		// annotations.
		assertEquals("[Ink]", subtypes(pdf, 1).toString());
	}

	@Test
	public void linkFromATextSelectionToAnotherPage() throws Exception {
		touch(200, 1000, 200, 1000, 1500);
		tap("More options");
		tap("Create link");
		// The page field of the link dialog, found in the top window.
		EditText page = (EditText) topWindow().findViewById(R.id.current_page);
		page.setText("2");
		tap("Done");
		tap("Done");
		save();

		try (PDDocument document = Loader.loadPDF(pdf)) {
			PDAnnotation link = document.getPage(0).getAnnotations().get(0);
			assertEquals("Link", link.getSubtype());
			COSDictionary action = (COSDictionary) link.getCOSObject().getDictionaryObject(COSName.A);
			assertEquals("GoTo", action.getNameAsString(COSName.S));
			// The GoTo destination's first element is the page dictionary of index 1, the second
			// page.
			assertSame(document.getPage(1).getCOSObject(), ((COSArray) action.getDictionaryObject(COSName.D)).getObject(0));
		}
	}

	@Test
	public void savedAnnotationLockedAndUnlocked() throws Exception {
		drawSquare();
		save();
		// (270, 800) lies inside the square drawSquare draws from (150, 700) to (400, 900), so the
		// tap selects it.
		touch(270, 800, 270, 800, 50);
		tap("More options");
		tap("Lock");
		tap("Done");
		save();
		assertTrue(only(pdf, 0).isLocked());

		touch(270, 800, 270, 800, 50);
		tap("More options");
		tap("Unlock");
		tap("Done");
		save();
		assertFalse(only(pdf, 0).isLocked());
	}

	@Test
	public void savedAnnotationRecolouredThroughTheQuickAction() throws Exception {
		drawSquare();
		save();
		recolourSquareGold();

		PDAnnotation square = only(pdf, 0);
		// Gold is checked by its RGB components, 1, 0.84 and 0.
		assertEquals(1f, square.getColor().getComponents()[0], 0.01);
		assertEquals(0.84f, square.getColor().getComponents()[1], 0.01);
		assertEquals(0f, square.getColor().getComponents()[2], 0.01);
	}

	@Test
	public void squareWithAnEmptyBorderStyleRecoloured() throws Exception {
		// A square from another app, with an empty BS, where drawSquare would draw it.
		File other = new File(app.getFilesDir(), "square.pdf");
		try (PDDocument document = Loader.loadPDF(pdf)) {
			COSDictionary square = new COSDictionary();
			square.setName(COSName.SUBTYPE, "Square");
			// PDRectangle takes x, y, width and height: x 110 to 290 and y 190 to 335. At 1.38
			// pixels a point these are screen x 152 to 400 and y (842 - 335) * 1.38 ≈ 700 to (842
			// - 190) * 1.38 ≈ 900, where drawSquare draws.
			square.setItem(COSName.RECT, new PDRectangle(110, 190, 180, 145).getCOSArray());
			square.setItem(COSName.BS, new COSDictionary());
			document.getPage(0).setAnnotations(List.of(PDAnnotation.createAnnotation(square)));
			document.save(other);
		}
		// The viewer is closed before another file is opened in a new one.
		activity.onBackPressed();
		waitFor(() -> activity.isFinishing());
		activity = open(other);
		// Waits until the page has loaded the square, since the quick action needs it on the page.
		waitFor(() -> shownOnPage(0).equals("[Square]"));
		recolourSquareGold();

		// The BS defaults: a solid border of width 1.
		assertEquals(1f, ((COSDictionary) only(other, 0).getCOSObject().getDictionaryObject(COSName.BS)).getFloat(COSName.W), 0);
	}

	@Test
	public void undoTakesBackTheLastAnnotationAndRedoBringsItBack() throws Exception {
		drawSquare();
		activity.ovalToolbarOnClick(null);
		// The circle drags from (150, 950) to (400, 1050).
		touch(150, 950, 400, 1050, 100);
		tap("Done");
		// Undo takes back the circle, the last annotation drawn.
		activity.undoToolbarOnClick(null);
		save();
		assertEquals("[Square]", subtypes(pdf, 0).toString());

		activity.redoToolbarOnClick(null);
		save();
		assertEquals("[Square, Circle]", subtypes(pdf, 0).toString());
	}

	@Test
	public void savedAnnotationDeleted() throws Exception {
		drawSquare();
		save();
		touch(270, 800, 270, 800, 50);
		tap("More options");
		tap("Delete");
		// Deleting asks for confirmation.
		tap("Yes");
		save();

		assertEquals("[]", subtypes(pdf, 0).toString());
	}

	@Test
	public void saveAsWritesACopyAndLeavesTheEditsForTheOriginal() throws Exception {
		drawSquare();
		tap("More options");
		tap("Save as");
		// The dialog is open once its OK shows.
		waitFor(() -> find(topWindow(), "OK") != null);
		// The file name field shows "notes"; the copy is named "copy" instead.
		replace("notes", "copy");
		tap("OK");
		waitFor(() -> "Save successfully.".equals(ShadowToast.getTextOfLatestToast()));

		assertEquals("[Square]", subtypes(new File(Global.DOCUMENTS_DIR, "copy.pdf"), 0).toString());
		// Save as writes only the copy; notes.pdf keeps no annotations until the next save.
		assertEquals("[]", subtypes(pdf, 0).toString());
		save();
		assertEquals("[Square]", subtypes(pdf, 0).toString());
	}

	@Test
	public void flattenAsDrawsTheAnnotationsIntoThePage() throws Exception {
		drawSquare();
		tap("More options");
		tap("Flatten as");
		waitFor(() -> find(topWindow(), "OK") != null);
		tap("OK");
		waitFor(() -> "Flatten successfully.".equals(ShadowToast.getTextOfLatestToast()));

		// The flattened copy goes to the documents folder with "-flattened" added to the name.
		try (PDDocument flat = Loader.loadPDF(new File(Global.DOCUMENTS_DIR, "notes-flattened.pdf"))) {
			assertTrue(flat.getPage(0).getAnnotations().isEmpty());
			// The square is drawn into the page as a form XObject instead of an annotation.
			assertTrue(flat.getPage(0).getResources().getXObjectNames().iterator().hasNext());
		}
	}

	@Test
	public void backWithABackupSavesTheAnnotatedCopyThatShowsTheAnnotationWhenOpened() throws Exception {
		activity.squareToolbarOnClick(null);
		// Yes asks for a backup, so back writes the annotations to a separate ".annotated" file.
		tap("Yes");
		touch(150, 700, 400, 900, 100);
		tap("Done");
		activity.onBackPressed();
		waitFor(() -> activity.isFinishing());

		File annotated = new File(pdf.getParentFile(), "notes.annotated.pdf");
		assertEquals("[Square]", subtypes(annotated, 0).toString());
		assertEquals("[]", subtypes(pdf, 0).toString());

		// The page shows the annotations it loads in the background.
		activity = open(annotated);
		waitFor(() -> shownOnPage(0).equals("[Square]"));
	}

	// ------------------------------------------------------------------ the user's hands

	private ViewPageActivity open(File file) throws Exception {
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/pdf");
		ViewPageActivity viewer = Robolectric.buildActivity(ViewPageActivity.class, view).setup().get();
		// Waits until the shared document is this file and the page label reads "1 of 2".
		waitFor(() -> Document.getInstance() != null && file.getPath().equals(Document.getInstance().getPath())
				&& find(viewer.getWindow().getDecorView(), "1 of 2") != null);
		return viewer;
	}

	private static String shownOnPage(int page) {
		List<String> shown = new ArrayList<>();
		// Null while the page has not loaded its annotations, which gives "[]".
		List<BaseAnnotation> annotations = Document.getInstance().getPage(page).getListGraphicAnnotation();
		// Iterates over a copy, since the page may still be adding annotations it loads in the
		// background.
		if (annotations != null)
			for (BaseAnnotation annotation : new ArrayList<>(annotations))
				shown.add(annotation.getAnnottationType().toString());
		return shown.toString();
	}

	private void drawSquare() throws Exception {
		drawWith(activity::squareToolbarOnClick, 150, 700, 400, 900);
		tap("Done");
	}

	private void recolourSquareGold() throws InterruptedException {
		touch(270, 800, 270, 800, 50);
		tap("Colour");
		topWindow().findViewById(R.id.gold).performClick();
		idle();
		tap("Done");
		save();
	}

	private void save() throws InterruptedException {
		tap("More options");
		tap("Save");
	}

	/** The picker's answer goes back to the viewer, and the picker closes. */
	private void returnResult(ActivityController<? extends Activity> screen, Intent request) throws InterruptedException {
		shadowOf(activity).receiveResult(request, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
		screen.pause().stop().destroy();
		idle();
	}

	/** Picks the tool, answers No to the backup question and drags the tool from (x, y) to (toX, toY). */
	private void drawWith(Consumer<View> tool, float x, float y, float toX, float toY) throws InterruptedException {
		// The toolbar callbacks are called with a null view, as they take no information from it.
		tool.accept(null);
		tap("No");
		touch(x, y, toX, toY, 100);
	}

	private void touch(float x, float y, float toX, float toY, long millis) throws InterruptedException {
		touch(activity, x, y, toX, toY, millis);
	}

	/** A finger down at (x, y), moved to (toX, toY) and lifted after the given time, once the page is free to touch. */
	private static void touch(Activity screen, float x, float y, float toX, float toY, long millis) throws InterruptedException {
		// Pop-ups are closed first so the touch reaches the page rather than a quick action.
		closePopups();
		View loading = screen.findViewById(R.id.loadingView);
		// Touches are ignored while the loading view shows; a screen without one is free at once.
		waitFor(() -> loading == null || loading.getVisibility() == View.GONE);
		View window = screen.getWindow().getDecorView();
		long down = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Ten moves, each after a tenth of the given time: 1500 ms gives steps of 150 ms, a long
		// press, while 50 ms gives a short tap.
		for (int i = 1; i <= 10; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(millis / 10));
			shadowOf(Looper.getMainLooper()).idle();
			window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
					x + (toX - x) * i / 10, y + (toY - y) * i / 10, 0));
		}
		window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, toY, 0));
		idle();
	}

	/** Taps what shows the text in the top window that has it: a button, a menu item, a list row. */
	private static void tap(String text) throws InterruptedException {
		List<View> windows = windows();
		for (View window : windows) {
			View view = find(window, text);
			if (view == null)
				continue;
			// The text is in a lower window, so the pop-ups above it are closed first, as a touch
			// outside them would.
			if (window != windows.get(0))
				closePopups();
			for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
				// A row of a list answers to an item click on the list, with the row's position.
				if (child.getParent() instanceof AdapterView) {
					AdapterView<?> list = (AdapterView<?>) child.getParent();
					int position = list.getPositionForView(child);
					list.performItemClick(child, position, list.getItemIdAtPosition(position));
					idle();
					return;
				}
				// The first clickable ancestor takes the click instead of the text itself.
				if (child.isClickable()) {
					view = child;
					break;
				}
			}
			view.performClick();
			idle();
			return;
		}
		throw new AssertionError("Nothing on the screen shows \"" + text + "\"");
	}

	/** Types into the field that has the focus. */
	private static void type(String text) throws InterruptedException {
		for (View window : windows()) {
			// Searches windows top first, so a dialog's field wins over the activity's.
			if (window.findFocus() instanceof EditText) {
				((EditText) window.findFocus()).setText(text);
				idle();
				return;
			}
		}
		throw new AssertionError("No field has the focus");
	}

	/** Taps the field that shows a text and types another in its place. */
	private static void replace(String shown, String text) throws InterruptedException {
		View field = find(topWindow(), shown);
		// The field gets the focus before its text is replaced, as a tap would give it.
		field.requestFocus();
		((TextView) field).setText(text);
		idle();
	}

	/** A touch outside a pop-up (a quick action) closes it, as on a device. */
	private static void closePopups() throws InterruptedException {
		for (View window : windows()) {
			// Pop-up windows are recognised by the class name of their root view.
			if (window.getClass().getSimpleName().equals("PopupDecorView")) {
				long now = SystemClock.uptimeMillis();
				// ACTION_OUTSIDE is the event a pop-up receives for a touch outside it.
				window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
			}
		}
		idle();
	}

	/** The windows on the screen, the top one first: dialogs, pop-ups, the activity. */
	private static List<View> windows() {
		List<View> windows = new ArrayList<>();
		WindowManagerGlobal global = WindowManagerGlobal.getInstance();
		// Each root is inserted at the front, so the most recently added window comes first.
		for (String name : global.getViewRootNames())
			windows.add(0, global.getRootView(name));
		return windows;
	}

	private static View topWindow() {
		return windows().get(0);
	}

	private static void idle() throws InterruptedException {
		// Three rounds of running the main looper with 20 ms pauses let background work post to
		// the main thread and have it run.
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 500 idle() rounds, each pausing at least 60 ms, about 30 seconds; the final
		// assertTrue fails when the condition never held.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
			idle();
		assertTrue(condition.getAsBoolean());
	}

	// ------------------------------------------------------------------ files

	/** Two A4 pages; the first has two lines of text in its lower part, the second is empty. */
	private static void writePdf(File file) throws Exception {
		try (PDDocument document = new PDDocument()) {
			PDPage first = new PDPage(PDRectangle.A4);
			document.addPage(first);
			document.addPage(new PDPage(PDRectangle.A4));
			try (PDPageContentStream content = new PDPageContentStream(document, first)) {
				content.beginText();
				content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 24);
				// PDF y runs up from the bottom of the 842-point page: 150 and then 110 points put
				// the lines low on page 1.
				content.newLineAtOffset(60, 150);
				content.showText("Hello Camellia annotations");
				content.newLineAtOffset(0, -40);
				content.showText("The second line of text");
				content.endText();
			}
			document.save(file);
		}
	}

	/** The annotations of a page as the file holds them; the file stays open until the test ends. */
	private List<PDAnnotation> annotations(File file, int page) throws Exception {
		// Left open and listed in read, since the annotations it returns are read later in the
		// test.
		PDDocument document = Loader.loadPDF(file);
		read.add(document);
		return document.getPage(page).getAnnotations();
	}

	private PDAnnotation only(File file, int page) throws Exception {
		List<PDAnnotation> annotations = annotations(file, page);
		// Fails unless the page holds exactly one annotation.
		assertEquals(1, annotations.size());
		return annotations.get(0);
	}

	private List<String> subtypes(File file, int page) throws Exception {
		List<String> subtypes = new ArrayList<>();
		for (PDAnnotation annotation : annotations(file, page))
			subtypes.add(annotation.getSubtype());
		return subtypes;
	}

	private static String names(COSArray array) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < array.size(); i++)
			names.add(((COSName) array.getObject(i)).getName());
		return names.toString();
	}
}
