/*
 * Runs one Dropbox download as a background task built on CBaseDownload. onPreExecute marks it
 * busy and notifies the listener, doInBackground streams the file into the Dropbox cache folder,
 * and onPostExecute clears the flag and reports the outcome. On success the item gets the local
 * path and modification time and is saved to the database; on failure the partial file is deleted.
 */
package com.seldetor.cloud.service.dropbox;

import android.content.Context;

import com.seldetor.cloud.manager.CManager;
import com.seldetor.cloud.manager.database.CDatabaseManager;
import com.seldetor.cloud.service.base.CBaseDownload;
import com.seldetor.config.Global;
import com.seldetor.manager.FileManager;
import com.dropbox.client2.ProgressListener;

import java.io.File;

public class CDropBoxDownload extends CBaseDownload {
    private ProgressListener progressListener;

    public CDropBoxDownload(Context context) {
        this.context = context;
        downloading = false;
        // Relays SDK progress to the shared listener, skipping callbacks while none is set.
        progressListener = new ProgressListener() {
            @Override
            public void onProgress(long bytes, long total) {
                if (listener != null) {
                    listener.onDownloadProgress(bytes, total);
                }
            }
        };
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        downloading = true;
        // Unlike the progress callback, this does not null-check, so listener and fileItem must be
        // set before the task runs.
        listener.onDownloadPreparing(fileItem.getName());
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // The remote path is mirrored under the cache folder, e.g. /Docs/a.pdf becomes
        // CLOUD_DROPBOX_DIR followed by /Docs/a.pdf.
        File localFile = new File(Global.CLOUD_DROPBOX_DIR + fileItem.getFileID());
        boolean result = CDropBoxAPI.downloadFile(localFile, fileItem.getFileID(), progressListener);
        if (result) {
            fileItem.setData(localFile.getPath());
            fileItem.setSyncDate(localFile.lastModified());
            CDatabaseManager.INSTANCE.updateFileData(CManager.CServiceType.DROPBOX, fileItem);
            return true;
        } else {
            // Only a cancel gets a specific error; other failures leave error unchanged here.
            if(CManager.INSTANCE.isCancelDownload()) {
                error = DownloadError.CANCELED;
            }
            FileManager.deleteFile(localFile.getPath());
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        downloading = false;
        listener.onDownloadCompleted(result, fileItem, error);
    }
}
