package com.seldetor.cloud.service.googledrive;

import android.content.Context;
import android.text.TextUtils;

import com.seldetor.cloud.manager.CManager.CServiceType;
import com.seldetor.cloud.manager.database.CDatabaseManager;
import com.seldetor.cloud.service.base.CFileDownload;
import com.seldetor.config.Global;
import com.seldetor.model.CFileItem;
import com.dropbox.client2.ProgressListener;

import java.io.File;

/**
 * Downloads one Google Drive file into its place under the Google Drive directory (see
 * CFileDownload). The size and download address are asked for first, since the stored ones may
 * be out of date.
 */
public class CGoogleDriveDownload extends CFileDownload {

	public CGoogleDriveDownload(Context context) {
		super(context, CServiceType.GOOGLEDRIVE, Global.CLOUD_GOOGLEDRIVER_DIR);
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

		return super.doInBackground(params);
	}

	@Override
	protected boolean download(File destFile, ProgressListener listener) {
		return CGoogleDriveAPI.downloadFile(destFile, fileItem.getDownloadPath(), fileItem.getBytes(), listener);
	}
}
