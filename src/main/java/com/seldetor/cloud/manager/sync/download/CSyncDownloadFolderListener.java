/*
 * Receives the stages of a folder download from a background request. The confirm callback hands
 * over a latch that the implementer must count down, or the waiting request stays blocked.
 */
package com.seldetor.cloud.manager.sync.download;

import com.seldetor.cloud.service.base.CBaseDownload;

import java.util.concurrent.CountDownLatch;

public interface CSyncDownloadFolderListener {
	
	public void onDownloadFolderPreparing();
	
	public void onDownloadFolderStart();
	
	public void onDownloadFolderProgress(String fileName, long progress, long total);
	
	public void onDownloadFolderCompleted(boolean result, CBaseDownload.DownloadError error);
	
	public void onDownloadFolderConfirm(int totalFiles, CountDownLatch waitUserConfirmDownload);
	
}
