package com.seldetor.cloud.service.box;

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
 * Static wrappers over the Box client. Each call gets the client through CBoxLogin.getClient().
 * Box's home folder is "0"; the app keeps it as its root marker "/". Failures are printed and
 * returned as null or false rather than thrown.
 */
public class CBoxAPI extends CBaseAPI {

	public static final String HOME_FOLDER = "0";

	/**
	 * Saves the account's display name.
	 */
	public static void getUserAccount() throws Exception {
		AppPreferences.INSTANCE.saveCloudAccount(CServiceType.BOX, client().accountName());
	}

	/**
	 * "/" maps to the home folder. The folder's children are appended to listFiles: folders, and
	 * files whose name ends in ".pdf" in any letter case. Children of the home folder get "/" as
	 * parent. Returns false when the folder could not be listed.
	 */
	public static boolean getListFileFolder(String folderID, ArrayList<CFileItem> listFiles) {
		try {
			if (folderID.equals("/"))
				folderID = HOME_FOLDER;

			for (LocalCloudClient.Item item : client().children(folderID)) {
				if (item.folder || item.name.toLowerCase().endsWith(".pdf"))
					listFiles.add(toFileItem(item));
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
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
	 * Streams the file into destFile and reports cumulative bytes read against bytes. Returns false
	 * on cancel or error. On error destFile is deleted here; on cancel the caller removes it.
	 */
	public static boolean downloadFile(File destFile, String fileID, long bytes, ProgressListener listener) {
		try {
			return download(client().download(fileID), destFile, bytes, listener);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Uploads srcFile as name into the folder parentID. When the name is taken the file gets a free
	 * one, so the returned name may differ.
	 */
	public static CFileItem addFile(File srcFile, String name, String parentID) {
		try {
			return toFileItem(client().upload(homeOf(parentID), name, srcFile, false, null));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Starts the upload on a thread of its own and returns that thread, already started. The
	 * listener gets the bytes sent and, unless the thread was interrupted, the result.
	 */
	public static Thread addFileAsync(final File srcFile, final String name, final String parentID,
			final CSyncUploadFileProcess.UploadListenr listener) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				boolean result = false;
				try {
					client().upload(homeOf(parentID), name, srcFile, false, new LocalCloudFolder.Progress() {
						@Override
						public void onProgress(long done, long total) {
							if (listener != null)
								listener.onUploadProgess(done);
						}
					});
					result = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (listener != null && !Thread.currentThread().isInterrupted())
					listener.onUploadCompeted(result);
			}
		});
		thread.start();
		return thread;
	}

	/**
	 * Uploads a new version of the file fileID.
	 */
	public static CFileItem addFileOverWrite(File srcFile, String fileID, String name, String parentID) {
		try {
			return toFileItem(client().overwrite(fileID, srcFile, null));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public static CFileItem addFolder(String parentID, String name) {
		try {
			return toFileItem(client().createFolder(homeOf(parentID), name));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Deletes a file, or a folder with all it holds.
	 */
	public static boolean deleteFile(String fileID) {
		return delete(CBoxLogin.getInstance(), fileID);
	}

	private static LocalCloudClient client() throws IOException {
		return clientOf(CBoxLogin.getInstance());
	}

	private static String homeOf(String folderID) {
		return homeOf(folderID, HOME_FOLDER);
	}

	private static CFileItem toFileItem(LocalCloudClient.Item item) {
		return toFileItem(CServiceType.BOX, HOME_FOLDER, item, "");
	}
}
