/*
 * Mutable model of one page in a page-management view: number, rotation state, selection, content
 * details and, for inserted pages, a source file path. generateThumbKey builds a disk-cache key
 * for the thumbnail from a file path, its modification time and the page number.
 */
package com.seldetor.model;

import android.text.TextUtils;

import com.seldetor.util.imagecache.ImageCache;

import java.io.File;

/**
 * Model for page
 *
 */
public class PageManagement implements Cloneable{
	/**
	 * -1 after the no-argument constructor.
	 */
	public int pageNo;
	public boolean hasBackgroundImage = false;
	public String content = "";
	public double CA;
	public String type = "";
	public String filePath;
	public boolean newPage = false;
	public String thumbKey;

	public int pageSrc = 0;
	public int rotate = 0;
	public int newRotate;
	public boolean isChecked = false;

	public PageManagement() {
		pageNo = -1;
	}

	public PageManagement(int pageNo) {
		this.pageNo = pageNo;
	}

	@Override
	protected PageManagement clone() {
		PageManagement pageCopy = null;
		try {
			// Shallow copy, but every field is a primitive or a String, so changing the copy
			// leaves the source as it was.
			pageCopy = (PageManagement) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return pageCopy;
	}

	public int getPageNo() {
		return pageNo;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public int getRotation() {
		return rotate;
	}

	public void setRotation(int rotate) {
		this.rotate = rotate;
	}

	public boolean getBackgroundImage() {
		return this.hasBackgroundImage;
	}

	public void setBackgroundImage(boolean hasBackgroundImage) {
		this.hasBackgroundImage = hasBackgroundImage;
	}

	public String getContent() {
		return this.content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public double getCA() {
		return this.CA;
	}

	public void setCA(double CA) {
		this.CA = CA;
	}

	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public boolean isNewPage() {
		return newPage;
	}

	public void setNewPage(boolean newPage) {
		this.newPage = newPage;
	}

	public int getPageSrc() {
		return pageSrc;
	}

	public void setPageSrc(int pageSrc) {
		this.pageSrc = pageSrc;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	public int getNewRotate() {
		return newRotate;
	}

	public void setNewRotate(int newRotate) {
		this.newRotate = newRotate;
	}

	public void generateThumbKey(File curFile) {
		// For new pages the key comes from filePath, and an empty path or a missing file leaves
		// any earlier key unchanged.
		if (this.newPage) {
			if (!TextUtils.isEmpty(filePath)) {
				File f = new File(filePath);
				if (f.exists()) {
					thumbKey = ImageCache.hashKeyForDisk(f.getPath() + f.lastModified() + pageNo);
				}
			}
		} else {
			// Including lastModified and pageNo means a rewritten file or a moved page produces a
			// different key.
			thumbKey = ImageCache.hashKeyForDisk(curFile.getPath() + curFile.lastModified() + pageNo);
		}
	}

	public String getThumbKey() {
		return thumbKey;
	}

}
