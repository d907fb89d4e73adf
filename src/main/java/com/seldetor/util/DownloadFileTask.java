/*
 * Downloads one URL over HTTP GET into a local file on an AsyncTask background thread and reports
 * preparing, progress and completion to a CDownloadListener. startDownloadData checks connectivity
 * first: offline, it reports NO_NETWORK at once and never runs the task; online, it stores the
 * URL, file and listener and then calls execute. onPreExecute clears the cancel flag held in
 * CManager.INSTANCE, doInBackground streams the body through startDownload, and onPostExecute
 * hands back the result. Cancelling works by setting that shared flag, which the read loop checks
 * once per chunk.
 */
package com.seldetor.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.seldetor.cloud.manager.CManager;
import com.seldetor.cloud.manager.CUtils;
import com.seldetor.cloud.service.base.CBaseDownload;
import com.seldetor.model.CFileItem;
import com.dropbox.client2.ProgressListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadFileTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Set only in startDownloadData before execute; onPreExecute and onPostExecute use it without
     * a null check.
     */
    private CBaseDownload.CDownloadListener listener;
    private ProgressListener progressListener;
    /**
     * Passed along with every completion; it stays ERROR even on success, so the boolean result is
     * what signals success.
     */
    private CBaseDownload.DownloadError error = CBaseDownload.DownloadError.ERROR;
    private File outFile;
    private String url;
    private Context context;
    public DownloadFileTask(Context context) {
        this.context = context;
        // Forwards byte counts to the listener; the null check covers progress reported before a
        // listener is stored.
        progressListener = new ProgressListener() {
            @Override
            public void onProgress(long progress, long total) {
                if (listener != null) {
                    listener.onDownloadProgress(progress, total);
                }
            }
        };
    }

    /**
     * AsyncTask allows one execute per instance, so each download needs a new DownloadFileTask.
     */
    public void startDownloadData(CBaseDownload.CDownloadListener listener, String downloadUrl,
                                  File outFile) {
        if (!CUtils.isConnected(context)) {
            this.error = CBaseDownload.DownloadError.NO_NETWORK;
            listener.onDownloadCompleted(false, null, error);
        } else {
            this.url = downloadUrl;
            this.outFile = outFile;
            this.listener = listener;
            execute();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.onDownloadPreparing(outFile.getName());
        // Clears any earlier cancel request before the background work starts polling the flag, so
        // an old cancel does not abort this download.
        CManager.INSTANCE.removeCancelDownload();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(outFile);
            // Exceptions from connecting, reading or writing are caught below, and execution falls
            // through to the cleanup that deletes the file.
            if (startDownload(url, fos, progressListener)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
        // failed or cancelled: drop the partial file
        try {
            if (outFile != null) {
                outFile.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Checked after cleanup, so a cancel seen by the read loop is reported as CANCELED rather
        // than the default ERROR.
        if (CManager.INSTANCE.isCancelDownload()) {
            this.error = CBaseDownload.DownloadError.CANCELED;
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // The item carries the output path even when the download failed and the file was deleted.
        CFileItem item = new CFileItem();
        item.setData(outFile.getPath());
        listener.onDownloadCompleted(result, item, error);
    }

    private boolean startDownload(String url, FileOutputStream fos, ProgressListener progressListener)
            throws Exception {
        disableConnectionReuseIfNecessary();
        URL urlLink = new URL(url);
        HttpURLConnection urlConnection = (HttpURLConnection) urlLink.openConnection();
        // Milliseconds, used for both connect and read timeouts.
        int readTimeout = 30000;
        urlConnection.setReadTimeout(readTimeout);
        urlConnection.setConnectTimeout(readTimeout);
        urlConnection.setRequestMethod("GET");
        InputStream input = null;
        try {
            input = new BufferedInputStream(urlConnection.getInputStream());
            byte data[] = new byte[1024];
            boolean complete = true;
            int count;
            // HttpURLConnection returns -1 when the length is unknown, and that value then goes
            // out as the progress total.
            int sizeBefore = urlConnection.getContentLength();
            int totalCount = 0;
            // Each read returns up to 1024 bytes; for example, a 2500-byte body might arrive as
            // 1024, 1024 and 452, giving progress values of 1024, 2048 and 2500.
            while ((count = input.read(data)) != -1) {
                totalCount += count;
                // The cancel check comes before the write, so the chunk in hand when cancel is
                // seen is not written, and false is returned.
                if (CManager.INSTANCE.isCancelDownload()) {
                    complete = false;
                    break;
                }
                if (progressListener != null) {
                    progressListener.onProgress(totalCount, sizeBefore);
                }
                fos.write(data, 0, count);
            }
            return complete;
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } finally {
                urlConnection.disconnect();
            }
        }
    }

    private void disableConnectionReuseIfNecessary() {
        // Only on releases older than FROYO, this turns off HTTP keep-alive for the whole process
        // through a system property.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }
}
