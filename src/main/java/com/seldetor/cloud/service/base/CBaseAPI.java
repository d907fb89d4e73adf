package com.seldetor.cloud.service.base;

import com.seldetor.cloud.manager.CManager;
import com.seldetor.cloud.manager.CManager.CServiceType;
import com.seldetor.cloud.manager.CUtils;
import com.seldetor.model.CFileItem;
import com.dropbox.client2.ProgressListener;
import com.localcloud.LocalCloudClient;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * What the static wrappers over the id-based service client (Box, Google Drive) share: the
 * app's root marker "/" for the service's top folder, items as rows, downloads into a file.
 */
public abstract class CBaseAPI {

	/**
	 * The client of the signed-in account of login; an IOException when no one is signed in.
	 */
	protected static LocalCloudClient clientOf(CTokenLogin login) throws IOException {
		LocalCloudClient client = login.getClient();
		if (client == null)
			throw new IOException("Not signed in");
		return client;
	}

	/**
	 * Deletes a file, or a folder with all it holds, of the account of login. False on failure.
	 */
	protected static boolean delete(CTokenLogin login, String fileID) {
		try {
			clientOf(login).delete(fileID);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * The service's top folder home for "/", any other id as it is.
	 */
	protected static String homeOf(String folderID, String home) {
		return folderID.equals("/") ? home : folderID;
	}

	/**
	 * Streams is into destFile and reports cumulative bytes read against bytes. Returns false on
	 * cancel or error. On error destFile is deleted here; on cancel the caller removes it.
	 */
	protected static boolean download(InputStream is, File destFile, long bytes, ProgressListener listener) {
		FileOutputStream fos = null;
		try {
			CUtils.createFileIfNotExist(destFile);
			fos = new FileOutputStream(destFile);

			byte[] buffer = new byte[1024];
			int bytesRead;
			long totalRead = 0;
			while ((bytesRead = is.read(buffer)) != -1) {
				totalRead += bytesRead;
				if (CManager.INSTANCE.isCancelDownload())
					return false;
				if (listener != null)
					listener.onProgress(totalRead, bytes);
				fos.write(buffer, 0, bytesRead);
			}

			return true;
		} catch (Exception e) {
			if (destFile != null)
				destFile.delete();
		} finally {
			close(is);
			close(fos);
		}

		return false;
	}

	/**
	 * A complete row in sync: no local data, status 0. Children of the top folder home get "/" as
	 * parent.
	 */
	protected static CFileItem toFileItem(CServiceType type, String home, LocalCloudClient.Item item, String downloadPath) {
		CFileItem fileItem = new CFileItem();
		fileItem.setIsDirectory(item.folder ? 1 : 0);
		fileItem.setName(item.name);
		fileItem.setFileID(item.id);
		fileItem.setBytes(item.size);
		fileItem.setData("");
		fileItem.setDeleted(false);
		fileItem.setDownloadPath(downloadPath);
		fileItem.parseModified(type, item.modified);
		fileItem.setParentID(item.parentId.equals(home) ? "/" : item.parentId);
		fileItem.setRevision(item.revision);
		fileItem.setSyncStatus(0);
		fileItem.setSyncDate(0);
		return fileItem;
	}

	private static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
			}
		}
	}
}
