/*
 * Inserts Box rows through CDatabaseManager and checks three queries on them: building a file's
 * path from its chain of parents, listing rows by sync status, and listing a folder's children.
 * Each test starts from an empty Box table because setUp clears it. The row helper writes straight
 * to the database, so the queries see exactly the rows listed in the test.
 */
package com.seldetor.cloud.manager.database;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.seldetor.cloud.manager.CManager;
import com.seldetor.cloud.manager.CManager.CServiceType;
import com.seldetor.model.CFileItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CDatabaseManagerTest {

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        CManager.INSTANCE.setContext(app);
        // Both contexts are set before clearData, the first call here that touches the database.
        CDatabaseManager.assignContext(app);
        CDatabaseManager.INSTANCE.clearData(CServiceType.BOX);
    }

    /**
     * Status values in these tests: 0 for a row in sync, 2 for one pending upload, and 1 for one
     * that the folder listing hides as marked for deletion.
     */
    private static CFileItem row(String fileID, String name, String parentID, boolean folder, int status) {
        CFileItem item = new CFileItem();
        item.setFileID(fileID);
        item.setName(name);
        item.setParentID(parentID);
        item.setIsDirectory(folder ? 1 : 0);
        item.setData("");
        item.setRevision("r");
        item.setSyncStatus(status);
        CDatabaseManager.INSTANCE.addNewFile(CServiceType.BOX, item);
        return item;
    }

    private static List<String> names(List<CFileItem> items) {
        List<String> names = new ArrayList<>();
        for (CFileItem item : items)
            names.add(item.getName());
        return names;
    }

    @Test
    public void aPathIsTheNamesOfTheParentsUpToTheRoot() {
        row("10", "Docs", "/", true, 0);
        row("11", "Sub", "10", true, 0);
        // Tracing id 12: its parent 11 is "Sub", whose parent 10 is "Docs", whose parent is the
        // root "/", so the names join as "/Docs/Sub/x.pdf".
        row("12", "x.pdf", "11", false, 0);

        // Local copies of id-based services are kept under this path.
        assertEquals("/Docs/Sub/x.pdf", CDatabaseManager.INSTANCE.getFilePath(CServiceType.BOX, "12"));
        assertEquals("/Docs", CDatabaseManager.INSTANCE.getFilePath(CServiceType.BOX, "10"));
    }

    @Test
    public void pendingUploadsListFoldersFirstAndOuterFoldersBeforeInnerOnes() {
        row("/a.pdf", "a.pdf", "/", false, 2);
        row("/Outer/Inner", "Inner", "/Outer", true, 2);
        // Rows go in as file, then inner folder, then outer folder, so the expected order cannot
        // come from insertion order; the status-0 row is left out of the result.
        row("/Outer", "Outer", "/", true, 2);
        row("/done.pdf", "done.pdf", "/", false, 0);

        // A folder must exist on the server before what goes into it is uploaded.
        assertEquals(Arrays.asList("Outer", "Inner", "a.pdf"),
                names(CDatabaseManager.INSTANCE.getListFileByStatus(CServiceType.BOX, 2)));
    }

    @Test
    public void aFolderListsFoldersFirstByNameAndHidesItemsMarkedForDeletion() {
        row("1", "b.pdf", "/", false, 0);
        row("2", "A.pdf", "/", false, 2);
        row("3", "zeta", "/", true, 0);
        row("4", "gone.pdf", "/", false, 1);
        row("5", "elsewhere.pdf", "3", false, 0);

        assertEquals(Arrays.asList("zeta", "A.pdf", "b.pdf"),
                names(CDatabaseManager.INSTANCE.getListFileByParent(CServiceType.BOX, "/", false)));
        // With the flag set the count is four: the status-1 row joins zeta, A.pdf and b.pdf, while
        // elsewhere.pdf still belongs to folder 3 and stays out.
        assertEquals(4, CDatabaseManager.INSTANCE.getListFileByParent(CServiceType.BOX, "/", true).size());
    }
}
