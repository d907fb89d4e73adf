/*
 * Stand-in for the web services of Box and Google Drive (and, behind the Live SDK stand-in, of
 * OneDrive), which can't be had here: a small client that keeps the account's files in a local
 * folder (see LocalCloudFolder for the setting that names it). Items have ids; a folder's id
 * lists its children; there are change numbers for a change feed, downloads, uploads (new or
 * over an id), new folders, deletes and the account's name. Failures are IOExceptions
 * (FileNotFoundException for an id that isn't there).
 */
package com.localcloud;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TimeZone;

public class LocalCloudClient {
	public static final String BOX = "box";
	public static final String GOOGLE_DRIVE = "googledrive";
	public static final String ONEDRIVE = "onedrive";

	/** A file or folder as the service describes it. modified is in the service's date format. */
	public static class Item {
		public String id;
		public String name;
		public String parentId;
		public boolean folder;
		public long size;
		public String revision;
		public String modified;
		public String downloadUrl;
	}

	/** What changed after a change number: changed or new items, ids of deleted ones, the new number. */
	public static class Changes {
		public final List<Item> items = new ArrayList<>();
		public final List<String> deleted = new ArrayList<>();
		public int cursor;
	}

	private final String service;
	private final String rootId;
	private final String folderPrefix;
	private final String filePrefix;
	private final String dateFormat;
	private final TimeZone zone;

	private LocalCloudClient(String service, String token, String rootId, String folderPrefix, String filePrefix,
			String dateFormat, TimeZone zone) throws IOException {
		if (TextUtils.isEmpty(token))
			throw new IOException("invalid_token");
		this.service = service;
		this.rootId = rootId;
		this.folderPrefix = folderPrefix;
		this.filePrefix = filePrefix;
		this.dateFormat = dateFormat;
		this.zone = zone;
	}

	/** Box: the top folder is "0", ids are numbers, times ISO 8601 with the zone offset. */
	public static LocalCloudClient box(String token) throws IOException {
		return new LocalCloudClient(BOX, token, "0", "", "", "yyyy-MM-dd'T'HH:mm:ssXXX", TimeZone.getDefault());
	}

	/** Google Drive: the top folder is "root", times in UTC with milliseconds. */
	public static LocalCloudClient googleDrive(String token) throws IOException {
		return new LocalCloudClient(GOOGLE_DRIVE, token, "root", "", "", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
				TimeZone.getTimeZone("UTC"));
	}

	/** OneDrive: the top folder is "me/skydrive", ids "folder.N" and "file.N". */
	public static LocalCloudClient oneDrive(String token) throws IOException {
		return new LocalCloudClient(ONEDRIVE, token, "me/skydrive", "folder.", "file.", "yyyy-MM-dd'T'HH:mm:ssZ",
				TimeZone.getDefault());
	}

	/** Signs in at once: a new token for the service's account. */
	public static String signIn(String service) {
		return "local-" + service + "-" + Long.toHexString(System.currentTimeMillis());
	}

	private LocalCloudFolder folder() {
		return LocalCloudFolder.get(service);
	}

	public String accountName() {
		return folder().accountName();
	}

	public Item item(String id) throws IOException {
		String path = pathOf(id);
		return item(path, folder().fileOrThrow(path));
	}

	public List<Item> children(String folderId) throws IOException {
		String path = pathOf(folderId);
		if (!folder().fileOrThrow(path).isDirectory())
			throw new IOException("Not a folder: " + folderId);
		List<Item> result = new ArrayList<>();
		for (Map.Entry<String, File> entry : folder().children(path).entrySet())
			result.add(item(entry.getKey(), entry.getValue()));
		return result;
	}

	/**
	 * The changes after the state numbered since, with the present number. For a number the
	 * service doesn't know (0 included), every item is in items.
	 */
	public Changes changesSince(int since) {
		LocalCloudFolder folder = folder();
		Changes changes = new Changes();
		synchronized (folder) {
			changes.cursor = folder.change();
			SortedMap<String, Boolean> changed = folder.changesSince(since);
			if (changed == null) {
				for (Map.Entry<String, File> entry : folder.all().entrySet())
					changes.items.add(item(entry.getKey(), entry.getValue()));
			} else {
				for (Map.Entry<String, Boolean> entry : changed.entrySet()) {
					File file = folder.file(entry.getKey());
					if (entry.getValue() || !file.exists())
						changes.deleted.add(filePrefix + folder.idOf(entry.getKey()));
					else
						changes.items.add(item(entry.getKey(), file));
				}
			}
		}
		return changes;
	}

	public InputStream download(String id) throws IOException {
		return new FileInputStream(folder().fileOrThrow(pathOf(id)));
	}

	/** Opens an item's downloadUrl. */
	public InputStream open(String downloadUrl) throws IOException {
		return new URL(downloadUrl).openStream();
	}

	/**
	 * A new file named name in the folder parentId. When the name is taken, replace says whether
	 * the file there is written over; otherwise the new file gets a free name ("name (1).pdf").
	 */
	public Item upload(String parentId, String name, File source, boolean replace, LocalCloudFolder.Progress progress)
			throws IOException {
		LocalCloudFolder folder = folder();
		String path = LocalCloudFolder.child(pathOf(parentId), name);
		if (!replace || folder.file(path).isDirectory())
			path = folder.freePath(path);
		return item(path, folder.write(path, source, progress));
	}

	/** New contents for the file fileId. */
	public Item overwrite(String fileId, File source, LocalCloudFolder.Progress progress) throws IOException {
		String path = pathOf(fileId);
		if (folder().fileOrThrow(path).isDirectory())
			throw new IOException("Not a file: " + fileId);
		return item(path, folder().write(path, source, progress));
	}

	/** Fails when the name is taken. */
	public Item createFolder(String parentId, String name) throws IOException {
		String path = LocalCloudFolder.child(pathOf(parentId), name);
		return item(path, folder().mkdir(path));
	}

	/** Deletes a file, or a folder with all it holds. */
	public void delete(String id) throws IOException {
		folder().delete(pathOf(id));
	}

	private String pathOf(String id) throws IOException {
		if (rootId.equals(id))
			return "/";
		String number = id;
		if (!folderPrefix.isEmpty() && id.startsWith(folderPrefix))
			number = id.substring(folderPrefix.length());
		else if (!filePrefix.isEmpty() && id.startsWith(filePrefix))
			number = id.substring(filePrefix.length());
		String path = folder().pathOf(number);
		if (path == null)
			throw new FileNotFoundException("No item " + id);
		return path;
	}

	private String idOf(String path, boolean isFolder) {
		if (LocalCloudFolder.normalize(path).equals("/"))
			return rootId;
		return (isFolder ? folderPrefix : filePrefix) + folder().idOf(path);
	}

	private Item item(String path, File file) {
		Item item = new Item();
		item.folder = file.isDirectory();
		item.id = idOf(path, item.folder);
		item.name = LocalCloudFolder.normalize(path).equals("/") ? "" : file.getName();
		item.parentId = idOf(LocalCloudFolder.parentOf(path), true);
		item.size = item.folder ? 0 : file.length();
		item.revision = LocalCloudFolder.revision(file);
		SimpleDateFormat format = new SimpleDateFormat(dateFormat, Locale.US);
		format.setTimeZone(zone);
		item.modified = format.format(file.lastModified());
		item.downloadUrl = item.folder ? "" : file.toURI().toString();
		return item;
	}
}
