/*
 * Sets up process-wide state once when the application starts. onCreate fills static fields of
 * Global (a tablet flag, three decoded annotation bitmaps, directory paths, thumbnail size and
 * date patterns) and hands the application context to several singletons before any activity runs.
 * The order matters: AppPreferences gets its context before initCacheDir, which reads the saved
 * documents directory through it. initFonts unpacks fonts.zip from the assets into the files
 * directory when the font folder needs it. releaseResource undoes only the bitmap part of this
 * setup.
 */
package com.seldetor.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.Log;

import com.seldetor.ad.Foreground;
import com.seldetor.cloud.manager.CManager;
import com.seldetor.cloud.manager.database.CDatabaseManager;
import com.seldetor.config.Global;
import com.seldetor.database.CAMDatabase;
import com.seldetor.form.JsBridge;
import com.seldetor.util.AppPreferences;
import com.seldetor.util.SystemUtils;
import com.seldetor.util.imagecache.FileThumbLoader;
import com.seldetor.util.imagecache.ImageCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.text.Format;
import java.text.SimpleDateFormat;

public class CamelliaApplication extends MultiDexApplication {

	@Override
	public void onCreate() {
		super.onCreate();
		// A device that is not in portrait when the process starts counts as a tablet, so the flag
		// reflects the orientation at launch.
		Global.isTablet = !SystemUtils.isPortrait(getApplicationContext());
		Global.SOUND = BitmapFactory.decodeResource(getResources(), R.drawable.annot_sound_audio);
		Global.STICKY_NOTE = BitmapFactory.decodeResource(getResources(), R.drawable.stickynote);
		Global.THREAD_COMMENT = BitmapFactory.decodeResource(getResources(), R.drawable.annot_comment_small);

		// Must come before initCacheDir on the next line, which reads AppPreferences.INSTANCE.
		AppPreferences.assignContext(getApplicationContext());
		initCacheDir();
		initFonts();
		JsBridge.assignContext(getApplicationContext());
		CAMDatabase.assignContext(getApplicationContext());
		initImageLoader(getApplicationContext());
		FileThumbLoader.INSTANCE.assignContext(getApplicationContext());
		CManager.INSTANCE.assignContext(getApplicationContext());
		CDatabaseManager.assignContext(getApplicationContext());
		com.radaee.pdf.Global.Init(this);
		Foreground.init(this);
	}

	private void initFonts() {
		String outputPath = getFilesDir() + "/";
		Global.FONTS_DIR = outputPath + "fonts/";
		File outputFile = new File(Global.FONTS_DIR);
		File[] listFile = outputFile.listFiles();
		// listFiles returns null when the folder is missing or is not a directory, so the null
		// test also covers those cases. Any of these conditions, or a missing TimesBold.ttf, leads
		// to a full unpack of the archive.
		if (!outputFile.exists() || listFile == null || listFile.length <= 0 || checkFontUpdate(Global.FONTS_DIR))
			SystemUtils.unzipFromAssets(getApplicationContext(), "fonts.zip", outputPath);
	}

	/**
	 * Returns true exactly when the file is absent, so initFonts unpacks again even when the
	 * folder already holds other fonts.
	 */
	private boolean checkFontUpdate(String fontPath) {
		// The fonts need to be unpacked again when TimesBold.ttf is missing
		boolean fontMissing;
		File newFontFile = new File(fontPath, "TimesBold.ttf");
		fontMissing = !newFontFile.exists();
		if (fontMissing)
			return true;
		return false;
	}

	/**
	 * Recycles each bitmap only if it exists and is not already recycled, then nulls all three so
	 * later readers find null instead of a recycled bitmap. A second call only sets null again.
	 */
	public static void releaseResource() {
		if (Global.SOUND != null && !Global.SOUND.isRecycled())
			Global.SOUND.recycle();

		if (Global.STICKY_NOTE != null && !Global.STICKY_NOTE.isRecycled())
			Global.STICKY_NOTE.recycle();

		if (Global.THREAD_COMMENT != null && !Global.THREAD_COMMENT.isRecycled())
			Global.THREAD_COMMENT.recycle();

		Global.SOUND = null;
		Global.STICKY_NOTE = null;
		Global.THREAD_COMMENT = null;
	}

	/**
	 * Sets up the shared ImageLoader. Images are cached in memory and on disk, decoded as RGB_565
	 * (2 bytes per pixel instead of 4 for ARGB_8888) and downsampled by powers of two. Only one
	 * size per image is kept in memory, disk files get MD5 names, and loads run at reduced thread
	 * priority with the newest request served first (LIFO).
	 */
	public void initImageLoader(Context context) {
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).cacheOnDisc(true).build();

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory().discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO).writeDebugLogs().defaultDisplayImageOptions(defaultOptions).build();
		// ImageLoader must be initialised before any display call elsewhere, which is why this
		// runs in onCreate.
		ImageLoader.getInstance().init(config);
	}

	public void initCacheDir() {
		String documentDir = AppPreferences.INSTANCE.getDocumenetDir();
		// A null or empty saved directory falls back to the default.
		if (!TextUtils.isEmpty(documentDir)) {
			Global.DOCUMENTS_DIR = documentDir;
		} else {
			Global.DOCUMENTS_DIR = Global.DOCUEMENTS_DEFAULT_DIR;
		}
		Log.i("documentdir", "Dir: " + Global.DOCUMENTS_DIR);
		// Only the Temps cache folder comes from ImageCache. The subfolder values below are path
		// strings built from it, and nothing here creates them.
		Global.TEMPS_DIR = ImageCache.getExternalCacheDir(getApplicationContext(), "Temps/").getPath();
		Global.TEMPS_DIR_STAMP = Global.TEMPS_DIR + "/Stamp/";
		Global.TEMPS_DIR_STAMP_PDF = Global.TEMPS_DIR_STAMP + "/PDFStamp/";
		Global.TEMPS_DIR_EMAIL = Global.TEMPS_DIR + "/Email/";
		Global.TEMPS_DIR_SOUND = Global.TEMPS_DIR + "/Sound/";
		Global.TEMPS_DIR_AP = Global.TEMPS_DIR + "/AP/";
		Global.TEMPS_DIR_SIGNATURE = Global.TEMPS_DIR + "/Signatures/";
		Global.TEMPS_DIR_DOWNLOAD = Global.TEMPS_DIR + "/Download/";
		Global.PDF_COPY_FILE = Global.TEMPS_DIR + "/tempCopy.pdf";
		Global.PDF_TEMP_COPY_FILE = Global.TEMPS_DIR + "/tempCopyStream";
		
		Global.FILE_THUMB_DIR = ImageCache.getExternalCacheDir(getApplicationContext(), "File Thumb").getPath();
		Global.PAGE_THUMB_DIR = ImageCache.getExternalCacheDir(getApplicationContext(), "Page Thumb").getPath();
		Global.CLOUD_DIR = ImageCache.getExternalCacheDir(getApplicationContext(), "Clouds/").getPath();
		Global.CLOUD_DROPBOX_DIR = Global.CLOUD_DIR + "/Dropbox/";
		Global.CLOUD_BOX_DIR = Global.CLOUD_DIR + "/Box/";
		Global.CLOUD_GOOGLEDRIVER_DIR = Global.CLOUD_DIR + "/GoogleDriver/";
		Global.CLOUD_ONEDRIVE_DIR = Global.CLOUD_DIR + "/OneDrive/";

		Point size = SystemUtils.getScreenSize(getApplicationContext());
		// Takes a little under a third of the screen width. For example, a 1080-pixel-wide screen
		// gives (int)(1080 / 3.2) = 337.
		Global.PAGE_THUMB_SIZE = (int) (size.x / 3.2f);

		Format dateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());
		// The cast relies on the locale's date format being a SimpleDateFormat. DATE_TIME_FORMAT
		// appends a 24-hour time, so the pattern M/d/yyyy becomes M/d/yyyy HH:mm:ss.
		String pattern = ((SimpleDateFormat) dateFormat).toLocalizedPattern();
		Global.DATE_FORMAT = pattern;
		Global.DATE_TIME_FORMAT = pattern + " HH:mm:ss";
	}
}
