/*
 * Downloads every unsynced file under a cloud folder tree as a RoboSpice request. It first
 * refreshes the stored metadata: a whole-account sync for Dropbox and Google Drive, and a
 * recursive per-folder walk for Box and OneDrive. Next it collects the pending file entries below
 * folderID from the local database. With ten or more files it asks the listener to confirm and
 * blocks on a latch; afterwards, unless the shared cancel flag is set, it downloads each file in
 * turn. Each success writes the local path and time back to the database.
 */
package com.seldetor.cloud.manager.sync.download;

import android.text.TextUtils;
import android.util.Log;

import com.seldetor.cloud.manager.CManager;
import com.seldetor.cloud.manager.CManager.CServiceType;
import com.seldetor.cloud.manager.CUtils;
import com.seldetor.cloud.manager.database.CDatabaseManager;
import com.seldetor.cloud.manager.sync.CSyncProcess;
import com.seldetor.cloud.manager.sync.folder.CSyncFolderProcess;
import com.seldetor.cloud.service.box.CBoxAPI;
import com.seldetor.cloud.service.dropbox.CDropBoxAPI;
import com.seldetor.cloud.service.googledrive.CGoogleDriveAPI;
import com.seldetor.cloud.service.onedrive.COneDriveAPI;
import com.seldetor.config.Global;
import com.seldetor.manager.FileManager;
import com.seldetor.model.CFileItem;
import com.dropbox.client2.ProgressListener;
import com.octo.android.robospice.request.SpiceRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

public class CSyncDownloadFolderProcess extends SpiceRequest<Boolean> {
	
	private CServiceType cType;
	
	private CSyncDownloadFolderListener listener;
	private String folderID;
	/**
	 * Name of the file in progress, without extension, read by progressListener to label updates.
	 */
	private String fileName;
	
	private ArrayList<CFileItem> listChildFile;
	
	private int totalFiles;
	private int currentDownloadIndex;
	/**
	 * Created only when confirmation is needed; stays null for smaller folders.
	 */
	private CountDownLatch waitUserConfirmDownload;
	
	public CSyncDownloadFolderProcess(CServiceType cType, String folderID, CSyncDownloadFolderListener listener) {
		super(Boolean.class);
		
		this.cType = cType;
		this.folderID = folderID;
		this.listener = listener;
	}
	
	@Override
	public Boolean loadDataFromNetwork() throws Exception {
		// Must run before checkDownloadFile, since getChildFile reads the file tree from the
		// database that this refresh fills.
		updateMetadata();
		if (checkDownloadFile()) {
			downloadFolderProcess();
		} else {
			try {
				// Blocks the request thread until the listener counts the latch down. An
				// interruption is printed and falls through to the cancel check.
				waitUserConfirmDownload.await();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// The flag is read only after release, so the confirming side must set it before
			// counting down in order to stop the download.
			if (!CManager.INSTANCE.isCancelDownload()) {
				downloadFolderProcess();
			}
		}
		
		// The request reports true whether files succeeded, failed or were cancelled; per-file
		// failures are only logged.
		return true;
	}
	
	private boolean checkDownloadFile() {
		boolean result = true;
		
		listChildFile = new ArrayList<CFileItem>();
		getChildFile(folderID, listChildFile);
		
		totalFiles = listChildFile.size();
		
		// Nine pending files start at once; ten or more pause for the user.
		if (totalFiles >= 10) {
			waitUserConfirmDownload = new CountDownLatch(1);
			
			result = false;
			
			listener.onDownloadFolderConfirm(totalFiles, waitUserConfirmDownload);
		}
		
		return result;
	}
	
	private void updateMetadata() {
		switch (cType) {
		case DROPBOX:
			metadataDropbox();
			break;
		case GOOGLEDRIVE:
			metadataGoogle();
			break;
		case BOX:
			metadataBox(folderID);
			break;
		case ONEDRIVE:
			metadataOneDrive(folderID);
			break;
		default:
			break;
		}
	}
	
	private void metadataDropbox() {
		CSyncProcess.dropboxUpdateFileFolder();
	}
	
	private void metadataGoogle() {
		CSyncProcess.googleDriveUpdateFileFolder();
	}
	
	/**
	 * Fetches one folder's listing and saves it only if the fetch succeeded. It then recurses into
	 * child directories with sync status 0 as stored in the database, so a failed fetch still
	 * walks the older stored tree.
	 */
	private void metadataBox(String folderID) {
		ArrayList<CFileItem> listFiles = new ArrayList<CFileItem>();
		boolean getResult = CBoxAPI.getListFileFolder(folderID, listFiles);
		
		if (getResult) {
			CSyncFolderProcess.saveSyncData(cType, listFiles, folderID);
		}
		
		ArrayList<CFileItem> listChildResult = CDatabaseManager.INSTANCE.getListFileByParent(cType, folderID, false);
		
		for (CFileItem cFileItem : listChildResult) {
			if (cFileItem.isDirectory() && cFileItem.getSyncStatus() == 0) {
				metadataBox(cFileItem.getFileID());	
			}
		}
	}
	
	/**
	 * Same walk as metadataBox, using the OneDrive listing API.
	 */
	private void metadataOneDrive(String folderID) {
		ArrayList<CFileItem> listFiles = new ArrayList<CFileItem>();
		boolean getResult = COneDriveAPI.getListFileFolder(folderID, listFiles);
		
		if (getResult) {
			CSyncFolderProcess.saveSyncData(cType, listFiles, folderID);
		}
		
		ArrayList<CFileItem> listChildResult = CDatabaseManager.INSTANCE.getListFileByParent(cType, folderID, false);
		
		for (CFileItem cFileItem : listChildResult) {
			if (cFileItem.isDirectory() && cFileItem.getSyncStatus() == 0) {
				metadataOneDrive(cFileItem.getFileID());	
			}
		}
	}
	
	private void downloadFolderProcess() {
		if (listener != null)
			listener.onDownloadFolderStart();
		
		currentDownloadIndex = 0;
		
		boolean result;
		for (CFileItem cFileItem : listChildFile) {
			// Incremented before the cancel check, so the index is 1-based while a file downloads.
			currentDownloadIndex++;
			
			if (CManager.INSTANCE.isCancelDownload())
				break;
			
			fileName = CUtils.getFileNameWithoutExtension(cFileItem.getName());
			// Resets the bar to 0 of 100 so the new "(n/total)" label shows before the first bytes
			// arrive.
			progressListener.onProgress(0l, 100l);
			result = false;
			
			switch (cType) {
			case DROPBOX:
				result = downloadDropbox(cFileItem);
				break;
			case GOOGLEDRIVE:
				result = downloadGoogleDrive(cFileItem);
				break;
			case BOX:
				result = downloadBox(cFileItem);
				break;
			case ONEDRIVE:
				result = downloadOneDrive(cFileItem);
				break;
			default:
				break;
			}
			
			// A failure is only logged and the loop moves on to the next file.
			if (!result) {
				Log.i("downloadfolder", "Error: " + fileName);
			}
		}
	}
	
	/**
	 * Depth-first walk that descends into every directory whatever its sync status. It adds only
	 * non-directory items with sync status 0 whose hasData() is false.
	 */
	private void getChildFile(String folderID, ArrayList<CFileItem> listChildFile) {
		ArrayList<CFileItem> listChildResult = CDatabaseManager.INSTANCE.getListFileByParent(cType, folderID, false);
		
		for (CFileItem cFileItem : listChildResult) {
			if (cFileItem.isDirectory()) {
				getChildFile(cFileItem.getFileID(), listChildFile);
			} else if (cFileItem.getSyncStatus() == 0 && !cFileItem.hasData()) {
				listChildFile.add(cFileItem);
			}
		}
	}
	
	/**
	 * Shared by all four download helpers. It turns byte progress into a labelled update such as
	 * "report (3/12)" with the raw byte counts.
	 */
	private ProgressListener progressListener = new ProgressListener() {
		
		@Override
		public void onProgress(long arg0, long arg1) {
			if (listener != null)
				listener.onDownloadFolderProgress(fileName + " (" + currentDownloadIndex + "/" + totalFiles + ")", arg0, arg1);
		}
	};
	
	/// ----------------------------------------
	/// Download
	/// ----------------------------------------
	
	private boolean downloadDropbox(CFileItem fileItem) {
		boolean result = false;
		
		// Dropbox files are stored under the file ID. The other services use the item's current
		// path with the name replaced by the extension-less name plus ".pdf".
		File file = new File(Global.CLOUD_DROPBOX_DIR + fileItem.getFileID());
		
		result = CDropBoxAPI.downloadFile(file, fileItem.getFileID(), progressListener);
		
		// Recording the path and modified time on the item and in the database marks it as holding
		// local data.
		if (result) {
			fileItem.setData(file.getPath());
			fileItem.setSyncDate(file.lastModified());
			
			CDatabaseManager.INSTANCE.updateFileData(CServiceType.DROPBOX, fileItem);
		} else {
			FileManager.deleteFile(file.getPath());
		}
		
		return result;
	}
	
	private boolean downloadGoogleDrive(CFileItem fileItem) {
		boolean result = false;
		
		// Refreshes the Drive download path and size before downloading, falling back to the
		// stored values if the lookup fails.
		CFileItem updateFileItem = CGoogleDriveAPI.getFileItem(fileItem.getFileID());
		if (updateFileItem != null && !TextUtils.isEmpty(updateFileItem.getDownloadPath())) {
			fileItem.setBytes(updateFileItem.getBytes());
			fileItem.setDownloadPath(updateFileItem.getDownloadPath());
			
			CDatabaseManager.INSTANCE.updateFileDownloadPath(CServiceType.GOOGLEDRIVE, fileItem);
		}
		
		File file = new File(Global.CLOUD_GOOGLEDRIVER_DIR + CManager.INSTANCE.getCurrentPath(CServiceType.GOOGLEDRIVE, fileItem.getFileID()));
		File parrentFile = file.getParentFile();
		
		File saveFile = new File(parrentFile, CUtils.getFileNameWithoutExtension(file.getName()) + ".pdf");
		
		result = CGoogleDriveAPI.downloadFile(saveFile, fileItem.getDownloadPath(), fileItem.getBytes(), progressListener);
		
		if (result) {
			fileItem.setData(saveFile.getPath());
			fileItem.setSyncDate(saveFile.lastModified());
	
			CDatabaseManager.INSTANCE.updateFileData(CServiceType.GOOGLEDRIVE, fileItem);
		} else {
			// Removes a partial file so a failed download leaves nothing behind under the item's
			// path.
			FileManager.deleteFile(saveFile.getPath());
		}
		
		return result;
	}
	
	private boolean downloadBox(CFileItem fileItem) {
		boolean result = false;
		
		File file = new File(Global.CLOUD_BOX_DIR + CManager.INSTANCE.getCurrentPath(CServiceType.BOX, fileItem.getFileID()));
		File parrentFile = file.getParentFile();
		
		File saveFile = new File(parrentFile, CUtils.getFileNameWithoutExtension(file.getName()) + ".pdf");
		
		result = CBoxAPI.downloadFile(saveFile, fileItem.getFileID(), fileItem.getBytes(), progressListener);
		
		if (result) {
			fileItem.setData(saveFile.getPath());
			fileItem.setSyncDate(saveFile.lastModified());
			
			CDatabaseManager.INSTANCE.updateFileData(CServiceType.BOX, fileItem);
		} else {
			FileManager.deleteFile(saveFile.getPath());
		}
		
		return result;
	}
	
	private boolean downloadOneDrive(CFileItem fileItem) {
		boolean result = false;
		
		File file = new File(Global.CLOUD_ONEDRIVE_DIR + CManager.INSTANCE.getCurrentPath(CServiceType.ONEDRIVE, fileItem.getFileID()));
		File parrentFile = file.getParentFile();
		
		File saveFile = new File(parrentFile, CUtils.getFileNameWithoutExtension(file.getName()) + ".pdf");
		
		result = COneDriveAPI.downloadFile(saveFile, fileItem.getFileID(), progressListener);
		
		if (result) {
			fileItem.setData(saveFile.getPath());
			fileItem.setSyncDate(saveFile.lastModified());
			
			CDatabaseManager.INSTANCE.updateFileData(CServiceType.ONEDRIVE, fileItem);
		} else {
			FileManager.deleteFile(saveFile.getPath());
		}
		
		return result;
	}

}
