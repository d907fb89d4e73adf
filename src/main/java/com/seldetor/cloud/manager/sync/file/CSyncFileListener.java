package com.seldetor.cloud.manager.sync.file;

import com.seldetor.cloud.manager.CManager;
import com.seldetor.model.CFileItem;

/**
 * The listener of synchronzing a file/folder process
 * 
 * 
 */
public interface CSyncFileListener {
    /**
     * Notify the preare synchronizing a file/folder
     */
    void onSyncFilePreparing();

    /**
     * Notify the synchronizing a file/folder is copmpleted
     * 
     * @param cType Cloud service type
     * @param oldFile Existed FileItem
     * @param newFile Updated FileItem
     */
    void onSyncFileCompleted(CManager.CServiceType cType, CFileItem oldFile, CFileItem newFile);
}
