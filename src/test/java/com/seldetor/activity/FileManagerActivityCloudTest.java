package com.seldetor.activity;

import static com.seldetor.activity.ViewerDocument.find;
import static com.seldetor.activity.ViewerDocument.idle;
import static com.seldetor.activity.ViewerDocument.menu;
import static com.seldetor.activity.ViewerDocument.tap;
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
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.localcloud.LocalCloudFolder;
import com.localcloud.SignInActivity;
import com.seldetor.cloud.manager.CManager;
import com.seldetor.cloud.manager.CManager.CServiceType;
import com.seldetor.cloud.manager.database.CDatabaseManager;
import com.seldetor.cloud.manager.sync.CSyncManager;
import com.seldetor.config.Global;
import com.seldetor.model.CFileItem;
import com.seldetor.util.AppPreferences;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import device.StartDevice;

/**
 * The cloud tabs as the user works with them: linking each account, its files and folders,
 * opening a file, uploading from the library, new folders and files, rename, delete, sync and
 * unlinking. The services' "server" is a folder of this test (the setting local_cloud_dir).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileManagerActivityCloudTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	private File server;
	private ActivityController<FileManagerActivity> controller;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		StartDevice.bindServices(app);
		// The settings singleton outlives one test: point it at this test's fresh settings.
		Field pre = AppPreferences.class.getDeclaredField("pre");
		pre.setAccessible(true);
		pre.set(AppPreferences.INSTANCE, null);
		AppPreferences.assignContext(app);
		server = tmp.newFolder("server");
		// The device is on mobile data, where sync sends local changes only in this mode.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(LocalCloudFolder.SETTING_DIR, server.getPath())
				.putString("preferences_cloud_sync_mode", "Wifi + 3G").commit();
		// The tabs' folders live in the Mode enum: a fresh app starts each at the top.
		for (FileManagerActivity.Mode mode : FileManagerActivity.Mode.values())
			mode.setCurrentPath("/");
		// The Dropbox session lives in a singleton, not in the settings: a fresh app has none.
		if (CManager.INSTANCE.isLogged(CServiceType.DROPBOX))
			CManager.INSTANCE.logout(CServiceType.DROPBOX);
	}

	@After
	public void tearDown() throws Exception {
		// A sync still running would refuse the next test's syncs.
		waitFor("the last sync", () -> !CSyncManager.INSTANCE.isRunning());
	}

	@Test
	public void eachAccountIsLinkedFromTheDrawerAndListsItsFilesAndFolders() throws Exception {
		for (String service : new String[] { "dropbox", "googledrive", "box", "onedrive" }) {
			writePdf(new File(server, service + "/Docs/Plan.pdf"));
			writePdf(new File(server, service + "/Report.pdf"));
			Files.write(new File(server, service + "/notes.txt").toPath(), "not a pdf".getBytes());
		}
		FileManagerActivity activity = start();

		// Dropbox last: its long-poll may start a sync at any time, and a sync asked for while
		// another runs is dropped.
		for (String name : new String[] { "Google Drive", "Box", "OneDrive", "Dropbox" }) {
			link(activity, name);
			waitFor(name + "'s files", () -> titles(activity).equals(Arrays.asList("Docs", "Report")));
			assertEquals(name, activity.getSupportActionBar().getTitle());
			tap("Docs");
			waitFor(name + "'s folder", () -> titles(activity).equals(Arrays.asList("Up", "Plan")));
		}
	}

	@Test
	public void aCloudFileIsDownloadedAndOpensInTheViewer() throws Exception {
		File remote = writePdf(new File(server, "googledrive/Report.pdf"));
		FileManagerActivity activity = start();
		link(activity, "Google Drive");
		waitFor("the file", () -> titles(activity).contains("Report"));

		tap("Report");

		waitFor("the viewer", () -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(ViewPageActivity.class.getName(), viewer.getComponent().getClassName());
		File copy = new File(viewer.getStringExtra(FileManagerActivity.EXTRA_FILE_PATH));
		assertTrue(copy.getPath().startsWith(Global.CLOUD_GOOGLEDRIVER_DIR));
		assertArrayEquals(Files.readAllBytes(remote.toPath()), Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void aLibraryFileIsUploadedToTheChosenCloud() throws Exception {
		File library = new File(Global.DOCUMENTS_DIR);
		File pdf = writePdf(new File(library, "Minutes.pdf"));
		FileManagerActivity activity = start();
		link(activity, "OneDrive");
		openDrawer(activity);
		tap("Documents");
		waitFor("the library", () -> titles(activity).contains("Minutes"));

		longPress("Minutes");
		tap("More options");
		tap("Upload");
		tap("OK");
		tap("OneDrive");
		waitFor("the folder picker", () -> find("Upload to") != null && find("OK") != null);
		tap("OK");

		File uploaded = new File(server, "onedrive/Minutes.pdf");
		waitFor("the upload", () -> uploaded.length() == pdf.length());
		assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(uploaded.toPath()));
	}

	@Test
	public void aNewFolderWithANewPdfInsideReachesTheServerOnTheNextSync() throws Exception {
		// Sync sends nothing by itself: the user syncs from the menu.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("preferences_cloud_sync_mode", "Disable").commit();
		FileManagerActivity activity = start();
		link(activity, "Box");

		menu(activity, R.id.menu_manager_new_folder);
		enterName("Reports");
		waitFor("the folder", () -> titles(activity).contains("Reports"));
		tap("Reports");
		menu(activity, R.id.menu_manager_new_pdf);
		enterName("Inner");
		waitFor("the new PDF", () -> titles(activity).contains("Inner"));
		waitFor("the sync after it", () -> !CSyncManager.INSTANCE.isRunning());
		assertFalse(new File(server, "box/Reports").exists());

		// The PDF was made inside the folder before the folder had its server id.
		menu(activity, R.id.menu_manager_sync);
		tap("Yes");
		waitFor("both on the server", () -> new File(server, "box/Reports/Inner.pdf").isFile());
		waitFor("both synced", () -> CDatabaseManager.INSTANCE.getListFileByStatus(CServiceType.BOX, 2).isEmpty());
	}

	@Test
	public void aRenamedAndADeletedFileChangeOnTheServer() throws Exception {
		writePdf(new File(server, "box/Draft.pdf"));
		writePdf(new File(server, "box/Old.pdf"));
		FileManagerActivity activity = start();
		link(activity, "Box");
		// Only files with a local copy can be selected: each is opened once first.
		open(activity, "Draft");

		longPress("Draft");
		tap("More options");
		tap("Rename");
		enterName("Final");
		waitFor("the new name on the server", () -> new File(server, "box/Final.pdf").isFile()
				&& !new File(server, "box/Draft.pdf").exists());

		open(activity, "Old");
		longPress("Old");
		tap("Delete");
		tap("Yes");
		waitFor("the file gone from the server", () -> !new File(server, "box/Old.pdf").exists());
		waitFor("the list", () -> titles(activity).equals(Arrays.asList("Final")));
	}

	@Test
	public void syncBringsServerChangesDownLocalEditsUpAndKeepsBothOnAConflict() throws Exception {
		File remote = writePdf(new File(server, "box/Plan.pdf"));
		FileManagerActivity activity = start();
		link(activity, "Box");
		File copy = open(activity, "Plan");

		// A change on the server: the next open brings it.
		Files.write(remote.toPath(), "server edit 1".getBytes());
		resume();
		waitFor("the new revision in the list", () -> !shown(activity, "Plan").hasData());
		copy = open(activity, "Plan");
		assertEquals("server edit 1", new String(Files.readAllBytes(copy.toPath())));

		// A local edit: the next sync sends it.
		edit(copy, "local edit");
		resume();
		waitFor("the edit on the server", () -> read(remote).equals("local edit"));

		// Both edited: the server's version keeps the name, the local one comes beside it.
		edit(copy, "local edit 2");
		Files.write(remote.toPath(), "server edit 2".getBytes());
		resume();
		waitFor("both files on the server", () -> new File(server, "box").list().length == 2);
		assertEquals("server edit 2", read(remote));
		for (File file : new File(server, "box").listFiles())
			if (!file.equals(remote))
				assertEquals("local edit 2", read(file));
		waitFor("both in the list", () -> titles(activity).size() == 2);
	}

	@Test
	public void unlinkingAnAccountDropsItsTabRowsAndCopies() throws Exception {
		writePdf(new File(server, "googledrive/Report.pdf"));
		FileManagerActivity activity = start();
		link(activity, "Google Drive");
		File copy = open(activity, "Report");

		openDrawer(activity);
		AdapterView<?> drawer = (AdapterView<?>) activity.findViewById(R.id.left_drawer);
		for (int i = 0; i < drawer.getChildCount(); i++)
			if (ViewerDocument.texts(drawer.getChildAt(i)).contains("Google Drive"))
				drawer.getChildAt(i).findViewById(R.id.setting).performClick();
		idle();
		tap("Yes");

		assertFalse(CManager.INSTANCE.isLogged(CServiceType.GOOGLEDRIVE));
		assertEquals("Documents", activity.getSupportActionBar().getTitle());
		assertTrue(CDatabaseManager.INSTANCE.getAllFile(CServiceType.GOOGLEDRIVE).isEmpty());
		assertFalse(copy.exists());
		assertFalse(ViewerDocument.texts(drawer).contains("Google Drive"));
	}

	private FileManagerActivity start() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		controller = Robolectric.buildActivity(FileManagerActivity.class, launch).setup();
		StartDevice.settle();
		return controller.get();
	}

	/** Adds the account from the drawer and signs in on the service's sign-in screen. */
	private void link(FileManagerActivity activity, String service) throws Exception {
		openDrawer(activity);
		tap("Add cloud service");
		tap(service);
		IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
		Intent signIn = shadowOf(activity).getNextStartedActivity();
		if (signIn != null) {
			// The sign-in screen covers the file manager until it closes with its result.
			controller.pause().stop();
			Activity screen = Robolectric.buildActivity(SignInActivity.class, signIn).setup().get();
			if (forResult != null)
				shadowOf(activity).receiveResult(signIn, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
			controller.restart().resume();
		}
		waitFor(service + " linked", () -> service.contentEquals(activity.getSupportActionBar().getTitle())
				&& !CSyncManager.INSTANCE.isRunning());
		drawFrames(activity, () -> find("RECENT") == null);
	}

	/** Taps the file and returns the local copy the viewer is started with. */
	private File open(FileManagerActivity activity, String title) throws Exception {
		waitFor(title, () -> titles(activity).contains(title));
		tap(title);
		waitFor("the viewer", () -> shadowOf(activity).peekNextStartedActivity() != null);
		return new File(shadowOf(activity).getNextStartedActivity().getStringExtra(FileManagerActivity.EXTRA_FILE_PATH));
	}

	/** Back from another screen: the file manager syncs on resume. */
	private void resume() throws Exception {
		waitFor("the sync before", () -> !CSyncManager.INSTANCE.isRunning());
		controller.pause().resume();
		idle();
		waitFor("the sync", () -> !CSyncManager.INSTANCE.isRunning());
	}

	private static void edit(File copy, String text) throws Exception {
		long before = copy.lastModified();
		Files.write(copy.toPath(), text.getBytes());
		copy.setLastModified(before + 5000);
	}

	private static String read(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()));
		} catch (Exception e) {
			return "";
		}
	}

	/** The item of the row showing this title in the file list. */
	private static CFileItem shown(Activity activity, String title) {
		ListView list = activity.findViewById(R.id.manager_list);
		for (int i = 0; i < list.getCount(); i++)
			if (((CFileItem) list.getItemAtPosition(i)).getName().equals(title + ".pdf"))
				return (CFileItem) list.getItemAtPosition(i);
		return null;
	}

	/** Taps the app icon and lets the drawer slide in, frame by frame as the screen draws it. */
	private static void openDrawer(Activity activity) throws InterruptedException {
		// The drawer closes a moment after a tab is chosen.
		idle();
		home(activity.getWindow().getDecorView()).performClick();
		idle();
		drawFrames(activity, () -> find("RECENT") != null);
	}

	/** The drawer slides as the screen draws it: draws frames until the condition holds. */
	private static void drawFrames(Activity activity, BooleanSupplier condition) throws InterruptedException {
		View screen = activity.getWindow().getDecorView();
		Canvas frame = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
		waitFor("the drawer", () -> {
			screen.draw(frame);
			return condition.getAsBoolean();
		});
	}

	/** The app icon: its description is the tab, the account and the app's name. */
	private static View home(View view) {
		if (view.getContentDescription() != null && view.getContentDescription().toString().endsWith(", Camellia PDF"))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = home(((ViewGroup) view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	/** Types a name into the name dialog that is showing and confirms it. */
	private static void enterName(String name) {
		EditText field = ShadowDialog.getLatestDialog().findViewById(R.id.file_name_input);
		field.setText(name);
		tap("OK");
	}

	/** Long-presses the row of the file list showing this title. */
	private static void longPress(String title) {
		View view = find(title);
		assertNotNull(title, view);
		while (!(view.getParent() instanceof AdapterView))
			view = (View) view.getParent();
		AdapterView<?> list = (AdapterView<?>) view.getParent();
		int position = list.getPositionForView(view);
		list.getOnItemLongClickListener().onItemLongClick(list, view, position, list.getItemIdAtPosition(position));
		idle();
	}

	/** The titles of the rows in the shown file list. */
	private static List<String> titles(Activity activity) {
		idle();
		List<String> titles = new ArrayList<>();
		ListView list = activity.findViewById(R.id.manager_list);
		for (int i = 0; list != null && i < list.getChildCount(); i++)
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.manager_list_title)).getText().toString());
		return titles;
	}

	private static File writePdf(File file) throws Exception {
		file.getParentFile().mkdirs();
		try (PDDocument document = new PDDocument()) {
			document.addPage(new PDPage());
			document.save(file);
		}
		return file;
	}
}
