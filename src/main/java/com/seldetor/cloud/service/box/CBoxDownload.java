package com.seldetor.cloud.service.box;

import android.content.Context;

import com.seldetor.cloud.manager.CManager.CServiceType;
import com.seldetor.cloud.service.base.CFileDownload;
import com.seldetor.config.Global;
import com.dropbox.client2.ProgressListener;

import java.io.File;

/**
 * Downloads one Box file into its place under the Box directory (see CFileDownload).
 */
public class CBoxDownload extends CFileDownload {

	public CBoxDownload(Context context) {
		super(context, CServiceType.BOX, Global.CLOUD_BOX_DIR);
	}

	@Override
	protected boolean download(File destFile, ProgressListener listener) {
		return CBoxAPI.downloadFile(destFile, fileItem.getFileID(), fileItem.getBytes(), listener);
	}
}
