/*
 * Stand-in for the servers of the cloud services (Dropbox, OneDrive, Box, Google Drive), which
 * can't be had here: each account's files live in a local folder. This is the folder logic the
 * Dropbox SDK and Live SDK stand-ins and LocalCloudClient (Box, Google Drive) share: where the
 * folder is, file ids, revisions, change numbers (cursors) and writes.
 *
 * Setting: the key "local_cloud_dir" in the app's default SharedPreferences names the folder;
 * without it the folder is <external files dir>/cloud-server (<files dir>/cloud-server when there
 * is no external storage). Each service has a subfolder in it: dropbox, onedrive, box,
 * googledrive. The server's own records (ids, snapshots of past states) are kept in
 * .state/<service>, beside the files and out of the listings.
 */
package com.localcloud;

import android.app.ActivityThread;
import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;

public final class LocalCloudFolder {
	/** Key of the setting in the app's default SharedPreferences. */
	public static final String SETTING_DIR = "local_cloud_dir";
	/** Folder under the app's (external) files dir used when the setting is absent. */
	public static final String DEFAULT_DIR = "cloud-server";
	/** Revision of every folder. */
	private static final String FOLDER_REVISION = "0";

	/** Told how many bytes are written; throws to stop the write. */
	public interface Progress {
		void onProgress(long done, long total) throws IOException;
	}

	private static final Map<String, LocalCloudFolder> folders = new HashMap<>();

	private final File dir;
	private final File state;
	private Properties ids;
	private int lastChange = -1;

	private LocalCloudFolder(File root, String service) {
		dir = new File(root, service);
		state = new File(new File(root, ".state"), service);
		dir.mkdirs();
		new File(state, "snapshots").mkdirs();
	}

	/** The folder of one service ("dropbox", "onedrive", "box", "googledrive") as the setting now says. */
	public static synchronized LocalCloudFolder get(String service) {
		File root = root();
		String key = root.getAbsolutePath() + File.pathSeparator + service;
		LocalCloudFolder folder = folders.get(key);
		if (folder == null) {
			folder = new LocalCloudFolder(root, service);
			folders.put(key, folder);
		}
		return folder;
	}

	/** The app, for its settings and folders. */
	public static Context context() {
		return ActivityThread.currentApplication();
	}

	/** The folder the setting names, holding one subfolder per service. */
	public static File root() {
		Context context = context();
		String path = PreferenceManager.getDefaultSharedPreferences(context).getString(SETTING_DIR, null);
		if (!TextUtils.isEmpty(path))
			return new File(path);
		File base = context.getExternalFilesDir(null);
		if (base == null)
			base = context.getFilesDir();
		return new File(base, DEFAULT_DIR);
	}

	/** The account's name: where its files are. */
	public String accountName() {
		return dir.getPath();
	}

	/** Normal form of a path: "/" for the top, else "/a/b" (no trailing slash). */
	public static String normalize(String path) {
		if (path == null)
			path = "";
		while (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		if (!path.startsWith("/"))
			path = "/" + path;
		return path;
	}

	public static String parentOf(String path) {
		path = normalize(path);
		int slash = path.lastIndexOf('/');
		return slash <= 0 ? "/" : path.substring(0, slash);
	}

	public static String child(String parent, String name) {
		parent = normalize(parent);
		return parent.equals("/") ? "/" + name : parent + "/" + name;
	}

	public File file(String path) {
		path = normalize(path);
		return path.equals("/") ? dir : new File(dir, path.substring(1));
	}

	public File fileOrThrow(String path) throws FileNotFoundException {
		File file = file(path);
		if (!file.exists())
			throw new FileNotFoundException("Not found: " + normalize(path));
		return file;
	}

	public static String revision(File file) {
		if (file.isDirectory())
			return FOLDER_REVISION;
		return Long.toHexString(file.lastModified()) + "." + Long.toHexString(file.length());
	}

	/** The children of a folder by path. */
	public SortedMap<String, File> children(String path) throws FileNotFoundException {
		File folder = fileOrThrow(path);
		File[] files = folder.listFiles();
		TreeMap<String, File> result = new TreeMap<>();
		if (files != null) {
			for (File file : files)
				result.put(child(path, file.getName()), file);
		}
		return result;
	}

	/** The path itself when free, else "name (1).ext", "name (2).ext"... */
	public String freePath(String path) {
		path = normalize(path);
		if (!file(path).exists())
			return path;
		String parent = parentOf(path);
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : "";
		for (int i = 1; ; i++) {
			String candidate = child(parent, base + " (" + i + ")" + ext);
			if (!file(candidate).exists())
				return candidate;
		}
	}

	/**
	 * Writes a file from a stream: into a temporary file first, which then takes the path's place
	 * at once (replacing what is there), so that no listing sees half a file. Stops with
	 * InterruptedIOException when the thread is interrupted.
	 */
	public File write(String path, InputStream in, long total, Progress progress) throws IOException {
		File target = file(path);
		File parent = target.getParentFile();
		if (!parent.isDirectory())
			throw new FileNotFoundException("No folder " + parentOf(path));
		File temp = new File(state, "upload-" + System.nanoTime());
		boolean done = false;
		try {
			OutputStream out = new FileOutputStream(temp);
			try {
				byte[] buffer = new byte[8192];
				long written = 0;
				int count;
				while ((count = in.read(buffer)) != -1) {
					if (Thread.currentThread().isInterrupted())
						throw new InterruptedIOException("Upload stopped");
					out.write(buffer, 0, count);
					written += count;
					if (progress != null)
						progress.onProgress(written, total);
				}
			} finally {
				out.close();
			}
			synchronized (this) {
				if (target.isDirectory() || !temp.renameTo(target))
					throw new IOException("Can't write " + normalize(path));
			}
			done = true;
			return target;
		} finally {
			if (!done)
				temp.delete();
		}
	}

	public File write(String path, File source, Progress progress) throws IOException {
		InputStream in = new FileInputStream(source);
		try {
			return write(path, in, source.length(), progress);
		} finally {
			in.close();
		}
	}

	public synchronized File mkdir(String path) throws IOException {
		File folder = file(path);
		if (folder.exists())
			throw new IOException("Already there: " + normalize(path));
		if (!folder.getParentFile().isDirectory() || !folder.mkdir())
			throw new FileNotFoundException("Can't make " + normalize(path));
		return folder;
	}

	/** Deletes a file, or a folder with all it holds. */
	public synchronized void delete(String path) throws IOException {
		if (normalize(path).equals("/"))
			throw new IOException("The top folder stays");
		deleteTree(fileOrThrow(path));
	}

	private static void deleteTree(File file) throws IOException {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children)
				deleteTree(child);
		}
		if (!file.delete())
			throw new IOException("Can't delete " + file);
	}

	// ---------------------------------------------------------------------------------------
	// Ids: one number per path, kept for good (a path that comes back gets its old number).
	// ---------------------------------------------------------------------------------------

	/** The number of a path other than "/". */
	public synchronized String idOf(String path) {
		path = normalize(path);
		Properties map = ids();
		String id = map.getProperty("path." + path);
		if (id == null) {
			int next = Integer.parseInt(map.getProperty("next", "1"));
			id = String.valueOf(next);
			map.setProperty("next", String.valueOf(next + 1));
			map.setProperty("path." + path, id);
			map.setProperty("id." + id, path);
			store(map, new File(state, "ids.properties"));
		}
		return id;
	}

	/** The path of a number, or null when no path ever had it. */
	public synchronized String pathOf(String id) {
		return ids().getProperty("id." + id);
	}

	private Properties ids() {
		if (ids == null)
			ids = load(new File(state, "ids.properties"));
		return ids;
	}

	// ---------------------------------------------------------------------------------------
	// Changes: a snapshot (path -> revision) is kept for each state the folder was seen in; its
	// number is the cursor. The number grows only when the folder changed.
	// ---------------------------------------------------------------------------------------

	/** The number of the folder's present state. */
	public synchronized int change() {
		TreeMap<String, String> now = scan();
		int last = lastChange();
		if (last > 0 && now.equals(snapshot(last)))
			return last;
		int next = last + 1;
		Properties properties = new Properties();
		properties.putAll(now);
		store(properties, snapshotFile(next));
		lastChange = next;
		return next;
	}

	/**
	 * What changed since the state numbered since: each path that is new or has another revision
	 * maps to false, each path that is gone to true; parents come before their children. Null
	 * when there is no such state.
	 */
	public synchronized SortedMap<String, Boolean> changesSince(int since) {
		TreeMap<String, String> before = since > 0 ? snapshot(since) : null;
		if (before == null)
			return null;
		TreeMap<String, String> now = scan();
		TreeMap<String, Boolean> result = new TreeMap<>();
		for (Map.Entry<String, String> entry : now.entrySet()) {
			if (!entry.getValue().equals(before.get(entry.getKey())))
				result.put(entry.getKey(), false);
		}
		for (String path : before.keySet()) {
			if (!now.containsKey(path))
				result.put(path, true);
		}
		return result;
	}

	/** Every path in the folder, parents before children. */
	public synchronized SortedMap<String, File> all() {
		TreeMap<String, File> result = new TreeMap<>();
		walk("/", dir, result);
		return result;
	}

	private TreeMap<String, String> scan() {
		TreeMap<String, String> result = new TreeMap<>();
		for (Map.Entry<String, File> entry : all().entrySet())
			result.put(entry.getKey(), revision(entry.getValue()));
		return result;
	}

	private static void walk(String path, File folder, Map<String, File> result) {
		File[] files = folder.listFiles();
		if (files == null)
			return;
		for (File file : files) {
			String childPath = child(path, file.getName());
			result.put(childPath, file);
			if (file.isDirectory())
				walk(childPath, file, result);
		}
	}

	private int lastChange() {
		if (lastChange < 0) {
			lastChange = 0;
			String[] names = new File(state, "snapshots").list();
			if (names != null) {
				for (String name : names) {
					try {
						lastChange = Math.max(lastChange, Integer.parseInt(name.replace(".properties", "")));
					} catch (NumberFormatException e) {
						// not a snapshot
					}
				}
			}
		}
		return lastChange;
	}

	private File snapshotFile(int number) {
		return new File(new File(state, "snapshots"), number + ".properties");
	}

	private TreeMap<String, String> snapshot(int number) {
		File file = snapshotFile(number);
		if (!file.exists())
			return null;
		TreeMap<String, String> result = new TreeMap<>();
		Properties properties = load(file);
		for (String name : properties.stringPropertyNames())
			result.put(name, properties.getProperty(name));
		return result;
	}

	private static Properties load(File file) {
		Properties properties = new Properties();
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				throw new IllegalStateException("Can't read " + file, e);
			}
		}
		return properties;
	}

	private static void store(Properties properties, File file) {
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, null);
		} catch (IOException e) {
			throw new IllegalStateException("Can't write " + file, e);
		}
	}
}
