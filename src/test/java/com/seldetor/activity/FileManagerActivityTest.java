/*
 * Drives the file manager under Robolectric as a user would: it taps by visible text through the
 * shared helpers and checks list rows, files on disk, stored bookmarks and saved settings. setUp
 * rebinds the settings singleton and empties the library. tearDown clears the preferences and
 * restores the library path and FileManager.root that one test changes. start builds the activity
 * from the launcher intent and lets pending work run. Each test writes its PDFs with PDFBox, then
 * walks one flow such as new folder, rename, copy, move, search, sort, import, e-mail or settings.
 */
package com.seldetor.activity;

import static com.seldetor.activity.ViewerDocument.find;
import static com.seldetor.activity.ViewerDocument.idle;
import static com.seldetor.activity.ViewerDocument.menu;
import static com.seldetor.activity.ViewerDocument.tap;
import static com.seldetor.activity.ViewerDocument.texts;
import static com.seldetor.activity.ViewerDocument.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;
import com.seldetor.config.Global;
import com.seldetor.database.CAMDatabase;
import com.seldetor.manager.FileManager;
import com.seldetor.model.BookMark;
import com.seldetor.util.AppPreferences;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import device.StartDevice;

/** The file manager as the user works with it: tabs, folders, the New and multi-select actions, import, library folder, e-mail, settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileManagerActivityTest {

	private Application app;
	/**
	 * The library folder as it was at setUp; tearDown restores the static path from it after a
	 * test moves the library.
	 */
	private File library;
	/**
	 * Kept so a test can pause and resume the same activity, as on return from the viewer.
	 */
	private ActivityController<FileManagerActivity> controller;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		StartDevice.bindServices(app);
		// The app keeps its settings in a singleton that outlives one test: point it at this
		// test's fresh settings, and start each test from an empty library.
		Field pre = AppPreferences.class.getDeclaredField("pre");
		pre.setAccessible(true);
		pre.set(AppPreferences.INSTANCE, null);
		AppPreferences.assignContext(app);
		library = new File(Global.DOCUMENTS_DIR);
		// Setting root before the files are deleted and before the activity starts makes both work
		// on the same folder.
		FileManager.root = library;
		FileManager.deleteChildFile(library.getPath());
		// Ensures the folder exists again once its contents are gone, so each test writes into an
		// empty library.
		library.mkdirs();
	}

	@After
	public void tearDown() {
		// Later tests find the default settings and library again.
		PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
		// Global.DOCUMENTS_DIR is a static that the library-folder test changes. Restoring it
		// keeps the next setUp's new File(Global.DOCUMENTS_DIR) on the original library.
		Global.DOCUMENTS_DIR = library.getPath();
		FileManager.root = library;
	}

	@Test
	public void documentsOpensAFolderMadeWithNewFolderAndGoesBackUp() throws Exception {
		writePdf(new File(library, "Sample Report.pdf"), 1);
		FileManagerActivity activity = start();
		assertEquals(Arrays.asList("Sample Report"), titles(activity));

		menu(activity, R.id.menu_manager_new_folder);
		enterName("Work");
		// Folders come before files, so "Work" leads even though "Sample Report" sorts first by
		// name.
		waitFor("the new folder", () -> titles(activity).equals(Arrays.asList("Work", "Sample Report")));
		// The folder's listing is read when it is tapped, so a file written now still shows up as
		// Plan.
		writePdf(new File(library, "Work/Plan.pdf"), 1);

		tap("Work");
		// Inside a subfolder the list begins with an Up row leading to the parent.
		assertEquals(Arrays.asList("Up", "Plan"), titles(activity));
		assertTrue(texts(activity.getWindow().getDecorView()).contains("Documents/Work"));
		tap("Up");
		assertEquals(Arrays.asList("Work", "Sample Report"), titles(activity));
		tap("Work");
		// Back inside a folder goes to the parent instead of closing the screen, as the same two
		// rows show.
		activity.onBackPressed();
		idle();
		assertEquals(Arrays.asList("Work", "Sample Report"), titles(activity));
	}

	@Test
	public void allFilesBrowsesTheDeviceFromTheDrawer() throws Exception {
		File storage = Environment.getExternalStorageDirectory();
		writePdf(new File(storage, "Papers/Scan.pdf"), 1);
		FileManagerActivity activity = start();

		openDrawer(activity);
		tap("All Files");
		// The storage root is listed by its directory name, so the tap uses storage.getName()
		// rather than a fixed label.
		tap(storage.getName());
		tap("Papers");
		assertEquals(Arrays.asList("Up", "Scan"), titles(activity));
		assertTrue(texts(activity.getWindow().getDecorView()).contains(new File(storage, "Papers").getPath()));
	}

	@Test
	public void openingAPdfShowsItInTheViewer() throws Exception {
		File pdf = writePdf(new File(library, "Sample Report.pdf"), 3);
		FileManagerActivity activity = start();

		tap("Sample Report");

		// Robolectric only records the intent here; the viewer is built by hand below from that
		// same intent.
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(ViewPageActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(pdf.getPath(), viewer.getStringExtra(FileManagerActivity.EXTRA_FILE_PATH));
		Activity page = Robolectric.buildActivity(ViewPageActivity.class, viewer).setup().get();
		// The document loads in the background, so waitFor polls until the three-page file shows
		// "1 of 3".
		waitFor("the page count", () -> texts(page.getWindow().getDecorView()).contains("1 of 3"));
	}

	@Test
	public void recentListsTheOpenedFilesNewestFirstUntilCleared() throws Exception {
		writePdf(new File(library, "Alpha.pdf"), 1);
		writePdf(new File(library, "Beta.pdf"), 1);
		FileManagerActivity activity = start();
		tap("Alpha");
		// The pause gives the two opens different times, so in newest-first order Beta, opened
		// later, comes before Alpha.
		Thread.sleep(5);
		tap("Beta");
		// Back from the viewer.
		controller.pause().resume();
		idle();

		openDrawer(activity);
		tap("All");
		assertEquals(Arrays.asList("Beta", "Alpha"), titles(activity));
		menu(activity, R.id.menu_manager_clear);
		// Clearing may finish after the menu handler returns, hence a wait rather than a direct
		// assert.
		waitFor("an empty list", () -> titles(activity).isEmpty());
	}

	@Test
	public void newPdfIsACopyOfTheBlankTemplate() throws Exception {
		FileManagerActivity activity = start();

		menu(activity, R.id.menu_manager_new_pdf);
		enterName("Minutes");

		waitFor("the new document", () -> titles(activity).contains("Minutes"));
		// The new document must equal the Document.pdf asset byte for byte.
		try (InputStream template = app.getAssets().open("Document.pdf")) {
			assertArrayEquals(template.readAllBytes(), Files.readAllBytes(new File(library, "Minutes.pdf").toPath()));
		}
	}

	@Test
	public void renameMovesTheFileAndItsBookmarks() throws Exception {
		File pdf = writePdf(new File(library, "Sample Report.pdf"), 1);
		// The bookmark is stored against the old path; after the rename it must be found under the
		// new one.
		CAMDatabase.INSTANCE.ItemInsert(pdf.getPath(), "Summary", 1);
		FileManagerActivity activity = start();

		// A long press starts multi-select with this row checked; Rename sits in the overflow
		// reached through More options.
		longPress("Sample Report");
		tap("More options");
		tap("Rename");
		enterName("Annual Report");

		waitFor("the new name", () -> titles(activity).equals(Arrays.asList("Annual Report")));
		File renamed = new File(library, "Annual Report.pdf");
		assertTrue(renamed.exists());
		List<BookMark> marks = CAMDatabase.INSTANCE.getListBookMark(renamed.getPath());
		assertEquals(1, marks.size());
		assertEquals("Summary", marks.get(0).title);
	}

	@Test
	public void deleteRemovesTheFileAfterConfirming() throws Exception {
		File pdf = writePdf(new File(library, "Sample Report.pdf"), 1);
		CAMDatabase.INSTANCE.ItemInsert(pdf.getPath(), "Summary", 1);
		FileManagerActivity activity = start();

		longPress("Sample Report");
		tap("Delete");
		tap("Yes");

		assertFalse(pdf.exists());
		assertTrue(titles(activity).isEmpty());
		// The bookmark rows for the deleted path go as well, not only the file.
		assertTrue(CAMDatabase.INSTANCE.getListBookMark(pdf.getPath()).isEmpty());
	}

	@Test
	public void copyPutsADuplicateIntoTheChosenLibraryFolder() throws Exception {
		File pdf = writePdf(new File(library, "Sample Report.pdf"), 1);
		new File(library, "Archive").mkdirs();
		FileManagerActivity activity = start();

		longPress("Sample Report");
		tap("More options");
		tap("Copy");
		// The picker opens on a tab chosen here. Waiting for both the Archive row and the "Copy
		// to" title ensures the library is listed before the tap.
		tap("Documents");
		waitFor("the folder picker", () -> find("Archive") != null && find("Copy to") != null);
		tap("Archive");
		tap("OK");

		File copy = new File(library, "Archive/Sample Report.pdf");
		waitFor("the copy", copy::exists);
		assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(copy.toPath()));
		// Copy leaves the original in place.
		assertTrue(pdf.exists());
	}

	@Test
	public void moveTakesFilesAndFoldersIntoTheChosenFolder() throws Exception {
		File pdf = writePdf(new File(library, "Sample Report.pdf"), 1);
		new File(library, "Old").mkdirs();
		new File(library, "Archive").mkdirs();
		FileManagerActivity activity = start();

		longPress("Sample Report");
		// While selecting, a tap on another row adds it, so both the file and the Old folder are
		// moved.
		tap("Old");
		tap("More options");
		tap("Move");
		tap("Documents");
		waitFor("the folder picker", () -> find("Archive") != null && find("Move to") != null);
		tap("Archive");
		tap("OK");

		// Only Archive remains at the top once both items have moved into it.
		waitFor("the moved items", () -> titles(activity).equals(Arrays.asList("Archive")));
		assertFalse(pdf.exists());
		assertTrue(new File(library, "Archive/Sample Report.pdf").isFile());
		assertTrue(new File(library, "Archive/Old").isDirectory());
	}

	@Test
	public void selectAllChecksEveryRow() throws Exception {
		writePdf(new File(library, "Alpha.pdf"), 1);
		writePdf(new File(library, "Beta.pdf"), 1);
		new File(library, "Work").mkdirs();
		start();

		longPress("Alpha");
		assertNotNull(find("1 selected"));
		// Tapping the counter in the selection bar opens the choice holding Select all.
		tap("1 selected");
		tap("Select all");
		// The count includes folders: two PDFs plus Work make three. The exact label text is what
		// is matched.
		assertNotNull(find("3 selecteds"));
	}

	@Test
	public void searchFindsPdfsBelowTheLibraryByName() throws Exception {
		writePdf(new File(library, "Budget 2024.pdf"), 1);
		writePdf(new File(library, "Work/Budget draft.pdf"), 1);
		writePdf(new File(library, "Notes.pdf"), 1);
		FileManagerActivity activity = start();

		tap("Search");
		// With submit false the query filters as typed. The match ignores case ("budget" finds
		// "Budget") and reaches into the Work subfolder, while Notes is left out.
		searchView(activity.getWindow().getDecorView()).setQuery("budget", false);
		assertEquals(Arrays.asList("Budget 2024", "Budget draft"), titles(activity));

		// Leaving search restores the plain listing, folder first.
		tap("Navigate up");
		assertEquals(Arrays.asList("Work", "Budget 2024", "Notes"), titles(activity));
	}

	@Test
	public void sortByDateListsTheNewestFirst() throws Exception {
		// The two times are far apart, and the default name sort lists Alpha first until date sort
		// puts the newer Beta on top.
		writePdf(new File(library, "Alpha.pdf"), 1).setLastModified(1_000_000_000_000L);
		writePdf(new File(library, "Beta.pdf"), 1).setLastModified(1_500_000_000_000L);
		FileManagerActivity activity = start();
		assertEquals(Arrays.asList("Alpha", "Beta"), titles(activity));

		menu(activity, R.id.menu_manager_sort_bydate);

		assertEquals(Arrays.asList("Beta", "Alpha"), titles(activity));
		// The sort choice is kept per tab in the saved settings.
		assertFalse(AppPreferences.INSTANCE.isSortByName(FileManagerActivity.Mode.Documents));
	}

	@Test
	public void viewAsIconsShowsTheGridAndIsKept() throws Exception {
		writePdf(new File(library, "Sample Report.pdf"), 1);
		FileManagerActivity activity = start();

		menu(activity, R.id.menu_manager_viewas_icon);

		View grid = activity.findViewById(R.id.manager_grid);
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.manager_list).getVisibility());
		// A second start builds a fresh activity that reads the kept choice, so the grid is shown
		// at once.
		assertEquals(View.VISIBLE, start().findViewById(R.id.manager_grid).getVisibility());
	}

	@Test
	public void importFromTheDeviceCopiesThePickedPdfIntoTheLibrary() throws Exception {
		File invoice = writePdf(new File(Environment.getExternalStorageDirectory(), "Download/Invoice.pdf"), 1);
		FileManagerActivity activity = start();

		menu(activity, R.id.menu_manager_import_sd);
		waitFor("the file picker", () -> find("Select files to import") != null);
		tap("Download");
		// The import picker lists names with their extension, unlike the file list.
		tap("Invoice.pdf");
		tap("OK");

		waitFor("the imported file", () -> titles(activity).contains("Invoice"));
		assertArrayEquals(Files.readAllBytes(invoice.toPath()), Files.readAllBytes(new File(library, "Invoice.pdf").toPath()));
	}

	@Test
	public void theChosenLibraryFolderBecomesTheDocumentsTab() throws Exception {
		// The library is <storage>/PDFMAX/Documents.
		File projects = new File(library.getParentFile().getParentFile(), "Projects");
		writePdf(new File(projects, "Spec.pdf"), 1);
		FileManagerActivity activity = start();

		menu(activity, R.id.menu_manager_library_change);
		waitFor("the folder picker", () -> find("Back") != null);
		// The picker opens inside the library, so two Backs climb from Documents through its
		// parent to the storage root, where Projects lies.
		tap("Back");
		tap("Back");
		tap("Projects");
		tap("OK");

		waitFor("the new library", () -> titles(activity).equals(Arrays.asList("Spec")));
		// Both the static path and the saved setting change; tearDown puts the static back.
		assertEquals(projects.getPath(), Global.DOCUMENTS_DIR);
		assertEquals(projects.getPath(), AppPreferences.INSTANCE.getDocumenetDir());
	}

	@Test
	public void emailSendsTheFileWithItsBookmarksAsOutline() throws Exception {
		File pdf = writePdf(new File(library, "Sample Report.pdf"), 2);
		CAMDatabase.INSTANCE.ItemInsert(pdf.getPath(), "Summary", 2);
		// Gives ACTION_SEND with this MIME type an app to resolve to, so the share can start.
		installMailApp("application/pdf");
		FileManagerActivity activity = start();

		longPress("Sample Report");
		tap("More options");
		tap("Send by e-mail");
		tap("OK");

		waitFor("the mail chooser", () -> shadowOf(activity).peekNextStartedActivity() != null);
		// The started intent is a chooser that carries the real send intent in EXTRA_INTENT.
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("application/pdf", send.getType());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		try (PDDocument sent = Loader.loadPDF(new File(stream.getPath()))) {
			// The attached file carries an outline whose first entry comes from the stored
			// bookmark.
			assertEquals("Summary", sent.getDocumentCatalog().getDocumentOutline().getFirstChild().getTitle());
		}
	}

	@Test
	public void emailOfSeveralFilesSendsThemInOneZip() throws Exception {
		writePdf(new File(library, "Alpha.pdf"), 1);
		writePdf(new File(library, "Beta.pdf"), 1);
		installMailApp("application/zip");
		FileManagerActivity activity = start();

		longPress("Alpha");
		tap("Beta");
		tap("More options");
		tap("Send by e-mail");
		tap("OK");

		waitFor("the mail chooser", () -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		List<String> entries = new ArrayList<>();
		try (ZipFile zip = new ZipFile(stream.getPath())) {
			zip.stream().forEach(entry -> entries.add(entry.getName()));
		}
		// The zip must hold exactly the two file names, in this order, with no folder part.
		assertEquals(Arrays.asList("Alpha.pdf", "Beta.pdf"), entries);
	}

	@Test
	public void eachSettingIsSavedAndReadBack() throws Exception {
		FileManagerActivity manager = start();
		menu(manager, R.id.menu_manager_settings);
		Intent intent = shadowOf(manager).getNextStartedActivity();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		idle();

		choose(settings, "Page turning", "Horizontal");
		choose(settings, "Page view", "Fit Screen");
		choose(settings, "Render mode", "Speed");
		choose(settings, "Outline text size", "Large");
		choose(settings, "Sync", "Disable");
		// A null entry means the preference is a checkbox, so the single tap flips it.
		choose(settings, "Keep the screen on", null);
		choose(settings, "Night mode", null);
		choose(settings, "Immersive mode", null);
		choose(settings, "Save annotations automatically", null);
		choose(settings, "Ask to back up a document before its first edit", null);
		choose(settings, "Highlight form fields", null);
		choose(settings, "Right-to-left handwriting", null);
		choose(settings, "Author", null);
		((EditText) find("Author").getRootView().findViewById(android.R.id.edit)).setText("Ann Smith");
		tap("OK");
		choose(settings, "Theme", "Light");

		AppPreferences prefs = AppPreferences.INSTANCE;
		assertEquals("Horizontal", prefs.getPageTurning());
		assertEquals("Fit Screen", prefs.getPageView());
		assertEquals("Speed", prefs.getPageRenderMode());
		assertEquals("Large", prefs.getOutlineTextSize());
		assertEquals("Disable", prefs.getCloudSyncMode());
		// Each checkbox was tapped once from cleared settings, so these four now read true and the
		// next three false.
		assertTrue(prefs.isKeepScreen() && prefs.isNightMode() && prefs.isUsingImmersiveMode() && prefs.isRightToLeftHandwriting());
		assertFalse(prefs.isAutoSaveAnnotation() || prefs.isBackupEnabled() || prefs.isFormHighlight());
		assertEquals("Ann Smith", prefs.getAnnotationAuthor());
		assertEquals("Light", prefs.getThemeView());
		assertFalse(Global.CLOSE_RADAEE_PAGE_AFTER_RENDER);
		// The screen is shown again in the new theme, and the file manager follows on return.
		assertEquals(SettingsActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		settings.onBackPressed();
		// Back from settings sets a static flag that makes the file manager apply the new theme.
		assertTrue(FileManagerActivity.changeTheme);
	}

	@Test
	public void aboutShowsTheVersion() throws Exception {
		FileManagerActivity activity = start();

		menu(activity, R.id.menu_manager_about);

		android.webkit.WebView about = ShadowDialog.getLatestDialog().findViewById(R.id.about_webview);
		// The about text is loaded into a WebView as data, and the shadow keeps the last data
		// loaded.
		assertTrue(shadowOf(about).getLastLoadData().data.contains("Version 4.6.3 (R20151220)"));
	}

	/** A mail app that takes files of this type. */
	private void installMailApp(String type) {
		// A bare entry for a compose activity, registered for ACTION_SEND with exactly this MIME
		// type.
		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = "org.example.mail";
		mail.activityInfo.name = "org.example.mail.Compose";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType(type), mail);
	}

	private FileManagerActivity start() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		controller = Robolectric.buildActivity(FileManagerActivity.class, launch).setup();
		StartDevice.settle();
		return controller.get();
	}

	/** Taps the app icon and lets the drawer slide in, frame by frame as the screen draws it. */
	private static void openDrawer(Activity activity) throws InterruptedException {
		// As for a user, the start's delayed work (the tab pick closes the drawer 100 ms later) is
		// done before the tap: the simulated clock has not moved since the start.
		shadowOf(Looper.getMainLooper()).runToEndOfTasks();
		// The app icon is found by its content description, which begins with the tab name.
		tap("Documents, Camellia PDF");
		View screen = activity.getWindow().getDecorView();
		// Each draw into this spare bitmap moves the drawer's slide on, until its RECENT heading
		// is on screen.
		Canvas frame = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
		waitFor("the drawer", () -> {
			screen.draw(frame);
			return find("RECENT") != null;
		});
	}

	/** Types a name into the name dialog that is showing and confirms it. */
	private static void enterName(String name) {
		// The latest dialog is the one just opened, so this must follow the action that opened the
		// name dialog.
		EditText field = ShadowDialog.getLatestDialog().findViewById(R.id.file_name_input);
		field.setText(name);
		tap("OK");
	}

	/** Taps a preference by its title (scrolled into view), then the entry of its list, if any. */
	private static void choose(SettingsActivity settings, String title, String entry) {
		// A preference is made visible before tapping: setSelection scrolls the matching row into
		// view, since an off-screen row has no view to find. If two titles match, the last one
		// wins.
		ListView list = settings.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof android.preference.Preference && title.contentEquals(((android.preference.Preference) item).getTitle()))
				list.setSelection(i);
		}
		idle();
		tap(title);
		if (entry != null)
			tap(entry);
	}

	/** Long-presses the row of the file list showing this title. */
	private static void longPress(String title) {
		View view = find(title);
		assertNotNull(title, view);
		// Climbs from the title text to the row that is a direct child of the adapter view,
		// because the position lookup and the listener need that row.
		while (!(view.getParent() instanceof AdapterView))
			view = (View) view.getParent();
		AdapterView<?> list = (AdapterView<?>) view.getParent();
		int position = list.getPositionForView(view);
		// The long-click listener is called directly, with the same arguments a real long press
		// would pass.
		list.getOnItemLongClickListener().onItemLongClick(list, view, position, list.getItemIdAtPosition(position));
		idle();
	}

	private static SearchView searchView(View view) {
		// Depth-first search returning the first SearchView found, or null when the tree has none.
		if (view instanceof SearchView)
			return (SearchView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			SearchView found = searchView(((ViewGroup) view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	/** The titles of the rows in the shown file list. */
	private static List<String> titles(Activity activity) {
		idle();
		List<String> titles = new ArrayList<>();
		ListView list = activity.findViewById(R.id.manager_list);
		// Only rows attached to the list are read, meaning those laid out on screen rather than
		// every adapter item.
		for (int i = 0; i < list.getChildCount(); i++)
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.manager_list_title)).getText().toString());
		return titles;
	}

	/**
	 * Blank pages of the default size; the file is returned so callers can chain calls such as
	 * setLastModified.
	 */
	private static File writePdf(File file, int pages) throws Exception {
		file.getParentFile().mkdirs();
		try (PDDocument document = new PDDocument()) {
			for (int i = 0; i < pages; i++)
				document.addPage(new PDPage());
			document.save(file);
		}
		return file;
	}
}
