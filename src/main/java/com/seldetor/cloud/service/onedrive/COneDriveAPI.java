/*
 * Static wrappers that call the OneDrive REST service through the Live SDK client and turn its
 * JSON replies into CFileItem objects or booleans. Each method gets the client from
 * COneDriveLogin.getInstance().getClient(), which first blocks while a session is built, and then
 * makes one call by item ID or path. A null result or a result with an "error" key counts as
 * failure. Exceptions are caught and reported as null or false, not thrown. The caller's root path
 * "/" is mapped to "me/skydrive" before a list, upload or folder call, and listed root entries get
 * "/" back as their parent ID, so callers always use "/" for the root.
 */
package com.seldetor.cloud.service.onedrive;

import com.seldetor.cloud.manager.CManager;
import com.seldetor.cloud.manager.CManager.CServiceType;
import com.seldetor.cloud.manager.CUtils;
import com.seldetor.cloud.manager.sync.upload.CSyncUploadFileProcess;
import com.seldetor.model.CFileItem;
import com.seldetor.util.AppPreferences;
import com.dropbox.client2.ProgressListener;
import com.microsoft.live.LiveDownloadOperation;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import com.microsoft.live.LiveUploadOperationListener;
import com.microsoft.live.OverwriteOption;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class COneDriveAPI {

	public final static String ERROR = "error";
	public final static String DATA = "data";
	public final static String CODE = "code";
	public final static String MESSAGE = "message";
	public final static String TYPE_FOLDER = "folder";
	public final static String TYPE_FILE = "file";
	public final static String NAME = "name";
	public static final String HOME_FOLDER = "me/skydrive";
	public static final String SOURCE = "source";

	/**
	 * Reads the signed-in user's profile ("me") and stores its name as the OneDrive account name
	 * in preferences; on an error result or an exception nothing is stored.
	 */
	public static void getUserAccount() throws Exception {
		try {
			LiveOperation operation = COneDriveLogin.getInstance().getClient().get("me");
			if (operation != null) {
				JSONObject jsonObject = operation.getResult();
				if (jsonObject != null && !jsonObject.has(ERROR)) {
					String userName = jsonObject.optString(NAME);
					AppPreferences.INSTANCE.saveCloudAccount(CServiceType.ONEDRIVE, userName);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true once the listing call succeeds, even if no entry passes the filter and nothing
	 * is added; returns false on an error result or an exception. Entries are appended, so any
	 * existing contents of listFiles are kept.
	 */
	public static boolean getListFileFolder(String folderID, ArrayList<CFileItem> listFiles) {
		try {
			if (folderID.equals("/"))
				folderID = HOME_FOLDER;

			LiveOperation operation = COneDriveLogin.getInstance().getClient().get(folderID + "/files");
			if (operation != null) {
				JSONObject jsonObject = operation.getResult();
				if (jsonObject != null && !jsonObject.has(ERROR)) {
					JSONArray data = jsonObject.optJSONArray(DATA);
					// Compared after the "/" mapping, so both "/" and "me/skydrive" are treated as
					// the root.
					boolean isHome = folderID.equals(HOME_FOLDER);
					parseListFileFolder(data, listFiles, isHome);
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Keeps folders, and files whose name ends in ".pdf" in any case, so "Report.PDF" is kept and
	 * "notes.txt" is skipped. Entries of any other type are skipped before any field is set.
	 */
	private static void parseListFileFolder(JSONArray data, ArrayList<CFileItem> listFiles, boolean isHome) {
		CFileItem fileItem;
		JSONObject objectData;
		String typeFile;
		String fileName;

		for (int i = 0; i < data.length(); i++) {
			objectData = data.optJSONObject(i);
			fileItem = new CFileItem();
			typeFile = objectData.optString("type");
			fileName = objectData.optString(NAME);
			if (typeFile.equals(TYPE_FOLDER)) {
				fileItem.setIsDirectory(1);
			} else if (typeFile.equals(TYPE_FILE) && fileName.toLowerCase().endsWith(".pdf") ) {
				fileItem.setIsDirectory(0);
			} else {
				continue;
			}
			fileItem.setName(fileName);
			fileItem.setFileID(objectData.optString("id"));
			// optInt gives 0 when "size" is missing.
			fileItem.setBytes(objectData.optInt("size"));
			fileItem.setData("");
			fileItem.setDeleted(false);
			fileItem.setDownloadPath(objectData.optString("link"));
			fileItem.parseModified(CServiceType.ONEDRIVE, objectData.optString("updated_time"));
			// Root entries get "/" instead of the server's parent ID, so stored parents match the
			// "/" the caller listed.
			if (isHome)
				fileItem.setParentID("/");
			else
				fileItem.setParentID(objectData.optString("parent_id"));

			// The byte size doubles as the revision, e.g. 20480 bytes gives "20480", so a change
			// is only seen as a new revision when the size changes.
			fileItem.setRevision(String.valueOf(fileItem.getBytes()));
			fileItem.setSyncStatus(0);
			fileItem.setSyncDate(0);
			listFiles.add(fileItem);
		}
	}

	/**
	 * Fetches the metadata of one item and always marks it as a file. The parent ID is the
	 * server's value, with no "/" mapping for the root. Returns null on an error result or an
	 * exception.
	 */
	public static CFileItem getFileItem(String filePath) {
		try {
			LiveOperation operation = COneDriveLogin.getInstance().getClient().get(filePath);
			JSONObject jsonObject = operation.getResult();
			if (jsonObject == null || jsonObject.has(ERROR))
				return null;
			
			CFileItem fileItem = new CFileItem();
			fileItem.setIsDirectory(0);
			String fileName = jsonObject.optString(NAME);
			fileItem.setName(fileName);
			fileItem.setFileID(jsonObject.optString("id"));
			fileItem.setBytes(jsonObject.optInt("size"));
			fileItem.setData("");
			fileItem.setDeleted(false);
			fileItem.setDownloadPath(jsonObject.optString("link"));
			fileItem.parseModified(CServiceType.ONEDRIVE, jsonObject.optString("updated_time"));
			fileItem.setParentID(jsonObject.optString("parent_id"));
			fileItem.setRevision(String.valueOf(fileItem.getBytes()));
			fileItem.setSyncStatus(0);
			fileItem.setSyncDate(0);
			return fileItem;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Streams the item's "/content" into destFile in 1 KB chunks and reports the running byte
	 * count to the listener after each chunk. Returns true only if the stream was read to its end
	 * without a cancel request.
	 */
	public static boolean downloadFile(File destFile, String fileId, ProgressListener listener) {
		FileOutputStream fos = null;
		InputStream is = null;
		try {
			CUtils.createFileIfNotExist(destFile);
			fos = new FileOutputStream(destFile);

			LiveDownloadOperation operation = COneDriveLogin.getInstance().getClient().download(fileId + "/content");
			// The content length is passed unchanged as the total in every progress callback.
			long totalSize = operation.getContentLength();
			byte[] buffer = new byte[1024];
			int bytesRead = 0;
			int totalRead = 0;
			boolean success = true;

			is = operation.getStream();
			while ((bytesRead = is.read(buffer)) != -1) {
				totalRead += bytesRead;
				// Checked before the write, so the chunk just read is counted but not written. The
				// method then returns false, and COneDriveDownload deletes the partial file.
				if (CManager.INSTANCE.isCancelDownload()) {
					success = false;
					operation.cancel();
					break;
				}
				if (listener != null)
					listener.onProgress(totalRead, totalSize);
				fos.write(buffer, 0, bytesRead);
			}
			// Also reached after a normal end of stream, so the operation is cancelled on every
			// path that leaves the loop.
			operation.cancel();

			return success;
		} catch (Exception e) {
			// On any exception the partial file is deleted and false is returned. Both streams are
			// still closed in the finally block.
			if (destFile != null)
				destFile.delete();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		
		return false;
	}

	/**
	 * Uploads with OverwriteOption.Rename, so a name clash does not replace the existing file, and
	 * the returned name may differ from dstPath. The returned item holds only the ID, the name and
	 * a revision equal to the local file length, which matches the size-as-revision rule used for
	 * listings.
	 */
	public static CFileItem addFile(File srcFile, String dstPath, String parent) {
		try {
			if (parent.equals("/"))
				parent = HOME_FOLDER;

			LiveOperation operation = COneDriveLogin.getInstance().getClient().upload(parent, dstPath, srcFile, OverwriteOption.Rename);
			JSONObject jsonObject = operation.getResult();
			if (jsonObject == null || jsonObject.has(ERROR))
				return null;

			CFileItem fileItem = new CFileItem();
			fileItem.setFileID(jsonObject.optString("id"));
			fileItem.setName(jsonObject.optString(NAME));
			fileItem.setRevision(String.valueOf(srcFile.length()));
			return fileItem;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Starts the upload without waiting and returns the operation so the caller can keep it; it
	 * returns null if setup threw. Progress is reported as bytes sent, totalBytes minus
	 * bytesRemaining, e.g. 1000 total with 250 remaining reports 750.
	 */
	public static LiveOperation addFileAsync(File srcFile, String dstPath, String parent, final CSyncUploadFileProcess.UploadListenr listener) {
		LiveOperation operation = null;
		try {
			if (parent.equals("/"))
				parent = HOME_FOLDER;

			operation = COneDriveLogin.getInstance().getClient().uploadAsync(parent, dstPath, srcFile, new LiveUploadOperationListener() {
                @Override
                public void onUploadProgress(int totalBytes, int bytesRemaining, LiveOperation operation) {
                	if (listener != null)
                		listener.onUploadProgess(totalBytes - bytesRemaining);
                }

                @Override
                public void onUploadFailed(LiveOperationException exception, LiveOperation operation) {
                	if (listener != null)
                		listener.onUploadCompeted(false);
                }

                @Override
                public void onUploadCompleted(LiveOperation operation) {
                	if (listener != null) {
                        // Completion counts as success only for a non-null result without an
                        // "error" key; onUploadFailed always reports false.
                        JSONObject result = operation.getResult();
                        boolean isSucess = result != null && !result.has(ERROR);
                		listener.onUploadCompeted(isSucess);
                	}
                }
            });
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return operation;
	}
	
	/**
	 * Same as addFile, but OverwriteOption.Overwrite replaces an existing file with the same name
	 * in parent.
	 */
	public static CFileItem addFileOverWrite(File srcFile, String dstPath, String parent) {
		try {
			if (parent.equals("/"))
				parent = HOME_FOLDER;

			LiveOperation operation = COneDriveLogin.getInstance().getClient().upload(parent, dstPath, srcFile, OverwriteOption.Overwrite);
			JSONObject jsonObject = operation.getResult();
			if (jsonObject == null || jsonObject.has(ERROR))
				return null;

			CFileItem fileItem = new CFileItem();
			fileItem.setFileID(jsonObject.optString("id"));
			fileItem.setName(jsonObject.optString(NAME));
			fileItem.setRevision(String.valueOf(srcFile.length()));
			return fileItem;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Creates a folder by posting {"name": name} to the parent. The returned item carries only the
	 * new ID and its modified time.
	 */
	public static CFileItem addFolder(String parentID, String name) {
		try {
			if (parentID.equals("/"))
				parentID = HOME_FOLDER;
			Map<String, String> params = new HashMap<String, String>();
			params.put(NAME, name);
			LiveOperation operation = COneDriveLogin.getInstance().getClient().post(parentID, new JSONObject(params));
			JSONObject jsonObject = operation.getResult();
			if (jsonObject == null || jsonObject.has(ERROR))
				return null;

			CFileItem fileItem = new CFileItem();
			fileItem.setFileID(jsonObject.optString("id"));
			fileItem.parseModified(CServiceType.ONEDRIVE, jsonObject.optString("updated_time"));
			return fileItem;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * True only when the delete call returns a result without an "error" key.
	 */
	public static boolean deleteFile(String fileID) {
		try {
			LiveOperation operation = COneDriveLogin.getInstance().getClient().delete(fileID);
			JSONObject jsonObject = operation.getResult();
			if (jsonObject == null || jsonObject.has(ERROR))
				return false;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}
}
