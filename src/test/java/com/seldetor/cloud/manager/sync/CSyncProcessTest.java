/*
 * Drives CSyncProcess against a server folder on disk: files written or deleted under its
 * per-service subfolders are what a sync reads as remote changes, and uploads land there. Some
 * tests call saveSyncData directly with hand-made remote entries to see how a local row and its
 * copy react to a new revision or a deletion. Others run a full network sync or a service's change
 * feed and check rows, cursors and files afterwards. setUp repoints every local folder at
 * temporary directories and wipes all rows and stored account data, since the managers are shared
 * instances that outlive a test.
 */
package com.seldetor.cloud.manager.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import com.seldetor.cloud.manager.CManager;
import com.seldetor.cloud.manager.CManager.CServiceType;
import com.seldetor.cloud.manager.database.CDatabaseManager;
import com.seldetor.cloud.service.dropbox.CDropBoxLogin;
import com.seldetor.config.Global;
import com.seldetor.model.CFileItem;
import com.seldetor.util.AppPreferences;
import com.localcloud.LocalCloudFolder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CSyncProcessTest {

    /**
     * A fresh directory tree for each test, removed afterwards, so server files and local copies
     * never carry over.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The folder the cloud stand-ins keep the accounts' files in. */
    private File server;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server = tmp.newFolder("server");
        // commit writes the setting before the next line runs, so the server path is in place
        // before any sync reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(LocalCloudFolder.SETTING_DIR, server.getPath()).commit();
        String clouds = tmp.newFolder("Clouds").getPath();
        Global.CLOUD_DIR = clouds;
        // Each service folder ends in a slash so file names can be appended directly, and all of
        // them lie under CLOUD_DIR.
        Global.CLOUD_DROPBOX_DIR = clouds + "/Dropbox/";
        Global.CLOUD_BOX_DIR = clouds + "/Box/";
        Global.CLOUD_GOOGLEDRIVER_DIR = clouds + "/GoogleDriver/";
        Global.CLOUD_ONEDRIVE_DIR = clouds + "/OneDrive/";
        Global.DOCUMENTS_DIR = tmp.newFolder("Documents").getPath();

        AppPreferences.assignContext(app);
        CManager.INSTANCE.assignContext(app);
        CDatabaseManager.assignContext(app);
        // Rows and stored cloud info are dropped for every service, so no token or cursor from an
        // earlier test decides whether a sync runs or where a feed resumes.
        for (CServiceType type : CServiceType.values()) {
            CDatabaseManager.INSTANCE.clearData(type);
            AppPreferences.INSTANCE.removeCloudInfo(type);
        }
    }

    private File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** A Box row in sync with a local copy; edited says whether the copy changed since. */
    private CFileItem boxRowWithCopy(String fileID, String name, String revision, boolean edited) throws Exception {
        File copy = write(new File(Global.CLOUD_BOX_DIR, name), "local " + name);
        CFileItem row = new CFileItem();
        row.setFileID(fileID);
        row.setName(name);
        row.setParentID("/");
        row.setIsDirectory(0);
        row.setData(copy.getPath());
        row.setRevision(revision);
        row.setSyncStatus(0);
        // An edited row records a sync date 5000 ms before the copy's modification time, while an
        // unedited one records exactly that time; the tests below rely on this gap alone to tell
        // the two apart.
        row.setSyncDate(edited ? copy.lastModified() - 5000 : copy.lastModified());
        CDatabaseManager.INSTANCE.addNewFile(CServiceType.BOX, row);
        // The row is read back so the caller holds the database id given on insert, which the
        // conflict test compares.
        return CDatabaseManager.INSTANCE.getFileByID(CServiceType.BOX, fileID);
    }

    /**
     * Shaped like an entry from a server listing: no local data and no sync status set.
     */
    private static CFileItem remote(String fileID, String name, String revision) {
        CFileItem item = new CFileItem();
        item.setFileID(fileID);
        item.setName(name);
        item.setParentID("/");
        item.setIsDirectory(0);
        item.setData("");
        item.setRevision(revision);
        return item;
    }

    /**
     * A deletion entry carries only the id and the flag.
     */
    private static CFileItem deleted(String fileID) {
        CFileItem item = new CFileItem();
        item.setFileID(fileID);
        item.setDeleted(true);
        return item;
    }

    private static List<CFileItem> list(CFileItem... items) {
        List<CFileItem> list = new ArrayList<>();
        Collections.addAll(list, items);
        return list;
    }

    /**
     * Returns the first row with that name, or null; used where the file id is assigned by the
     * server and so is not known in advance.
     */
    private static CFileItem byName(CServiceType type, String name) {
        for (CFileItem item : CDatabaseManager.INSTANCE.getAllFile(type)) {
            if (item.getName().equals(name))
                return item;
        }
        return null;
    }

    @Test
    public void anEditedCopyMeetingANewRemoteRevisionIsKeptAsAConflictCopyBesideTheRemoteFile() throws Exception {
        CFileItem row = boxRowWithCopy("5", "a.pdf", "r1", true);

        assertTrue(CSyncProcess.saveSyncData(CServiceType.BOX, list(remote("5", "a.pdf", "r2"))));

        List<CFileItem> rows = CDatabaseManager.INSTANCE.getAllFile(CServiceType.BOX);
        // Two rows: one for the remote revision and one for the edited copy.
        assertEquals(2, rows.size());
        CFileItem fromServer = CDatabaseManager.INSTANCE.getFileByID(CServiceType.BOX, "5");
        assertEquals("r2", fromServer.getRevision());
        // The remote row holds no local copy yet.
        assertFalse(fromServer.hasData());

        // Whichever row does not carry the remote row's database id is the conflict copy.
        CFileItem copy = rows.get(0).getId() == fromServer.getId() ? rows.get(1) : rows.get(0);
        // The original row survives as the copy and keeps its database id, while the remote file
        // gets a new row.
        assertEquals(row.getId(), copy.getId());
        assertNotEquals("a.pdf", copy.getName());
        // The copy is renamed to the base name followed by " (", so it no longer clashes with
        // "a.pdf".
        assertTrue(copy.getName().startsWith("a ("));
        // Uploaded later as a new file: no revision, pending upload, the edit still there.
        assertEquals("", copy.getRevision());
        assertEquals(2, copy.getSyncStatus());
        assertEquals("local a.pdf", new String(Files.readAllBytes(copy.getDataFile().toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void anUneditedCopyGivesWayToTheNewRemoteRevisionInItsRow() throws Exception {
        CFileItem row = boxRowWithCopy("6", "b.pdf", "r1", false);

        assertTrue(CSyncProcess.saveSyncData(CServiceType.BOX, list(remote("6", "b.pdf", "r2"))));

        List<CFileItem> rows = CDatabaseManager.INSTANCE.getAllFile(CServiceType.BOX);
        // No conflict here: the same row, with the same id, simply takes revision r2.
        assertEquals(1, rows.size());
        assertEquals(row.getId(), rows.get(0).getId());
        assertEquals("r2", rows.get(0).getRevision());
        // The old copy is no longer the file's, so the next open downloads the new revision.
        assertFalse(rows.get(0).hasData());
    }

    @Test
    public void aRemoteDeletionDropsUneditedCopiesAndKeepsEditedOnesForUpload() throws Exception {
        CFileItem unedited = boxRowWithCopy("7", "c.pdf", "r1", false);
        CFileItem edited = boxRowWithCopy("8", "d.pdf", "r1", true);

        assertTrue(CSyncProcess.saveSyncData(CServiceType.BOX, list(deleted("7"), deleted("8"))));

        // The unedited row and its local file are both removed.
        assertNull(CDatabaseManager.INSTANCE.getFileByID(CServiceType.BOX, "7"));
        assertFalse(new File(unedited.getData()).exists());
        CFileItem kept = CDatabaseManager.INSTANCE.getFileByID(CServiceType.BOX, "8");
        // The edited row survives as pending upload (status 2), and its file stays on disk.
        assertEquals(2, kept.getSyncStatus());
        assertTrue(new File(edited.getData()).exists());
    }

    @Test
    public void aNewBoxFileIsUploadedOnceAndItsRowTakesTheServerId() throws Exception {
        // Box gets a stored token before the network sync runs.
        AppPreferences.INSTANCE.saveCloudTokenKey(CServiceType.BOX, "token");
        File copy = write(new File(Global.CLOUD_BOX_DIR, "New.pdf"), "new pdf");
        CFileItem row = new CFileItem();
        // Before upload the row's id is its local path, as for other rows not yet on the server.
        row.setFileID("/New.pdf");
        row.setName("New.pdf");
        row.setParentID("/");
        row.setIsDirectory(0);
        row.setData(copy.getPath());
        row.setSyncDate(copy.lastModified());
        row.setSyncStatus(2);
        CDatabaseManager.INSTANCE.addNewFile(CServiceType.BOX, row);

        // Called before each network sync; the second run repeats the call rather than relying on
        // the first one.
        CManager.INSTANCE.setSyncEnableTemporary();
        assertTrue(new CSyncProcess(new ArrayList<>(Collections.singletonList(CServiceType.BOX))).loadDataFromNetwork());

        CFileItem synced = byName(CServiceType.BOX, "New.pdf");
        assertEquals(0, synced.getSyncStatus());
        // After upload the row carries an id given by the server instead of the local path, and
        // its status is back to 0.
        assertNotEquals("/New.pdf", synced.getFileID());
        assertTrue(synced.alreadyInTheCloud());
        // The uploaded bytes match the local copy exactly, under the server's box subfolder.
        assertArrayEquals(Files.readAllBytes(copy.toPath()), Files.readAllBytes(new File(server, "box/New.pdf").toPath()));

        // Pulled back on the next sync, the uploaded file matches its row by id: no second row.
        CManager.INSTANCE.setSyncEnableTemporary();
        assertTrue(new CSyncProcess(new ArrayList<>(Collections.singletonList(CServiceType.BOX))).loadDataFromNetwork());
        // The second run sees the uploaded file on the server and matches it to the existing row
        // by its new id, so the count stays at one and the revision is unchanged.
        assertEquals(1, CDatabaseManager.INSTANCE.getAllFile(CServiceType.BOX).size());
        assertEquals(synced.getRevision(), CDatabaseManager.INSTANCE.getFileByID(CServiceType.BOX, synced.getFileID()).getRevision());
    }

    @Test
    public void googleDriveChangesArePulledFromTheStoredChangeNumberUntilNothingIsNew() throws Exception {
        AppPreferences.INSTANCE.saveCloudTokenKey(CServiceType.GOOGLEDRIVE, "token");
        File pdf = write(new File(server, "googledrive/Docs/a.pdf"), "a");
        // A non-PDF file next to the folder gets no row, so the count below is two: the Docs
        // folder and a.pdf.
        write(new File(server, "googledrive/notes.txt"), "not a pdf");

        assertTrue(CSyncProcess.googleDriveUpdateFileFolder());
        String cursor = AppPreferences.INSTANCE.getCloudCursor(CServiceType.GOOGLEDRIVE);
        assertNotNull(cursor);
        assertEquals(2, CDatabaseManager.INSTANCE.getAllFile(CServiceType.GOOGLEDRIVE).size());
        CFileItem a = byName(CServiceType.GOOGLEDRIVE, "a.pdf");
        // The path is built from the parent chain: a.pdf sits in Docs, and Docs sits under the
        // root.
        assertEquals("/Docs/a.pdf", CDatabaseManager.INSTANCE.getFilePath(CServiceType.GOOGLEDRIVE, a.getFileID()));
        assertEquals("/", byName(CServiceType.GOOGLEDRIVE, "Docs").getParentID());
        assertTrue(a.alreadyInTheCloud());

        // Nothing new: the same change number, the same rows.
        assertTrue(CSyncProcess.googleDriveUpdateFileFolder());
        assertEquals(cursor, AppPreferences.INSTANCE.getCloudCursor(CServiceType.GOOGLEDRIVE));
        assertEquals(2, CDatabaseManager.INSTANCE.getAllFile(CServiceType.GOOGLEDRIVE).size());

        assertTrue(pdf.delete());
        assertTrue(CSyncProcess.googleDriveUpdateFileFolder());
        // The deletion is a change, so the stored change number moves on, the file's row goes and
        // its folder stays.
        assertNotEquals(cursor, AppPreferences.INSTANCE.getCloudCursor(CServiceType.GOOGLEDRIVE));
        assertNull(CDatabaseManager.INSTANCE.getFileByID(CServiceType.GOOGLEDRIVE, a.getFileID()));
        assertNotNull(byName(CServiceType.GOOGLEDRIVE, "Docs"));
    }

    @Test
    public void dropboxRowsFollowTheDeltaFeedFromTheStoredCursor() throws Exception {
        CDropBoxLogin login = CDropBoxLogin.getInstance();
        // The Dropbox login is shared across tests, so authentication only runs when no session
        // exists yet.
        if (!login.isLogged()) {
            login.getApi().getSession().startAuthentication(RuntimeEnvironment.getApplication());
            assertTrue(login.isAuthenticationSuccessful());
        }
        File pdf = write(new File(server, "dropbox/Docs/x.pdf"), "x");

        assertTrue(CSyncProcess.dropboxUpdateFileFolder());
        CFileItem x = CDatabaseManager.INSTANCE.getFileByID(CServiceType.DROPBOX, "/Docs/x.pdf");
        // Dropbox ids are paths: the file's parent is the folder path with a trailing slash, while
        // the folder row itself has id "/Docs" and parent "/".
        assertEquals("/Docs/", x.getParentID());
        assertTrue(x.alreadyInTheCloud());
        assertEquals("/", CDatabaseManager.INSTANCE.getFileByID(CServiceType.DROPBOX, "/Docs").getParentID());

        assertTrue(pdf.delete());
        assertTrue(CSyncProcess.dropboxUpdateFileFolder());
        // After the server file is deleted, the next feed read removes its row but keeps the
        // folder.
        assertNull(CDatabaseManager.INSTANCE.getFileByID(CServiceType.DROPBOX, "/Docs/x.pdf"));
        assertNotNull(CDatabaseManager.INSTANCE.getFileByID(CServiceType.DROPBOX, "/Docs"));
    }

    @Test
    public void aRemotelyDeletedFolderLeavesASiblingWhoseNameStartsTheSame() throws Exception {
        CFileItem folder = new CFileItem();
        folder.setFileID("10");
        folder.setName("Docs");
        folder.setParentID("/");
        folder.setIsDirectory(1);
        folder.setData("");
        folder.setRevision("r1");
        CDatabaseManager.INSTANCE.addNewFile(CServiceType.BOX, folder);
        // The sibling's name begins with the folder's name, so the deletion below must not reach
        // rows or files that merely share that prefix.
        CFileItem sibling = boxRowWithCopy("20", "Docs (1).pdf", "r1", false);

        assertTrue(CSyncProcess.saveSyncData(CServiceType.BOX, list(deleted("10"))));

        assertNull(CDatabaseManager.INSTANCE.getFileByID(CServiceType.BOX, "10"));
        assertNotNull(CDatabaseManager.INSTANCE.getFileByID(CServiceType.BOX, "20"));
        assertTrue(new File(sibling.getData()).exists());
    }

    @Test
    public void renamingAFileNotYetUploadedKeepsTheRenamedCopyAndOneRow() throws Exception {
        // An empty revision and a path as id mark a file that was never uploaded.
        CFileItem row = boxRowWithCopy("/a.pdf", "a.pdf", "", false);
        CManager.INSTANCE.setServiceType(CServiceType.BOX);
        CSyncManager.INSTANCE.locFullSync();
        // The full-sync lock is held around the rename and released in finally, so a failing
        // rename does not leave it held for later tests.
        try {
            // The new name is given without an extension, yet the file ends up as "b.pdf", so the
            // old extension is kept.
            CManager.INSTANCE.renameFile(row, "b");
        } finally {
            CSyncManager.INSTANCE.unlockFullSync();
        }

        File renamed = new File(Global.CLOUD_BOX_DIR, "b.pdf");
        assertTrue(renamed.exists());
        // The caller's row object is updated too, not only the stored row.
        assertEquals(renamed.getPath(), row.getDataFile().getPath());
        assertEquals(1, CDatabaseManager.INSTANCE.getAllFile(CServiceType.BOX).size());
        assertEquals(renamed.getPath(), byName(CServiceType.BOX, "b.pdf").getDataFile().getPath());
    }
}
