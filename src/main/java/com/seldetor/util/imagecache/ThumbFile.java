package com.seldetor.util.imagecache;

import com.seldetor.config.Global;

import java.io.File;

/**
 * One page of a PDF file as a thumbnail cache entry. The key hashes path + last-modified time +
 * page number, the rule of PageManagement.generateThumbKey, so editing the file gives new keys and
 * the old thumbnails are no longer found.
 */
public class ThumbFile {
	private final File file;
	private final String key;

	/**
	 * The file's first page, which stands for the whole file in the file manager.
	 */
	public ThumbFile(File file) {
		this(file, 0);
	}

	public ThumbFile(File file, int page) {
		this.file = file;
		this.key = ImageCache.hashKeyForDisk(file.getPath() + file.lastModified() + page);
	}

	public String getKey() {
		return key;
	}

	public String getPath() {
		return file.getPath();
	}

	/**
	 * The disk cache file of the file manager's thumbnail of the PDF at path.
	 */
	public static File getFileThumb(String path) {
		return new File(Global.FILE_THUMB_DIR, new ThumbFile(new File(path)).getKey());
	}

	/**
	 * The disk cache file of the thumbnail of one page of the PDF at path.
	 */
	public static File getPageThumb(String path, int page) {
		return new File(Global.PAGE_THUMB_DIR, new ThumbFile(new File(path), page).getKey());
	}
}
