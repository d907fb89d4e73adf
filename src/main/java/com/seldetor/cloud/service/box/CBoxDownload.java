package com.seldetor.cloud.service.box;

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

/**
 * Downloads one Box file in the background and records its local path and sync date in the
 * database.
 */
public class CBoxDownload extends CBaseDownload {

	private ProgressListener progressListener;

	public CBoxDownload(Context context) {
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
		// The local path mirrors the file's cloud path under the Box directory, with the extension
		// forced to ".pdf".
		File destFile = new File(Global.CLOUD_BOX_DIR + CManager.INSTANCE.getCurrentPath(CServiceType.BOX, fileItem.getFileID()));
		destFile = new File(destFile.getParent(), CUtils.getFileNameWithoutExtension(destFile.getName()) + ".pdf");
		boolean result = CBoxAPI.downloadFile(destFile, fileItem.getFileID(), fileItem.getBytes(), progressListener);
		if (result) {
			fileItem.setData(destFile.getPath());
			fileItem.setSyncDate(destFile.lastModified());
			CDatabaseManager.INSTANCE.updateFileData(CServiceType.BOX, fileItem);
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
