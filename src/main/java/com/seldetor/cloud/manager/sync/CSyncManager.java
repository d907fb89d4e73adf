/*
 * Coordinates cloud sync operations through one RoboSpice SpiceManager held by the INSTANCE
 * singleton: full sync, folder listing, file info, file and folder transfers, and a long-poll
 * request. Callers must set a context with assignContext or setupListener before start, because
 * starting the SpiceManager and the connectivity checks both use it. Each perform method builds a
 * request, executes it, and turns the RequestListener callbacks into calls on the shared
 * CSyncListener, the folder listeners or a per-call listener. The isRunning and isLockFullSync
 * flags gate full syncs. shouldExitAfterFullSync lets stop wait for a running sync and then end
 * the process.
 */
package com.seldetor.cloud.manager.sync;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.seldetor.cloud.manager.CManager;
import com.seldetor.cloud.manager.CManager.CServiceType;
import com.seldetor.cloud.manager.CUtils;
import com.seldetor.cloud.manager.sync.download.CSyncDownloadFileProcess;
import com.seldetor.cloud.manager.sync.download.CSyncDownloadFolderListener;
import com.seldetor.cloud.manager.sync.download.CSyncDownloadFolderProcess;
import com.seldetor.cloud.manager.sync.file.CSyncFileListener;
import com.seldetor.cloud.manager.sync.file.CSyncFileProcess;
import com.seldetor.cloud.manager.sync.folder.CSyncFolderListener;
import com.seldetor.cloud.manager.sync.folder.CSyncFolderProcess;
import com.seldetor.cloud.manager.sync.longpoll.CLongPollDelta;
import com.seldetor.cloud.manager.sync.longpoll.CSyncLongPollProcess;
import com.seldetor.cloud.manager.sync.upload.CSyncUploadFileProcess;
import com.seldetor.cloud.service.base.CBaseDownload.DownloadError;
import com.seldetor.model.CFileItem;
import com.seldetor.model.FileItem;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import roboguice.util.temp.Ln;

public enum CSyncManager
{
    /**
     * Enum singleton, so all state below is shared by every caller of CSyncManager.INSTANCE.
     */
    INSTANCE;
    /**
     * Runs each request on CSpiceService. It is started lazily by start or setupListener and
     * stopped in stop.
     */
    private final SpiceManager spiceManager = new SpiceManager(CSpiceService.class);
    /**
     * While true, performRequest refuses to begin a full sync. It is set by locFullSync and
     * cleared by unlockFullSync.
     */
    private boolean isLockFullSync = false;
    /**
     * True from the moment performRequest launches a full sync until CSyncRequestListener receives
     * its result.
     */
    private boolean isRunning = false;
    private Context context;
    private CSyncListener listener;
    private CSyncFolderListener folderListener;
    private CSyncFolderListener dialogFolderListener;
    /**
     * Set by stop while a full sync runs. CSyncRequestListener then calls stop again, which ends
     * the process. assignContext, start and locFullSync clear it.
     */
    private boolean shouldExitAfterFullSync = false;
    /**
     * Holds the last long-poll result per service, one entry each; updateDataChange replaces
     * entries and checkDataChange reads them.
     */
    private HashMap<CServiceType, CLongPollDelta> longPollDelta = new HashMap<CManager.CServiceType, CLongPollDelta>();
    /**
     * Folder IDs whose listing succeeded; performGetListFilesRequest skips these until
     * clearListFolderLoaded empties the list.
     */
    private ArrayList<String> listFolderLoaded = new ArrayList<String>();
    /**
     * Folder IDs with a listing request in flight, so a second request for the same folder is not
     * started.
     */
    private ArrayList<String> listFolderGetting = new ArrayList<String>();
    /**
     * Most recent file-info request, kept so performGetFileInfoRequest can cancel it before
     * issuing the next one.
     */
    CSyncFileProcess request;
    /**
     * Last progress value passed on by updateTransferFileStatus. It is reset to -1 before each
     * transfer, so any first value other than -1 is forwarded.
     */
    private int lastTransferPercent = -1;

    private CSyncManager()
    {
        // Limits Ln logging output to error level.
        Ln.getConfig().setLoggingLevel(Log.ERROR);
    }

    public void assignContext(Context context)
    {
        this.context = context;
        // Clears any exit that an earlier stop deferred.
        shouldExitAfterFullSync = false;
    }

    public void start(CSyncListener listener, CSyncFolderListener getListFilesListener)
    {
        shouldExitAfterFullSync = false;
        this.listener = listener;
        folderListener = getListFilesListener;

        // The long-poll request starts only together with the SpiceManager, so later start calls
        // just replace the listeners. spiceManager.start needs the context set by assignContext or
        // setupListener.
        if (!spiceManager.isStarted())
        {
            spiceManager.start(context);

            // Both callbacks are empty, so neither success nor failure of the long-poll request
            // reaches any listener.
            final CSyncLongPollProcess request = new CSyncLongPollProcess();
            spiceManager.execute(request, new RequestListener<Boolean>() {

                @Override
                public void onRequestFailure(SpiceException spiceException)
                {

                }

                @Override
                public void onRequestSuccess(Boolean arg0)
                {

                }
            });
        }

    }
    
    /**
     * Sets the context and listener and starts the SpiceManager if needed, without the long-poll
     * request that start issues.
     */
    public void setupListener(final Context context, final CSyncListener listener) {
        this.context = context;
        this.listener = listener;
        
        if (!spiceManager.isStarted())
        {
            spiceManager.start(context);
        }
    }

    // While a full sync is running, shutdown is deferred until it completes.
    public void stop()
    {
        // Example: stop during a sync only sets the flag. When CSyncRequestListener later clears
        // isRunning and calls stop, the else branch cancels requests, stops the SpiceManager and
        // exits.
        if (isRunning())
        {
            shouldExitAfterFullSync = true;
        }
        else
        {
            try
            {
                isRunning = false;
                // Cancels queued and running requests before asking the SpiceManager to stop; any
                // exception is printed, not thrown.
                spiceManager.cancelAllRequests();
                spiceManager.shouldStop();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            // True only if an earlier stop was deferred and the flag has not been cleared since; a
            // plain stop while idle leaves the process running.
            if (shouldExitAfterFullSync)
            {
                System.exit(0);
            }
        }
    }

    public boolean checkDataChange(CServiceType serviceType, String cursor)
    {
        CLongPollDelta data = longPollDelta.get(serviceType);
        // Example: a stored ("c1", true) returns true for cursor "c1" but false for "c2" or for a
        // service with no entry. TextUtils.equals treats two nulls as equal.
        return data != null && TextUtils.equals(data.getCursor(), cursor) && data.isChange();
    }

    public void updateDataChange(CServiceType serviceType, String cursor, boolean isChange)
    {
        // Replaces any earlier entry for the service and notifies the listener even when isChange
        // is false.
        longPollDelta.put(serviceType, new CLongPollDelta(cursor, isChange));
        if (listener != null)
        {
            listener.onSyncDataChange(serviceType);
        }
    }

    public void updateStatus(CServiceType serviceType, String status)
    {
        if (listener != null)
        {
            listener.onSyncProcessing(serviceType, status);
        }
    }
    
    public boolean isRunning()
    {
        return isRunning;
    }
    
    public boolean isLockFullSync()
    {
        return isLockFullSync;
    }
    
    public void locFullSync()
    {
        isLockFullSync = true;
        shouldExitAfterFullSync = false;
    }
    
    public void unlockFullSync()
    {
        isLockFullSync = false;
    }

    /**
     * Synchronized so that two callers cannot both pass the isRunning check and start two full
     * syncs.
     */
    public synchronized boolean performRequest(final ArrayList<CServiceType> listSyncServices)
    {
        boolean hasRequest = false;

        // Returns false with no callback when a sync is already running or full sync is locked.
        if (isRunning || isLockFullSync)
        {
            return hasRequest;
        }

        // When offline, reports a failed completion at once and returns false without queuing a
        // request.
        if (!CUtils.isConnected(context))
        {
            isRunning = false;
            if (listener != null)
            {
                listener.onSyncCompleted(false);
            }
        }
        else
        {
            // Set before execute so that new calls are rejected until CSyncRequestListener clears
            // it.
            isRunning = true;
            if (listener != null)
            {
                listener.onSyncPreparing();
            }
            final CSyncProcess request = new CSyncProcess(listSyncServices);
            spiceManager.execute(request, new CSyncRequestListener());

            hasRequest = true;
        }

        return hasRequest;
    }

    public void clearListFolderLoaded()
    {
        listFolderLoaded.clear();
    }

    public void setSyncFileDialogListener(final CSyncFolderListener listener)
    {
        dialogFolderListener = listener;
    }

    /**
     * Returns false with no callback when offline or when the folder is already loaded. While a
     * request for the folder is pending, it only repeats the preparing callback and returns false.
     */
    public boolean performGetListFilesRequest(final CServiceType serviceType, final String folderID)
    {
        boolean hasRequest = false;

        if (CUtils.isConnected(context))
        {
            if (!listFolderLoaded.contains(folderID))
            {
                if (!listFolderGetting.contains(folderID) )
                {
                    listFolderGetting.add(folderID);
                    // For every callback in this method, dialogFolderListener takes precedence
                    // over folderListener when it is set.
                    if(dialogFolderListener != null) {
                        dialogFolderListener.onSyncFolderPreparing();
                    } else if(folderListener != null) {
                        folderListener.onSyncFolderPreparing();
                    }
                    
                    final CSyncFolderProcess request = new CSyncFolderProcess(serviceType, folderID);
                    // Priority 0 is RoboSpice's highest, so this request is taken ahead of queued
                    // requests with larger values.
                    request.setPriority(0);
                    spiceManager.execute(request, new RequestListener<Boolean>() {
                        
                        @Override
                        public void onRequestSuccess(Boolean result)
                        {
                            // Only a true result marks the folder loaded; a false result or a
                            // failure leaves it open to retry on the next call.
                            if(result) {
                                listFolderLoaded.add(folderID);
                            }
                            // Removed in both callbacks so that a later call can request the
                            // folder again.
                            listFolderGetting.remove(folderID);
                            if(dialogFolderListener != null) {
                                dialogFolderListener.onSyncFolderCompleted(result, serviceType, folderID, true);
                            } else if(folderListener != null) {
                                folderListener.onSyncFolderCompleted(result, serviceType, folderID, true);
                            }
                        }
                        
                        @Override
                        public void onRequestFailure(SpiceException spiceException)
                        {                           
                            listFolderGetting.remove(folderID);
                            if(dialogFolderListener != null) {
                                dialogFolderListener.onSyncFolderCompleted(false, serviceType, folderID, true);
                            } else if(folderListener != null) {
                                folderListener.onSyncFolderCompleted(false, serviceType, folderID, true);
                            }
                        }
                    });
                    hasRequest = true;
                }
                else
                {
                    if(dialogFolderListener != null) {
                        dialogFolderListener.onSyncFolderPreparing();
                    } else if(folderListener != null) {
                        folderListener.onSyncFolderPreparing();
                    }
                }
            }
        }

        return hasRequest;
    }

    public void performDownloadFilesRequest(final CServiceType serviceType, final List<CFileItem> listFiles, final File folder)
    {
        // Reset so the first progress update of this transfer is forwarded; see
        // updateTransferFileStatus.
        lastTransferPercent = -1;
        CSyncDownloadFileProcess request = new CSyncDownloadFileProcess(serviceType, listFiles, folder);
        request.setPriority(0);
        // Preparing and completion go to the shared CSyncListener, and a request failure is
        // reported the same as a false result.
        if(listener != null) {
            listener.onSyncTransferFilePreparing();
        }
        spiceManager.execute(request, new RequestListener<Boolean>() {
            @Override
            public void onRequestFailure(SpiceException spiceException)
            {
                if(listener != null) {
                    listener.onSyncTransferFileCompleted(false);
                }
            }
            
            @Override
            public void onRequestSuccess(Boolean result)
            {
                if(listener != null) {
                    listener.onSyncTransferFileCompleted(result);
                }
            }
        });
    }

    public void performUploadFilesRequest(final CServiceType serviceType, final List<FileItem> listFiles, final String folderID, final boolean isExportBookmark, final boolean hasFileChange)
    {
        // Same flow as performDownloadFilesRequest, with the upload options passed through to the
        // request.
        lastTransferPercent = -1;
        CSyncUploadFileProcess request = new CSyncUploadFileProcess(serviceType, listFiles, folderID, isExportBookmark, hasFileChange);
        request.setPriority(0);
        if(listener != null) {
            listener.onSyncTransferFilePreparing();
        }
        spiceManager.execute(request, new RequestListener<Boolean>() {
            @Override
            public void onRequestFailure(SpiceException spiceException)
            {
                if(listener != null) {
                    listener.onSyncTransferFileCompleted(false);
                }
            }
            
            @Override
            public void onRequestSuccess(Boolean result)
            {
                if(listener != null) {
                    listener.onSyncTransferFileCompleted(result);
                }
            }
        });
    }
    
    public void updateTransferFileStatus(final String fileName, final int processSize, final int currentFile, final int numberFiles) {
        // Example: processSize values 10, 10, 11 give two callbacks, for 10 and 11. While listener
        // is null nothing is sent and lastTransferPercent stays unchanged.
        if(listener != null && lastTransferPercent != processSize) {
            lastTransferPercent = processSize;
            listener.onSyncTransferFileProcessing(fileName, processSize, currentFile, numberFiles);
        }
    }

    /**
     * Does no connectivity check and returns true once the request is queued.
     */
    public boolean performGetFileInfoRequest(final CServiceType serviceType, final CSyncFileListener fileListener, final CFileItem cFileItem)
    {
        boolean hasRequest = false;

        if (fileListener != null)
        {
            fileListener.onSyncFilePreparing();
        }

        // Cancels the previous lookup before starting this one; exceptions from cancel are printed
        // and ignored.
        if (request != null)
        {
            try
            {
                request.cancel();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        
        request = new CSyncFileProcess(serviceType, cFileItem);
        request.setPriority(0);
        
        spiceManager.execute(request, new RequestListener<CFileItem>()
        {

            @Override
            public void onRequestSuccess(CFileItem cFileResult)
            {
                if (fileListener != null)
                {
                    fileListener.onSyncFileCompleted(serviceType, cFileResult, cFileItem);
                }
            }

            @Override
            public void onRequestFailure(SpiceException spiceException)
            {
                if (fileListener != null)
                {
                    // On failure, reports a null result together with the item that was asked for.
                    fileListener.onSyncFileCompleted(serviceType, null, cFileItem);
                }
            }
        });

        hasRequest = true;

        return hasRequest;
    }

    /**
     * The listener parameter shadows the field, so every callback here goes to the caller's
     * listener, not the shared CSyncListener.
     */
    public boolean performDownloadFolderRequest(final CServiceType serviceType,
            final CSyncDownloadFolderListener listener, final String folderID)
    {
        boolean hasRequest = false;

        if (!CUtils.isConnected(context))
        {
            if (listener != null)
            {
                // When offline, reports NO_NETWORK and returns false; when online, the method
                // returns true.
                listener.onDownloadFolderCompleted(false, DownloadError.NO_NETWORK);
            }
        }
        else
        {
            if (listener != null)
            {
                listener.onDownloadFolderPreparing();
            }

            final CSyncDownloadFolderProcess request = new CSyncDownloadFolderProcess(serviceType, folderID, listener);
            request.setPriority(0);
            spiceManager.execute(request, new RequestListener<Boolean>()
            {

                @Override
                public void onRequestSuccess(Boolean result)
                {
                    if (listener != null)
                    {
                        // Example: a false result with a cancel flagged by CManager gives
                        // CANCELED. Any other result, including true, is passed with ERROR, so the
                        // boolean tells success.
                        if (!result && CManager.INSTANCE.isCancelDownload())
                        {
                            listener.onDownloadFolderCompleted(result, DownloadError.CANCELED);
                        }
                        else
                        {
                            listener.onDownloadFolderCompleted(result, DownloadError.ERROR);
                        }
                    }
                }

                @Override
                public void onRequestFailure(SpiceException spiceException)
                {
                    if (listener != null)
                    {
                        listener.onDownloadFolderCompleted(false, DownloadError.ERROR);
                    }
                }
            });

            hasRequest = true;
        }

        return hasRequest;
    }

    /**
     * Ends a full sync started by performRequest. It clears isRunning first so that the stop call
     * below is not deferred again, then reports the result and completes any deferred stop.
     */
    private final class CSyncRequestListener implements RequestListener<Boolean>
    {

        @Override
        public void onRequestSuccess(final Boolean result)
        {
            isRunning = false;
            if (listener != null)
            {
                listener.onSyncCompleted(result);
            }

            if (shouldExitAfterFullSync)
            {
                stop();
            }
        }

        @Override
        public void onRequestFailure(SpiceException spiceException)
        {
            // A failed request is reported as an unsuccessful sync, with the same deferred-stop
            // handling as success.
            isRunning = false;
            if (listener != null)
            {
                listener.onSyncCompleted(false);
            }

            if (shouldExitAfterFullSync)
            {
                stop();
            }
        }
    }
}
