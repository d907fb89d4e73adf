/*
 * A single-instance store over SQLite that holds per-document bookmarks and a second table of
 * per-document records, including a preferred speech language. Documents are never stored by path
 * but by a hash of the path, in the "path" column of bookmark and the "hashcode" column of the
 * other table. assignContext must run before any other method, because it creates the helper that
 * every query uses. Reads and writes reach the database through the helper's getReadableDatabase
 * and getWritableDatabase.
 */
package com.seldetor.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.seldetor.model.BookMark;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public enum CAMDatabase {
    INSTANCE;

    private static final String TABLE_BOOKMARK = "bookmark";
    private static final String TABLE_BACKUP = "bycamellia";

    private static final String COLUMN_ID = "id";
    private static final String COLUMN_HASHCODE = "hashcode";
    private static final String COLUMN_PAGE_NO = "page";
    private static final String COLUMN_PAGE_NAME = "name";
    private static final String COLUMN_PATH = "path";
    private static final String COLUMN_PREF_TTS_LANG = "language";

    /**
     * Filled by assignContext from the app package name; openDataBase joins it with DB_NAME.
     */
    private static String DB_PATH = "";
    private static String DB_NAME = "camellia.db";

    /**
     * Turns a path into the integer key stored in both tables: the String hash plus 31. For
     * example, "abc" hashes to 96354 and is stored as 96385. Two paths that share a String hash
     * share all their rows.
     */
    private class HashCode {
        String filePath;

        public HashCode(String filePath) {
            this.filePath = filePath;
        }

        public int hashCode() {
            int hash = filePath.hashCode();
            hash = hash + 31;
            return hash;
        }
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        private SQLiteDatabase mDatabase;

        public DatabaseHelper(Context context) {
            super(context, DB_NAME, null, 1);
        }

        /**
         * Opening once through the helper makes SQLite run onCreate on first use, so both tables
         * exist before openDataBase.
         */
        public void createDataBase() throws IOException {
            getReadableDatabase();
        }

        /**
         * Closes the helper first, then opens the same file directly read-write into mDatabase.
         * The public methods do not use mDatabase; the helper reopens its own connection when they
         * call it.
         */
        public void openDataBase() throws SQLException {
            close();
            mDatabase = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null,
                    SQLiteDatabase.OPEN_READWRITE);
        }

        @Override
        public synchronized void close() {
            if (mDatabase != null) {
                mDatabase.close();
            }
            super.close();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                db.execSQL("CREATE TABLE " + TABLE_BOOKMARK + " ( " +
                        COLUMN_ID + " INTEGER PRIMARY KEY  NOT NULL, " +
                        COLUMN_PATH + " INTEGER NOT NULL  DEFAULT (null), " +
                        COLUMN_PAGE_NO + " INTEGER NOT NULL  DEFAULT (null), " +
                        COLUMN_PAGE_NAME + " VARCHAR NOT NULL  DEFAULT (null))");

                db.execSQL("CREATE TABLE " + TABLE_BACKUP + " ( " +
                        COLUMN_ID + " INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE, " +
                        COLUMN_HASHCODE + " INTEGER, " +
                        COLUMN_PREF_TTS_LANG + " VARCHAR)");
            } catch (Exception ex) {
                Log.e("Database", ex.getLocalizedMessage());
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // No upgrades yet
        }
    }

    private DatabaseHelper mDatabaseHelper;

    /**
     * Sets DB_PATH and the helper on INSTANCE. Errors from create or open are printed and not
     * rethrown, so the helper is still assigned after a failure.
     */
    public static void assignContext(Context context) {
        DB_PATH = "/data/data/" + context.getPackageName() + "/databases/";
        INSTANCE.mDatabaseHelper = new DatabaseHelper(context);

        try {
            INSTANCE.mDatabaseHelper.createDataBase();
            INSTANCE.mDatabaseHelper.openDataBase();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when the hashcode table has at least one row for this path's hash; a null cursor counts
     * as no row.
     */
    public boolean editedBackup(String path) {
        int hash = new HashCode(path).hashCode();
        String where = COLUMN_HASHCODE + " = ? ";
        String[] id = {
                String.valueOf(hash)
        };
        Cursor cursor = mDatabaseHelper.getReadableDatabase().query(TABLE_BACKUP,
                null, where, id, null, null, null);

        if (cursor == null) {
            return false;
        }

        if (cursor.getCount() == 0) {
            cursor.close();
            return false;
        }

        cursor.close();

        return true;
    }

    /**
     * Adds a row with only the hash set, so its language is null. Calling it twice for one path
     * makes two rows. Insert returns -1 on failure, which gives false.
     */
    public boolean addFileToCamellia(String path) {
        long insertResult;
        int hash = new HashCode(path).hashCode();

        ContentValues content = new ContentValues();
        content.put(COLUMN_HASHCODE, String.valueOf(hash));

        insertResult = mDatabaseHelper.getWritableDatabase().insert(TABLE_BACKUP, null, content);

        return insertResult > -1;
    }

    /**
     * Gives the language of the first matching row, or null when there is no row or the stored
     * value is null.
     */
    public String getPreferredTtsLanguage(String path) {
        int hash = new HashCode(path).hashCode();
        String where = COLUMN_HASHCODE + " = ? ";
        String[] id = {
                String.valueOf(hash)
        };
        Cursor cursor = mDatabaseHelper.getReadableDatabase().query(TABLE_BACKUP,
                null, where, id, null, null, null);
        String prefLang = null;

        if (cursor != null) {
            if (cursor.getCount() == 0) {
                cursor.close();
            } else {
                cursor.moveToFirst();
                prefLang = cursor.getString(cursor.getColumnIndex(COLUMN_PREF_TTS_LANG));
                cursor.close();
            }
        }

        return prefLang;
    }

    /**
     * Locale getters return empty strings rather than null, so all three checks pass and both
     * dashes are always added. English US with no variant is stored as "en-US-". Updates the row
     * for the hash if one exists, otherwise inserts a new one.
     */
    public boolean setPreferredTtsLanguage(String path, Locale locale) {
        long result;
        StringBuilder builder = new StringBuilder();

        if (locale.getLanguage() != null) {
            builder.append(locale.getLanguage());

            if (locale.getCountry() != null) {
                builder.append('-').append(locale.getCountry());
            }

            if (locale.getVariant() != null) {
                builder.append('-').append(locale.getVariant());
            }
        }

        int hash = new HashCode(path).hashCode();
        ContentValues content = new ContentValues();
        content.put(COLUMN_PREF_TTS_LANG, builder.toString());

        String where = COLUMN_HASHCODE + " = ? ";
        String[] id = {
                String.valueOf(hash)
        };

        Cursor cursor = mDatabaseHelper.getReadableDatabase().query(TABLE_BACKUP, null, where, id, null, null, null);
        if (cursor == null || cursor.getCount() == 0) {
            content.put(COLUMN_HASHCODE, String.valueOf(hash));
            result = mDatabaseHelper.getWritableDatabase().insert(TABLE_BACKUP, null, content);
        } else {
            // Update returns a row count of 0 or more, so this branch always yields true.
            result = mDatabaseHelper.getReadableDatabase().update(TABLE_BACKUP, content, where, id);
        }
        if (cursor != null) {
            cursor.close();
        }

        return result > -1;
    }

    /**
     * Counts the bookmark rows whose path column equals the path hash; 0 if the cursor is null.
     */
    public int getBMCount(String path) {
        int hash = new HashCode(path).hashCode();
        String where = COLUMN_PATH + " = ? ";
        String[] id = {
                String.valueOf(hash)
        };
        Cursor cursor = mDatabaseHelper.getReadableDatabase().query(TABLE_BOOKMARK, null, where, id, null, null, null);

        int count = (cursor != null) ? cursor.getCount() : 0;
        if (cursor != null) {
            cursor.close();
        }
        return count;
    }

    /**
     * The index is matched against the id column, not a position in the list, and null is returned
     * when no row has that id.
     */
    public String getBMItemName(String path, int index) {
        int hash = new HashCode(path).hashCode();

        String where = COLUMN_PATH + " = ? AND " + COLUMN_ID + " = ?";

        String[] identifier = {
                String.valueOf(hash), String.valueOf(index)
        };

        Cursor cursor = mDatabaseHelper.getReadableDatabase().query(
                TABLE_BOOKMARK, null, where, identifier, null, null, null);

        String name = (cursor != null && cursor.moveToFirst())
                ? cursor.getString(cursor.getColumnIndex(COLUMN_PAGE_NAME)) : null;
        if (cursor != null) {
            cursor.close();
        }
        return name;
    }

    public boolean deleteBookmarks(String path) {
        int hash = new HashCode(path).hashCode();
        String where = COLUMN_PATH + " = ? ";
        String[] id = {
                String.valueOf(hash)
        };

        // True only if at least one bookmark was deleted.
        int value = mDatabaseHelper.getReadableDatabase().delete(TABLE_BOOKMARK, where, id);

        return value > 0;
    }

    /**
     * Moves every bookmark from the old path's hash to the new one, so bookmarks follow a renamed
     * file. The row count is ignored.
     */
    public void updateBookMarks(String currentPath, String newPath) {
        int hashCurrentPath = new HashCode(currentPath).hashCode();
        int hashNewPath = new HashCode(newPath).hashCode();

        ContentValues content = new ContentValues();
        content.put(COLUMN_PATH, String.valueOf(hashNewPath));
        String where = COLUMN_PATH + " = ?";
        String[] identifier = {
                String.valueOf(hashCurrentPath)
        };

        mDatabaseHelper.getWritableDatabase().update(TABLE_BOOKMARK, content, where, identifier);

    }

    /**
     * On an empty result, moveToFirst leaves the cursor after the last row, so the loop is skipped
     * and an empty list comes back. Rows come in the order the query returns them.
     */
    public List<BookMark> getListBookMark(String path) {

        int filePath = new HashCode(path).hashCode();
        String name;
        int page;
        List<BookMark> listBookMark = new ArrayList<BookMark>();

        String where = COLUMN_PATH + " = ? ";
        String[] identifier = {
                String.valueOf(filePath)
        };
        Cursor cursor = mDatabaseHelper.getReadableDatabase().query(TABLE_BOOKMARK,
                null, where, identifier, null, null, null);

        if (cursor != null) {

            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                name = cursor.getString(cursor.getColumnIndex(COLUMN_PAGE_NAME));
                page = cursor.getInt(cursor.getColumnIndex(COLUMN_PAGE_NO));
                listBookMark.add(new BookMark(page, name));
                cursor.moveToNext();
            }
            cursor.close();
        }

        return listBookMark;
    }

    /**
     * Like getBMItemName, matches by id and gives 0 when no row has that id.
     */
    public int getBMItemPage(String path, int index) {
        int hash = new HashCode(path).hashCode();
        String where = COLUMN_PATH + " = ? AND " + COLUMN_ID + " = ?";

        String[] identifier = {
                String.valueOf(hash), String.valueOf(index)
        };

        Cursor cursor = mDatabaseHelper.getReadableDatabase().query(
                TABLE_BOOKMARK, null, where, identifier, null, null, null);

        int page = (cursor != null && cursor.moveToFirst())
                ? cursor.getInt(cursor.getColumnIndex(COLUMN_PAGE_NO)) : 0;
        if (cursor != null) {
            cursor.close();
        }
        return page;
    }

    /**
     * Deletes on path hash, name and page together, and gives true only when exactly one row went.
     * If several identical bookmarks are removed at once, the result is false even though they are
     * gone.
     */
    public boolean ItemRemove(String path, String name, int page) {
        int hash = new HashCode(path).hashCode();
        String where = COLUMN_PATH + " = ? AND " + COLUMN_PAGE_NAME + " = ? AND "
                + COLUMN_PAGE_NO + " = ?";

        String[] identifier = {
                String.valueOf(hash), name, String.valueOf(page)
        };

        int value = mDatabaseHelper.getReadableDatabase().delete(TABLE_BOOKMARK, where, identifier);

        return (value == 1) ? true : false;
    }

    /**
     * The id is not set here, so SQLite picks one as INTEGER PRIMARY KEY; those ids are what the
     * index arguments of the other methods expect.
     */
    public boolean ItemInsert(String path, String name, int page) {
        long value;
        int hash = new HashCode(path).hashCode();

        ContentValues content = new ContentValues();
        content.put(COLUMN_PATH, String.valueOf(hash));
        content.put(COLUMN_PAGE_NAME, name);
        content.put(COLUMN_PAGE_NO, page);

        value = mDatabaseHelper.getWritableDatabase().insert(TABLE_BOOKMARK, null, content);

        return value > -1;
    }

    /**
     * Renames the bookmark with this id. Update returns a count of 0 or more, so the result is
     * true even when no row matched.
     */
    public boolean ItemUpdate(String path, int index, String name) {
        int hash = new HashCode(path).hashCode();
        String where = COLUMN_PATH + " = ? AND " + COLUMN_ID + " = ?";
        String[] identifier = {
                String.valueOf(hash), String.valueOf(index)
        };

        ContentValues content = new ContentValues();
        content.put(COLUMN_PAGE_NAME, name);

        int value = mDatabaseHelper.getReadableDatabase().update(
                TABLE_BOOKMARK, content, where, identifier);

        return value > -1;
    }
}
