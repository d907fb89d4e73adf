/*
 * Runs a two-way sync between the local file table and each chosen cloud service as a RoboSpice
 * background request. For each service it skips the work if the user is not logged in. Otherwise
 * it first pulls remote metadata into the local rows through saveSyncData, which makes conflict
 * copies where needed. Only then, and only if sync is enabled, it pushes local deletions (status
 * 1), additions (status 2) and changed files (status 0 with changes). Dropbox and Google Drive
 * pull pages until their cursor says they are done, while OneDrive and Box list each folder that
 * holds pending local work, as found by getListSyncParent. Progress text goes to CSyncManager,
 * cursors and account names to AppPreferences, and row changes to CDatabaseManager.
 */
package com.seldetor.cloud.manager.sync;

import android.os.Build;
import android.text.TextUtils;

import com.seldetor.cloud.manager.CManager;
import com.seldetor.cloud.manager.CManager.CServiceType;
import com.seldetor.cloud.manager.CUtils;
import com.seldetor.cloud.manager.database.CDatabaseManager;
import com.seldetor.cloud.service.box.CBoxAPI;
import com.seldetor.cloud.service.dropbox.CDropBoxAPI;
import com.seldetor.cloud.service.dropbox.CDropBoxLogin;
import com.seldetor.cloud.service.googledrive.CGoogleDriveAPI;
import com.seldetor.cloud.service.onedrive.COneDriveAPI;
import com.seldetor.model.CFileItem;
import com.seldetor.util.AppPreferences;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;
import com.mbr.camellia.R;
import com.octo.android.robospice.request.SpiceRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * RoboSpice request whose Boolean result is true only when every listed service finished its sync
 * without returning false or throwing. A service the user is not logged in to counts as success.
 */
public class CSyncProcess extends SpiceRequest<Boolean>{

	/**
	 * Services to sync, in the order they are processed. The constructor replaces this empty
	 * default with the caller's list by reference, so later changes the caller makes to that list
	 * are seen here.
	 */
	private ArrayList<CServiceType> listSyncServices = new ArrayList<CServiceType>();

	/**
	 * A null list is stored as is and makes loadDataFromNetwork throw, because its loop sits
	 * outside the per-service try block.
	 */
	public CSyncProcess(ArrayList<CServiceType> listSyncServices){
		super(Boolean.class);
		this.listSyncServices = listSyncServices;
	}

	/**
	 * Each sync method is called before the running result is checked, so a failed service never
	 * stops later services from syncing. For example, with [DROPBOX, BOX], if Dropbox returns
	 * false, Box still runs and the result stays false. An exception inside one service is caught
	 * here, marks the run failed, and the loop moves on. Service types not handled by the switch
	 * are ignored and leave the result unchanged.
	 */
	@Override
	public Boolean loadDataFromNetwork() {
		boolean result = true;
		for (CServiceType cType : listSyncServices){
			try{
				switch (cType) {
				case DROPBOX:
					if (!syncWithDropbox() || !result)
						result = false;
					else
						result = true;
					break;
				case GOOGLEDRIVE:
					if (!syncWithGoogleDriver() || !result)
						result = false;
					else
						result = true;
					break;
				case BOX:
					if (!syncWithBox() || !result)
						result = false;
					else
						result = true;
					break;
				case ONEDRIVE:
					if (!syncWithOneDriver() || !result)
						result = false;
					else
						result = true;
					break;
				default:
					break;
				}
			}
			catch (Exception e){
				e.printStackTrace();
				result = false;
			}
		}
		return result;
	}

	/**
	 * The Dropbox pass: pull metadata, then push deletions, uploads and overwrites in that order.
	 * Pulling first matters because saveSyncData may rename a changed local file into a conflict
	 * copy with status 2, and the upload step below then sends it as a new file in this same run.
	 */
	private boolean syncWithDropbox(){
		if (!CManager.INSTANCE.isLogged(CServiceType.DROPBOX))
			return true;

		CSyncManager.INSTANCE.updateStatus(CServiceType.DROPBOX, "Checking latest metadata...");
		String account = AppPreferences.INSTANCE.getCloudAccount(CServiceType.DROPBOX);
		// Fetches and stores the display name only once, while none is saved. A failure here is
		// only logged and does not affect the sync.
		if (TextUtils.isEmpty(account)){
			try{
				DropboxAPI<?> api = CDropBoxLogin.getInstance().getApi();
				DropboxAPI.Account accountEntry = api.accountInfo();
				String accountName = accountEntry.displayName;
				AppPreferences.INSTANCE.saveCloudAccount(CServiceType.DROPBOX, accountName);
			}
			catch (Exception e){
				e.printStackTrace();
			}
		}

		//get latest metadata from server
		if (!dropboxUpdateFileFolder())
			return false;

		// With sync disabled the pass stops after the pull, so local pending changes stay queued
		// and the method still reports success.
		if (!CManager.INSTANCE.isSyncEnable()){
			return true;
		}
		
		//delete from server
		ArrayList<CFileItem> listFileDelete = CDatabaseManager.INSTANCE.getListFileByStatus(CServiceType.DROPBOX, 1);
		// A row that never reached the cloud is only removed locally. When the server delete
		// fails, the row is left as it is, so it is listed again on the next run.
		for (CFileItem cFileItem : listFileDelete){
			CSyncManager.INSTANCE.updateStatus(CServiceType.DROPBOX, "Deleting " + CUtils.getFileNameWithoutExtension(cFileItem.getName()) + "...");
			if (cFileItem.alreadyInTheCloud()){
				boolean result = CDropBoxAPI.deleteFile(cFileItem.getFileID());
				if (result)
					CManager.INSTANCE.deleteFileLocal(CServiceType.DROPBOX, cFileItem);
			}
			else
				CManager.INSTANCE.deleteFileLocal(CServiceType.DROPBOX, cFileItem);
		}

		//add to server
		ArrayList<CFileItem> listFileAdd = CDatabaseManager.INSTANCE.getListFileByStatus(CServiceType.DROPBOX, 2);
		// Rows with status 2 are uploaded. A file row with no local data is skipped, and an upload
		// that returns null leaves the row at status 2, so it is retried next time.
		for (CFileItem cFileItem : listFileAdd){
			CSyncManager.INSTANCE.updateStatus(CServiceType.DROPBOX, "Uploading " + CUtils.getFileNameWithoutExtension(cFileItem.getName()) + "...");
			if (cFileItem.isDirectory()){
				// Only the file ID is passed, so for Dropbox it is what tells the server where to
				// create the folder.
				DropboxAPI.Entry result = CDropBoxAPI.addFolder(cFileItem.getFileID());
				if (result != null){
					// The row is rebuilt from the server entry but keeps the local row id, so
					// updateFileData overwrites the existing row instead of adding one.
					CFileItem resultFile = new CFileItem(result);
					resultFile.setId(cFileItem.getId());
					resultFile.setSyncStatus(0);
					CDatabaseManager.INSTANCE.updateFileData(CServiceType.DROPBOX, resultFile);
				}
			}
			else if (cFileItem.hasData()){
				DropboxAPI.Entry result = CDropBoxAPI.addFile(cFileItem.getDataFile(), cFileItem.getFileID(), null);
				if (result != null){
					CFileItem resultFile = new CFileItem(result);
					resultFile.setId(cFileItem.getId());
					// The local data path and sync date are copied from the old item, so the
					// rebuilt row does not lose its link to the local file.
					resultFile.setData(cFileItem.getDataFile().getPath());
					resultFile.setSyncDate(cFileItem.getSyncDate());
					resultFile.setSyncStatus(0);
					CDatabaseManager.INSTANCE.updateFileData(CServiceType.DROPBOX, resultFile);
				}
			}
		}

		//overwrite to server
		ArrayList<CFileItem> listFileModified = CDatabaseManager.INSTANCE.getListFileByStatus(CServiceType.DROPBOX, 0);
		for (CFileItem cFileItem : listFileModified){
			// Only status-0 rows with local changes are sent, and the call overwrites the server
			// copy at the same file ID.
			if (cFileItem.hasChange()){
				CSyncManager.INSTANCE.updateStatus(CServiceType.DROPBOX, "Uploading " + CUtils.getFileNameWithoutExtension(cFileItem.getName()) + "...");
				DropboxAPI.Entry result = CDropBoxAPI.addFileOverWrite(cFileItem.getDataFile(), cFileItem.getFileID(), null);
				if (result != null){
					CFileItem resultFile = new CFileItem(result);
					resultFile.setId(cFileItem.getId());
					// The sync date is taken from the local file's last-modified time at the
					// moment of upload.
					resultFile.setSyncDate(cFileItem.getDataFile().lastModified());
					resultFile.setData(cFileItem.getData());
					CDatabaseManager.INSTANCE.updateFileData(CServiceType.DROPBOX, resultFile);
				}
			}
		}

		return true;
	}
	
	/**
	 * Pulls the Dropbox listing page by page. Each page is written through saveSyncData before its
	 * cursor is saved. If the save fails, the cursor is not advanced, so the same page is fetched
	 * again on the next sync.
	 */
	public static boolean dropboxUpdateFileFolder(){
		boolean success = false;
		ArrayList<CFileItem> listFiles = new ArrayList<CFileItem>();
		HashMap<String, Object> result;
		try {
			result = CDropBoxAPI.getListFileFolder(listFiles);
		} catch (DropboxException e) {
			// A Dropbox API failure ends the pull with false and saves nothing.
			return success;
		}
		
		// A null result, or one missing either key, is treated as a failed pull.
		if (result != null && result.containsKey("hasMore") && result.containsKey("cursor")){
			String cursor = (String) result.get("cursor");
			boolean hasMore = (Boolean) result.get("hasMore");
			if (saveSyncData(CServiceType.DROPBOX, listFiles)){
				//save data
				AppPreferences.INSTANCE.saveCloudCursor(CServiceType.DROPBOX, cursor);

				// Each further page is fetched by recursion. The method returns true only when the
				// last page has been saved with hasMore false.
				if (hasMore)
					return dropboxUpdateFileFolder();

				return true;
			}
		}
		
		return success;
	}

	/**
	 * Applies a page of remote listings to the local table for one service. Rows are matched by
	 * file ID and, failing that, by name in the same parent. A changed local file whose revision
	 * differs from the remote one is never overwritten. It is renamed to a conflict copy and
	 * queued for upload, and the remote version is added beside it. Returns false if any step
	 * throws, but rows written before the exception stay written. One page at a time: a folder
	 * listing (CSyncFolderProcess) runs beside the sync, and both would add a row missing to each.
	 */
	public static synchronized boolean saveSyncData(CServiceType cType, List<CFileItem> listFiles){
		boolean success = false;
		try{
			// Rows are handled in list order, so a caller that puts deleted entries first (as the
			// OneDrive and Box pulls do) gets them applied before the remote entries of the same
			// batch are matched.
			for (CFileItem cFileItem : listFiles){
				CFileItem checkFile = CDatabaseManager.INSTANCE.getFileByID(cType, cFileItem.getFileID());
				// A remote deletion is applied only when the ID is known locally. Unknown deleted
				// IDs are ignored.
				if (cFileItem.isDeleted()){
					if (checkFile != null)
						CManager.INSTANCE.deleteParent(cType, checkFile);
				}
				else{
					// With no row for this ID, the remote entry is matched by name within the same
					// parent.
					if (checkFile == null){
						CFileItem duplicateFile = CDatabaseManager.INSTANCE.getDuplicateFile(cType, cFileItem.getParentID(), cFileItem.getName());
						// No name match, or a match that is a folder, adds the remote entry as a
						// new row.
						if (duplicateFile != null && !duplicateFile.isDirectory()){
							// A name match with the same revision is already current, so nothing
							// is written.
							if (!cFileItem.getRevision().equals(duplicateFile.getRevision())){
								// Local edits, or a file still waiting to upload, must not be
								// overwritten. The local copy is renamed and requeued, and the
								// remote file is added beside it.
								if (duplicateFile.hasChange() || duplicateFile.getSyncStatus() == 2){
									String newName = getDuplicateName(duplicateFile.getName());
									duplicateFile.rename(cType, newName);
									// Clearing the revision and setting status 2 makes the push
									// phase upload the renamed copy as a new file.
									duplicateFile.setRevision("");
									duplicateFile.setSyncStatus(2);
									CDatabaseManager.INSTANCE.updateFileData(cType, duplicateFile);
									CDatabaseManager.INSTANCE.addNewFile(cType, cFileItem);
								}
								else{
									// An unchanged local file takes the remote metadata, keeping
									// its own row id and sync status.
									cFileItem.setId(duplicateFile.getId());
									cFileItem.setSyncStatus(duplicateFile.getSyncStatus());
									CDatabaseManager.INSTANCE.updateFileData(cType, cFileItem);
								}
							}
						}
						else
							CDatabaseManager.INSTANCE.addNewFile(cType, cFileItem);
					}
					else{
						// Known ID: only a file whose revision differs can conflict. A folder, or
						// a file with the same revision, falls through to a plain metadata
						// refresh.
						if (!checkFile.isDirectory() && !cFileItem.getRevision().equals(checkFile.getRevision())){
							if (checkFile.hasChange() || checkFile.getSyncStatus() == 2){
								String newName = getDuplicateName(checkFile.getName());
								checkFile.rename(cType, newName);
								checkFile.setRevision("");
								checkFile.setSyncStatus(2);
								CDatabaseManager.INSTANCE.updateFileData(cType, checkFile);
								CDatabaseManager.INSTANCE.addNewFile(cType, cFileItem);
							}
							else{
								cFileItem.setId(checkFile.getId());
								cFileItem.setSyncStatus(checkFile.getSyncStatus());
								CDatabaseManager.INSTANCE.updateFileData(cType, cFileItem);
							}
						}
						else{
							// Only name, size, parent and revision are refreshed, so local fields
							// such as the data path and sync status are kept.
							checkFile.setName(cFileItem.getName());
							checkFile.setBytes(cFileItem.getBytes());
							checkFile.setParentID(cFileItem.getParentID());
							checkFile.setRevision(cFileItem.getRevision());
							CDatabaseManager.INSTANCE.updateFileData(cType, checkFile);
						}
					}
				}
			}
			// Reached only when every entry was processed without an exception.
			success = true;
		}
		catch (Exception e){
			e.printStackTrace();
		}

		return success;
	}
	
	/**
	 * Builds a conflict-copy name from the base name, the device model followed by "'s", and the
	 * current date formatted as yyyy-MM-dd.
	 */
	public static String getDuplicateName(String fileName){
		String name = CUtils.getFileNameWithoutExtension(fileName);
		String deviceName = Build.MODEL + "'s";
		String date = CUtils.getDateString("yyyy-MM-dd", System.currentTimeMillis());
		// The localized resource string must take three %s arguments in this order: name, device,
		// date.
		String formatString = CManager.INSTANCE.getContext().getResources().getString(R.string.sync_file_conflic_name);
		// ".pdf" is always appended, whatever extension the original name had.
		return String.format(formatString, name, deviceName, date) + ".pdf";
	}

	/**
	 * The Google Drive pass follows the same order as the Dropbox pass: pull, stop if sync is
	 * disabled, then delete, upload and overwrite.
	 */
	private boolean syncWithGoogleDriver(){
		if (!CManager.INSTANCE.isLogged(CServiceType.GOOGLEDRIVE))
			return true;

		CSyncManager.INSTANCE.updateStatus(CServiceType.GOOGLEDRIVE, "Checking latest metadata...");
		String account = AppPreferences.INSTANCE.getCloudAccount(CServiceType.GOOGLEDRIVE);
		if (TextUtils.isEmpty(account)){
			try{
				CGoogleDriveAPI.getUserAccount();
			}
			catch (Exception e){
				e.printStackTrace();
			}
		}

		//get latest metadata from server
		if (!googleDriveUpdateFileFolder())
			return false;

		if (!CManager.INSTANCE.isSyncEnable()){
			return true;
		}

		//delete from server
		ArrayList<CFileItem> listFileDelete = CDatabaseManager.INSTANCE.getListFileByStatus(CServiceType.GOOGLEDRIVE, 1);
		for (CFileItem cFileItem : listFileDelete){
			CSyncManager.INSTANCE.updateStatus(CServiceType.GOOGLEDRIVE, "Deleting " + CUtils.getFileNameWithoutExtension(cFileItem.getName()) + "...");
			if (cFileItem.alreadyInTheCloud()){
				boolean result = CGoogleDriveAPI.deleteFile(cFileItem.getFileID());
				if (result)
					CManager.INSTANCE.deleteFileLocal(CServiceType.GOOGLEDRIVE, cFileItem);
			}
			else
				CManager.INSTANCE.deleteFileLocal(CServiceType.GOOGLEDRIVE, cFileItem);
		}

		//add to server
		ArrayList<CFileItem> listFileAdd = CDatabaseManager.INSTANCE.getListFileByStatus(CServiceType.GOOGLEDRIVE, 2);
		for (CFileItem cFileItem : listFileAdd){
			CSyncManager.INSTANCE.updateStatus(CServiceType.GOOGLEDRIVE, "Uploading " + CUtils.getFileNameWithoutExtension(cFileItem.getName()) + "...");
			if (cFileItem.isDirectory()){
				// Folders are created by name under the parent ID, and the server returns a new
				// file ID.
				CFileItem result = CGoogleDriveAPI.addFolder(cFileItem.getName(), cFileItem.getParentID());
				
				if (result != null){
					// The folder's local placeholder ID is replaced by the server ID, both in
					// stored child rows and in the pending list in memory. This makes children
					// later in this loop upload under the real folder. A child that comes before
					// its folder in the list has already been sent with the old ID.
					String oldParentID = cFileItem.getFileID();
					String newParentID = result.getFileID();
					
					CDatabaseManager.INSTANCE.updateChildParentId(CServiceType.GOOGLEDRIVE, oldParentID, newParentID);
					
					for (CFileItem item : listFileAdd){
						if (item.getParentID().equals(oldParentID))
							item.setParentID(newParentID);
					}
					
					result.setId(cFileItem.getId());
					result.setSyncStatus(0);
					CDatabaseManager.INSTANCE.updateFileData(CServiceType.GOOGLEDRIVE, result);
				}
			}
			else if (cFileItem.hasData()){
				// The file is uploaded by local data, name and parent. The returned item keeps the
				// local row id and is marked synced.
				CFileItem result = CGoogleDriveAPI.addFile(cFileItem.getData(), cFileItem.getName(), cFileItem.getParentID());
				if (result != null){
					result.setId(cFileItem.getId());
					result.setData(cFileItem.getDataFile().getPath());
					result.setSyncDate(cFileItem.getSyncDate());
					result.setSyncStatus(0);
					CDatabaseManager.INSTANCE.updateFileData(CServiceType.GOOGLEDRIVE, result);
				}
			}
		}

		//overwrite to server
		ArrayList<CFileItem> listFileModified = CDatabaseManager.INSTANCE.getListFileByStatus(CServiceType.GOOGLEDRIVE, 0);
		for (CFileItem cFileItem : listFileModified){
			if (cFileItem.hasChange()){
				CSyncManager.INSTANCE.updateStatus(CServiceType.GOOGLEDRIVE, "Uploading " + CUtils.getFileNameWithoutExtension(cFileItem.getName()) + "...");
				// Overwrites by file ID. Only the sync date and data path are taken from the local
				// item.
				CFileItem result = CGoogleDriveAPI.addFileOverWrite(cFileItem.getData(), cFileItem.getFileID());
				
				if (result != null){
					result.setId(cFileItem.getId());
					result.setSyncDate(cFileItem.getDataFile().lastModified());
					result.setData(cFileItem.getData());
					CDatabaseManager.INSTANCE.updateFileData(CServiceType.GOOGLEDRIVE, result);
				}
			}
		}

		return true;
	}
	
	/**
	 * Pulls Google Drive changes. The cursor returned by the listing is numeric, and an empty
	 * cursor means the pull failed.
	 */
	public static boolean googleDriveUpdateFileFolder(){
		boolean success = false;
		ArrayList<CFileItem> listFiles = new ArrayList<CFileItem>();
		String cursor = CGoogleDriveAPI.getListFileFolder(listFiles);
		if (!TextUtils.isEmpty(cursor)){
			// "invalid_token" is a marker from the listing call: the token is refreshed, saved and
			// the pull retried. An empty refresh result ends the pull with false.
			if (cursor.equals("invalid_token")){
				String token = CGoogleDriveAPI.refreshToken();
				if (!TextUtils.isEmpty(token)){
					AppPreferences.INSTANCE.saveCloudTokenKey(CServiceType.GOOGLEDRIVE, token);
					success = googleDriveUpdateFileFolder();
				}
			}
			else{
				if (saveSyncData(CServiceType.GOOGLEDRIVE, listFiles)){
					//save data
					String lastToken = AppPreferences.INSTANCE.getCloudCursor(CServiceType.GOOGLEDRIVE);
					// When no cursor was saved before, the first one is stored and a second fetch
					// always follows.
					if (TextUtils.isEmpty(lastToken)){
						AppPreferences.INSTANCE.saveCloudCursor(CServiceType.GOOGLEDRIVE, cursor);
						success = googleDriveUpdateFileFolder();
					}
					else{
						// Both cursors must be integers. A non-numeric value throws
						// NumberFormatException, which loadDataFromNetwork catches as a failed
						// service.
						int lastTokenValue = Integer.parseInt(lastToken);
						int currentTokenValue = Integer.parseInt(cursor);
						
						AppPreferences.INSTANCE.saveCloudCursor(CServiceType.GOOGLEDRIVE, cursor);
						
						// Fetching repeats while the cursor grows. For example, a saved 120 and a
						// returned 125 trigger another fetch. If that fetch returns 125 again, 125
						// > 125 is false and the pull ends with true.
						if (currentTokenValue > lastTokenValue)
							success = googleDriveUpdateFileFolder();
						else
							success = true;
					}
				}
			}
		}

		return success;
	}

	/**
	 * The OneDrive pass pulls only the folders with pending local work (see
	 * oneDriveUpdateFileFolder), then pushes in the same order as the other services.
	 */
	private boolean syncWithOneDriver(){
		if (!CManager.INSTANCE.isLogged(CServiceType.ONEDRIVE))
			return true;

		CSyncManager.INSTANCE.updateStatus(CServiceType.ONEDRIVE, "Checking latest metadata...");
		String account = AppPreferences.INSTANCE.getCloudAccount(CServiceType.ONEDRIVE);
		if (TextUtils.isEmpty(account)){
			try{
				COneDriveAPI.getUserAccount();
			}
			catch (Exception e){
				e.printStackTrace();
			}
		}


		//get latest metadata from server
		if (!oneDriveUpdateFileFolder())
			return false;

		if (!CManager.INSTANCE.isSyncEnable()){
			return true;
		}

		//delete from server
		ArrayList<CFileItem> listFileDelete = CDatabaseManager.INSTANCE.getListFileByStatus(CServiceType.ONEDRIVE, 1);
		for (CFileItem cFileItem : listFileDelete){
			CSyncManager.INSTANCE.updateStatus(CServiceType.ONEDRIVE, "Deleting " + CUtils.getFileNameWithoutExtension(cFileItem.getName()) + "...");
			if (cFileItem.alreadyInTheCloud()){
				boolean result = COneDriveAPI.deleteFile(cFileItem.getFileID());
				if (result)
					CManager.INSTANCE.deleteFileLocal(CServiceType.ONEDRIVE, cFileItem);
			}
			else
				CManager.INSTANCE.deleteFileLocal(CServiceType.ONEDRIVE, cFileItem);
		}

		//add to server
		ArrayList<CFileItem> listFileAdd = CDatabaseManager.INSTANCE.getListFileByStatus(CServiceType.ONEDRIVE, 2);
		for (CFileItem cFileItem : listFileAdd){
			CSyncManager.INSTANCE.updateStatus(CServiceType.ONEDRIVE, "Uploading " + CUtils.getFileNameWithoutExtension(cFileItem.getName()) + "...");
			if (cFileItem.isDirectory()){
				// After the folder is created, child parent IDs are remapped as in the Google
				// Drive pass. The existing item is then updated in place with the new ID and
				// modified time instead of being rebuilt.
				CFileItem result = COneDriveAPI.addFolder(cFileItem.getParentID(), cFileItem.getName());
				
				if (result != null){
					String oldParentID = cFileItem.getFileID();
					String newParentID = result.getFileID();
					
					CDatabaseManager.INSTANCE.updateChildParentId(CServiceType.ONEDRIVE, oldParentID, newParentID);
					
					for (CFileItem item : listFileAdd){
						if (item.getParentID().equals(oldParentID))
							item.setParentID(newParentID);
					}

					cFileItem.setSyncStatus(0);
					cFileItem.setFileID(result.getFileID());
					cFileItem.setModified(result.getModified());
					CDatabaseManager.INSTANCE.updateFileData(CServiceType.ONEDRIVE, cFileItem);
				}
			}
			else if (cFileItem.hasData()){
				// On success the local item takes the server's file ID, name and revision, and is
				// marked synced in its existing row.
				CFileItem result = COneDriveAPI.addFile(cFileItem.getDataFile(), cFileItem.getName(), cFileItem.getParentID());
				if (result != null){
					cFileItem.setSyncStatus(0);
					cFileItem.setFileID(result.getFileID());
					cFileItem.setName(result.getName());
					cFileItem.setRevision(result.getRevision());
					
					CDatabaseManager.INSTANCE.updateFileData(CServiceType.ONEDRIVE, cFileItem);
				}
			}
		}

		//overwrite to server
		ArrayList<CFileItem> listFileModified = CDatabaseManager.INSTANCE.getListFileByStatus(CServiceType.ONEDRIVE, 0);
		for (CFileItem cFileItem : listFileModified){
			if (cFileItem.hasChange()){
				CSyncManager.INSTANCE.updateStatus(CServiceType.ONEDRIVE, "Uploading " + CUtils.getFileNameWithoutExtension(cFileItem.getName()) + "...");
				// The overwrite is addressed by name and parent rather than by file ID. The stored
				// name and revision follow what the server returns.
				CFileItem result = COneDriveAPI.addFileOverWrite(cFileItem.getDataFile(), cFileItem.getName(), cFileItem.getParentID());
				if (result != null){
					cFileItem.setSyncDate(cFileItem.getDataFile().lastModified());
					cFileItem.setName(result.getName());
					cFileItem.setRevision(result.getRevision());
					
					CDatabaseManager.INSTANCE.updateFileData(CServiceType.ONEDRIVE, cFileItem);
				}
			}
		}

		return true;
	}

	/**
	 * Lists each folder returned by getListSyncParent, root first and then by depth. Local rows
	 * missing from a folder's remote listing are marked deleted before the batch goes to
	 * saveSyncData. A failed listing makes the result false but does not stop the loop over the
	 * other folders.
	 */
	private boolean oneDriveUpdateFileFolder(){
		boolean result = true;
		ArrayList<CFileItem> listParentSync = getListSyncParent(CServiceType.ONEDRIVE, "me/skydrive");

		//update cloud data to local
		for (CFileItem parent : listParentSync){
			ArrayList<CFileItem> listFiles;
			// A folder still to be uploaded (status 2) has no folder on the server: nothing to list.
			CFileItem parentRow = CDatabaseManager.INSTANCE.getFileByID(CServiceType.ONEDRIVE, parent.getFileID());
			// Folders already marked deleted by an earlier pass of this loop are skipped as well.
			if (parent.isDeleted() || (parentRow != null && parentRow.getSyncStatus() == 2))
				continue;

			listFiles = new ArrayList<CFileItem>();
			boolean getListFileResult = COneDriveAPI.getListFileFolder(parent.getFileID(), listFiles);
			if (getListFileResult){
				//scanning files delete
				ArrayList<CFileItem> listDeleteFiles = new ArrayList<CFileItem>();
				String parentID;
				// The home folder's ID is stored locally as parent "/", so it must be mapped
				// before rows are looked up.
				if (parent.getFileID().equals("me/skydrive"))
					parentID = "/";
				else
					parentID = parent.getFileID();
					
				ArrayList<CFileItem> listAllFiles = CDatabaseManager.INSTANCE.getListFileByParent(CServiceType.ONEDRIVE, parentID, true);
				for (CFileItem cFileItem : listAllFiles){
					// Rows with status 2 are local additions not yet uploaded, so their absence
					// from the remote listing does not mean they were deleted.
					if (cFileItem.getSyncStatus() != 2){
						boolean isDeleted = true;
						for (CFileItem checkFile : listFiles){
							if (cFileItem.getFileID().equals(checkFile.getFileID())){
								isDeleted = false;
								break;
							}
						}
						if (isDeleted){
							cFileItem.setDeleted(true);
							listDeleteFiles.add(cFileItem);
						}
					}
				}
				
				// A deleted row that is also a queued parent is flagged, so the loop skips listing
				// it. Sorting by depth puts it after the folder that revealed the deletion.
				for (CFileItem deleteFile : listDeleteFiles){
					for(CFileItem parentCheck : listParentSync){
						if (parentCheck.getFileID().equals(deleteFile.getFileID())){
							parentCheck.setSyncStatus(1);
							parentCheck.setDeleted(true);
							break;
						}
					}
				}
				
				// Deletions are put at the front so saveSyncData applies them before the remote
				// entries.
				listFiles.addAll(0, listDeleteFiles);
				
				// A non-short-circuit AND is used, so every folder's batch is saved even after an
				// earlier failure, and any single failure keeps the result false.
				result = result & saveSyncData(CServiceType.ONEDRIVE, listFiles);
			}
			else
				result = false;
		}

		return result;
	}

	/**
	 * The Box pass has the same shape as the OneDrive pass. It also copies the returned size into
	 * the row after uploads and overwrites.
	 */
	private boolean syncWithBox(){
		if (!CManager.INSTANCE.isLogged(CServiceType.BOX))
			return true;

		CSyncManager.INSTANCE.updateStatus(CServiceType.BOX, "Checking latest metadata...");
		String account = AppPreferences.INSTANCE.getCloudAccount(CServiceType.BOX);
		if (TextUtils.isEmpty(account)){
			try{
				CBoxAPI.getUserAccount();
			}
			catch (Exception e){
				e.printStackTrace();
			}
		}

		//get latest metadata from server
		if (!boxUpdateFileFolder())
			return false;

		if (!CManager.INSTANCE.isSyncEnable()){
			return true;
		}

		//delete from server
		ArrayList<CFileItem> listFileDelete = CDatabaseManager.INSTANCE.getListFileByStatus(CServiceType.BOX, 1);
		for (CFileItem cFileItem : listFileDelete){
			CSyncManager.INSTANCE.updateStatus(CServiceType.BOX, "Deleting " + CUtils.getFileNameWithoutExtension(cFileItem.getName()) + "...");
			if (cFileItem.alreadyInTheCloud()){
				boolean result = CBoxAPI.deleteFile(cFileItem.getFileID());
				if (result)
					CManager.INSTANCE.deleteFileLocal(CServiceType.BOX, cFileItem);
			}
			else
				CManager.INSTANCE.deleteFileLocal(CServiceType.BOX, cFileItem);
		}

		//add to server
		ArrayList<CFileItem> listFileAdd = CDatabaseManager.INSTANCE.getListFileByStatus(CServiceType.BOX, 2);
		for (CFileItem cFileItem : listFileAdd){
			CSyncManager.INSTANCE.updateStatus(CServiceType.BOX, "Uploading " + CUtils.getFileNameWithoutExtension(cFileItem.getName()) + "...");
			if (cFileItem.isDirectory()){
				CFileItem result = CBoxAPI.addFolder(cFileItem.getParentID(), cFileItem.getName());
				if (result != null){
					String oldParentID = cFileItem.getFileID();
					String newParentID = result.getFileID();
					
					CDatabaseManager.INSTANCE.updateChildParentId(CServiceType.BOX, oldParentID, newParentID);
					
					for (CFileItem item : listFileAdd){
						if (item.getParentID().equals(oldParentID))
							item.setParentID(newParentID);
					}
					
					cFileItem.setSyncStatus(0);
					// The server's folder ID replaces the placeholder in the row, matching the IDs
					// already remapped in its children.
					cFileItem.setFileID(newParentID);
					cFileItem.setName(result.getName());
					cFileItem.setRevision(result.getRevision());
					CDatabaseManager.INSTANCE.updateFileData(CServiceType.BOX, cFileItem);
				}
			}
			else if (cFileItem.hasData()){
				CFileItem result = CBoxAPI.addFile(cFileItem.getDataFile(), cFileItem.getName(), cFileItem.getParentID());
				if (result != null){
					cFileItem.setSyncStatus(0);
					cFileItem.setFileID(result.getFileID());
					cFileItem.setName(result.getName());
					cFileItem.setBytes(result.getBytes());
					cFileItem.setRevision(result.getRevision());
					
					CDatabaseManager.INSTANCE.updateFileData(CServiceType.BOX, cFileItem);
				}
			}
		}

		//overwrite to server
		ArrayList<CFileItem> listFileModified = CDatabaseManager.INSTANCE.getListFileByStatus(CServiceType.BOX, 0);
		for (CFileItem cFileItem : listFileModified){
			if (cFileItem.hasChange()){
				CSyncManager.INSTANCE.updateStatus(CServiceType.BOX, "Uploading " + CUtils.getFileNameWithoutExtension(cFileItem.getName()) + "...");
				// The overwrite passes the file ID together with name and parent. The returned ID,
				// name, size and revision replace the local ones.
				CFileItem result = CBoxAPI.addFileOverWrite(cFileItem.getDataFile(), cFileItem.getFileID(), cFileItem.getName(), cFileItem.getParentID());
				if (result != null){
					cFileItem.setSyncDate(cFileItem.getDataFile().lastModified());
					cFileItem.setFileID(result.getFileID());
					cFileItem.setName(result.getName());
					cFileItem.setBytes(result.getBytes());
					cFileItem.setRevision(result.getRevision());
					
					CDatabaseManager.INSTANCE.updateFileData(CServiceType.BOX, cFileItem);
				}
			}
		}

		return true;
	}

	/**
	 * Box version of the per-folder pull. A failed listing stops all remaining folders at once,
	 * but a failed saveSyncData is not reflected in the result.
	 */
	private boolean boxUpdateFileFolder(){
		boolean result = true;
		ArrayList<CFileItem> listParentSync = getListSyncParent(CServiceType.BOX, "0");

		//update cloud data to local
		for (CFileItem parent : listParentSync){
			ArrayList<CFileItem> listFiles;	
			// A folder not uploaded yet has only its local placeholder id: nothing to list.
			CFileItem parentRow = CDatabaseManager.INSTANCE.getFileByID(CServiceType.BOX, parent.getFileID());
			// Any folder not yet in the cloud is skipped here, not only status-2 rows, because its
			// ID is still a local placeholder.
			if (parent.isDeleted() || (parentRow != null && !parentRow.alreadyInTheCloud()))
				continue;

			listFiles = new ArrayList<CFileItem>();
			boolean getListFileResult = CBoxAPI.getListFileFolder(parent.getFileID(), listFiles);
			if (!getListFileResult){
				result = false;
				break;
			}
			
			//scanning files delete
			ArrayList<CFileItem> listDeleteFiles = new ArrayList<CFileItem>();
			String parentID;
			// Box's home folder ID "0" is stored locally as parent "/".
			if (parent.getFileID().equals("0"))
				parentID = "/";
			else
				parentID = parent.getFileID();
			
			ArrayList<CFileItem> listAllFiles = CDatabaseManager.INSTANCE.getListFileByParent(CServiceType.BOX, parentID, true);
			for (CFileItem cFileItem : listAllFiles){
				if (cFileItem.getSyncStatus() != 2){
					boolean isDeleted = true;
					for (CFileItem checkFile : listFiles){
						if (cFileItem.getFileID().equals(checkFile.getFileID())){
							isDeleted = false;
							break;
						}
					}
					if (isDeleted){
						cFileItem.setDeleted(true);
						listDeleteFiles.add(cFileItem);
					}
				}
			}
			
			for (CFileItem deleteFile : listDeleteFiles){
				for(CFileItem parentCheck : listParentSync){
					if (parentCheck.getFileID().equals(deleteFile.getFileID())){
						parentCheck.setSyncStatus(1);
						parentCheck.setDeleted(true);
						break;
					}
				}
			}
			
			listFiles.addAll(0, listDeleteFiles);
			
			saveSyncData(CServiceType.BOX, listFiles);
		}

		return result;
	}

	/**
	 * Collects the parent folders of rows that need pushing, as placeholder items. The file ID
	 * holds the parent ID, data holds its path, and bytes is reused to hold the depth. Parents
	 * appear once each, the home folder is put first, and the rest are ordered by depth.
	 */
	private ArrayList<CFileItem> getListSyncParent(CServiceType cType, String homeFolder){
		String parentID;
		ArrayList<String> listSyncFiles = new ArrayList<String>();

		// Only deletions already in the cloud need their folder checked. Local-only deletions are
		// left out.
		ArrayList<CFileItem> listFileDelete = CDatabaseManager.INSTANCE.getListFileByStatus(cType, 1);
		for (CFileItem cFileItem : listFileDelete){
			if (cFileItem.alreadyInTheCloud()){
				parentID = cFileItem.getParentID();
				// Root children are left out here because the home folder is always added
				// separately below.
				if (!parentID.equals("/"))
					if (!listSyncFiles.contains(parentID))
						listSyncFiles.add(parentID);
			}
		}

		ArrayList<CFileItem> listFileAdd = CDatabaseManager.INSTANCE.getListFileByStatus(cType, 2);
		for (CFileItem cFileItem : listFileAdd){
			parentID = cFileItem.getParentID();
			if (!parentID.equals("/"))
				if (!listSyncFiles.contains(parentID))
					listSyncFiles.add(parentID);
		}

		ArrayList<CFileItem> listFileModified = CDatabaseManager.INSTANCE.getListFileByStatus(cType, 0);
		for (CFileItem cFileItem : listFileModified){
			if (cFileItem.hasChange()){
				parentID = cFileItem.getParentID();
				if (!parentID.equals("/"))
					if (!listSyncFiles.contains(parentID))
						listSyncFiles.add(parentID);
			}
		}

		//get path of parents
		ArrayList<CFileItem> listParentID = new ArrayList<CFileItem>();
		for (String parentID1 : listSyncFiles){
			CFileItem fileItem = new CFileItem();
			fileItem.setFileID(parentID1);
			fileItem.setData(CManager.INSTANCE.getCurrentPath(cType, parentID1));
			// Depth is the number of "/" in the path, so "/A/B" gives 2 and "/A" gives 1.
			fileItem.setBytes(StringUtils.countMatches(fileItem.getData(), "/"));
			listParentID.add(fileItem);
		}
		//sort by level
		Collections.sort(listParentID, new Comparator<CFileItem>() {
			@Override
			public int compare(CFileItem e1, CFileItem e2) {
				// Ascending depth puts shallower folders first. Collections.sort is stable, so
				// folders at the same depth keep their collection order (delete, then add, then
				// modified).
				return e1.getBytes() < e2.getBytes() ? -1 : (e1.getBytes() == e2.getBytes() ? 0 : 1);
			}
		});
		//add home folder
		CFileItem fileItem = new CFileItem();
		fileItem.setFileID(homeFolder);
		fileItem.setData(CManager.INSTANCE.getCurrentPath(cType, homeFolder));
		fileItem.setBytes(StringUtils.countMatches(fileItem.getData(), "/"));
		// The home folder is inserted at index 0 after sorting, so it is always listed first
		// whatever its depth.
		listParentID.add(0, fileItem);
		
		return listParentID;
	}

}
