/*
 * Downloads one OneDrive file in the background and records it locally. onPreExecute sets the busy
 * flag and notifies the listener. doInBackground saves the file under the local OneDrive directory
 * and stores its path and sync date in the database. onPostExecute clears the flag and reports the
 * result and any error.
 */
package com.seldetor.cloud.service.onedrive;

import android.content.Context;

import com.seldetor.cloud.manager.CManager;
import com.seldetor.cloud.manager.CManager.CServiceType;
import com.seldetor.cloud.manager.CUtils;
import com.seldetor.cloud.manager.database.CDatabaseManager;
import com.seldetor.cloud.service.base.CBaseDownload;
import com.seldetor.config.Global;
import com.seldetor.manager.FileManager;
import com.dropbox.client2.ProgressListener;

import java.io.File;

public class COneDriveDownload extends CBaseDownload {

	private ProgressListener progressListener;

	public COneDriveDownload(Context context) {
		this.context = context;
		downloading = false;
		// Forwards progress from COneDriveAPI.downloadFile to the task listener. Unlike
		// onPreExecute and onPostExecute, which call the listener directly, it allows a null
		// listener.
		progressListener = new ProgressListener() {

			@Override
			public void onProgress(long arg0, long arg1) {
				if (listener != null)
					listener.onDownloadProgress(arg0, arg1);
			}
		};
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		downloading = true;
		listener.onDownloadPreparing(fileItem.getName());
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		File destFile = new File(Global.CLOUD_ONEDRIVE_DIR + CManager.INSTANCE.getCurrentPath(CServiceType.ONEDRIVE, fileItem.getFileID()));
		// The local name always ends in ".pdf", whatever extension the server name had.
		destFile = new File(destFile.getParent(), CUtils.getFileNameWithoutExtension(destFile.getName()) + ".pdf");
		boolean result = COneDriveAPI.downloadFile(destFile, fileItem.getFileID(), progressListener);
		if (result) {
			fileItem.setData(destFile.getPath());
			fileItem.setSyncDate(destFile.lastModified());
			CDatabaseManager.INSTANCE.updateFileData(CServiceType.ONEDRIVE, fileItem);
			return true;
		} else {
			// A failed download is marked CANCELED only when the cancel flag is set; otherwise
			// error keeps its earlier value.
			if (CManager.INSTANCE.isCancelDownload())
				error = DownloadError.CANCELED;

			FileManager.deleteFile(destFile.getPath());
		}

		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		downloading = false;
		listener.onDownloadCompleted(result, fileItem, error);
	}
}
