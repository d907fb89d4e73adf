/*
 * Holds app-wide settings as static fields: fixed constants for file names, extensions, colours,
 * sizes and service credentials, plus mutable statics (directory paths, date formats, bitmaps,
 * scale, tablet flag) that are null or defaulted here and read by other classes such as
 * CAMAPEngine. Because the mutable paths start null, any code that builds a File from one of them
 * needs the path assigned first.
 */
package com.seldetor.config;

import android.graphics.Bitmap;
import android.os.Environment;

public class Global {
  public static final String APPLICATION_PACKAGE = "PDFMAX";

  public static final boolean FREE_VERSION = false;

  /**
   * Credentials for the cloud storage services are compile-time constants, so every class that
   * uses them reads the same fixed strings.
   */
  public static final String BOX_CLIENT_ID = "YOUR_BOX_CLIENT_ID";
  public static final String BOX_CLIENT_SECRET = "YOUR_BOX_CLIENT_SECRET";

  public static final String DROPBOX_APP_KEY = "YOUR_DROPBOX_APP_KEY";
  public static final String DROPBOX_APP_SECRET = "YOUR_DROPBOX_APP_SECRET";

  public static final int THEME_DARK_COLOR = 0xffffffff;
  public static final int THEME_LIGHT_COLOR = 0xff000000;
  public static final int THEME_LIGHT_OPACITY = 192;
  public static final int THEME_DARK_OPACITY = 256;

  public static final float BITMAP_SCALE_BEST = 1.0f;
  public static final float BITMAP_SCALE_NORMAL = .75f;
  /**
   * Mutable and starts at the normal scale of 0.75; BITMAP_SCALE_BEST at 1.0 is the other scale
   * defined here.
   */
  public static float BITMAP_SCALE = BITMAP_SCALE_NORMAL;

  public static final String BACKUP_FILE_EXTENSION = ".annotated";

  public static boolean CLOSE_RADAEE_PAGE_AFTER_RENDER = true;

  public static final String PDF_FILE_EXTENSION = ".pdf";
  public static final String FILE_THUMB_FOLDER_NAME = "File Thumb";
  public static final int TIME_SAVE_DOCUMENT_FOREGROUND = 10000;
  public static final int FILE_THUMB_SIZE = 150;
  public static int PAGE_THUMB_SIZE = 230;

  /**
   * Not initialised here, so both formats are null until assigned; CONFLIC_DATE_FORMAT is the only
   * fixed date pattern.
   */
  public static String DATE_FORMAT;
  public static String DATE_TIME_FORMAT;
  public static final String CONFLIC_DATE_FORMAT = "yyyy-MM-dd";

  /**
   * Computed once when the class initialises. With external storage at /storage/emulated/0 it
   * becomes /storage/emulated/0/PDFMAX/Documents, so later changes to the storage path are not
   * reflected.
   */
  public static final String DOCUEMENTS_DEFAULT_DIR = Environment.getExternalStorageDirectory()
      .getPath() + "/" + APPLICATION_PACKAGE + "/Documents";
  /**
   * Null until assigned; DOCUEMENTS_DEFAULT_DIR is the computed default.
   */
  public static String DOCUMENTS_DIR;

  public final static int FIT_SCREEN = 10;
  public final static int FIT_WIDTH = 2;

  public static String CLOUD_DIR;
  public static String CLOUD_GOOGLEDRIVER_DIR;
  public static String CLOUD_DROPBOX_DIR;
  public static String CLOUD_ONEDRIVE_DIR;
  public static String CLOUD_BOX_DIR;
  public static String FILE_THUMB_DIR;
  public static final String PAGE_THUMB_FOLDER_NAME = "Page Thumb";
  public static String PAGE_THUMB_DIR;
  public static String TEMPS_DIR;
  public static String TEMPS_DIR_DOWNLOAD;
  public static String TEMPS_DIR_STAMP;
  public static String TEMPS_DIR_STAMP_PDF;
  public static String TEMPS_DIR_SIGNATURE;
  public static String PDF_COPY_FILE;
  public static String PDF_TEMP_COPY_FILE;
  public static String TEMPS_DIR_EMAIL;
  public static String TEMPS_DIR_SOUND;
  /**
   * CAMAPEngine's static initialiser builds a File from this value, so it must hold a path before
   * that class is first used, because new File(null) throws NullPointerException.
   */
  public static String TEMPS_DIR_AP;

  // Google Drive client ID and client secret
  public static final String GOOGLEDRIVE_CLIENT_ID = "YOUR_GOOGLEDRIVE_CLIENT_ID";
  public static final String GOOGLEDRIVE_CLIENT_SECRET = "YOUR_GOOGLEDRIVE_CLIENT_SECRET";

  public static final String ONEDRIVE_KEY = "YOUR_ONEDRIVE_KEY";

  /**
   * Shared bitmaps left null here; nothing in this class creates or recycles them.
   */
  public static Bitmap SOUND;
  public static Bitmap STICKY_NOTE;
  public static Bitmap THREAD_COMMENT;
  public static String FONTS_DIR;

  /**
   * Packed ARGB ints whose alpha byte is 0xff, meaning fully opaque.
   */
  public static final int DEFAULT_COLOR_HIGHLIGHT = 0xfffdee8c;
  public static final int DEFAULT_COLOR_RECT_BORDER = 0xff104e8b;
  public static final int DEFAULT_COLOR_TEXT_MARKUP = 0xffff0000;
  public static boolean isTablet = false;

  /**
   * File names of template PDFs; every portrait template except the blank document has a matching
   * landscape name.
   */
  public static final String PDF_MUSICAL_FILE_NAME = "musical-paper-w.pdf";
  public static final String PDF_MUSICAL_LANSCAPE_FILE_NAME = "musical-paper-landscape-w.pdf";
  public static final String PDF_BLANK_FILE_NAME = "Document.pdf";
  public static final String PDF_SQUARED_FILE_NAME = "squared-paper-w.pdf";
  public static final String PDF_SQUARED_LANSCAPE_FILE_NAME = "squared-paper-landscape-w.pdf";
  public static final String PDF_RULED_FILE_NAME = "ruled-paper-w.pdf";
  public static final String PDF_RULED_LANSCAPE_FILE_NAME = "ruled-paper-landscape-w.pdf";
}
