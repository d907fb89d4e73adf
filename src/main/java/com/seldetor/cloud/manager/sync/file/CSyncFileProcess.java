package com.seldetor.cloud.manager.sync.file;

import com.seldetor.cloud.manager.CManager;
import com.seldetor.cloud.service.box.CBoxAPI;
import com.seldetor.cloud.service.dropbox.CDropBoxAPI;
import com.seldetor.cloud.service.googledrive.CGoogleDriveAPI;
import com.seldetor.cloud.service.onedrive.COneDriveAPI;
import com.seldetor.model.CFileItem;
import com.octo.android.robospice.request.SpiceRequest;

/**
 * The process will run on background to get the new file/folder info and update
 * it to UI or database
 * 
 * 
 */
public class CSyncFileProcess extends SpiceRequest<CFileItem> {

    // --------------------------------------------------------------------------------------------
    // CONSTRUCTORS
    // --------------------------------------------------------------------------------------------
    /**
     * Default constructor
     * 
     * @param cloudServiceType Cloud service type
     * @param fileItem Cloud file/folder item
     */
    public CSyncFileProcess(CManager.CServiceType cloudServiceType, CFileItem fileItem) {
        super(CFileItem.class);
        cType = cloudServiceType;
        cFileItem = fileItem;
    }// CSyncFileProcess

    // --------------------------------------------------------------------------------------------
    // MEMBERS
    // --------------------------------------------------------------------------------------------
    /** Cloud service type */
    private CManager.CServiceType cType;

    /** Cloud file/folder item */
    private CFileItem cFileItem;

    // --------------------------------------------------------------------------------------------
    // METHODS
    // --------------------------------------------------------------------------------------------
    @Override
    public CFileItem loadDataFromNetwork() throws Exception {
        return updateFileFolder();
    }// loadDataFromNetwork

    /**
     * Get the current file/folder info from the cloud service<br>
     * 
     * @return The updated CFileItem, or null if failed
     */
    private CFileItem updateFileFolder() {
        CFileItem fileResult = null;
        switch (cType) {
            case DROPBOX:
                fileResult = CDropBoxAPI.getFileItem(cFileItem.getFileID());
                break;
            case BOX:
                fileResult = CBoxAPI.getFileItem(cFileItem.getFileID());
                break;
            case GOOGLEDRIVE:
                fileResult = CGoogleDriveAPI.getFileItem(cFileItem.getFileID());
                break;
            case ONEDRIVE:
                fileResult = COneDriveAPI.getFileItem(cFileItem.getFileID());
                break;
        }

        return fileResult;
    }// updateFileFolder
}
