/*
 * Checks that CDropBoxAPI.longPollDelta blocks while the Dropbox account is unchanged and answers
 * once a file appears after the given cursor. setUp points the server setting and the Dropbox
 * folder at temporary directories, clears Dropbox rows and stored info, and logs in if no session
 * exists. The test then reads the feed once to get a cursor, starts the poll on its own thread and
 * changes the server folder.
 */
package com.seldetor.cloud.service.dropbox;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import com.seldetor.cloud.manager.CManager;
import com.seldetor.cloud.manager.CManager.CServiceType;
import com.seldetor.cloud.manager.database.CDatabaseManager;
import com.seldetor.cloud.manager.sync.CSyncProcess;
import com.seldetor.config.Global;
import com.seldetor.util.AppPreferences;
import com.localcloud.LocalCloudFolder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CDropBoxAPITest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The temporary folder whose dropbox subfolder holds the account's remote files.
     */
    private File server;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server = tmp.newFolder("server");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(LocalCloudFolder.SETTING_DIR, server.getPath()).commit();
        Global.CLOUD_DROPBOX_DIR = tmp.newFolder("Dropbox").getPath() + "/";

        AppPreferences.assignContext(app);
        CManager.INSTANCE.assignContext(app);
        CDatabaseManager.assignContext(app);
        CDatabaseManager.INSTANCE.clearData(CServiceType.DROPBOX);
        AppPreferences.INSTANCE.removeCloudInfo(CServiceType.DROPBOX);

        CDropBoxLogin login = CDropBoxLogin.getInstance();
        if (!login.isLogged()) {
            login.getApi().getSession().startAuthentication(app);
            assertTrue(login.isAuthenticationSuccessful());
        }
    }

    @Test
    public void theLongPollWaitsUntilTheAccountChangesAfterTheCursor() throws Exception {
        // The account folder starts empty, so the first feed read records a cursor with nothing
        // after it.
        new File(server, "dropbox").mkdirs();
        assertTrue(CSyncProcess.dropboxUpdateFileFolder());
        final String cursor = AppPreferences.INSTANCE.getCloudCursor(CServiceType.DROPBOX);

        // The poll runs in a FutureTask on a separate thread, because the call blocks and the test
        // must keep going to make the change.
        FutureTask<String> poll = new FutureTask<>(new Callable<String>() {
            @Override
            public String call() {
                return CDropBoxAPI.longPollDelta(cursor);
            }
        });
        new Thread(poll).start();

        // Nothing changed: the call is held, so the polling loop does not spin.
        Thread.sleep(2000);
        assertFalse(poll.isDone());

        // Writing a file under the dropbox subfolder is the change that should release the held
        // call.
        Files.write(new File(server, "dropbox/new.pdf").toPath(), new byte[] {1, 2, 3});
        // get waits at most 20 seconds and throws a TimeoutException if the poll never returns,
        // which fails the test; the answer is JSON whose "changes" flag must be true.
        JSONObject answer = new JSONObject(poll.get(20, TimeUnit.SECONDS));
        assertTrue(answer.getBoolean("changes"));
    }
}
