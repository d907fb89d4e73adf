/*
 * Checks that the document open in the viewer reaches a cloud account after signing in. The test
 * writes a three-page PDF and opens it in the viewer, then walks the cloud menu and its dialogs to
 * the sign-in screen. It passes that screen's result back to the viewer, confirms the folder
 * picker and then compares bytes. The account's storage is the temporary `server` folder, which
 * setUp names in the default shared preferences. tearDown waits for the sync manager to stop so
 * that no upload is still running when the test ends.
 */
package com.seldetor.activity;

import static com.seldetor.activity.ViewerDocument.find;
import static com.seldetor.activity.ViewerDocument.menu;
import static com.seldetor.activity.ViewerDocument.tap;
import static com.seldetor.activity.ViewerDocument.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.localcloud.LocalCloudFolder;
import com.localcloud.SignInActivity;
import com.seldetor.cloud.manager.sync.CSyncManager;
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
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import device.StartDevice;

/** The viewer's upload of the open document to a cloud account (the services' "server" is a folder of this test). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewPageCloudTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	private File server;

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
		// The setting is written with commit, not apply, so it is stored before the viewer or any
		// sync reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(LocalCloudFolder.SETTING_DIR, server.getPath()).commit();
	}

	@After
	public void tearDown() throws Exception {
		// A sync that is still running could go on writing into the temporary folder after the
		// test has finished with it.
		waitFor("the last sync", () -> !CSyncManager.INSTANCE.isRunning());
	}

	@Test
	public void theOpenDocumentIsUploadedToTheCloudAfterSigningIn() throws Exception {
		File pdf = tmp.newFile("Contract.pdf");
		try (PDDocument document = new PDDocument()) {
			for (int i = 0; i < 3; i++)
				document.addPage(new PDPage());
			document.save(pdf);
		}
		ViewPageActivity viewer = ViewerDocument.open(app, pdf);

		// This picks the cloud menu item, accepts the dialog it shows and chooses the Box service,
		// which starts the sign-in activity for a result.
		menu(viewer, R.id.menu_dropbox);
		tap("OK");
		tap("Box");
		// The sign-in screen answers the viewer's request with a token.
		Intent signIn = shadowOf(viewer).getNextStartedActivityForResult().intent;
		Activity screen = Robolectric.buildActivity(SignInActivity.class, signIn).setup().get();
		// Delivering the sign-in activity's result code and intent to the viewer acts as if the
		// started screen had finished and returned.
		shadowOf(viewer).receiveResult(signIn, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		waitFor("the folder picker", () -> find("Upload to") != null && find("OK") != null);
		tap("OK");

		// The upload is expected inside the service's own `box` subfolder of the server folder.
		File uploaded = new File(server, "box/Contract.pdf");
		// The upload runs asynchronously, so the test polls until the lengths match before it
		// compares the whole content.
		waitFor("the upload", () -> uploaded.length() == pdf.length());
		assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(uploaded.toPath()));
	}
}
