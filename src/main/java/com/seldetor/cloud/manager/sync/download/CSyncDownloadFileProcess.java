/*
 * Downloads a given list of cloud file entries into one local folder, one file after another, as a
 * RoboSpice request. The provider API is chosen by the service type passed to the constructor.
 * Before each file it checks the shared cancel flag in CManager, then resolves the local target
 * with FileManager.validateFile. It reports a status of file name, percent, 1-based index and
 * total to CSyncManager. A failed file marks the run as failed and its local file is deleted, but
 * the loop carries on. An empty list yields true.
 */
package com.seldetor.cloud.manager.sync.download;

import android.text.TextUtils;

import com.seldetor.cloud.manager.CManager;
import com.seldetor.cloud.manager.CManager.CServiceType;
import com.seldetor.cloud.manager.database.CDatabaseManager;
import com.seldetor.cloud.manager.sync.CSyncManager;
import com.seldetor.cloud.service.box.CBoxAPI;
import com.seldetor.cloud.service.dropbox.CDropBoxAPI;
import com.seldetor.cloud.service.googledrive.CGoogleDriveAPI;
import com.seldetor.cloud.service.onedrive.COneDriveAPI;
import com.seldetor.manager.FileManager;
import com.seldetor.model.CFileItem;
import com.dropbox.client2.ProgressListener;
import com.octo.android.robospice.request.SpiceRequest;

import java.io.File;
import java.util.List;

public class CSyncDownloadFileProcess extends SpiceRequest<Boolean> {
	
	private CServiceType cType;
	private List<CFileItem> listFiles;
	private File parentFolder;
	
	/**
	 * Captured once from the list size in the constructor and used as the "of total" figure in
	 * every status update.
	 */
	private int totalFiles = 0;
	/**
	 * 1-based position of the file in progress, read by the progress callbacks so late updates
	 * carry the right index.
	 */
	private int currentDownloadFile = 0;
	private boolean result = true;
	
	public CSyncDownloadFileProcess(CServiceType cType, List<CFileItem> listFiles, File parentFolder) {
		super(Boolean.class);
		
		this.cType = cType;
		this.listFiles = listFiles;
		this.parentFolder = parentFolder;
		
		totalFiles = listFiles.size();
	}
	
	@Override
	public Boolean loadDataFromNetwork() throws Exception {
		return updateFileFolder();
	}
	
	private boolean updateFileFolder() {
		// Reset so a second run of the same request starts clean.
		result = true;
		currentDownloadFile = 0;
		
		for (CFileItem fileItem : listFiles) {
			// Cancelling returns false at once and skips the rest of the list; files already
			// downloaded stay on disk.
			if (CManager.INSTANCE.isCancelDownload())
				return false;
			
			currentDownloadFile++;
			
			File file = new File(parentFolder, fileItem.getName());
			file = FileManager.validateFile(file);
			// Taken from the validated file rather than the item name, and kept final so the
			// anonymous listeners below can capture it.
			final String fileName = file.getName();
			
			boolean isSuccess = false;
			
			// Shows 0% for this file before any bytes arrive.
			CSyncManager.INSTANCE.updateTransferFileStatus(file.getName(), 0, currentDownloadFile, totalFiles);
			
			switch (cType) {
			case DROPBOX:
				isSuccess = CDropBoxAPI.downloadFile(file, fileItem.getFileID(), new ProgressListener() {
					
					@Override
					public void onProgress(long arg0, long arg1) {
						try {
							// Float maths avoids long overflow: 512 of 2048 bytes gives 25. A zero
							// total gives Infinity or NaN, which cast to Integer.MAX_VALUE or 0,
							// and Math.min caps the result at 100.
							int percent = (int)(100.0F * arg0 / arg1);
							percent = Math.min(percent, 100);
							CSyncManager.INSTANCE.updateTransferFileStatus(fileName, percent, currentDownloadFile, totalFiles);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				break;
			case BOX:
				isSuccess = CBoxAPI.downloadFile(file, fileItem.getFileID(), fileItem.getBytes(), new ProgressListener() {
					
					@Override
					public void onProgress(long arg0, long arg1) {
						try {
							int percent = (int)(100.0F * arg0 / arg1);
							percent = Math.min(percent, 100);
							CSyncManager.INSTANCE.updateTransferFileStatus(fileName, percent, currentDownloadFile, totalFiles);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				break;
			case ONEDRIVE:
				isSuccess = COneDriveAPI.downloadFile(file, fileItem.getFileID(), new ProgressListener() {
					
					@Override
					public void onProgress(long arg0, long arg1) {
						try {
							int percent = (int)(100.0F * arg0 / arg1);
							percent = Math.min(percent, 100);
							CSyncManager.INSTANCE.updateTransferFileStatus(fileName, percent, currentDownloadFile, totalFiles);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				break;
			case GOOGLEDRIVE:
				// Refreshes the Drive download path and size, and saves them to the database. If
				// the lookup fails or has no path, the stored values are used instead.
				CFileItem updateFileItem = CGoogleDriveAPI.getFileItem(fileItem.getFileID());
				if (updateFileItem != null && !TextUtils.isEmpty(updateFileItem.getDownloadPath())) {
					fileItem.setBytes(updateFileItem.getBytes());
					fileItem.setDownloadPath(updateFileItem.getDownloadPath());
					
					CDatabaseManager.INSTANCE.updateFileDownloadPath(CServiceType.GOOGLEDRIVE, fileItem);
				}
				
				isSuccess = CGoogleDriveAPI.downloadFile(file, fileItem.getDownloadPath(), fileItem.getBytes(), new ProgressListener() {
					
					@Override
					public void onProgress(long arg0, long arg1) {
						try {
							int percent = (int)(100.0F * arg0 / arg1);
							percent = Math.min(percent, 100);
							CSyncManager.INSTANCE.updateTransferFileStatus(fileName, percent, currentDownloadFile, totalFiles);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				break;
			// Other service types leave isSuccess false, so the file counts as failed and is
			// deleted.
			default:
				break;
			}
			
			// Deleting removes a partial or empty file so a failed item is not left looking
			// downloaded.
			if (!isSuccess) {
				result = false;
				
				if (file != null) {
					file.delete();
				}
			}
		}
		
		return result;
	}
	
}
