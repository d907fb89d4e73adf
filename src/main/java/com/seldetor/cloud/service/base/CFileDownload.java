package com.seldetor.cloud.service.base;

import android.content.Context;

import com.seldetor.cloud.manager.CManager;
import com.seldetor.cloud.manager.CManager.CServiceType;
import com.seldetor.cloud.manager.CUtils;
import com.seldetor.cloud.manager.database.CDatabaseManager;
import com.seldetor.manager.FileManager;
import com.dropbox.client2.ProgressListener;

import java.io.File;

/**
 * Downloads one file of a service in the background and records its local path and sync date in
 * the database. The local path mirrors the file's cloud path under the service's directory, with
 * the extension forced to ".pdf".
 */
public abstract class CFileDownload extends CBaseDownload {

	private final CServiceType type;
	private final String dir;
	private ProgressListener progressListener;

	protected CFileDownload(Context context, CServiceType type, String dir) {
		this.context = context;
		this.type = type;
		this.dir = dir;
		downloading = false;
		progressListener = new ProgressListener() {

			@Override
			public void onProgress(long bytes, long total) {
				if (listener != null)
					listener.onDownloadProgress(bytes, total);
			}
		};
	}

	/**
	 * Downloads the file into destFile, telling listener the bytes read. False on error or cancel.
	 */
	protected abstract boolean download(File destFile, ProgressListener listener);

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		downloading = true;
		listener.onDownloadPreparing(fileItem.getName());
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		File destFile = new File(dir + CManager.INSTANCE.getCurrentPath(type, fileItem.getFileID()));
		destFile = new File(destFile.getParent(), CUtils.getFileNameWithoutExtension(destFile.getName()) + ".pdf");
		boolean result = download(destFile, progressListener);
		if (result) {
			fileItem.setData(destFile.getPath());
			fileItem.setSyncDate(destFile.lastModified());
			CDatabaseManager.INSTANCE.updateFileData(type, fileItem);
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
