/*
 * Record of a cloud-stored file: the remote path, parent, revision, size and modified time sit
 * next to data, the path of a local copy, plus a sync date and status. The DropboxAPI.Entry
 * constructor fills every field from the entry and parses its modified string. parseModified turns
 * each service's time format into epoch milliseconds. hasData, getDataFile, hasChange and
 * getFileDetails check the filesystem again on every call rather than caching.
 */
package com.seldetor.model;

import android.text.TextUtils;

import com.box.boxjavalibv2.utils.ISO8601DateParser;
import com.seldetor.cloud.manager.CManager;
import com.seldetor.cloud.manager.CUtils;
import com.seldetor.config.Global;
import com.dropbox.client2.DropboxAPI;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CFileItem {

	public static final String ROOT_PATH = "/";

	/**
	 * Values stored in syncStatus.
	 */
	public static final int STATUS_READY = 0;
	public static final int STATUS_DELETE = 1;
	public static final int STATUS_NEW = 2;

	private int id;
	/**
	 * 1 for a directory, 0 otherwise; isDirectory() tests for exactly 1.
	 */
	private int isDirectory;
	private long bytes;
	private String name;
	private String parentID;
	/**
	 * Full path on the service; rename rebuilds it as the validated parent plus the new name.
	 */
	private String fileID;
	/**
	 * Path of the local copy; an empty value or a missing file both mean there is no copy.
	 */
	private String data;
	private String downloadPath;
	private String revision;
	/**
	 * Compared with the local file's lastModified by hasChange; 0 turns that check off.
	 */
	private long syncDate;
	private int syncStatus;
	private boolean isDeleted;

	// unit: milliseconds
	private long modified;

	public CFileItem() {
		isDeleted = false;
	}

	public CFileItem(DropboxAPI.Entry e) {
		isDirectory = e.isDir ? 1 : 0;
		bytes = e.bytes;
		name = e.fileName();
		fileID = e.path;
		parentID = e.parentPath();
		data = "";
		downloadPath = "";
		revision = e.rev;
		syncDate = 0;
		syncStatus = STATUS_READY;
		isDeleted = e.isDeleted;
		modified = 0;

		parseModified(CManager.CServiceType.DROPBOX, e.modified);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getIsDirectory() {
		return isDirectory;
	}

	public boolean isDirectory() {
		return isDirectory == 1;
	}

	public void setIsDirectory(int isDir) {
		this.isDirectory = isDir;
	}

	public long getBytes() {
		return bytes;
	}

	public void setBytes(long bytes) {
		this.bytes = bytes;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDownloadPath() {
		return downloadPath;
	}

	public void setDownloadPath(String path) {
		this.downloadPath = path;
	}

	/**
	 * Moves the local copy, if present, into the storage folder for parentID under the new name,
	 * and updates data only when the move succeeds; name and fileID change either way.
	 */
	public void rename(CManager.CServiceType cServiceType, String newName) {
		File oldFile = getDataFile();
		if (oldFile != null && oldFile.exists()) {
			File newFile = new File(CManager.INSTANCE.getFilePathInStograte(cServiceType, parentID), newName);
			boolean renamed = oldFile.renameTo(newFile);
			if (renamed) {
				setData(newFile.getPath());
			}
		}

		setName(newName);

		String path = CUtils.validateParentID(cServiceType, parentID) + newName;
		setFileID(path);
	}

	public String getParentID() {
		return parentID;
	}

	public void setParentID(String parentID) {
		this.parentID = parentID;
	}

	public String getFileID() {
		return fileID;
	}

	public void setFileID(String fileID) {
		this.fileID = fileID;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public boolean hasData() {
		boolean ret = false;
		if (!TextUtils.isEmpty(data)) {
			File file = new File(data);
			ret = file.exists();
		}

		return ret;
	}

	public File getDataFile() {
		if (!TextUtils.isEmpty(data)) {
			File file = new File(data);
			if (file.exists())
				return file;
		}
		return null;

	}

	public long getSyncDate() {
		return syncDate;
	}

	public void setSyncDate(long syncDate) {
		this.syncDate = syncDate;
	}

	public boolean hasChange() {
		boolean ret = false;
		if (hasData() && syncDate > 0) {
			// Any difference counts, earlier or later: syncDate 1000 with lastModified 2000
			// reports a change, and so does 2000 with 1000.
			ret = syncDate != getDataFile().lastModified();
		}
		return ret;
	}

	public String getRevision() {
		return revision;
	}

	public void setRevision(String revision) {
		this.revision = revision;
	}

	public boolean alreadyInTheCloud() {
		// A non-empty revision marks a file the service already knows.
		boolean ret = !TextUtils.isEmpty(revision);
		return ret;
	}

	public long getModified() {
		return modified;
	}

	public void setModified(long modified) {
		this.modified = modified;
	}

	public void parseModified(CManager.CServiceType cType, String modified) {
		// On a parse failure modified keeps its prior value, and service types with no case here
		// leave it unchanged.
		switch (cType) {
		case DROPBOX:
			SimpleDateFormat dropboxFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
			try {
				Date date = dropboxFormat.parse(modified);
				this.modified = date.getTime();
			} catch (ParseException ex) {
				ex.printStackTrace();
			}
			break;
		case BOX:
			try {
				Date date = ISO8601DateParser.parse(modified);
				this.modified = date.getTime();
			} catch (ParseException ex) {
				ex.printStackTrace();
			}
			break;
		case GOOGLEDRIVE:
			SimpleDateFormat driveFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
			// The pattern matches Z only as a literal letter, so UTC is set explicitly; without it
			// the parse would use the device zone.
			driveFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				Date date = driveFormat.parse(modified);
				this.modified = date.getTime();

			} catch (ParseException ex) {
				ex.printStackTrace();
			}
			break;
		case ONEDRIVE:
			// Z here parses a numeric offset such as +0000.
			SimpleDateFormat oneFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
			try {
				Date date = oneFormat.parse(modified);
				this.modified = date.getTime();

			} catch (ParseException ex) {
				ex.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	public int getSyncStatus() {
		return syncStatus;
	}

	public void setSyncStatus(int syncStatus) {
		this.syncStatus = syncStatus;
	}

	public boolean isDeleted() {
		return isDeleted;
	}

	public void setDeleted(boolean isDeleted) {
		this.isDeleted = isDeleted;
	}

	/**
	 * Directories show only the remote modified time. Files prefer the local copy's size and
	 * timestamp, and fall back to bytes and modified when no copy exists.
	 */
	public String getFileDetails() {
		String detail = "";
		if (isDirectory()) {
			detail = CUtils.getDateString(Global.DATE_TIME_FORMAT, getModified());
		} else {
			long modified = 0;
			long fileSize = 0;

			if (getDataFile() != null && getDataFile().exists()) {
				modified = getDataFile().lastModified();
				fileSize = getDataFile().length();
			} else {
				modified = getModified();
				fileSize = getBytes();
			}

			detail = CUtils.formatFileSize(fileSize) + ", "
					+ CUtils.getDateString(Global.DATE_TIME_FORMAT, modified);
		}
		return detail;
	}
}
