/*
 * Callbacks through which CSyncManager reports full-sync progress and completion, long-poll data
 * changes per service, and file transfer progress, each going from preparing to processing to
 * completed.
 */
package com.seldetor.cloud.manager.sync;

import com.seldetor.cloud.manager.CManager;

public interface CSyncListener
{

    void onSyncPreparing();

    void onSyncProcessing(CManager.CServiceType serviceType, String status);

    void onSyncCompleted(final boolean result);

    void onSyncDataChange(CManager.CServiceType serviceType);
    
    void onSyncTransferFilePreparing();
    
    void onSyncTransferFileProcessing(final String fileName, final int processSize, final int currentFile, final int numberFiles);
    
    void onSyncTransferFileCompleted(final boolean result);
}
