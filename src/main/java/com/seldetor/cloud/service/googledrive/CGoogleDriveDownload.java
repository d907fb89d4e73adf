package com.seldetor.cloud.service.googledrive;

import android.content.Context;
import android.text.TextUtils;

import com.seldetor.cloud.manager.CManager;
import com.seldetor.cloud.manager.CManager.CServiceType;
import com.seldetor.cloud.manager.CUtils;
import com.seldetor.cloud.manager.database.CDatabaseManager;
import com.seldetor.cloud.service.base.CBaseDownload;
import com.seldetor.config.Global;
import com.seldetor.manager.FileManager;
import com.seldetor.model.CFileItem;
import com.dropbox.client2.ProgressListener;

import java.io.File;

/**
 * Downloads one Google Drive file in the background and records its local path and sync date in
 * the database. The size and download address are asked for first, since the stored ones may be
 * out of date.
 */
public class CGoogleDriveDownload extends CBaseDownload {

	private ProgressListener progressListener;

	public CGoogleDriveDownload(Context context) {
		this.context = context;
		downloading = false;
		progressListener = new ProgressListener() {

			@Override
			public void onProgress(long bytes, long total) {
				if (listener != null)
					listener.onDownloadProgress(bytes, total);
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
		// If the lookup fails or gives no address, the stored values are used.
		CFileItem updateFileItem = CGoogleDriveAPI.getFileItem(fileItem.getFileID());
		if (updateFileItem != null && !TextUtils.isEmpty(updateFileItem.getDownloadPath())) {
			fileItem.setBytes(updateFileItem.getBytes());
			fileItem.setDownloadPath(updateFileItem.getDownloadPath());
			CDatabaseManager.INSTANCE.updateFileDownloadPath(CServiceType.GOOGLEDRIVE, fileItem);
		}

		// The local path mirrors the file's cloud path under the Google Drive directory, with the
		// extension forced to ".pdf".
		File destFile = new File(Global.CLOUD_GOOGLEDRIVER_DIR + CManager.INSTANCE.getCurrentPath(CServiceType.GOOGLEDRIVE, fileItem.getFileID()));
		destFile = new File(destFile.getParent(), CUtils.getFileNameWithoutExtension(destFile.getName()) + ".pdf");
		boolean result = CGoogleDriveAPI.downloadFile(destFile, fileItem.getDownloadPath(), fileItem.getBytes(), progressListener);
		if (result) {
			fileItem.setData(destFile.getPath());
			fileItem.setSyncDate(destFile.lastModified());
			CDatabaseManager.INSTANCE.updateFileData(CServiceType.GOOGLEDRIVE, fileItem);
			return true;
		} else {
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
