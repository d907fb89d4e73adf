package com.seldetor.cloud.manager.sync.folder;

import com.seldetor.cloud.manager.CManager;

/**
 * The listener of synchronzing a folder process
 * 
 * 
 */
public interface CSyncFolderListener {
    /**
     * Notify the preare synchronizing a folder
     */
    void onSyncFolderPreparing();

    /**
     * Notify the synchronizing a folder is copmpleted
     * 
     * @param isSuccess Synchronization result
     * @param cType Cloud service type
     * @param folderID Cloud folder ID
     * @param hasChange Indicate if CFileItem is changed or not
     */
    void onSyncFolderCompleted(boolean isSuccess, CManager.CServiceType cType, String folderID, boolean hasChange);
}
