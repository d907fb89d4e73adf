/*
 * Provides the base for a one-shot background download of a CFileItem, with subclasses supplying
 * the task body. startDownloadData checks connectivity first. When offline, it reports NO_NETWORK
 * to the listener right away without running the task. Otherwise it stores the listener and item
 * and executes the AsyncTask, which can run only once per instance.
 */
package com.seldetor.cloud.service.base;

import android.content.Context;
import android.os.AsyncTask;

import com.seldetor.cloud.manager.CUtils;
import com.seldetor.model.CFileItem;

public abstract class CBaseDownload extends AsyncTask<Void, Void, Boolean> {
    public enum DownloadError {
        NO_NETWORK, CANCELED, ERROR;
    }

    public static interface CDownloadListener {
        public void onDownloadPreparing(String fileName);

        public void onDownloadCompleted(boolean isSuccess, CFileItem fileItem, DownloadError error);

        public void onDownloadProgress(long totalBytesRead, long totalBytesCount);
    }

    protected Context context;

    protected CDownloadListener listener;

    protected CFileItem fileItem;

    protected boolean downloading;

    /**
     * Defaults to ERROR; startDownloadData switches it to NO_NETWORK when there is no connection.
     */
    protected DownloadError error = DownloadError.ERROR;

    protected static CBaseDownload instance;

    public void startDownloadData(CDownloadListener listener, CFileItem fileItem) {
        if (!CUtils.isConnected(context)) {
            error = DownloadError.NO_NETWORK;
            // The offline path uses the listener argument without storing it in the listener
            // field.
            listener.onDownloadCompleted(false, fileItem, error);
        } else {
            this.listener = listener;
            this.fileItem = fileItem;
            execute();
        }
    }
}
