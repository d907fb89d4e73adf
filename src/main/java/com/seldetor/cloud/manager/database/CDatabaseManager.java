/*
 * Keeps a local SQLite cache of cloud file listings, with one table per storage service and the
 * same twelve columns in each. The static assignContext must run first: it sets the database
 * folder, builds the helper, creates the tables on first run and opens the file. Every other
 * method maps the service type to its table with getTableName, runs one query, insert, update or
 * delete through the helper, and copies rows into CFileItem objects by column name. Rows form a
 * tree in which a row's ParentID holds its parent's FileID and top-level rows have ParentID "/";
 * getFilePath, deleteFileWithChild and updateChildParentId rely on this. A SyncStatus of 1 marks a
 * row as deleted without removing it, and listing and search queries can filter such rows out.
 */
package com.seldetor.cloud.manager.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.seldetor.cloud.manager.CManager;
import com.seldetor.cloud.manager.CManager.CServiceType;
import com.seldetor.cloud.manager.CUtils;
import com.seldetor.model.CFileItem;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * INSTANCE is the only instance, and every instance method uses mDatabaseHelper, so calling one
 * before assignContext has set the helper throws NullPointerException.
 */
public enum CDatabaseManager {
	INSTANCE;

	/**
	 * Empty until assignContext fills it in; the helper's constructor and openDataBase both build
	 * the file path from DB_PATH plus DB_NAME.
	 */
	private static String DB_PATH = "";
	private static String DB_NAME = "cloud_service.db";
	private DatabaseHelper mDatabaseHelper;

	public static final String TABLE_DROPBOX = "CloudDropbox";
	public static final String TABLE_GOOGLEDRIVE = "CloudGoogleDrive";
	public static final String TABLE_ONEDRIVE = "CloudOneDrive";
	public static final String TABLE_BOX = "CloudBox";
	/**
	 * Local key assigned by SQLite; deleteFile, markDeleteFiles and the update methods match on
	 * it, while lookups such as getFileByID match on FileID, the service's own identifier.
	 */
	public static final String COLUMN_ID = "ID";
	public static final String COLUMN_IS_DIRECTORY = "IsDirectory";
	public static final String COLUMN_BYTES = "Bytes";
	public static final String COLUMN_NAME = "Name";
	public static final String COLUMN_DOWNLOAD_PATH = "DownLoadPath";
	/**
	 * Holds the FileID of the parent folder, or "/" for a top-level row, which is where
	 * getFilePath stops climbing.
	 */
	public static final String COLUMN_PARENT_ID = "ParentID";
	public static final String COLUMN_FILE_ID = "FileID";
	public static final String COLUMN_DATA = "Data";
	public static final String COLUMN_SYNC_DATE = "SyncDate";
	public static final String COLUMN_REVISION = "Revision";
	public static final String COLUMN_MODIFIED = "Modified";
	/**
	 * Value 1 means soft-deleted, as set by markDeleteFiles and excluded by searchFileByName and
	 * by getListFileByParent when includeDeleteFile is false; getListFileByStatus gives value 2
	 * its own ordering.
	 */
	public static final String COLUMN_SYNC_STATUS = "SyncStatus";

	/**
	 * Checked exceptions raised while creating or opening are only printed, so the method returns
	 * normally and the helper stays assigned even when the open step failed.
	 */
	public static void assignContext(Context mContext) {
		// Must come before the DatabaseHelper constructor, which joins DB_PATH and DB_NAME into
		// the file path.
		// The app's own databases folder (/data/data/<package>/databases/ on a device).
		DB_PATH = mContext.getDatabasePath(DB_NAME).getParent() + "/";
		// mkdirs creates the folder and any missing parents so that the database file can be
		// written on first run; an existing folder is left as it is.
		File file = new File(DB_PATH);
		if (!file.exists()) {
			file.mkdirs();
		}
		INSTANCE.mDatabaseHelper = new DatabaseHelper(mContext);
		try {
			// The order matters: createDataBase lets SQLiteOpenHelper create the file and call
			// onCreate to build the four tables, and only then does openDataBase open the finished
			// file directly.
			INSTANCE.mDatabaseHelper.createDataBase();
			INSTANCE.mDatabaseHelper.openDataBase();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SQLException sqle) {
			sqle.printStackTrace();
		}
	}

	/**
	 * A delete with no WHERE clause removes every row of this service's table; the table itself
	 * and the other services' tables are kept.
	 */
	public void clearData(final CServiceType cType) {
		final String TABLE_NAME = getTableName(cType);

		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		db.delete(TABLE_NAME, null, null);
	}

	/**
	 * Looks up by the service's FileID, not by the local ID column. The match is exact; only
	 * Dropbox paths match ASCII letters case-insensitively (its delta feed gives deleted paths
	 * lower-cased). Returns only the first matching row, or null when none match.
	 */
	public CFileItem getFileByID(final CServiceType cType, String fileID) {
		final String COLUMNS[] = { COLUMN_ID, COLUMN_IS_DIRECTORY, COLUMN_BYTES,
					               COLUMN_NAME, COLUMN_DOWNLOAD_PATH, COLUMN_PARENT_ID,
					               COLUMN_FILE_ID, COLUMN_DATA, COLUMN_SYNC_DATE,
					               COLUMN_REVISION, COLUMN_MODIFIED, COLUMN_SYNC_STATUS };

		final String SELECTION = COLUMN_FILE_ID + (cType == CServiceType.DROPBOX ? " = ? COLLATE NOCASE" : " = ?");
		final String[] SELECTION_ARGS = {fileID};
		final String TABLE_NAME = getTableName(cType);
		
		CFileItem cFileItem = null;

		SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
		// A null projection returns every column, and COLUMNS only supplies the names for
		// getColumnIndex, so each field is read by name and the column order in the table does not
		// matter.
		Cursor results = db.query(TABLE_NAME,
								  null,
								  SELECTION, 
								  SELECTION_ARGS, 
								  null, 
								  null, 
								  null);
		
		if (results.moveToFirst()) {
			cFileItem = new CFileItem();
			
			cFileItem.setId(results.getInt(results.getColumnIndex(COLUMNS[0])));
			// IsDirectory is stored as an integer; searchFileByName treats 0 as a file.
			cFileItem.setIsDirectory(results.getInt(results.getColumnIndex(COLUMNS[1])));
			cFileItem.setBytes(results.getLong(results.getColumnIndex(COLUMNS[2])));
			cFileItem.setName(results.getString(results.getColumnIndex(COLUMNS[3])));
			cFileItem.setDownloadPath(results.getString(results.getColumnIndex(COLUMNS[4])));
			cFileItem.setParentID(results.getString(results.getColumnIndex(COLUMNS[5])));
			cFileItem.setFileID(results.getString(results.getColumnIndex(COLUMNS[6])));
			cFileItem.setData(results.getString(results.getColumnIndex(COLUMNS[7])));
			cFileItem.setSyncDate(results.getLong(results.getColumnIndex(COLUMNS[8])));
			cFileItem.setRevision(results.getString(results.getColumnIndex(COLUMNS[9])));
			cFileItem.setModified(results.getLong(results.getColumnIndex(COLUMNS[10])));
			cFileItem.setSyncStatus(results.getInt(results.getColumnIndex(COLUMNS[11])));

		}
		// The cursor is closed before returning; the item holds values already copied out of it.
		results.close();
		return cFileItem;
	}
	
	/**
	 * Returns the first row with the same ParentID and Name, or null. Both arguments go through
	 * LIKE, so ASCII letter case is ignored and % and _ act as wildcards.
	 */
	public CFileItem getDuplicateFile(final CServiceType cType, String parrentID, String fileName) {
		final String COLUMNS[] = { COLUMN_ID, COLUMN_IS_DIRECTORY, COLUMN_BYTES,
					               COLUMN_NAME, COLUMN_DOWNLOAD_PATH, COLUMN_PARENT_ID,
					               COLUMN_FILE_ID, COLUMN_DATA, COLUMN_SYNC_DATE,
					               COLUMN_REVISION, COLUMN_MODIFIED, COLUMN_SYNC_STATUS };

		final String SELECTION = COLUMN_PARENT_ID + " LIKE ? AND " + COLUMN_NAME + " LIKE ?";
		final String[] SELECTION_ARGS = {parrentID, fileName};
		final String TABLE_NAME = getTableName(cType);
		
		CFileItem cFileItem = null;

		SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
		Cursor results = db.query(TABLE_NAME,
								  null,
								  SELECTION, 
								  SELECTION_ARGS, 
								  null, 
								  null, 
								  null);
		
		if (results.moveToFirst()) {
			cFileItem = new CFileItem();
			
			cFileItem.setId(results.getInt(results.getColumnIndex(COLUMNS[0])));
			cFileItem.setIsDirectory(results.getInt(results.getColumnIndex(COLUMNS[1])));
			cFileItem.setBytes(results.getLong(results.getColumnIndex(COLUMNS[2])));
			cFileItem.setName(results.getString(results.getColumnIndex(COLUMNS[3])));
			cFileItem.setDownloadPath(results.getString(results.getColumnIndex(COLUMNS[4])));
			cFileItem.setParentID(results.getString(results.getColumnIndex(COLUMNS[5])));
			cFileItem.setFileID(results.getString(results.getColumnIndex(COLUMNS[6])));
			cFileItem.setData(results.getString(results.getColumnIndex(COLUMNS[7])));
			cFileItem.setSyncDate(results.getLong(results.getColumnIndex(COLUMNS[8])));
			cFileItem.setRevision(results.getString(results.getColumnIndex(COLUMNS[9])));
			cFileItem.setModified(results.getLong(results.getColumnIndex(COLUMNS[10])));
			cFileItem.setSyncStatus(results.getInt(results.getColumnIndex(COLUMNS[11])));

		}
		results.close();
		return cFileItem;
	}
	
	public long addNewFile(final CServiceType cType, CFileItem cFileItem) {
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		
		final String TABLE_NAME = getTableName(cType);
		ContentValues cv = new ContentValues();

		cv.put(COLUMN_IS_DIRECTORY, cFileItem.getIsDirectory());
		cv.put(COLUMN_BYTES, cFileItem.getBytes());
		cv.put(COLUMN_NAME, cFileItem.getName());
		cv.put(COLUMN_DOWNLOAD_PATH, cFileItem.getDownloadPath());
		cv.put(COLUMN_PARENT_ID, cFileItem.getParentID());
		cv.put(COLUMN_FILE_ID, cFileItem.getFileID());
		cv.put(COLUMN_DATA, cFileItem.getData());
		cv.put(COLUMN_SYNC_DATE, cFileItem.getSyncDate());
		cv.put(COLUMN_REVISION, cFileItem.getRevision());
		cv.put(COLUMN_MODIFIED, cFileItem.getModified());
		cv.put(COLUMN_SYNC_STATUS, cFileItem.getSyncStatus());

		// No Id is put into the values, so SQLite assigns the next AUTOINCREMENT key and insert
		// returns that row id, or -1 if the insert fails. FileID has no uniqueness constraint, so
		// inserting the same FileID twice gives two rows, and lookups then return only the first.
		return db.insert(TABLE_NAME, null, cv);
	}
	
	/**
	 * Matches on the local ID only and returns the number of rows removed, which is 0 when that ID
	 * is absent; child rows are not touched.
	 */
	public int deleteFile(final CServiceType cType, final CFileItem cFileItem) {
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		
		final String TABLE_NAME = getTableName(cType);
		final String WHERE_CLAUSE = COLUMN_ID + " = ?";
		final String WHERE_ARGS[] = {String.valueOf(cFileItem.getId())};

		return db.delete(TABLE_NAME, WHERE_CLAUSE, WHERE_ARGS);
	}
	
	public int deleteFileWithChild(final CServiceType cType, final CFileItem cFileItem) {
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

		final String TABLE_NAME = getTableName(cType);
		// Removes the row itself plus its direct children, found through ParentID equal to its
		// FileID. For a folder with ID 5 and FileID "F", rows with ParentID "F" go, but rows under
		// those children remain.
		final String WHERE_CLAUSE = COLUMN_ID + " = ? OR " + COLUMN_PARENT_ID + " = ?";
		final String WHERE_ARGS[] = {String.valueOf(cFileItem.getId()), cFileItem.getFileID()};

		return db.delete(TABLE_NAME, WHERE_CLAUSE, WHERE_ARGS);
	}
	
	/**
	 * Soft-deletes each item by setting SyncStatus to 1, with one UPDATE per item matched by local
	 * ID; an empty list does nothing. The rows stay in the table and getListFileByStatus with
	 * status 1 still returns them.
	 */
	public void markDeleteFiles(final CServiceType cType, List<CFileItem> listFile) {
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		
		final String TABLE_NAME = getTableName(cType);
		
		for (CFileItem cFileItem : listFile) {
			String WHERE_CLAUSE = COLUMN_ID + " = ?";
			String WHERE_ARGS[] = {String.valueOf(cFileItem.getId())};
			
			ContentValues cv = new ContentValues();
			cv.put(COLUMN_SYNC_STATUS, 1);

			db.update(TABLE_NAME, cv, WHERE_CLAUSE, WHERE_ARGS);
		}
	}
	
	public void markDeleteFiles(final CServiceType cType, CFileItem cFileItem) {
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		
		final String TABLE_NAME = getTableName(cType);
		String WHERE_CLAUSE = COLUMN_ID + " = ?";
		String WHERE_ARGS[] = {String.valueOf(cFileItem.getId())};
		
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_SYNC_STATUS, 1);

		db.update(TABLE_NAME, cv, WHERE_CLAUSE, WHERE_ARGS);
	}
	
	
	/**
	 * Overwrites every column except ID with the item's values, matched by the item's Id, so the
	 * item must carry the Id read from this table. It returns true only when at least one row
	 * changed.
	 */
	public boolean updateFileData(final CServiceType cType, CFileItem cFileItem) {
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		
		final String TABLE_NAME = getTableName(cType);
		ContentValues cv = new ContentValues();

		cv.put(COLUMN_IS_DIRECTORY, cFileItem.getIsDirectory());
		cv.put(COLUMN_BYTES, cFileItem.getBytes());
		cv.put(COLUMN_NAME, cFileItem.getName());
		cv.put(COLUMN_DOWNLOAD_PATH, cFileItem.getDownloadPath());
		cv.put(COLUMN_PARENT_ID, cFileItem.getParentID());
		cv.put(COLUMN_FILE_ID, cFileItem.getFileID());
		cv.put(COLUMN_DATA, cFileItem.getData());
		cv.put(COLUMN_SYNC_DATE, cFileItem.getSyncDate());
		cv.put(COLUMN_REVISION, cFileItem.getRevision());
		cv.put(COLUMN_MODIFIED, cFileItem.getModified());
		cv.put(COLUMN_SYNC_STATUS, cFileItem.getSyncStatus());

		
		final String WHERE_CLAUSE = COLUMN_ID + " = ?";
		final String WHERE_ARGS[] = {String.valueOf(cFileItem.getId())};
		
		int result = db.update(TABLE_NAME, cv, WHERE_CLAUSE, WHERE_ARGS);
		if (result <= 0) {
			return false;
		}
		else {
			return true;	
		}
	}
	
	/**
	 * Changes only DownloadPath and leaves the other columns as stored; the result means the same
	 * as in updateFileData.
	 */
	public boolean updateFileDownloadPath(final CServiceType cType, CFileItem cFileItem) {
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		
		final String TABLE_NAME = getTableName(cType);
		ContentValues cv = new ContentValues();

		cv.put(COLUMN_DOWNLOAD_PATH, cFileItem.getDownloadPath());
		
		final String WHERE_CLAUSE = COLUMN_ID + " = ?";
		final String WHERE_ARGS[] = {String.valueOf(cFileItem.getId())};
		
		int result = db.update(TABLE_NAME, cv, WHERE_CLAUSE, WHERE_ARGS);
		if (result <= 0) {
			return false;
		}
		else {
			return true;	
		}
	}
	
	/**
	 * Returns every row, including soft-deleted ones, in whatever order SQLite yields without an
	 * ORDER BY; an empty table gives an empty list.
	 */
	public ArrayList<CFileItem> getAllFile(final CServiceType cType) {
		final String TABLE_NAME = getTableName(cType);
		final String COLUMNS[] = { COLUMN_ID, COLUMN_IS_DIRECTORY, COLUMN_BYTES,
                                   COLUMN_NAME, COLUMN_DOWNLOAD_PATH, COLUMN_PARENT_ID,
                                   COLUMN_FILE_ID, COLUMN_DATA, COLUMN_SYNC_DATE,
                                   COLUMN_REVISION, COLUMN_MODIFIED, COLUMN_SYNC_STATUS };

		ArrayList<CFileItem> listFiles = new ArrayList<CFileItem>();
		
		SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
		Cursor results = db.query(TABLE_NAME,
								  null, 
								  null, 
								  null, 
								  null, 
								  null, 
								  null);

		while (results.moveToNext()) {
			CFileItem cFileItem = new CFileItem();
			cFileItem.setId(results.getInt(results.getColumnIndex(COLUMNS[0])));
			cFileItem.setIsDirectory(results.getInt(results.getColumnIndex(COLUMNS[1])));
			cFileItem.setBytes(results.getLong(results.getColumnIndex(COLUMNS[2])));
			cFileItem.setName(results.getString(results.getColumnIndex(COLUMNS[3])));
			cFileItem.setDownloadPath(results.getString(results.getColumnIndex(COLUMNS[4])));
			cFileItem.setParentID(results.getString(results.getColumnIndex(COLUMNS[5])));
			cFileItem.setFileID(results.getString(results.getColumnIndex(COLUMNS[6])));
			cFileItem.setData(results.getString(results.getColumnIndex(COLUMNS[7])));
			cFileItem.setSyncDate(results.getLong(results.getColumnIndex(COLUMNS[8])));
			cFileItem.setRevision(results.getString(results.getColumnIndex(COLUMNS[9])));
			cFileItem.setModified(results.getLong(results.getColumnIndex(COLUMNS[10])));
			cFileItem.setSyncStatus(results.getInt(results.getColumnIndex(COLUMNS[11])));
			listFiles.add(cFileItem);
		}
		results.close();
		
		return listFiles;
	}
	
	public ArrayList<CFileItem> searchFileByName(final CServiceType cType, String key) {
		final String TABLE_NAME = getTableName(cType);
		final String COLUMNS[] = { COLUMN_ID, COLUMN_IS_DIRECTORY, COLUMN_BYTES,
								   COLUMN_NAME, COLUMN_DOWNLOAD_PATH, COLUMN_PARENT_ID,
								   COLUMN_FILE_ID, COLUMN_DATA, COLUMN_SYNC_DATE,
								   COLUMN_REVISION, COLUMN_MODIFIED, COLUMN_SYNC_STATUS };

		ArrayList<CFileItem> listFiles = new ArrayList<CFileItem>();
		
		// Only files (IsDirectory 0) that are not soft-deleted match; rows whose Name is NULL
		// never satisfy LIKE.
		final String SELECTION = COLUMN_NAME + " LIKE ? AND " + COLUMN_SYNC_STATUS + " != 1" + 
				" AND " + COLUMN_IS_DIRECTORY + " = 0";
		// The key is wrapped in %, so this is a substring match that ignores ASCII case: "rep"
		// finds "Report.pdf". An empty key matches every name, and % or _ inside the key act as
		// wildcards.
		final String[] SELECTION_ARGS = {"%" + key + "%"};
		
		SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
		// SQLite sorts by Name with its default BINARY collation, so uppercase letters sort before
		// lowercase ones, for example "Zeta" before "alpha".
		Cursor results = db.query(TABLE_NAME,
								  null, 
								  SELECTION, 
								  SELECTION_ARGS, 
								  null, 
								  null, 
								  COLUMN_NAME + " ASC");

		while (results.moveToNext()) {
			CFileItem cFileItem = new CFileItem();
			cFileItem.setId(results.getInt(results.getColumnIndex(COLUMNS[0])));
			cFileItem.setIsDirectory(results.getInt(results.getColumnIndex(COLUMNS[1])));
			cFileItem.setBytes(results.getLong(results.getColumnIndex(COLUMNS[2])));
			cFileItem.setName(results.getString(results.getColumnIndex(COLUMNS[3])));
			cFileItem.setDownloadPath(results.getString(results.getColumnIndex(COLUMNS[4])));
			cFileItem.setParentID(results.getString(results.getColumnIndex(COLUMNS[5])));
			cFileItem.setFileID(results.getString(results.getColumnIndex(COLUMNS[6])));
			cFileItem.setData(results.getString(results.getColumnIndex(COLUMNS[7])));
			cFileItem.setSyncDate(results.getLong(results.getColumnIndex(COLUMNS[8])));
			cFileItem.setRevision(results.getString(results.getColumnIndex(COLUMNS[9])));
			cFileItem.setModified(results.getLong(results.getColumnIndex(COLUMNS[10])));
			cFileItem.setSyncStatus(results.getInt(results.getColumnIndex(COLUMNS[11])));
			listFiles.add(cFileItem);
		}
		results.close();
		
		return listFiles;
	}
	
	/**
	 * Fetches the rows with an exact SyncStatus value and then reorders them in memory with the
	 * comparator below.
	 */
	public ArrayList<CFileItem> getListFileByStatus(final CServiceType cType, final int status) {
		final String TABLE_NAME = getTableName(cType);
		final String COLUMNS[] = { COLUMN_ID, COLUMN_IS_DIRECTORY, COLUMN_BYTES,
                                   COLUMN_NAME, COLUMN_DOWNLOAD_PATH, COLUMN_PARENT_ID,
                                   COLUMN_FILE_ID, COLUMN_DATA, COLUMN_SYNC_DATE,
                                   COLUMN_REVISION, COLUMN_MODIFIED, COLUMN_SYNC_STATUS };

		ArrayList<CFileItem> listFiles = new ArrayList<CFileItem>();
		
		final String SELECTION = COLUMN_SYNC_STATUS + " = ?";
		final String[] SELECTION_ARGS = {String.valueOf(status)};
		
		SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
		Cursor results = db.query(TABLE_NAME,
								  null, 
								  SELECTION, 
								  SELECTION_ARGS, 
								  null, 
								  null, 
								  null);

		while (results.moveToNext()) {
			CFileItem cFileItem = new CFileItem();
			cFileItem.setId(results.getInt(results.getColumnIndex(COLUMNS[0])));
			cFileItem.setIsDirectory(results.getInt(results.getColumnIndex(COLUMNS[1])));
			cFileItem.setBytes(results.getLong(results.getColumnIndex(COLUMNS[2])));
			cFileItem.setName(results.getString(results.getColumnIndex(COLUMNS[3])));
			cFileItem.setDownloadPath(results.getString(results.getColumnIndex(COLUMNS[4])));
			cFileItem.setParentID(results.getString(results.getColumnIndex(COLUMNS[5])));
			cFileItem.setFileID(results.getString(results.getColumnIndex(COLUMNS[6])));
			cFileItem.setData(results.getString(results.getColumnIndex(COLUMNS[7])));
			cFileItem.setSyncDate(results.getLong(results.getColumnIndex(COLUMNS[8])));
			cFileItem.setRevision(results.getString(results.getColumnIndex(COLUMNS[9])));
			cFileItem.setModified(results.getLong(results.getColumnIndex(COLUMNS[10])));
			cFileItem.setSyncStatus(results.getInt(results.getColumnIndex(COLUMNS[11])));
			listFiles.add(cFileItem);
		}
		results.close();
		
		// For status 2, folders come before files and folders are ordered by the length of the
		// string that CManager.getCurrentPath returns for each FileID, shortest first, so "/a"
		// (length 2) comes before "/a/b" (length 4). For any other status, folders simply come
		// before files. Collections.sort is stable, so items that compare as 0 keep the order the
		// query returned.
		Collections.sort(listFiles, new Comparator<CFileItem>() {

			@Override
			public int compare(CFileItem e1, CFileItem e2) {
				int output = -1;
				if (status == 2) {
					if (e1.isDirectory() && e2.isDirectory()) {
						// getCurrentPath is called twice on every comparison between two folders,
						// so the number of calls grows with the sort's comparison count.
						String e1Path = CManager.INSTANCE.getCurrentPath(cType, e1.getFileID());
						String e2Path = CManager.INSTANCE.getCurrentPath(cType, e2.getFileID());
						output = e1Path.length() - e2Path.length();
					}
					else if (e1.isDirectory() && !e2.isDirectory()) {
						output = -1;
					}
					else if (!e1.isDirectory() && e2.isDirectory()) {
						output = 1;
					}
					else {
						output = 0;
					}
				}
				else {
					if (e1.isDirectory() && !e2.isDirectory()) {
						output = -1;
					}
					else if (!e1.isDirectory() && e2.isDirectory()) {
						output = 1;
					}
					else {
						output = 0;
					}
				}
				
				return output;	
			}
		});
		
		return listFiles;
	}
	
	/**
	 * Moves the direct children of a folder to a new ParentID. Uses = rather than LIKE, so this
	 * match is exact and case-sensitive, unlike getListFileByParent and getDuplicateFile.
	 */
	public void updateChildParentId(CServiceType cType, String oldParentID, String newParentID) {
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		
		final String TABLE_NAME = getTableName(cType);
		String WHERE_CLAUSE = COLUMN_PARENT_ID + " = ?";
		String WHERE_ARGS[] = {oldParentID};
		
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_PARENT_ID, newParentID);

		db.update(TABLE_NAME, cv, WHERE_CLAUSE, WHERE_ARGS);
	}

	public ArrayList<CFileItem> getListFileByParent(final CServiceType cType,
													String parentID, 
													boolean includeDeleteFile) {
		final String TABLE_NAME = getTableName(cType);
		final String COLUMNS[] = { COLUMN_ID, COLUMN_IS_DIRECTORY, COLUMN_BYTES,
                                   COLUMN_NAME, COLUMN_DOWNLOAD_PATH, COLUMN_PARENT_ID,
                                   COLUMN_FILE_ID, COLUMN_DATA, COLUMN_SYNC_DATE,
                                   COLUMN_REVISION, COLUMN_MODIFIED, COLUMN_SYNC_STATUS };

		ArrayList<CFileItem> listFiles = new ArrayList<CFileItem>();
		
		String SELECTION;
		String[] SELECTION_ARGS;
		// When includeDeleteFile is true, soft-deleted rows are returned too; otherwise SyncStatus
		// 1 is filtered out. In both cases the parent ID is first passed through
		// CUtils.validateParentID.
		if (includeDeleteFile) {
			// LIKE makes the parent match ignore ASCII case and treats % or _ as wildcards, unlike
			// the exact match in updateChildParentId.
			SELECTION = COLUMN_PARENT_ID + " LIKE ?";
			SELECTION_ARGS = new String[] {CUtils.validateParentID(cType, parentID)};
		}
		else {
			SELECTION = COLUMN_PARENT_ID + " LIKE ? AND " + COLUMN_SYNC_STATUS + " != ?";
			SELECTION_ARGS = new String[] {CUtils.validateParentID(cType, parentID), String.valueOf(1)};
		}

		SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
		// The SQL ORDER BY Name is replaced by the in-memory sort below, which places folders
		// first and then ignores case.
		Cursor results = db.query(TABLE_NAME,
								  null, 
								  SELECTION, 
								  SELECTION_ARGS, 
								  null, 
								  null, 
								  COLUMN_NAME);

		while (results.moveToNext()) {
			CFileItem cFileItem = new CFileItem();
			cFileItem.setId(results.getInt(results.getColumnIndex(COLUMNS[0])));
			cFileItem.setIsDirectory(results.getInt(results.getColumnIndex(COLUMNS[1])));
			cFileItem.setBytes(results.getLong(results.getColumnIndex(COLUMNS[2])));
			cFileItem.setName(results.getString(results.getColumnIndex(COLUMNS[3])));
			cFileItem.setDownloadPath(results.getString(results.getColumnIndex(COLUMNS[4])));
			cFileItem.setParentID(results.getString(results.getColumnIndex(COLUMNS[5])));
			cFileItem.setFileID(results.getString(results.getColumnIndex(COLUMNS[6])));
			cFileItem.setData(results.getString(results.getColumnIndex(COLUMNS[7])));
			cFileItem.setSyncDate(results.getLong(results.getColumnIndex(COLUMNS[8])));
			cFileItem.setRevision(results.getString(results.getColumnIndex(COLUMNS[9])));
			cFileItem.setModified(results.getLong(results.getColumnIndex(COLUMNS[10])));
			cFileItem.setSyncStatus(results.getInt(results.getColumnIndex(COLUMNS[11])));
			listFiles.add(cFileItem);
		}
		results.close();
		
		// Folders come before files, and within each group names are compared with
		// compareToIgnoreCase, so "a" comes before "B" even though SQLite's binary ordering
		// returned "B" first. Every row needs a non-null Name here, or compareToIgnoreCase throws
		// NullPointerException.
		Collections.sort(listFiles, new Comparator<CFileItem>() {

			@Override
			public int compare(CFileItem e1, CFileItem e2) {
				
				int output;
				if (e1.isDirectory() && !e2.isDirectory()) {
					output = -1;
				}
				else if (!e1.isDirectory() && e2.isDirectory()) {
					output = 1;
				}
				else if (e1.isDirectory() && e2.isDirectory()
						|| (!e1.isDirectory() && !e2.isDirectory())) {
					output = e1.getName().compareToIgnoreCase(e2.getName());
				}
				else {
					output = 0;
				}

				return output;	
			}
		});
		
		
		return listFiles;
	}
	
	public CFileItem getFileItemByFileData(CServiceType cType, String fileDataPath) {
		final String COLUMNS[] = { COLUMN_ID, COLUMN_IS_DIRECTORY, COLUMN_BYTES,
                                   COLUMN_NAME, COLUMN_DOWNLOAD_PATH, COLUMN_PARENT_ID,
                                   COLUMN_FILE_ID, COLUMN_DATA, COLUMN_SYNC_DATE,
                                   COLUMN_REVISION, COLUMN_MODIFIED, COLUMN_SYNC_STATUS };

		// Matches the Data column through LIKE, so ASCII case is ignored and % or _ in the
		// argument act as wildcards; only the first matching row is returned, or null when none
		// match.
		final String SELECTION = COLUMN_DATA + " LIKE ?";
		final String[] SELECTION_ARGS = {fileDataPath};
		final String TABLE_NAME = getTableName(cType);
		
		CFileItem cFileItem = null;

		SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
		Cursor results = db.query(TABLE_NAME,
								  null,
								  SELECTION, 
								  SELECTION_ARGS, 
								  null, 
								  null, 
								  null);
		
		if (results.moveToFirst()) {
			cFileItem = new CFileItem();
			
			cFileItem.setId(results.getInt(results.getColumnIndex(COLUMNS[0])));
			cFileItem.setIsDirectory(results.getInt(results.getColumnIndex(COLUMNS[1])));
			cFileItem.setBytes(results.getLong(results.getColumnIndex(COLUMNS[2])));
			cFileItem.setName(results.getString(results.getColumnIndex(COLUMNS[3])));
			cFileItem.setDownloadPath(results.getString(results.getColumnIndex(COLUMNS[4])));
			cFileItem.setParentID(results.getString(results.getColumnIndex(COLUMNS[5])));
			cFileItem.setFileID(results.getString(results.getColumnIndex(COLUMNS[6])));
			cFileItem.setData(results.getString(results.getColumnIndex(COLUMNS[7])));
			cFileItem.setSyncDate(results.getLong(results.getColumnIndex(COLUMNS[8])));
			cFileItem.setRevision(results.getString(results.getColumnIndex(COLUMNS[9])));
			cFileItem.setModified(results.getLong(results.getColumnIndex(COLUMNS[10])));
			cFileItem.setSyncStatus(results.getInt(results.getColumnIndex(COLUMNS[11])));

		}
		results.close();
		return cFileItem;
	}
	
	/**
	 * Strips one trailing slash and then looks for a row whose FileID equals the path, using the
	 * same case rule as getFileByID. For "/a/b/", the lookup uses "/a/b" and returns that row's
	 * ParentID; when no row matches, the result is "/".
	 */
	public String getParentPath(final CServiceType cType, String currentPath) {
		if (currentPath.endsWith("/")) {
			currentPath = currentPath.substring(0, currentPath.length() - 1);
		}
		String canonParentPath = "/";

		final String TABLE_NAME = getTableName(cType);
		final String COLUMNS[] = { COLUMN_PARENT_ID };
		final String SELECTION = COLUMN_FILE_ID + (cType == CServiceType.DROPBOX ? " = ? COLLATE NOCASE" : " = ?");
		final String[] SELECTION_ARGS = {currentPath};
		
		SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
		Cursor results = db.query(TABLE_NAME, null, SELECTION, SELECTION_ARGS, null, null, null);
		if (results.moveToFirst()) {
			// Only ParentID is read from the full row; if that column is NULL, getString returns
			// null, and so does this method.
			canonParentPath = results.getString(results.getColumnIndex(COLUMNS[0]));
		}
		results.close();		
		
		return canonParentPath;
	}
	
	/**
	 * Climbs from the given row through getFileByID on each ParentID, prepending "/"+Name at each
	 * step, until it reaches a row whose ParentID is "/", and then prepends that row's name as
	 * well. With c→B→A and A's ParentID "/", the output grows from "/c" to "/b/c" and ends as
	 * "/a/b/c". If the start row or any parent along the way is missing, the result is "/".
	 */
	public String getFilePath(final CServiceType cType, String fileID) {
		String output = "";

		CFileItem cFileItem = getFileByID(cType, fileID);
		while (cFileItem != null && !cFileItem.getParentID().equals("/")) {
			output = "/" + cFileItem.getName() + output;
			cFileItem = getFileByID(cType, cFileItem.getParentID());
		}
		
		if (cFileItem == null) {
			output = "/";
		}
		else {
			output = "/" + cFileItem.getName() + output;
		}
		
		return output;
	}

	/**
	 * Maps each of the four service types to its own table and returns null for any other value; a
	 * null cType makes the switch throw NullPointerException.
	 */
	public String getTableName(final CServiceType cType) {
		final String TABLE_NAME;
		switch (cType) {
			case DROPBOX: {
				TABLE_NAME = TABLE_DROPBOX;
				break;
			}
			case BOX: {
				TABLE_NAME = TABLE_BOX;
				break;
			}
			case GOOGLEDRIVE: {
				TABLE_NAME = TABLE_GOOGLEDRIVE;
				break;
			}
			case ONEDRIVE: {
				TABLE_NAME = TABLE_ONEDRIVE;
				break;
			}
			default: {
				TABLE_NAME = null;
				break;
			}
		}
		
		return TABLE_NAME;
	}

	/**
	 * Internal class which extends SQLiteOpenHelper
	 * Implement functions to create, upgrade, open database
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		/**
		 * A second connection opened directly by openDataBase; the query methods instead go
		 * through getReadableDatabase and getWritableDatabase.
		 */
		private SQLiteDatabase mDatabase;

		public DatabaseHelper(Context context) {
			// The full path is passed as the name, so the file is placed in DB_PATH; version 1,
			// together with the empty onUpgrade, means no migration code exists.
			super(context, DB_PATH + DB_NAME, null, 1);
		}

		/**
		 * getReadableDatabase opens the file, or creates it, and on creation SQLiteOpenHelper
		 * calls onCreate, which builds the tables.
		 */
		public void createDataBase() throws IOException {
			this.getReadableDatabase();
		}

		public void openDataBase() throws SQLException {
			// Closes the helper's connection before opening the direct one; later
			// getReadableDatabase or getWritableDatabase calls reopen the helper's connection when
			// needed.
			close();
			mDatabase = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null,
					SQLiteDatabase.OPEN_READWRITE);
		}

		@Override
		public synchronized void close() {
			// mDatabase stays null until openDataBase has run, so the check lets close work before
			// then.
			if (mDatabase != null) {
				mDatabase.close();
			}
			super.close();
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The four statements are identical apart from the table name, so adding a column
			// means changing all four and every COLUMNS array. If one statement throws, the
			// exception is printed and the statements after it are skipped.
			try {
				// With AUTOINCREMENT, SQLite never reuses the ID of a deleted row, so an ID seen
				// earlier cannot later point to a different file.
				db.execSQL("CREATE TABLE " + TABLE_DROPBOX +
							 " (" + COLUMN_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " + 
								    COLUMN_IS_DIRECTORY + " INTEGER, " +
									COLUMN_BYTES + " INTEGER, " +
									COLUMN_NAME + " TEXT, " +
									COLUMN_DOWNLOAD_PATH + " TEXT, " +
									COLUMN_PARENT_ID + " TEXT, " +
									COLUMN_FILE_ID + " TEXT, " +
									COLUMN_DATA + " TEXT, " +
									COLUMN_SYNC_DATE + " INTEGER, " +
									COLUMN_REVISION + " TEXT, " +
									COLUMN_MODIFIED + " INTEGER, " +
									COLUMN_SYNC_STATUS + " INTEGER)");

				db.execSQL("CREATE TABLE " + TABLE_GOOGLEDRIVE +
							 " (" + COLUMN_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " + 
								    COLUMN_IS_DIRECTORY + " INTEGER, " +
									COLUMN_BYTES + " INTEGER, " +
									COLUMN_NAME + " TEXT, " +
									COLUMN_DOWNLOAD_PATH + " TEXT, " +
									COLUMN_PARENT_ID + " TEXT, " +
									COLUMN_FILE_ID + " TEXT, " +
									COLUMN_DATA + " TEXT, " +
									COLUMN_SYNC_DATE + " INTEGER, " +
									COLUMN_REVISION + " TEXT, " +
									COLUMN_MODIFIED + " INTEGER, " +
									COLUMN_SYNC_STATUS + " INTEGER)");
				
				db.execSQL("CREATE TABLE " + TABLE_ONEDRIVE +
							 " (" + COLUMN_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " + 
								    COLUMN_IS_DIRECTORY + " INTEGER, " +
									COLUMN_BYTES + " INTEGER, " +
									COLUMN_NAME + " TEXT, " +
									COLUMN_DOWNLOAD_PATH + " TEXT, " +
									COLUMN_PARENT_ID + " TEXT, " +
									COLUMN_FILE_ID + " TEXT, " +
									COLUMN_DATA + " TEXT, " +
									COLUMN_SYNC_DATE + " INTEGER, " +
									COLUMN_REVISION + " TEXT, " +
									COLUMN_MODIFIED + " INTEGER, " +
									COLUMN_SYNC_STATUS + " INTEGER)");
				
				db.execSQL("CREATE TABLE " + TABLE_BOX +
							 " (" + COLUMN_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " + 
								    COLUMN_IS_DIRECTORY + " INTEGER, " +
									COLUMN_BYTES + " INTEGER, " +
									COLUMN_NAME + " TEXT, " +
									COLUMN_DOWNLOAD_PATH + " TEXT, " +
									COLUMN_PARENT_ID + " TEXT, " +
									COLUMN_FILE_ID + " TEXT, " +
									COLUMN_DATA + " TEXT, " +
									COLUMN_SYNC_DATE + " INTEGER, " +
									COLUMN_REVISION + " TEXT, " +
									COLUMN_MODIFIED + " INTEGER, " +
									COLUMN_SYNC_STATUS + " INTEGER)");
			
			} catch (android.database.SQLException sqle) {
				sqle.printStackTrace();
			}
		}

		/**
		 * Empty, so a raised version leaves existing tables as they are; onCreate runs only when
		 * the file is first created.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}
	}
}
