/*
 * Wraps either a local File with a last-access time or a cloud CFileItem with its service type;
 * isCloudFile tells the two apart.
 */
package com.seldetor.model;

import com.seldetor.cloud.manager.CManager;

import java.io.File;

public class FileItem {
	private File file;
	private long lastAccess;

	private CManager.CServiceType cType;
	private CFileItem cFileItem;

	public FileItem(CManager.CServiceType cType, CFileItem cFileItem) {
		this.cFileItem = cFileItem;
		this.cType = cType;
	}

	public boolean isCloudFile() {
		// True only when both cloud fields are set; the File constructors leave them null.
		return cType != null && cFileItem != null;
	}

	public CManager.CServiceType getCloudType() {
		return cType;
	}

	public CFileItem getCFileItem() {
		return cFileItem;
	}

	public FileItem(File file) {
		this.file = file;
		// -1 marks that no access time is recorded; the two-argument constructor takes the
		// caller's value.
		this.lastAccess = -1;
		this.cType = null;
		this.cFileItem = null;
	}

	public FileItem(File file, long lastAccess) {
		this.file = file;
		this.lastAccess = lastAccess;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public long getLastAccess() {
		return lastAccess;
	}

	public void setLastAccess(long lastAccess) {
		this.lastAccess = lastAccess;
	}

}
