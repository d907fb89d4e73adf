/*
 * Checks two string helpers of CUtils against fixed inputs: how a parent id is normalized for each
 * service type, and which part of a name counts as the extension.
 */
package com.seldetor.cloud.manager;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CUtilsTest {

    @Test
    public void dropboxParentIsAFolderPathThatANameCanBeAppendedTo() {
        assertEquals("/Docs/", CUtils.validateParentID(CManager.CServiceType.DROPBOX, "/Docs"));
        assertEquals("/Docs/", CUtils.validateParentID(CManager.CServiceType.DROPBOX, "/Docs/"));
        // Empty and null both become the root "/"; the null case runs under BOX, so this mapping
        // is not only for Dropbox.
        assertEquals("/", CUtils.validateParentID(CManager.CServiceType.DROPBOX, ""));
        assertEquals("/", CUtils.validateParentID(CManager.CServiceType.BOX, null));
        // Ids of the other services are not paths and stay as they are.
        assertEquals("folder.a1b2", CUtils.validateParentID(CManager.CServiceType.ONEDRIVE, "folder.a1b2"));
    }

    @Test
    public void onlyTheLastExtensionOfTheNameIsDropped() {
        assertEquals("notes", CUtils.getFileNameWithoutExtension("notes.pdf"));
        assertEquals("report.v2", CUtils.getFileNameWithoutExtension("report.v2.pdf"));
        assertEquals("README", CUtils.getFileNameWithoutExtension("README"));
        // The dot here sits in a folder segment, and with no dot in the last segment the whole
        // string comes back unchanged.
        assertEquals("/Docs.old/file", CUtils.getFileNameWithoutExtension("/Docs.old/file"));
    }
}
