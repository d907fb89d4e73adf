package com.seldetor.util.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.v4.util.LruCache;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Bitmap cache in two levels: an LruCache in memory, sized as a share of the heap, and a folder
 * with one PNG file per key, named by the key itself. ThumbFile.getFileThumb and getPageThumb point
 * at these files. There is one cache per folder; findOrCreateCache hands out the same one again.
 * The disk level is used only between initDiskCache and close, and getBitmapFromDiskCache waits
 * for the first initDiskCache.
 */
public class ImageCache {
	private static final String TAG = "ImageCache";
	/**
	 * Memory cache size in kilobytes when setMemCacheSizePercent is not called.
	 */
	private static final int DEFAULT_MEM_CACHE_SIZE = 1024 * 5;
	/**
	 * flush and initDiskCache delete the least recently used files beyond this many bytes.
	 */
	private static final long DEFAULT_DISK_CACHE_SIZE = 1024 * 1024 * 10;

	private static final Map<String, ImageCache> caches = new HashMap<String, ImageCache>();

	private final ImageCacheParams mCacheParams;
	private final boolean mDiskCacheEnabled;
	private final LruCache<String, Bitmap> mMemoryCache;
	private final Object mDiskCacheLock = new Object();
	private boolean mDiskCacheStarting;
	/**
	 * The disk folder while the disk level is open, otherwise null.
	 */
	private File mDiskCacheDir;

	private ImageCache(ImageCacheParams cacheParams, boolean diskCacheEnabled) {
		mCacheParams = cacheParams;
		mDiskCacheEnabled = diskCacheEnabled;
		mDiskCacheStarting = diskCacheEnabled;
		mMemoryCache = new LruCache<String, Bitmap>(cacheParams.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// In kilobytes, like memCacheSize; at least 1 so that every entry counts.
				return Math.max(1, bitmap.getByteCount() / 1024);
			}
		};
	}

	/**
	 * Returns the cache of the folder named in the parameters, creating it on first use. Later
	 * calls for the same folder get the same cache whatever their parameters.
	 *
	 * @param diskCacheEnabled false keeps the cache in memory only
	 */
	public static ImageCache findOrCreateCache(ImageCacheParams cacheParams, boolean diskCacheEnabled) {
		synchronized (caches) {
			String name = cacheParams.diskCacheDir.getPath();
			ImageCache cache = caches.get(name);
			if (cache == null) {
				cache = new ImageCache(cacheParams, diskCacheEnabled);
				caches.put(name, cache);
			}
			return cache;
		}
	}

	/**
	 * Opens the disk level: creates the folder and trims it to its size. Meant for a background
	 * thread.
	 */
	public void initDiskCache() {
		synchronized (mDiskCacheLock) {
			if (mDiskCacheEnabled && mDiskCacheDir == null) {
				File dir = mCacheParams.diskCacheDir;
				if (dir.isDirectory() || dir.mkdirs()) {
					mDiskCacheDir = dir;
					trimDiskCache();
				} else {
					Log.e(TAG, "initDiskCache - cannot create " + dir);
				}
			}
			mDiskCacheStarting = false;
			mDiskCacheLock.notifyAll();
		}
	}

	/**
	 * Adds the bitmap to memory and, while the disk level is open and has no file for the key yet,
	 * to disk.
	 */
	public void addBitmapToCache(String key, Bitmap bitmap) {
		if (key == null || bitmap == null) {
			return;
		}
		if (mMemoryCache.get(key) == null) {
			mMemoryCache.put(key, bitmap);
		}
		synchronized (mDiskCacheLock) {
			if (mDiskCacheDir != null) {
				File file = new File(mDiskCacheDir, key);
				if (!file.exists()) {
					OutputStream out = null;
					boolean written = false;
					try {
						out = new FileOutputStream(file);
						written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					} catch (IOException e) {
						Log.e(TAG, "addBitmapToCache - " + e);
					} finally {
						try {
							if (out != null) {
								out.close();
							}
						} catch (IOException e) {
							written = false;
						}
					}
					// A file that was not written completely is removed, so that it is not taken
					// for a thumbnail.
					if (!written) {
						file.delete();
					}
				}
			}
		}
	}

	public Bitmap getBitmapFromMemCache(String key) {
		if (key == null) {
			return null;
		}
		return mMemoryCache.get(key);
	}

	/**
	 * Reads the key's file. Waits for the first initDiskCache; returns null while the disk level is
	 * closed, when there is no file, or when the file does not decode (it is then deleted).
	 */
	public Bitmap getBitmapFromDiskCache(String key) {
		synchronized (mDiskCacheLock) {
			while (mDiskCacheStarting) {
				try {
					mDiskCacheLock.wait();
				} catch (InterruptedException e) {
				}
			}
			if (mDiskCacheDir == null || key == null) {
				return null;
			}
			File file = new File(mDiskCacheDir, key);
			if (!file.exists()) {
				return null;
			}
			Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
			if (bitmap == null) {
				file.delete();
			} else {
				// The modification time orders the files for trimming.
				file.setLastModified(System.currentTimeMillis());
			}
			return bitmap;
		}
	}

	public void removeImageFromCache(String key) {
		if (key == null) {
			return;
		}
		mMemoryCache.remove(key);
		synchronized (mDiskCacheLock) {
			if (mDiskCacheDir != null) {
				new File(mDiskCacheDir, key).delete();
			}
		}
	}

	/**
	 * Empties the memory cache and deletes the files of the disk level while it is open.
	 */
	public void clearCache() {
		mMemoryCache.evictAll();
		synchronized (mDiskCacheLock) {
			if (mDiskCacheDir != null) {
				File[] files = mDiskCacheDir.listFiles();
				if (files != null) {
					for (File file : files) {
						file.delete();
					}
				}
			}
		}
	}

	/**
	 * Files are written as they are added, so flushing only trims the disk level to its size.
	 */
	public void flush() {
		synchronized (mDiskCacheLock) {
			if (mDiskCacheDir != null) {
				trimDiskCache();
			}
		}
	}

	/**
	 * Flushes and closes the disk level; initDiskCache opens it again. The memory cache stays.
	 */
	public void close() {
		synchronized (mDiskCacheLock) {
			if (mDiskCacheDir != null) {
				trimDiskCache();
				mDiskCacheDir = null;
			}
		}
	}

	/**
	 * Deletes the least recently used files until the folder holds at most diskCacheSize bytes.
	 * Called with mDiskCacheLock held.
	 */
	private void trimDiskCache() {
		File[] files = mDiskCacheDir.listFiles();
		if (files == null) {
			return;
		}
		long size = 0;
		for (File file : files) {
			size += file.length();
		}
		if (size <= mCacheParams.diskCacheSize) {
			return;
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File lhs, File rhs) {
				return Long.compare(lhs.lastModified(), rhs.lastModified());
			}
		});
		for (int i = 0; i < files.length && size > mCacheParams.diskCacheSize; i++) {
			long length = files[i].length();
			if (files[i].delete()) {
				size -= length;
			}
		}
	}

	/**
	 * A hash of the key that is safe as a file name: the MD5 of its UTF-8 bytes as 32 lower-case
	 * hex digits. The same key always gives the same name, so files written in an earlier run are
	 * found again.
	 */
	public static String hashKeyForDisk(String key) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] hash = digest.digest(key.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(hash.length * 2);
			for (byte b : hash) {
				sb.append(Character.forDigit((b >> 4) & 0xf, 16));
				sb.append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			return String.valueOf(key.hashCode());
		}
	}

	/**
	 * The folder uniqueName in the app's external cache folder, or in its internal cache folder
	 * when no external storage is mounted. The folder is created if missing.
	 */
	public static File getExternalCacheDir(Context context, String uniqueName) {
		File cacheDir = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			cacheDir = context.getExternalCacheDir();
		}
		if (cacheDir == null) {
			cacheDir = context.getCacheDir();
		}
		File dir = new File(cacheDir, uniqueName);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * Settings of a cache: its folder, named uniqueName (see getExternalCacheDir), and the sizes of
	 * its two levels.
	 */
	public static class ImageCacheParams {
		public File diskCacheDir;
		/**
		 * In kilobytes.
		 */
		public int memCacheSize = DEFAULT_MEM_CACHE_SIZE;
		public long diskCacheSize = DEFAULT_DISK_CACHE_SIZE;

		public ImageCacheParams(Context context, String uniqueName) {
			diskCacheDir = getExternalCacheDir(context, uniqueName);
		}

		/**
		 * Sets the memory cache to a share of the largest heap, e.g. 0.1f for 10 %.
		 */
		public void setMemCacheSizePercent(float percent) {
			memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		}
	}
}
