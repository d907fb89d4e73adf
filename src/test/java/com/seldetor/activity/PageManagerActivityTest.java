/*
 * Drives the page manager through the viewer it belongs to, in Robolectric. Each test writes a new
 * PDF with PDFBox, opens it in ViewPageActivity through an ACTION_VIEW intent, and taps "Pgs". It
 * then builds PageManagerActivity from the intent the viewer started for a result, and edits pages
 * with taps, grid clicks and a synthetic drag. leave() presses back, hands the manager's result
 * code and intent to the viewer and resumes the viewer, and the test reads the saved file back.
 * The controllers, the manager and the Document singleton are shared by the helpers; tearDown
 * closes whatever a test left open.
 */
package com.seldetor.activity;

import static com.seldetor.activity.ViewerDocument.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldetor.activity.viewfile.subview.DragDropGridView;
import com.seldetor.cloud.manager.CUtils;
import com.seldetor.config.Global;
import com.seldetor.database.CAMDatabase;
import com.seldetor.model.BaseAnnotation;
import com.seldetor.model.BookMark;
import com.seldetor.model.Document;
import com.seldetor.model.Page;
import com.seldetor.model.annotation.SquareCircleAnnotation;
import com.seldetor.ui.view.PageManagerAdapter;
import com.seldetor.util.AppPreferences;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.text.PDFTextStripper;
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
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import device.StartDevice;

/**
 * The page manager as the user reaches it: the viewer's "Pgs" button opens it for a result, its
 * buttons and the grid edit the open document, and back saves and hands the changed file to the
 * viewer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-port-xhdpi")
public class PageManagerActivityTest {

	/**
	 * Numbers every file pdf() writes. It is static, so it keeps counting across the tests of one
	 * run: the first "report.pdf" becomes "report 1.pdf" and the next "report 2.pdf".
	 */
	private static int files;

	private Application app;
	/**
	 * Controller of the viewer the page manager is started from; null after a test has destroyed
	 * it itself.
	 */
	private ActivityController<ViewPageActivity> viewer;
	/**
	 * Null until openPageManager builds the first page manager; leave() destroys it, which
	 * tearDown checks before destroying again.
	 */
	private ActivityController<PageManagerActivity> managerController;
	/**
	 * Set to null while the viewer is on top, so that tap() looks in the viewer rather than in a
	 * finished page manager.
	 */
	private PageManagerActivity manager;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		StartDevice.bindServices(app);
	}

	@After
	public void tearDown() {
		// leave() usually destroys the manager already; isDestroyed keeps the controller from
		// running the lifecycle a second time.
		if (managerController != null && !manager.isDestroyed())
			managerController.pause().stop().destroy();
		if (viewer != null && !viewer.get().isDestroyed())
			viewer.pause().stop().destroy();
		// Closes the shared Document so the next test's viewer opens its own file.
		if (Document.getInstance() != null)
			Document.getInstance().closeInstance();
	}

	@Test
	public void showsAThumbnailOfEveryPage() throws Exception {
		openPageManager(pdf("report.pdf", "One", "Two", "Three"));

		// One cell per page; the file has three pages, so all three fit on the screen at once.
		DragDropGridView grid = grid();
		assertEquals(3, grid.getChildCount());
		for (int i = 0; i < 3; i++) {
			View cell = grid.getChildAt(i);
			// Cell labels count from 1 while grid positions count from 0.
			assertEquals(String.valueOf(i + 1), ((TextView) cell.findViewById(R.id.countPage)).getText().toString());
			ImageView thumb = cell.findViewById(R.id.thumb);
			// Thumbnails are drawn later; the blue rectangle pdf() puts on every page shows once a
			// thumbnail has been rendered.
			waitFor(() -> bluePixels(thumb) > 0);
		}
	}

	@Test
	public void selectAllSelectsEveryPageAndAgainNone() throws Exception {
		openPageManager(pdf("report.pdf", "One", "Two", "Three"));

		// Select toggles: the first tap selects all three pages and the counter reads "3", the
		// second clears it to "0".
		tap("Select");
		assertEquals("3", count());
		tap("Select");
		assertEquals("0", count());
	}

	@Test
	public void draggedPageIsSavedAtItsNewPlace() throws Exception {
		File file = pdf("report.pdf", "One", "Two", "Three");
		openPageManager(file);

		// The third cell is dropped onto the first, so the saved order becomes Three, One, Two.
		drag(grid().getChildAt(2), grid().getChildAt(0));
		answerBackupQuestion();
		// Waits until the viewer's page label ends in "of 3".
		leave(3);

		assertEquals(List.of("Three", "One", "Two"), texts(file));
	}

	@Test
	public void rotatedPagesAreSavedTurned() throws Exception {
		File file = pdf("report.pdf", "One", "Two", "Three");
		openPageManager(file);

		// tapPage toggles a page's selection: page 1 is selected and turned right, deselected,
		// then page 3 alone is turned left. Page 2 is never selected and keeps 0; a left turn is
		// stored as 270.
		tapPage(1);
		tap("Rotate right");
		tapPage(1);
		tapPage(3);
		tap("Rotate left");
		leave(3);

		try (PDDocument saved = Loader.loadPDF(file)) {
			assertEquals(90, saved.getPage(0).getRotation());
			assertEquals(0, saved.getPage(1).getRotation());
			assertEquals(270, saved.getPage(2).getRotation());
		}
	}

	@Test
	public void deletedPageIsGoneAndTheViewerShowsTheShorterDocument() throws Exception {
		File file = pdf("report.pdf", "One", "Two", "Three");
		openPageManager(file);

		tapPage(2);
		tap("Delete");
		// Confirms the delete dialog; the grid shrinks asynchronously, hence the wait.
		tap("OK");
		waitFor(() -> grid().getAdapter().getCount() == 2);
		leave(2);

		assertEquals(List.of("One", "Three"), texts(file));
	}

	@Test
	public void viewerOnTheDeletedLastPageShowsTheNewLastPage() throws Exception {
		openViewer(pdf("report.pdf", "One", "Two", "Three"));
		// The viewer is put on its last page so that deleting that page must move it to the new
		// last page.
		viewer.get().setDisplayViewIndex(3);
		waitFor(() -> ViewerDocument.texts(viewer.get().getWindow().getDecorView()).contains("3 of 3"));
		openPageManager();

		tapPage(3);
		tap("Delete");
		tap("OK");
		waitFor(() -> grid().getAdapter().getCount() == 2);
		// After the delete the viewer should show "2 of 2": the label counts the shorter document
		// and stays on its end.
		leave("2 of 2");
	}

	@Test
	public void templatePageIsInsertedWhereThePlaceholderIs() throws Exception {
		File file = pdf("report.pdf", "One", "Two");
		openPageManager(file);

		tap("Add page");
		// The template button sits in a pop-up window, not in the activity, so it is looked up
		// among all windows.
		popupButton(R.id.ruled_paper_landscape_w).performClick();
		StartDevice.settle();
		// Tapping page 2 places the pending template before it, giving One, template, Two.
		tapPage(2);
		answerBackupQuestion();
		// isUsingPaste still being true means the insertion is in progress, so both conditions are
		// needed.
		waitFor(() -> grid().getAdapter().getCount() == 3 && !((PageManagerAdapter) grid().getAdapter()).isUsingPaste());
		leave(3);

		try (PDDocument saved = Loader.loadPDF(file)) {
			assertEquals(3, saved.getNumberOfPages());
			PDRectangle inserted = saved.getPage(1).getMediaBox();
			// A landscape page is wider than it is tall.
			assertTrue(inserted.getWidth() > inserted.getHeight());
		}
		assertEquals("One", texts(file).get(0));
		assertEquals("Two", texts(file).get(2));
	}

	@Test
	public void copiedPageIsPastedIntoAnotherDocument() throws Exception {
		openPageManager(pdf("first.pdf", "One", "Two", "Three"));
		tapPage(3);
		tap("Copy");
		// The selection counter drops to "0" once the copy is done.
		waitFor(() -> "0".equals(count()));
		// -1 skips the wait on the viewer's page label; the viewer is destroyed right after.
		leave(-1);
		viewer.pause().stop().destroy();
		// Cleared so that tearDown does not destroy it again.
		viewer = null;

		File other = pdf("second.pdf", "Alpha", "Beta");
		openPageManager(other);
		// The copied page from the first file is placed before page 2 of this one: Alpha, Three,
		// Beta.
		tap("Paste");
		tapPage(2);
		answerBackupQuestion();
		waitFor(() -> grid().getAdapter().getCount() == 3 && !((PageManagerAdapter) grid().getAdapter()).isUsingPaste());
		leave(3);

		assertEquals(List.of("Alpha", "Three", "Beta"), texts(other));
	}

	@Test
	public void failedPasteLeavesTheGridShowingTheDocumentsPages() throws Exception {
		openPageManager(pdf("report.pdf", "One", "Two", "Three"));
		tapPage(1);
		tap("Copy");
		waitFor(() -> "0".equals(count()));
		// Removing the file the copied pages were written to makes the later paste fail.
		new File(AppPreferences.INSTANCE.getFilePathCopy()).delete();

		tap("Paste");
		tapPage(2);
		answerBackupQuestion();
		waitFor(() -> !((PageManagerAdapter) grid().getAdapter()).isUsingPaste());

		// The grid still holds the three pages the document had.
		assertEquals(3, grid().getCount());
	}

	@Test
	public void bookmarkStaysOnItsPageWhenPagesArePastedBeforeIt() throws Exception {
		File file = pdf("report.pdf", "One", "Two", "Three");
		// The bookmark is on page index 1, the page "Two" counted from zero.
		CAMDatabase.INSTANCE.ItemInsert(file.getPath(), "Chapter two", 1);
		openPageManager(file);

		tapPage(1);
		tapPage(2);
		tap("Copy");
		waitFor(() -> "0".equals(count()));
		tap("Paste");
		// Two pages pasted before page 2 give One, One, Two, Two, Three, so the bookmark moves
		// from index 1 to 1 + 2 = 3, still on the original "Two".
		tapPage(2);
		answerBackupQuestion();
		waitFor(() -> grid().getAdapter().getCount() == 5 && !((PageManagerAdapter) grid().getAdapter()).isUsingPaste());
		leave(5);

		assertEquals(List.of("One", "One", "Two", "Two", "Three"), texts(file));
		List<BookMark> bookmarks = CAMDatabase.INSTANCE.getListBookMark(file.getPath());
		assertEquals(1, bookmarks.size());
		assertEquals(3, bookmarks.get(0).pageNo);
	}

	@Test
	public void leavingWithAPasteStillToPlaceSavesTheOtherChangesAndBookmarks() throws Exception {
		File file = pdf("report.pdf", "One", "Two", "Three");
		CAMDatabase.INSTANCE.ItemInsert(file.getPath(), "Chapter two", 1);
		openPageManager(file);

		tapPage(1);
		tap("Copy");
		waitFor(() -> "0".equals(count()));
		// Copy cleared the selection, so only pages 2 and 3 are selected for the delete.
		tapPage(2);
		tapPage(3);
		tap("Delete");
		tap("OK");
		waitFor(() -> grid().getAdapter().getCount() == 1);
		// Paste is armed but no page is tapped to place it before leaving.
		tap("Paste");
		leave(1);

		assertEquals(List.of("One"), texts(file));
		// The bookmark was on the deleted page "Two", so none is left.
		assertTrue(CAMDatabase.INSTANCE.getListBookMark(file.getPath()).isEmpty());
	}

	@Test
	public void annotationNotYetSavedInTheViewerIsKeptThroughThePageManager() throws Exception {
		File file = pdf("report.pdf", "One", "Two");
		openViewer(file);
		Page page = Document.getInstance().getPage(0);
		page.getListAnnotation();
		SquareCircleAnnotation square = new SquareCircleAnnotation(page, new RectF(100, 200, 250, 300));
		square.setAnnotationType(BaseAnnotation.Type.Square);
		square.setNew(true);
		// The square exists only in the viewer's list of new annotations, not yet in the file.
		Document.getInstance().addToListNewAnnotation(square);
		openPageManager();

		leave(2);
		// the user looks at the page a moment before leaving
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		viewer.get().onBackPressed();
		waitFor(viewer.get()::isFinishing);

		try (PDDocument saved = Loader.loadPDF(file)) {
			// The square the viewer held unsaved ends up on page 1 of the file.
			assertEquals(1, saved.getPage(0).getAnnotations().size());
		}
	}

	@Test
	public void extractedPagesAreANewPdfInTheChosenFolder() throws Exception {
		File file = pdf("report.pdf", "One", "Two", "Three");
		openPageManager(file);

		tapPage(1);
		tapPage(3);
		// Extract asks for the destination in a dialog; OK takes the default.
		tap("Extract");
		waitFor(() -> find("OK") != null);
		tap("OK");
		// One-element array, so the lambda can hand the file it found back to the test.
		File[] extracted = new File[1];
		// The new file's name starts with the source name without extension, then ", 1, 3 - " for
		// the extracted pages.
		waitFor(() -> (extracted[0] = extracted(CUtils.getFileNameWithoutExtension(file.getName()) + ", 1, 3 - ")) != null);

		assertEquals(List.of("One", "Three"), texts(extracted[0]));
	}

	@Test
	public void emailedPagesAreAttachedAsANewPdf() throws Exception {
		openPageManager(pdf("report.pdf", "One", "Two", "Three"));

		tapPage(2);
		tap("E-mail");
		Intent[] chooser = new Intent[1];
		// The manager starts a chooser; the actual send intent is carried inside it under
		// EXTRA_INTENT.
		waitFor(() -> (chooser[0] = shadowOf(manager).getNextStartedActivity()) != null);

		Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri attachment = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The attachment is a file URI, so its path is read directly as a PDF holding only page 2.
		assertEquals(List.of("Two"), texts(new File(attachment.getPath())));
	}

	// ------------------------------------------------------------------ the user's steps

	/** Opens the file as another app would, then the viewer's "Pgs" button. */
	private void openPageManager(File pdf) throws Exception {
		openViewer(pdf);
		openPageManager();
	}

	private void openViewer(File pdf) throws Exception {
		// Opened the way another app would open a PDF, by URI and MIME type.
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pdf), "application/pdf");
		viewer = Robolectric.buildActivity(ViewPageActivity.class, view).setup();
		int pages = pages(pdf);
		// The viewer has loaded the file once its page label ends in the file's page count.
		waitFor(() -> showsPageOf(pages));
	}

	private void openPageManager() throws Exception {
		// Read before the tap, from the document the viewer has open; the grid must show this many
		// cells.
		int pages = Document.getInstance().getPageCount();
		manager = null;
		tap("Pgs");
		IntentForResult[] started = new IntentForResult[1];
		// The viewer starts the manager for a result; the started intent is taken from the
		// viewer's shadow.
		waitFor(() -> (started[0] = shadowOf(viewer.get()).getNextStartedActivityForResult()) != null);
		// The request code the viewer uses for the page manager, which receiveResult later
		// matches.
		assertEquals(31, started[0].requestCode);
		// Robolectric also records the start in the plain started-activity queue; taking it off
		// keeps later getNextStartedActivity calls from seeing it.
		shadowOf(viewer.get()).getNextStartedActivity();
		// The viewer goes to the background as it would under the page manager; leave() restarts
		// it.
		viewer.pause().stop();
		managerController = Robolectric.buildActivity(PageManagerActivity.class, started[0].intent).setup();
		manager = managerController.get();
		waitFor(() -> grid().getChildCount() == pages);
	}

	/** Back: the page manager saves, closes and hands its result to the viewer. */
	private void leave(int pagesInViewer) throws Exception {
		// A count of zero or less skips the wait on the viewer.
		leave(() -> pagesInViewer <= 0 || showsPageOf(pagesInViewer));
	}

	private void leave(String viewerShows) throws Exception {
		leave(() -> ViewerDocument.texts(viewer.get().getWindow().getDecorView()).contains(viewerShows));
	}

	private void leave(BooleanSupplier viewerShows) throws Exception {
		// Back makes the manager save and finish; the rest of this method does by hand what the
		// system would do after finish.
		manager.onBackPressed();
		waitFor(manager::isFinishing);
		managerController.pause();
		// The manager was started with its own intent, so that intent is passed as the request the
		// result answers.
		shadowOf(viewer.get()).receiveResult(manager.getIntent(), shadowOf(manager).getResultCode(),
				shadowOf(manager).getResultIntent());
		// The result is delivered before the viewer resumes, the order a device uses.
		viewer.restart().resume();
		// Destroyed only after the viewer has received the result it reads from the manager.
		managerController.stop().destroy();
		waitFor(viewerShows);
	}

	/** The viewer's page number, e.g. "1 of 3": the document it shows has that many pages. */
	private boolean showsPageOf(int pages) {
		// The whole text must match, so for 3 pages "1 of 3" counts and "1 of 30" does not.
		for (String text : ViewerDocument.texts(viewer.get().getWindow().getDecorView()))
			if (text.matches("\\d+ of " + pages))
				return true;
		return false;
	}

	private void tapPage(int number) {
		DragDropGridView grid = grid();
		int position = number - 1;
		// Cells exist only for visible positions, so the child index is the position minus the
		// first visible one.
		View cell = grid.getChildAt(position - grid.getFirstVisiblePosition());
		// An item click toggles the page's selection, as a finger tap would.
		grid.performItemClick(cell, position, grid.getItemIdAtPosition(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A long press on one cell, the finger moved onto the other and lifted. */
	private void drag(View from, View to) {
		// The floating copy of the dragged page is a window of its own; Robolectric's own stand-in
		// for view animations can't animate a window's root view.
		ShadowView.setUseRealViewAnimations(true);
		DragDropGridView grid = grid();
		// Centres of both cells in grid coordinates, which is where the grid's touch events are
		// read.
		float x = (from.getLeft() + from.getRight()) / 2f, y = (from.getTop() + from.getBottom()) / 2f;
		float toX = (to.getLeft() + to.getRight()) / 2f, toY = (to.getTop() + to.getBottom()) / 2f;
		long down = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Ten steps of 100 ms advance the clock one second with the finger down, long enough to
		// start the drag.
		for (int i = 0; i < 10; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(100));
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Five moves, each a fifth of the way to the target cell.
		for (int i = 1; i <= 5; i++) {
			grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
					x + (toX - x) * i / 5, y + (toY - y) * i / 5, 0));
			shadowOf(Looper.getMainLooper()).idle();
		}
		grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, toY, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The viewer asks once whether to keep the original; the tests write into the file itself. */
	private void answerBackupQuestion() throws Exception {
		// The question shows at most once; when it is absent nothing is tapped.
		StartDevice.settle();
		if (find("Do you want to backup document first?") != null)
			tap("No");
	}

	/** Taps the view, menu item or dialog button showing the text, on the top window first. */
	private void tap(String text) {
		shadowOf(Looper.getMainLooper()).idle();
		// The manager is the top screen while it exists and is not finishing; otherwise the
		// viewer.
		Activity top = manager != null && !manager.isFinishing() ? manager : viewer.get();
		// Menu items are matched by title first, since menu titles have no view for find() to
		// return.
		if (shadowOf(top).getOptionsMenu() != null) {
			android.view.Menu menu = shadowOf(top).getOptionsMenu();
			for (int i = 0; i < menu.size(); i++) {
				if (text.contentEquals(String.valueOf(menu.getItem(i).getTitle()))) {
					shadowOf(top).clickMenuItem(menu.getItem(i).getItemId());
					shadowOf(Looper.getMainLooper()).idle();
					return;
				}
			}
		}
		View view = find(text);
		assertNotNull("nothing shows " + text, view);
		// Climbs to the first clickable ancestor, stopping at a child of an AdapterView, whose
		// rows respond to item clicks rather than to view clicks.
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.getParent() instanceof AdapterView)
				break;
			if (v.isClickable()) {
				v.performClick();
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// Nothing clickable was found, so the view showing the text is clicked itself.
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View popupButton(int id) {
		// Searches every window top first, since pop-ups are windows of their own.
		for (View window : windows()) {
			View button = window.findViewById(id);
			if (button != null)
				return button;
		}
		throw new AssertionError("no popup shows the button");
	}

	private DragDropGridView grid() {
		return (DragDropGridView) manager.findViewById(R.id.grid_view_pages);
	}

	private String count() {
		return ((TextView) manager.findViewById(R.id.count_page_selection)).getText().toString();
	}

	// ------------------------------------------------------------------ helpers

	/** A new file each time: the app remembers the last page shown of each file path. */
	private File pdf(String name, String... pages) throws Exception {
		// The number goes before the extension: "report.pdf" becomes e.g. "report 4.pdf".
		File file = new File(Global.DOCUMENTS_DIR, name.replace(".pdf", " " + (++files) + ".pdf"));
		file.getParentFile().mkdirs();
		try (PDDocument document = new PDDocument()) {
			for (String text : pages) {
				// An A4 page with its word in 36-point Helvetica near the top and a filled blue
				// rectangle of 200 by 150 points.
				PDPage page = new PDPage(PDRectangle.A4);
				document.addPage(page);
				try (PDPageContentStream content = new PDPageContentStream(document, page)) {
					content.beginText();
					content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 36);
					content.newLineAtOffset(72, 720);
					content.showText(text);
					content.endText();
					content.setNonStrokingColor(0f, 0f, 1f);
					content.addRect(72, 400, 200, 150);
					content.fill();
				}
			}
			document.save(file);
		}
		return file;
	}

	private static int pages(File file) throws Exception {
		try (PDDocument document = Loader.loadPDF(file)) {
			return document.getNumberOfPages();
		}
	}

	private static List<String> texts(File file) throws Exception {
		List<String> texts = new ArrayList<>();
		try (PDDocument document = Loader.loadPDF(file)) {
			PDFTextStripper stripper = new PDFTextStripper();
			// PDFBox counts pages from 1; each page's text is extracted alone and trimmed, so
			// every list entry is one word.
			for (int i = 1; i <= document.getNumberOfPages(); i++) {
				stripper.setStartPage(i);
				stripper.setEndPage(i);
				texts.add(stripper.getText(document).trim());
			}
		}
		return texts;
	}

	private static File extracted(String prefix) {
		// Returns the first PDF in the documents folder whose name starts with the prefix, or null
		// when none is there or the folder cannot be listed.
		File[] files = new File(Global.DOCUMENTS_DIR).listFiles();
		if (files != null)
			for (File file : files)
				if (file.getName().startsWith(prefix) && file.getName().endsWith(".pdf"))
					return file;
		return null;
	}

	private static int bluePixels(ImageView view) {
		// No bitmap yet means the thumbnail is not drawn, counted as zero.
		if (!(view.getDrawable() instanceof BitmapDrawable))
			return 0;
		Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		int blue = 0;
		// Samples every second pixel in both directions; only pixels exactly equal to Color.BLUE
		// count.
		for (int y = 0; y < bitmap.getHeight(); y += 2)
			for (int x = 0; x < bitmap.getWidth(); x += 2)
				if (bitmap.getPixel(x, y) == Color.BLUE)
					blue++;
		return blue;
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 1000 tries with a 20 ms sleep each, at least 20 seconds. Each try runs the main
		// looper's pending work, and the sleep gives background threads time to post theirs.
		for (int i = 0; i < 1000; i++) {
			if (condition.getAsBoolean())
				return;
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		throw new AssertionError("condition not met in time");
	}

	private static List<View> windows() {
		WindowManagerGlobal global = WindowManagerGlobal.getInstance();
		List<View> windows = new ArrayList<>();
		// Each root is inserted at the front, so the most recently added window, usually the top
		// one, comes first.
		for (String name : global.getViewRootNames())
			windows.add(0, global.getRootView(name));
		return windows;
	}
}
