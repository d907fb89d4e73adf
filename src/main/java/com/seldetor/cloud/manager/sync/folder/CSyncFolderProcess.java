package com.seldetor.cloud.manager.sync.folder;

import com.seldetor.cloud.manager.CManager;
import com.seldetor.cloud.manager.database.CDatabaseManager;
import com.seldetor.cloud.manager.sync.CSyncProcess;
import com.seldetor.cloud.service.box.CBoxAPI;
import com.seldetor.cloud.service.onedrive.COneDriveAPI;
import com.seldetor.model.CFileItem;
import com.octo.android.robospice.request.SpiceRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * The process will run on background to get the new file/folder info and update
 * it to UI or database
 * 
 * 
 */
public class CSyncFolderProcess extends SpiceRequest<Boolean> {

    // --------------------------------------------------------------------------------------------
    // CONSTRUCTORS
    // --------------------------------------------------------------------------------------------
    /**
     * Default constructor
     * 
     * @param cloudServiceType Cloud service type
     * @param folderID Cloud folder ID
     */
    public CSyncFolderProcess(CManager.CServiceType cloudServiceType, String folderID) {
        super(Boolean.class);
        cType = cloudServiceType;
        this.folderID = folderID;
    }// CSyncFolderProcess

    // --------------------------------------------------------------------------------------------
    // MEMBERS
    // --------------------------------------------------------------------------------------------
    /** Cloud service type */
    private CManager.CServiceType cType;

    /** Cloud folder ID */
    private String folderID;

    // --------------------------------------------------------------------------------------------
    // METHODS
    // --------------------------------------------------------------------------------------------
    @Override
    public Boolean loadDataFromNetwork() throws Exception {
        return updateFileFolder();
    }// loadDataFromNetwork

    /**
     * Update database with new entry<br>
     * 
     * @return True if success, vice versa
     */
    private boolean updateFileFolder() {
        boolean result = false;
        ArrayList<CFileItem> listFiles = new ArrayList<CFileItem>();

        switch (cType) {
            case BOX:
                result = CBoxAPI.getListFileFolder(folderID, listFiles);
                if (result) {
                    result = saveSyncData(CManager.CServiceType.BOX, listFiles, folderID);
                }
                break;
            case ONEDRIVE:
                result = COneDriveAPI.getListFileFolder(folderID, listFiles);
                if (result) {
                    result = saveSyncData(CManager.CServiceType.ONEDRIVE, listFiles, folderID);
                }
                break;
        }

        return result;
    }// updateFileFolder

    /**
     * Update database with new entry<br>
     * 
     * @param cType Cloud service type
     * @param listFiles List new CFileItem
     * @param syncFolderID Cloud folder ID which is created by this sync folder
     * @return True if success, vice versa
     */
    public static boolean saveSyncData(CManager.CServiceType cType, List<CFileItem> listFiles, String syncFolderID) {
        ArrayList<CFileItem> listDeleteFiles = new ArrayList<CFileItem>();
        ArrayList<CFileItem> listAllFiles = CDatabaseManager.INSTANCE.getListFileByParent(cType, syncFolderID, true);
        for (CFileItem cFileItem : listAllFiles) {
            boolean canDelete = true;
            for (CFileItem checkFile : listFiles) {
                if (cFileItem.getSyncStatus() != 2 && cFileItem.getFileID().equals(checkFile.getFileID())) {
                    canDelete = false;
                    break;
                }
            }
            if (canDelete) {
                cFileItem.setDeleted(true);
                listDeleteFiles.add(cFileItem);
            }
        }
        listFiles.addAll(0, listDeleteFiles);
        return CSyncProcess.saveSyncData(cType, listFiles);
    }// saveSyncData
}
