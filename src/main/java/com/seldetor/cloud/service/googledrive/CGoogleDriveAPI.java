package com.seldetor.cloud.service.googledrive;

import android.text.TextUtils;

import com.seldetor.cloud.manager.CManager.CServiceType;
import com.seldetor.cloud.service.base.CBaseAPI;
import com.seldetor.cloud.manager.sync.upload.CSyncUploadFileProcess;
import com.seldetor.model.CFileItem;
import com.seldetor.util.AppPreferences;
import com.dropbox.client2.ProgressListener;
import com.localcloud.LocalCloudClient;
import com.localcloud.LocalCloudFolder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Static wrappers over the Google Drive client. Each call gets the client through
 * CGoogleDriveLogin.getClient(). Drive's top folder is "root"; the app keeps it as its root marker
 * "/". Items come back as complete rows (revision and download address included). Failures are
 * printed and returned as null or false rather than thrown.
 */
public class CGoogleDriveAPI extends CBaseAPI {

	public static final String HOME_FOLDER = "root";
	/** Returned by getListFileFolder when the token is refused. */
	public static final String INVALID_TOKEN = "invalid_token";

	/**
	 * Saves the account's display name.
	 */
	public static void getUserAccount() throws Exception {
		AppPreferences.INSTANCE.saveCloudAccount(CServiceType.GOOGLEDRIVE, client().accountName());
	}

	/**
	 * Appends the changes since the stored cursor to listFiles: a deleted item as an item with its
	 * file ID and the deleted flag, deletions first; a new or changed folder, or file whose name
	 * ends in ".pdf", as a complete row. Without a stored cursor every item comes. Returns the
	 * number of the latest change as text (the stored one again when nothing changed),
	 * INVALID_TOKEN when there is no usable token, or null on failure.
	 */
	public static String getListFileFolder(ArrayList<CFileItem> listFiles) {
		LocalCloudClient client = CGoogleDriveLogin.getInstance().getClient();
		if (client == null)
			return INVALID_TOKEN;

		try {
			String cursor = AppPreferences.INSTANCE.getCloudCursor(CServiceType.GOOGLEDRIVE);
			int since = TextUtils.isEmpty(cursor) ? 0 : Integer.parseInt(cursor);
			LocalCloudClient.Changes changes = client.changesSince(since);
			for (String fileID : changes.deleted) {
				CFileItem fileItem = new CFileItem();
				fileItem.setFileID(fileID);
				fileItem.setDeleted(true);
				listFiles.add(fileItem);
			}
			for (LocalCloudClient.Item item : changes.items) {
				if (item.folder || item.name.toLowerCase().endsWith(".pdf"))
					listFiles.add(toFileItem(item));
			}
			return String.valueOf(changes.cursor);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Asks for a new token at once; empty when none can be had.
	 */
	public static String refreshToken() {
		return LocalCloudClient.signIn(LocalCloudClient.GOOGLE_DRIVE);
	}

	/**
	 * Null when the item can't be had.
	 */
	public static CFileItem getFileItem(String fileID) {
		try {
			return toFileItem(client().item(fileID));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Streams the file at downloadPath (an item's download address) into destFile and reports
	 * cumulative bytes read against bytes. Returns false on cancel or error. On error destFile is
	 * deleted here; on cancel the caller removes it.
	 */
	public static boolean downloadFile(File destFile, String downloadPath, long bytes, ProgressListener listener) {
		try {
			return download(client().open(downloadPath), destFile, bytes, listener);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Makes the folder name in the folder parentID ("/" for the top).
	 */
	public static CFileItem addFolder(String name, String parentID) {
		try {
			return toFileItem(client().createFolder(homeOf(parentID), name));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Uploads the file at localPath as name into the folder parentID. When the name is taken the
	 * file gets a free one, so the returned name may differ.
	 */
	public static CFileItem addFile(String localPath, String name, String parentID) {
		try {
			return toFileItem(client().upload(homeOf(parentID), name, new File(localPath), false, null));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * New contents for the file fileID from the file at localPath.
	 */
	public static CFileItem addFileOverWrite(String localPath, String fileID) {
		try {
			return toFileItem(client().overwrite(fileID, new File(localPath), null));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Uploads on the calling thread, telling the listener the bytes sent and then the result.
	 * Returns the new item, or null when the upload failed.
	 */
	public static Object addFileAsync(String localPath, String title, String parentID,
			final CSyncUploadFileProcess.UploadListenr listener) {
		CFileItem result = null;
		try {
			result = toFileItem(client().upload(homeOf(parentID), title, new File(localPath), false,
					new LocalCloudFolder.Progress() {
						@Override
						public void onProgress(long done, long total) {
							if (listener != null)
								listener.onUploadProgess(done);
						}
					}));
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (listener != null)
			listener.onUploadCompeted(result != null);

		return result;
	}

	/**
	 * Deletes a file, or a folder with all it holds.
	 */
	public static boolean deleteFile(String fileID) {
		return delete(CGoogleDriveLogin.getInstance(), fileID);
	}

	private static LocalCloudClient client() throws IOException {
		return clientOf(CGoogleDriveLogin.getInstance());
	}

	private static String homeOf(String folderID) {
		return homeOf(folderID, HOME_FOLDER);
	}

	private static CFileItem toFileItem(LocalCloudClient.Item item) {
		return toFileItem(CServiceType.GOOGLEDRIVE, HOME_FOLDER, item, item.downloadUrl);
	}
}
