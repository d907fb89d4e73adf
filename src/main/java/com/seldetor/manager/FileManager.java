/*
 * Manages a local folder of PDF documents rooted at Global.DOCUMENTS_DIR: browsing, creating,
 * importing, copying, moving, renaming, deleting and zipping, plus a recent-files list stored as
 * JSON in AppPreferences. Each instance keeps one current folder. The constructor restores it from
 * the last viewed Documents path, and setCurrent and updateRoot save it back. Name collisions are
 * handled the same way throughout: " (1)", " (2)" and so on are appended until the path does not
 * exist. Deletions clear the ThumbFile thumbnail and the FileThumbLoader cache entry first, and
 * deleting, moving or renaming PDFs updates the CAMDatabase bookmarks that are keyed by path.
 */
package com.seldetor.manager;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.seldetor.activity.FileManagerActivity;
import com.seldetor.cloud.manager.CManager;
import com.seldetor.cloud.manager.CUtils;
import com.seldetor.cloud.manager.database.CDatabaseManager;
import com.seldetor.config.Global;
import com.seldetor.database.CAMDatabase;
import com.seldetor.model.CFileItem;
import com.seldetor.model.FileItem;
import com.seldetor.util.AppPreferences;
import com.seldetor.util.DateTimeUtils;
import com.seldetor.util.imagecache.FileThumbLoader;
import com.seldetor.util.imagecache.ThumbFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances hold the browsing position in current; the static helpers work on paths alone and need
 * no instance.
 */
public class FileManager {

	/**
	 * Rebuilds the shared static root from Global.DOCUMENTS_DIR and creates it when absent. It
	 * saves root as the last viewed Documents path and moves current there, so every instance's
	 * isRoot compares against the new value.
	 */
	public void updateRoot() {
		root = new File(Global.DOCUMENTS_DIR);
		if (!root.exists()) {
			root.mkdirs();
		}

		AppPreferences.INSTANCE.setLastViewedPath(FileManagerActivity.Mode.Documents, root.getPath());

		current = root;
	}

	/**
	 * Restores current from the saved Documents path only when root's path occurs inside it and it
	 * is an existing, readable directory. A saved path outside root is cleared from preferences. A
	 * path under root that no longer exists stays saved but is ignored, and current falls back to
	 * root.
	 */
	public FileManager() {
		String lastViewedPath = AppPreferences.INSTANCE.getLastViewedPath(FileManagerActivity.Mode.Documents);

		boolean isLastWorking = false;

		if (!TextUtils.isEmpty(lastViewedPath)) {
			File file = new File(lastViewedPath);

			if (!file.getPath().contains(root.getPath())) {
				AppPreferences.INSTANCE.setLastViewedPath(FileManagerActivity.Mode.Documents, null);
			} else if (file.exists() && file.isDirectory() && file.canRead()) {
				isLastWorking = true;
			}
		}

		current = isLastWorking ? new File(lastViewedPath) : root;
	}

	/**
	 * Removes only the cached thumbnail that ThumbFile maps to this document path, when one
	 * exists; the document itself is untouched.
	 */
	public static void deleteFileThumb(final String path) {
		File thumbFile = ThumbFile.getFileThumb(path);

		if (thumbFile != null && thumbFile.exists()) {
			deleteFile(thumbFile);
		}
	}

	/**
	 * Same as deleteFileThumb, but for the thumbnail of one page at position.
	 */
	public static void deletePageThumb(final String path, final int position) {
		File thumbFile = ThumbFile.getPageThumb(path, position);

		if (thumbFile != null && thumbFile.exists()) {
			deleteFile(thumbFile);
		}
	}

	/**
	 * Deletes each direct child whose path contains "tempCopyStream". It returns true whenever the
	 * folder had any children, even if none matched, and false for a missing or empty folder or a
	 * plain file.
	 */
	public static boolean deleteFileExtract(final String path) {
		boolean res = false;

		File fileDeleted = new File(path);
		if (fileDeleted.exists()) {
			File[] files = fileDeleted.listFiles();
			if (files != null && files.length != 0) {
				for (File f : files) {
					if (f.getPath().contains("tempCopyStream")) {
						deleteFile(f);
					}
				}
				res = true;
			}
		}
		return res;
	}

	/**
	 * Same pattern as deleteFileExtract, matching children whose path contains "StampDraft".
	 */
	public static boolean deleteFileStampDraft(final String path) {
		boolean res = false;

		File fileDeleted = new File(path);
		if (fileDeleted.exists()) {
			File[] files = fileDeleted.listFiles();
			if (files != null && files.length != 0) {
				for (File f : files) {
					if (f.getPath().contains("StampDraft")) {
						deleteFile(f);
					}
				}
				res = true;
			}
		}
		return res;
	}

	/**
	 * Deletes every direct child, recursively for folders, but keeps the folder itself; the return
	 * value follows the same rule as deleteFileExtract.
	 */
	public static boolean deleteChildFile(final String path) {
		boolean res = false;

		File fileDeleted = new File(path);
		if (fileDeleted.exists()) {
			File[] files = fileDeleted.listFiles();
			if (files != null && files.length != 0) {
				for (File f : files) {

					deleteFile(f);
				}
				res = true;
			}
		}
		return res;
	}

	/**
	 * An empty or null path also yields true, since nothing is attempted.
	 */
	public static boolean deleteFile(final String path) {
		boolean res = true; // if file is not exist, we consider this delete is
		// success (cause we want delete it), so we will put it in
		// success group
		if (!TextUtils.isEmpty(path)) {
			File fileDeleted = new File(path);
			if (fileDeleted != null && fileDeleted.exists()) {

				res = deleteFile(fileDeleted);
			}
		}
		return res;
	}

	/**
	 * Renames the target to its absolute path plus System.nanoTime() first, e.g. "/docs/A" to
	 * "/docs/A81234567", then deletes it under the new name. If renameTo fails, newFile does not
	 * exist, listFiles returns null and delete returns false, so the call reports false. The
	 * result reflects only the final delete of the top entry; child results are not collected.
	 */
	private static boolean deleteFile(File path) {
		boolean result = false;

		if (path != null && path.exists()) {
			// change name folder before delete
			File newFile = new File(path.getAbsolutePath() + System.nanoTime());
			path.renameTo(newFile);

			// listFiles returns null for a plain file, which is how a file is told apart from a
			// folder here.
			File[] files = newFile.listFiles();
			if (files == null) {
				result = newFile.delete();
			} else {
				for (File file : files) {

					if (file.isDirectory()) {
						// The recursive call renames each subfolder again before clearing it.
						deleteFile(file);
					} else {

						file.delete();
					}
				}
				result = newFile.delete();
			}
		}

		return result;
	}

	/**
	 * Folder being browsed. It is set by the constructor before any use, and getDocuments,
	 * newFile, newFolder and the list form of importFromSdCard all work in it.
	 */
	private File current;

	public File getCurrent() {
		return current;
	}

	/**
	 * Also persists the path as the last viewed Documents folder, so the next FileManager opens
	 * here.
	 */
	public void setCurrent(final File current) {
		this.current = current;
		AppPreferences.INSTANCE.setLastViewedPath(FileManagerActivity.Mode.Documents, current.getPath());
	}

	/**
	 * Compares path strings exactly, not canonical files.
	 */
	public boolean isRoot() {
		return current.getPath().equals(root.getPath());
	}

	/**
	 * Shared by all instances. The static block creates the folder when the class loads, before
	 * the constructor reads root's path.
	 */
	public static File root = new File(Global.DOCUMENTS_DIR);
	static {
		if (!root.exists()) {
			root.mkdirs();
		}
	}

	/**
	 * Parent of the system root directory. uppable treats this path as the top of navigation,
	 * where no ".." entry is offered.
	 */
	private static final String MNT_PATH = Environment.getRootDirectory().getParent();

	public boolean uppable(final File file) {
		return !file.getPath().equals(MNT_PATH);
	}

	private boolean isValidFile(final File src) {
		return true;
	}

	/**
	 * Copies each source into current as prefix + ".pdf", adding a numbered suffix when taken. For
	 * example, if "Scan.pdf" and "Scan (1).pdf" exist, a source with prefix "Scan" lands at "Scan
	 * (2).pdf". The thumbnail and cache entry for the chosen path are cleared first, so an image
	 * left from an earlier file at that path is not shown. Copy results are not reported.
	 */
	public void importFromSdCard(final List<File> files, FileThumbLoader imageCache) {
		if (!current.exists()) {
			current.mkdirs();
		}

		for (File src : files) {
			if (!isValidFile(src)) {
				continue;
			}

			String prefix = CUtils.getFileNameWithoutExtension(src.getName());
			File dest = new File(current, prefix + ".pdf");
			int index = 1;
			while (dest.exists()) {
				dest = new File(current, prefix + " (" + (index++) + ")" + ".pdf");
			}
			// remove cache and thumb file
			deleteFileThumb(dest.getPath());
			imageCache.removeImageFromCache(dest.getPath());
			copy(src, dest);
		}
	}

	/**
	 * Single-file form that always targets root rather than current and clears no thumbnails. It
	 * returns the new path, or null when the copy fails.
	 */
	public String importFromSdCard(final File src) {
		String desc = null;
		if (!isValidFile(src)) {
			return desc;
		}

		String prefix = CUtils.getFileNameWithoutExtension(src.getName());
		File dest = new File(root, prefix + ".pdf");
		int index = 1;
		while (dest.exists()) {
			dest = new File(root, prefix + " (" + (index++) + ")" + ".pdf");
		}

		if (copy(src, dest)) {
			desc = dest.getPath();
		}

		return desc;
	}

	/**
	 * Creates a PDF in current from the bundled "Document.pdf" asset. ".pdf" is appended here, so
	 * fileName is given without an extension; a taken name gets a numbered suffix.
	 */
	public void newFile(Context context, String fileName) {
		if (!current.exists()) {
			current.mkdirs();
		}

		File dest = new File(current, fileName + ".pdf");
		int index = 1;
		while (dest.exists()) {
			dest = new File(current, fileName + " (" + (index++) + ")" + ".pdf");
		}

		copyBlank(context, dest);
	}

	/**
	 * Unlike newFile, uses name exactly as given, with no suffix and no extension added. When
	 * isFile is false, only the parent folder is ensured and the returned File is not created.
	 */
	public static File newCloudFile(Context context, boolean isFile, File folderCurrent, String name) {
		if (!folderCurrent.exists()) {
			folderCurrent.mkdirs();
		}

		File dest = new File(folderCurrent, name);

		if (isFile) {
			copyBlank(context, dest);
		}

		return dest;
	}

	/**
	 * Folders get the suffix with no extension, e.g. "Work" becomes "Work (1)". The modified time
	 * from DateTimeUtils.getLongTime is set after mkdirs, once the folder exists.
	 */
	public void newFolder(String name) {
		File folder = new File(current, name);
		int index = 1;
		while (folder.exists()) {
			folder = new File(current, name + " (" + (index++) + ")");
		}

		folder.mkdirs();

		folder.setLastModified(DateTimeUtils.getLongTime());
	}

	/**
	 * Takes a path without extension and returns the first free one of path.pdf, path (1).pdf and
	 * so on; nothing is created.
	 */
	public static String getCorrectFileName(String currentFile) {
		File fileDest = new File(currentFile + ".pdf");
		int index = 1;
		while (fileDest.exists()) {
			fileDest = new File(currentFile + " (" + (index++) + ")" + ".pdf");
		}
		return fileDest.getPath();
	}

	/**
	 * For each item, clears cache and thumbnail, then deletes recursively with bookmark cleanup;
	 * delete results are not collected.
	 */
	public void actionDeleteFiles(List<FileItem> filelist, FileThumbLoader imageCache) {
		for (FileItem fileItem : filelist) {
			// remove cache and thumb file first
			imageCache.removeImageFromCache(fileItem.getFile().getPath());
			deleteFileThumb(fileItem.getFile().getPath());

			deleteFileWithBookMark(fileItem.getFile());

		}
	}

	/**
	 * Deletes children depth first, then the entry itself. Unlike deleteFile it does not rename
	 * first, and it returns only whether the top entry was removed.
	 */
	private static boolean deleteFileWithBookMark(File path) {
		boolean result = false;

		if (path != null && path.exists()) {
			File[] files = path.listFiles();
			if (files != null) {
				for (File file : files) {

					if (file.isDirectory()) {
						deleteFileWithBookMark(file);
					} else {

						deleteFileWithBookMarkProcess(file);
					}
				}
			}
			result = deleteFileWithBookMarkProcess(path);
		}

		return result;

	}

	/**
	 * Bookmarks are removed only for a file whose delete succeeded, keyed by the path it had.
	 */
	private static boolean deleteFileWithBookMarkProcess(File path) {
		boolean result = false;
		if (path == null) {
			result = false;
		} else if (path.isDirectory()) {
			result = path.delete();
		} else {
			result = path.delete();

			// if a file is deleted and success, we need delete all bookmark
			// too,
			// so that whenever a new file is created - it won't contain any
			// bookmarks
			// on old file

			if (result) {
				CAMDatabase.INSTANCE.deleteBookmarks(path.getPath());
			}

		}

		return result;
	}

	/**
	 * Each item runs in its own try, so an exception on one is printed and the loop goes on to the
	 * next. getData serves as the local path for cache, thumbnail and deletion; empty data means
	 * nothing is done for that item.
	 */
	public void deleteCloudFile(List<CFileItem> filelist, FileThumbLoader imageCache) {
		for (CFileItem cFileItem : filelist) {
			try {
				if (!TextUtils.isEmpty(cFileItem.getData())) {
					// remove cache and thumb file first
					imageCache.removeImageFromCache(cFileItem.getData());
					deleteFileThumb(cFileItem.getData());

					deleteFile(cFileItem.getData());
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Single-item form of deleteCloudFile, with the same empty-data rule and exception handling.
	 */
	public void deleteCloudFile(CFileItem cFileItem, FileThumbLoader imageCache) {
		try {
			if (!TextUtils.isEmpty(cFileItem.getData())) {
				// remove cache and thumb file first
				imageCache.removeImageFromCache(cFileItem.getData());
				deleteFileThumb(cFileItem.getData());

				deleteFile(cFileItem.getData());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Nothing happens when desc equals the current name. For a file, the last four characters are
	 * dropped as the extension, e.g. "Report.pdf" gives "Report", and the new name always ends in
	 * ".pdf". Folders keep their full name and get no extension.
	 */
	public void actionRenameFile(File file, String desc, FileThumbLoader imageCache) {
		boolean isRename = false;

		String fileName = "";
		if (file.isDirectory()) {
			fileName = file.getName();
		} else {
			fileName = file.getName().substring(0, file.getName().length() - ".pdf".length());
		}

		if (!fileName.equals(desc)) {
			String extension = "";
			if (file.isDirectory()) {
				extension = "";
			} else {
				extension = ".pdf";
			}

			// If desc is "Plan" and "Plan.pdf" exists in the same folder, the file becomes "Plan
			// (1).pdf".
			File newfile = new File(file.getParentFile(), desc + extension);
			int index = 1;
			while (newfile.exists()) {
				newfile = new File(file.getParentFile(), desc + " (" + (index++) + ")" + extension);
			}

			// remove cache and thumb file
			deleteFileThumb(file.getPath());
			imageCache.removeImageFromCache(file.getPath());

			isRename = file.renameTo(newfile);
			// file still holds the old path after renameTo, which is passed with the new path so
			// the bookmarks follow the document.
			if (isRename && !file.isDirectory()) {
				CAMDatabase.INSTANCE.updateBookMarks(file.getPath(), newfile.getPath());
			}
		}
	}

	/**
	 * Returns silently unless the list is non-empty and desc is an existing directory; each item
	 * is then copied into desc by duplicateFile.
	 */
	public void duplicate(List<FileItem> files, File desc) {
		if (files == null || files.size() == 0 || desc == null || !desc.exists() || !desc.isDirectory()) {
			return;
		}

		for (FileItem file : files) {
			duplicateFile(file.getFile(), desc);
		}
	}

	/**
	 * Moves with renameTo, which Java allows to fail, for example across filesystems. A failed
	 * item sets the result to false, but the loop continues with the rest. An empty or null list,
	 * or an invalid desc, returns false.
	 */
	public boolean actionMoveFiles(List<FileItem> files, File desc, FileThumbLoader imageCache) {
		boolean result = false;
		if (files == null || files.size() == 0 || desc == null || !desc.exists() || !desc.isDirectory()) {
			return result;
		}

		result = true;
		for (FileItem file : files) {
			String path = file.getFile().getPath();
			String descPath = desc.getPath();
			// A folder keeps its whole name, without ".pdf", as duplicateFile does.
			String extension = file.getFile().isDirectory() ? "" : ".pdf";
			String prefix = file.getFile().isDirectory() ? file.getFile().getName() : CUtils.getFileNameWithoutExtension(file.getFile().getName());
			File newfile = new File(descPath, prefix + extension);
			int index = 1;
			while (newfile.exists()) {
				newfile = new File(descPath, prefix + " (" + (index++) + ")" + extension);
			}

			if (!file.getFile().renameTo(newfile)) {
				result = false;
			} else {
				// remove cache and thumb file
				imageCache.removeImageFromCache(path);
				deleteFileThumb(path);

				// if move success, we need update bookMark path
				if (!file.getFile().isDirectory()) {
					CAMDatabase.INSTANCE.updateBookMarks(file.getFile().getPath(), newfile.getPath());

				}
			}
		}
		return result;
	}

	/**
	 * With a searchKey, returns local matches found recursively under current by
	 * getFileFromStorage, then cloud entries for each logged-in service in the order Dropbox,
	 * Google Drive, Box, OneDrive, without a final sort. Without one, lists current's folders and
	 * files ending in ".pdf" in any case, sorted, with a null-file ".." entry first when not at
	 * root.
	 */
	public List<FileItem> getDocuments(String searchKey) {
		List<FileItem> files = new ArrayList<FileItem>();
		if (searchKey != null) {

			ArrayList<FileItem> listSearchFile = new ArrayList<FileItem>();
			List<FileItem> listLibrary = getFileFromStorage(current, searchKey);
			if (listLibrary != null && !listLibrary.isEmpty()) {
				listSearchFile.addAll(listLibrary);
			}

			if (CManager.INSTANCE.isLogged(CManager.CServiceType.DROPBOX)) {
				ArrayList<CFileItem> leftCloudFile = CDatabaseManager.INSTANCE.searchFileByName(CManager.CServiceType.DROPBOX, searchKey);
				for (CFileItem fileList : leftCloudFile) {
					FileItem fileItem = new FileItem(CManager.CServiceType.DROPBOX, fileList);
					listSearchFile.add(fileItem);
				}
			}

			if (CManager.INSTANCE.isLogged(CManager.CServiceType.GOOGLEDRIVE)) {
				ArrayList<CFileItem> leftCloudFile = CDatabaseManager.INSTANCE.searchFileByName(CManager.CServiceType.GOOGLEDRIVE, searchKey);
				for (CFileItem fileList : leftCloudFile) {
					FileItem fileItem = new FileItem(CManager.CServiceType.GOOGLEDRIVE, fileList);
					listSearchFile.add(fileItem);
				}
			}

			if (CManager.INSTANCE.isLogged(CManager.CServiceType.BOX)) {
				ArrayList<CFileItem> leftCloudFile = CDatabaseManager.INSTANCE.searchFileByName(CManager.CServiceType.BOX, searchKey);
				for (CFileItem fileList : leftCloudFile) {
					FileItem fileItem = new FileItem(CManager.CServiceType.BOX, fileList);
					listSearchFile.add(fileItem);
				}
			}

			if (CManager.INSTANCE.isLogged(CManager.CServiceType.ONEDRIVE)) {
				ArrayList<CFileItem> leftCloudFile = CDatabaseManager.INSTANCE.searchFileByName(CManager.CServiceType.ONEDRIVE, searchKey);
				for (CFileItem fileList : leftCloudFile) {
					FileItem fileItem = new FileItem(CManager.CServiceType.ONEDRIVE, fileList);
					listSearchFile.add(fileItem);
				}
			}

			return listSearchFile;

		} else {
			File[] listFile = current.listFiles();

			// listFiles returns null when current cannot be listed; the ".." entry is still
			// offered so the user can leave.
			if (listFile == null) {
				if (!isRoot()) files.add(0, new FileItem(null));// "/.."
			} else {
				for (File child : listFile) {
					if (child != null) {
						if (child.isDirectory()) {
							files.add(new FileItem(child));
						} else if (child.getName().toLowerCase().endsWith(".pdf")) {
							files.add(new FileItem(child));
						}
					}
				}
				// Sorting happens before ".." is inserted, so that entry stays first and never
				// reaches the comparator.
				sort(files, FileManagerActivity.Mode.Documents);
				if (!isRoot()) files.add(0, new FileItem(null));// "/.."
			}
		}

		return files;
	}

	/**
	 * Reads JSON objects with "Path" and "Last_Access", keeps only files that still exist, and
	 * writes the shorter array back when any entry was dropped. If the stored string does not
	 * parse, jobArray stays null and nothing is saved. If an entry fails partway, the entries
	 * after it are left out of both the result and the saved array.
	 */
	public List<FileItem> getRecent() {
		List<FileItem> recent = new ArrayList<FileItem>();

		JSONArray newJobArray = new JSONArray();
		JSONArray jobArray = null;

		try {
			jobArray = new JSONArray(AppPreferences.INSTANCE.getFileRecent());

			for (int i = 0; i < jobArray.length(); i++) {
				JSONObject objs = jobArray.getJSONObject(i);
				File check = new File(objs.getString("Path"));
				long lastAccess = objs.getLong("Last_Access");
				if (check.exists()) {
					recent.add(new FileItem(check, lastAccess));
					newJobArray.put(objs);
				}
			}
		} catch (Exception e) {

		}

		if (jobArray != null) {
			if (jobArray.length() != newJobArray.length()) {
				AppPreferences.INSTANCE.saveFileRecent(newJobArray.toString());
			}
		}

		sort(recent, FileManagerActivity.Mode.Recent);

		return recent;
	}

	/**
	 * Drops any entry with the same path, appends a new one stamped with the current time, and
	 * saves. A null or missing file does nothing, and JSON or preference errors are ignored.
	 */
	public void addRecent(final File file) {
		if (file != null && file.exists()) {
			String path = file.getPath();

			JSONObject obj = null;
			JSONArray newJobArray = new JSONArray();

			try {
				JSONArray arrayFileRecent = new JSONArray(AppPreferences.INSTANCE.getFileRecent());

				for (int i = 0; i < arrayFileRecent.length(); i++) {
					JSONObject objFileRecent = arrayFileRecent.getJSONObject(i);
					if (!path.equals(objFileRecent.getString("Path"))) {
						newJobArray.put(objFileRecent);
					}
				}

				obj = new JSONObject();
				obj.put("Path", path);
				obj.put("Last_Access", System.currentTimeMillis());
				newJobArray.put(obj);

				AppPreferences.INSTANCE.saveFileRecent(newJobArray.toString());

			} catch (Exception ignored) {

			}
		}
	}

	/**
	 * Without a key, lists one level: non-hidden folders, except any whose path contains "PDFMAX",
	 * and PDF files, sorted in AllFiles mode with ".." first unless the folder is MNT_PATH. With a
	 * key, it descends through every non-hidden folder and keeps PDFs whose trimmed, lowercased
	 * name without ".pdf" contains the trimmed, lowercased key. For example, "rep" matches "Q1
	 * Report.pdf" via "q1 report". Each level re-sorts the combined list, so the top call returns
	 * all matches sorted in Documents mode.
	 */
	public List<FileItem> getFileFromStorage(File folder, String searchKey) {
		List<FileItem> result = new ArrayList<FileItem>();

		File[] listFile = folder.listFiles();
		if (listFile != null) {
			for (File file : listFile) {
				if (file != null && !file.getName().startsWith(".")) {// ignore
					// hidden
					// folder
					// (.wd_cache)
					if (searchKey == null) {// browse the folder
						if (file.isDirectory()) {
							if (!file.getPath().contains("PDFMAX")) result.add(new FileItem(file));
						} else if (file.getName().toLowerCase().endsWith(".pdf")) {
							result.add(new FileItem(file));
						}
					} else {// search documents recursively
						if (file.isDirectory()) {
							result.addAll(getFileFromStorage(file, searchKey));
						} else {
							if (file.getName().toLowerCase().endsWith(".pdf")) {
								String filename = file.getName().substring(0, file.getName().length() - ".pdf".length());// removing
								// ".pdf"
								if (filename.trim().toLowerCase(Locale.getDefault()).contains(searchKey.toLowerCase(Locale.getDefault()).trim())) {
									result.add(new FileItem(file));
								}
							}
						}
					}
				}
			}

			sort(result, searchKey == null ? FileManagerActivity.Mode.AllFiles : FileManagerActivity.Mode.Documents);
		}

		if (uppable(folder) && searchKey == null) result.add(0, new FileItem(null));// "/.."

		return result;
	}

	/**
	 * Lists only subfolders, for a folder picker, leaving out hidden entries, root itself and
	 * folders in filter, which are compared by File equality, i.e. by path. For export, ".." stops
	 * at root; otherwise it stops only at MNT_PATH.
	 */
	public List<FileItem> getFolderFromStorage(File folder, List<FileItem> filter, boolean isExport) {
		List<FileItem> result = new ArrayList<FileItem>();
		List<File> fileFilter = new ArrayList<File>();
		if (filter != null) {
			for (FileItem item : filter) {
				fileFilter.add(item.getFile());
			}
		}

		File[] listFile = folder.listFiles();
		if (listFile != null) {
			for (File file : listFile) {
				if (file != null && !file.getName().startsWith(".")) {// ignore
																		// hidden
																		// folder
																		// (.wd_cache)
					if (file.isDirectory()
							&& (filter == null ||!fileFilter.contains(file))
							&& !root.getPath().equals(file.getPath())){
						result.add(new FileItem(file));
					}
				}
			}

			sort(result, FileManagerActivity.Mode.AllFiles);
		}

		if (isExport) {
			if (!root.getPath().equals(folder.getPath())) result.add(0, new FileItem(null));// "/.."
		} else {
			if (uppable(folder)) result.add(0, new FileItem(null));// "/.."
		}

		return result;
	}

	/**
	 * Writes each item as a flat entry named after its last "/", reading in 2048-byte chunks. A
	 * second entry with the same name makes putNextEntry throw, and a folder in the list makes
	 * FileInputStream throw; either aborts the archive, and false is returned.
	 */
	public boolean doZip(final List<FileItem> files, final File desc) {
		boolean result = false;
		ZipOutputStream out = null;
		BufferedInputStream origin = null;
		try {
			FileOutputStream dest = new FileOutputStream(desc);
			out = new ZipOutputStream(new BufferedOutputStream(dest));
			byte data[] = new byte[2048];

			// any failure aborts the whole archive
			for (FileItem file : files) {
				FileInputStream fi = new FileInputStream(file.getFile().getPath());
				origin = new BufferedInputStream(fi, 2048);

				ZipEntry entry = new ZipEntry(file.getFile().getPath().substring(file.getFile().getPath().lastIndexOf("/") + 1));
				out.putNextEntry(entry);
				int count;
				while ((count = origin.read(data, 0, 2048)) != -1) {
					out.write(data, 0, count);
				}
				origin.close();
			}

			out.close();

			result = true;
		} catch (Exception ignored) {

		} finally {
			close(origin);
			close(out);
			// out is non-null only after FileOutputStream has opened desc, so only a file this
			// call created or truncated is deleted on failure.
			if (!result && out != null) {
				desc.delete();
			}
		}
		return result;
	}

	/**
	 * Returns the first free ".pdf" name in the same folder, built from the prefix CUtils returns
	 * for the given name; nothing is created.
	 */
	public static File validateFile(File fileName) {
		String desc = fileName.getParent();
		String prefix = CUtils.getFileNameWithoutExtension(fileName.getName());
		File newfile = new File(desc, prefix + ".pdf");
		int index = 1;
		while (newfile.exists()) {
			newfile = new File(desc, prefix + " (" + (index++) + ")" + ".pdf");
		}

		return newfile;
	}

	/**
	 * Recent mode sorts by name ascending ignoring case, or by newest last access first. Other
	 * modes put folders before files and, within the same kind, sort by name ignoring case or by
	 * newest modification first. isSortByName is read from AppPreferences on each comparison.
	 */
	private void sort(List<FileItem> files, final FileManagerActivity.Mode mode) {
		if (mode == FileManagerActivity.Mode.Recent) {
			Collections.sort(files, AppPreferences.INSTANCE.isSortByName(mode) ? new Comparator<FileItem>() {
				@Override
				public int compare(FileItem lhs, FileItem rhs) {
					return lhs.getFile().getName().compareToIgnoreCase(rhs.getFile().getName());
				}
			} : new Comparator<FileItem>() {
				@Override
				public int compare(FileItem lhs, FileItem rhs) {
					long diff = lhs.getLastAccess() - rhs.getLastAccess();
					// Compares the long difference by sign rather than casting it to int. E.g. lhs
					// 5000 and rhs 3000 give a diff of 2000 and -1, so the more recent item comes
					// first.
					return diff < 0 ? 1 : (diff == 0 ? 0 : -1);
				}
			});
		} else {
			Collections.sort(files, new Comparator<FileItem>() {
				@Override
				public int compare(FileItem e1, FileItem e2) {
					// The starting value of 1 is kept only when e1 is a file and e2 a folder,
					// which sends the folder ahead.
					int retval = 1;
					if ((e1.getFile().isDirectory() && e2.getFile().isDirectory()) || (!e1.getFile().isDirectory() && !e2.getFile().isDirectory())) {
						if (AppPreferences.INSTANCE.isSortByName(mode)) retval = e1.getFile().getName().compareToIgnoreCase(e2.getFile().getName()); // sort
						else {
							long diff = e1.getFile().lastModified() - e2.getFile().lastModified();
							retval = diff < 0 ? 1 : (diff == 0 ? 0 : -1);
						}
					} else if (e1.getFile().isDirectory()) retval = -1;
					return retval;
				}
			});
		}

	}

	/**
	 * Recursive copy keeping the original names with no collision suffix, so files already at the
	 * target are overwritten. Returns true when the source could be listed, regardless of the
	 * individual copy results.
	 */
	private boolean copyFolder(File folder, File desc) {
		boolean result = false;
		if (folder == null || !folder.exists() || !folder.isDirectory()) {
			return result;
		}
		if (!desc.exists()) {
			desc.mkdirs();
		}
		File listFile[] = folder.listFiles();

		if (listFile != null) {
			for (File file : listFile) {
				File newfile = new File(desc.getPath(), file.getName());
				if (file.isDirectory()) {
					copyFolder(file, newfile);
				} else {
					copy(file, newfile);
				}
			}
			result = true;
		}

		return result;

	}

	/**
	 * Creates the target's parent folders before delegating to the path form.
	 */
	public static void copyFile2(File from, File to) throws IOException {
		File outFile = to.getParentFile();
		if (!outFile.exists()) {
			outFile.mkdirs();
		}
		copyFile2(from.getPath(), to.getPath());
	}

	/**
	 * transferTo may move fewer bytes than requested, so the loop advances position and shrinks
	 * the remaining size until it reaches zero. An empty source gives size 0, and the loop ends
	 * after one pass. Exceptions propagate after every channel and stream has been closed.
	 */
	public static void copyFile2(final String from, final String to) throws IOException {
		FileInputStream in = null;
		FileOutputStream out = null;
		FileChannel fic = null;
		FileChannel foc = null;
		try {
			in = new FileInputStream(from);
			out = new FileOutputStream(to);
			fic = in.getChannel();
			foc = out.getChannel();
			long size = fic.size();
			long position = 0;
			while (true) {
				long x = fic.transferTo(position, size, foc);
				position += x;
				size -= x;
				if (size <= 0) break;
			}
		} finally {
			close(fic);
			close(foc);
			close(in);
			close(out);
		}
	}

	/**
	 * Close errors are printed and swallowed, so one failing close in a finally block does not
	 * skip the closes after it.
	 */
	private static void close(Closeable closable) {
		if (closable != null) {
			try {
				closable.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Here desc is the source path and to is the target. Empty paths and hidden or missing sources
	 * return false without copying.
	 */
	public static boolean copyFile(final String desc, final String to) {
		boolean result = false;

		if (TextUtils.isEmpty(desc) || TextUtils.isEmpty(to)) return result;

		File file = new File(desc);
		if (file == null || file.isHidden() || !file.exists()) {
			return result;
		}

		File copyFile = new File(to);

		result = copy(file, copyFile);

		return result;
	}

	/**
	 * An IOException from copyFile2 is printed and reported as false.
	 */
	private static boolean copy(File file, File copyFile) {
		boolean result = false;

		copyFile.setLastModified(DateTimeUtils.getLongTime());
		try {
			copyFile2(file, copyFile);
			result = true;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Streams the bundled "Document.pdf" asset into dest in 1024-byte chunks. It then deletes any
	 * bookmarks stored for dest's path, so a new file at a reused path starts with none. On
	 * IOException it returns false; the finally block closes both streams again, which is harmless
	 * after a successful close.
	 */
	private static boolean copyBlank(Context context, File dest) {
		boolean result = false;

		dest.setLastModified(DateTimeUtils.getLongTime());
		InputStream fis = null;
		OutputStream fos = null;
		try {
			fis = context.getAssets().open("Document.pdf");
			fos = new FileOutputStream(dest);
			byte[] buffer = new byte[1024];
			int n;

			n = fis.read(buffer);
			while (n != -1) {
				fos.write(buffer, 0, n);
				n = fis.read(buffer);
			}

			fis.close();
			fos.flush();
			fos.close();

			CAMDatabase.INSTANCE.deleteBookmarks(dest.getPath());
			result = true;
		} catch (IOException e) {

		} finally {
			close(fis);
			close(fos);
		}
		return result;
	}

	/**
	 * Null and hidden sources are skipped. A folder gets a new top-level folder with a numbered
	 * suffix, and its contents are copied under their original names. A file gets a ".pdf" name
	 * with a suffix, and bookmarks stored for the new path are cleared.
	 */
	private void duplicateFile(File path, File desc) {
		if (path == null || path.isHidden()) {
			return;
		}

		if (path.isDirectory()) {
			String descPath = desc.getPath();
			String prefix = path.getName();
			File newfile = new File(descPath, prefix);
			int index = 1;
			while (newfile.exists()) {
				newfile = new File(descPath, prefix + " (" + (index++) + ")");
			}

			newfile.mkdirs();

			newfile.setLastModified(DateTimeUtils.getLongTime());

			File listFile[] = path.listFiles();
			if (listFile != null) {
				for (File file : listFile) {
					File newdesc = new File(newfile.getPath(), file.getName());
					if (file.isDirectory()) {
						copyFolder(file, newdesc);
					} else {
						copy(file, newdesc);
					}
				}
			}
		} else {
			String descPath = desc.getPath();
			String prefix = CUtils.getFileNameWithoutExtension(path.getName());
			File newfile = new File(descPath, prefix + ".pdf");
			int index = 1;
			while (newfile.exists()) {
				newfile = new File(descPath, prefix + " (" + (index++) + ")" + ".pdf");
			}

			copy(path, newfile);
			CAMDatabase.INSTANCE.deleteBookmarks(newfile.getPath());
		}
	}

	/**
	 * Returns paths of plain files directly in album whose path contains ".jpg" or ".png"
	 * anywhere, matched case-sensitively. The folder is created when missing, and an empty list is
	 * returned if that fails.
	 */
	public static List<String> getListFileInFolder(final String album) {
		List<String> listFileInFolder = new ArrayList<String>();
		File fileAlbum = null;
		File[] listFile = null;
		fileAlbum = new File(album);
		if (fileAlbum.exists() || fileAlbum.mkdirs()) {
			listFile = fileAlbum.listFiles();
		} else {
			return listFileInFolder;
		}

		if (listFile != null) {
			for (File file : listFile) {
				if (!file.isDirectory()) {
					String path = file.getPath();
					if (path.contains(".jpg") || path.contains(".png")) {
						listFileInFolder.add(path);
					}
				}
			}
		}
		return listFileInFolder;
	}
}
