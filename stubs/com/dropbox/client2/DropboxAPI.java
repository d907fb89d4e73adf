/*
 * Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2, not to be had here): the API of
 * a Dropbox account whose files are kept in a local folder (com.localcloud.LocalCloudFolder,
 * subfolder "dropbox"; a path "/a/b.pdf" is that file in it). Metadata, the delta feed with a
 * cursor, download streams, uploads (a taken name gets a free one, "b (1).pdf"), overwrites,
 * folders, deletes, copies, moves and the account's name. Every call needs a linked session.
 * Making or using it starts the long-poll stand-in (NotifyServer) and points the setting at it.
 */
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.Session;
import com.localcloud.LocalCloudFolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TimeZone;

public class DropboxAPI<SESS_T extends Session> {
	static final String SERVICE = "dropbox";

	public static class Account {
		public final String displayName;

		Account(String displayName) {
			this.displayName = displayName;
		}
	}

	public static class Entry {
		public boolean isDir;
		public long bytes;
		/** Path from the account's top, "/a/b.pdf". */
		public String path;
		public String rev;
		public boolean isDeleted;
		/** "EEE, dd MMM yyyy HH:mm:ss Z", in English. */
		public String modified;

		public String fileName() {
			return path.substring(path.lastIndexOf('/') + 1);
		}

		/** The parent's path with a trailing slash: "/a/" for "/a/b.pdf", "/" for "/b.pdf". */
		public String parentPath() {
			return path.substring(0, path.lastIndexOf('/') + 1);
		}
	}

	public static class DeltaEntry<MD> {
		/** The path in lower case. */
		public final String lcPath;
		/** Null when the path was deleted. */
		public final MD metadata;

		DeltaEntry(String lcPath, MD metadata) {
			this.lcPath = lcPath;
			this.metadata = metadata;
		}
	}

	public static class DeltaPage<MD> {
		public final List<DeltaEntry<MD>> entries;
		public final String cursor;
		public final boolean hasMore;

		DeltaPage(List<DeltaEntry<MD>> entries, String cursor, boolean hasMore) {
			this.entries = entries;
			this.cursor = cursor;
			this.hasMore = hasMore;
		}
	}

	public static class DropboxFileInfo {
		private final long fileSize;

		DropboxFileInfo(long fileSize) {
			this.fileSize = fileSize;
		}

		public long getFileSize() {
			return fileSize;
		}
	}

	public static class DropboxInputStream extends FilterInputStream {
		private final DropboxFileInfo info;

		DropboxInputStream(InputStream in, DropboxFileInfo info) {
			super(in);
			this.info = info;
		}

		public DropboxFileInfo getFileInfo() {
			return info;
		}
	}

	public interface UploadRequest {
		Entry upload() throws DropboxException;

		void abort();
	}

	private final SESS_T session;

	public DropboxAPI(SESS_T session) {
		this.session = session;
		NotifyServer.start();
	}

	public SESS_T getSession() {
		return session;
	}

	public Account accountInfo() throws DropboxException {
		return new Account(folder().accountName());
	}

	/**
	 * The changes since the cursor (each path that is new or changed, each deleted one with null
	 * metadata), all in one page. For a null or unknown cursor every path comes.
	 */
	public DeltaPage<Entry> delta(String cursor) throws DropboxException {
		LocalCloudFolder folder = folder();
		List<DeltaEntry<Entry>> entries = new ArrayList<>();
		int now;
		synchronized (folder) {
			now = folder.change();
			SortedMap<String, Boolean> changes = null;
			try {
				if (cursor != null)
					changes = folder.changesSince(Integer.parseInt(cursor));
			} catch (NumberFormatException e) {
				// not a cursor of this account: start over
			}
			if (changes == null) {
				for (Map.Entry<String, File> item : folder.all().entrySet())
					entries.add(new DeltaEntry<>(item.getKey().toLowerCase(Locale.ROOT), entry(item.getKey(), item.getValue())));
			} else {
				for (Map.Entry<String, Boolean> change : changes.entrySet()) {
					File file = folder.file(change.getKey());
					Entry metadata = change.getValue() || !file.exists() ? null : entry(change.getKey(), file);
					entries.add(new DeltaEntry<>(change.getKey().toLowerCase(Locale.ROOT), metadata));
				}
			}
		}
		return new DeltaPage<>(entries, String.valueOf(now), false);
	}

	/** The entry of one path (fileLimit, hash, list and rev are not looked at). */
	public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
		try {
			return entry(path, folder().fileOrThrow(path));
		} catch (IOException e) {
			throw new DropboxException(e);
		}
	}

	public DropboxInputStream getFileStream(String path, String rev) throws DropboxException {
		try {
			File file = folder().fileOrThrow(path);
			if (file.isDirectory())
				throw new DropboxException("Not a file: " + path);
			return new DropboxInputStream(new FileInputStream(file), new DropboxFileInfo(file.length()));
		} catch (IOException e) {
			throw new DropboxException(e);
		}
	}

	/** A new file; when the path is taken the file gets a free name. */
	public Entry putFile(String path, InputStream is, long length, String parentRev, ProgressListener listener)
			throws DropboxException {
		return putFileRequest(path, is, length, parentRev, listener).upload();
	}

	public UploadRequest putFileRequest(final String path, final InputStream is, final long length, String parentRev,
			final ProgressListener listener) throws DropboxException {
		folder();
		return new Upload(path, is, length, false, listener);
	}

	public Entry putFileOverwrite(String path, InputStream is, long length, ProgressListener listener)
			throws DropboxException {
		folder();
		return new Upload(path, is, length, true, listener).upload();
	}

	public Entry createFolder(String path) throws DropboxException {
		try {
			return entry(path, folder().mkdir(path));
		} catch (IOException e) {
			throw new DropboxException(e);
		}
	}

	public void delete(String path) throws DropboxException {
		try {
			folder().delete(path);
		} catch (IOException e) {
			throw new DropboxException(e);
		}
	}

	public Entry copy(String fromPath, String toPath) throws DropboxException {
		LocalCloudFolder folder = folder();
		try {
			File from = folder.fileOrThrow(fromPath);
			if (folder.file(toPath).exists())
				throw new DropboxException("Already there: " + toPath);
			copyTree(folder, from, toPath);
			return entry(toPath, folder.file(toPath));
		} catch (IOException e) {
			throw new DropboxException(e);
		}
	}

	public Entry move(String fromPath, String toPath) throws DropboxException {
		LocalCloudFolder folder = folder();
		synchronized (folder) {
			try {
				File from = folder.fileOrThrow(fromPath);
				File to = folder.file(toPath);
				if (to.exists() || !to.getParentFile().isDirectory() || !from.renameTo(to))
					throw new DropboxException("Can't move " + fromPath + " to " + toPath);
				return entry(toPath, to);
			} catch (IOException e) {
				throw new DropboxException(e);
			}
		}
	}

	private static void copyTree(LocalCloudFolder folder, File from, String toPath) throws IOException {
		if (from.isDirectory()) {
			folder.mkdir(toPath);
			File[] children = from.listFiles();
			if (children != null) {
				for (File child : children)
					copyTree(folder, child, LocalCloudFolder.child(toPath, child.getName()));
			}
		} else {
			folder.write(toPath, from, null);
		}
	}

	private LocalCloudFolder folder() throws DropboxException {
		if (session == null || !session.isLinked())
			throw new DropboxException("The session is not linked to an account");
		NotifyServer.start();
		return LocalCloudFolder.get(SERVICE);
	}

	private static Entry entry(String path, File file) {
		Entry entry = new Entry();
		entry.path = LocalCloudFolder.normalize(path);
		entry.isDir = file.isDirectory();
		entry.bytes = entry.isDir ? 0 : file.length();
		entry.rev = LocalCloudFolder.revision(file);
		entry.isDeleted = false;
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		entry.modified = format.format(file.lastModified());
		return entry;
	}

	private class Upload implements UploadRequest {
		private final String path;
		private final InputStream is;
		private final long length;
		private final boolean overwrite;
		private final ProgressListener listener;
		private volatile boolean aborted;

		Upload(String path, InputStream is, long length, boolean overwrite, ProgressListener listener) {
			this.path = path;
			this.is = is;
			this.length = length;
			this.overwrite = overwrite;
			this.listener = listener;
		}

		@Override
		public Entry upload() throws DropboxException {
			LocalCloudFolder folder = folder();
			try {
				String target = LocalCloudFolder.normalize(path);
				if (!overwrite || folder.file(target).isDirectory())
					target = folder.freePath(target);
				File file = folder.write(target, is, length, new LocalCloudFolder.Progress() {
					@Override
					public void onProgress(long done, long total) throws IOException {
						if (aborted)
							throw new InterruptedIOException("Upload aborted");
						if (listener != null)
							listener.onProgress(done, total);
						if (aborted)
							throw new InterruptedIOException("Upload aborted");
					}
				});
				return entry(target, file);
			} catch (IOException e) {
				throw new DropboxException(e);
			}
		}

		@Override
		public void abort() {
			aborted = true;
		}
	}
}
