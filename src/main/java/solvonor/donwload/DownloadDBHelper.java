/*
 * Stores download state in an SQLite database with two tables: "download" keeps one row per byte
 * block of a file, with its url, local path, block length, first offset, current offset and whole
 * length, and "complete" keeps one row per file with a completion flag. One helper is shared
 * through getInstance, and each method fetches the writable database itself, so callers need no
 * open step. Every statement catches and logs its exceptions: writers then return quietly and
 * readers return an empty or partial list, so a caller cannot tell a failure from no data.
 */
package solvonor.donwload;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DownloadDBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "download.db";

    private static final int DB_VERSION = 1;

    private static final String DOWNLOAD_TABLE_NAME = "download";

    /**
     * Volatile so that a thread reading a non-null INSTANCE outside the lock in getInstance also
     * sees the finished constructor.
     */
    private static volatile DownloadDBHelper INSTANCE;

    private static final String COMPLETE_TABLE_NAME = "complete";

    /**
     * INIT_OFFSET (column start_offset) holds the block's first byte and DOWNLOAD_OFFSET the
     * position reached so far; getHistryDownloadInfo maps them to initOffset and startOffset.
     */
    private static class DownloadColEntry implements BaseColumns {

        static String URL = "url";

        static String FILE_PATH = "file_path";

        static String SNIPT_LENGTH = "snipt_length";

        static String INIT_OFFSET = "start_offset";

        static String DOWNLOAD_OFFSET = "download_offset";

        static String WHOLE_LENGTH = "length";

    }

    private static class CompleteColEntry implements BaseColumns {

        static String URL = "url";

        static String FILE_PATH = "file_path";

        static String WHOLE_LENGTH = "length";

        static String ISCOMPLETED = "complete";

    }

    /**
     * Double-checked locking: the unlocked check skips the lock once the helper exists, and the
     * second check inside the lock stops two threads that both saw null from each building a
     * helper.
     */
    static DownloadDBHelper getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (DB_NAME) {
                if (INSTANCE == null) {
                    INSTANCE = new DownloadDBHelper(context);
                }
            }
        }
        return INSTANCE;
    }

    private DownloadDBHelper(Context context) {
        // Holds the application context so the static instance does not keep the caller's Activity
        // alive. onUpgrade runs only when DB_VERSION rises.
        super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
    }

    /**
     * SQLiteOpenHelper calls this only when the database file does not exist yet, so both tables
     * are created together on first open.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.e("db","onCreate()");
        createDownloadTable(db);
        createCompleteTable(db);
    }

    private void createDownloadTable(SQLiteDatabase db) {
        // The long columns get numeric affinity in SQLite, which lets the text arguments bound in
        // the where clauses below match the stored integers.
        String SQL_CREATE_TABLE = "create table if not exists " + DOWNLOAD_TABLE_NAME + " (_id integer primary key asc,"
                + " " + DownloadColEntry.URL + " text,"
                + " " + DownloadColEntry.FILE_PATH + " text,"
                + " " + DownloadColEntry.SNIPT_LENGTH + " long,"
                + " " + DownloadColEntry.INIT_OFFSET + " long,"
                + DownloadColEntry.DOWNLOAD_OFFSET + " long,"
                + " " + DownloadColEntry.WHOLE_LENGTH + " long"
                + ");";
        try {
            db.execSQL(SQL_CREATE_TABLE);
        } catch (Exception e) {
            Log.e("db",e + "");
        }
        Log.i("db", SQL_CREATE_TABLE);
    }

    /**
     * Only logs; raising DB_VERSION leaves both tables and their rows unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.e("db","onUpgrade()");
        Log.i("db", "oldVersion : " + oldVersion + "   newVersion : " + newVersion);
    }

    /**
     * Upsert for one block: the block is identified by url, path, block length, first offset and
     * whole length, and only its current offset changes. Example: a row (u, p, 400, 400, 500,
     * 1000) given currentOffset 650 becomes (u, p, 400, 400, 650, 1000); with no matching row a
     * new one is inserted holding 650.
     */
    void updateDLOffset(String url, String fullpath, long blockLength, long startOffset, long currentOffset, long wholeLength) {
        SQLiteDatabase db = this.getWritableDatabase();
        // discern the items by url, path, lengths and start-offset
        String whereClause = DownloadColEntry.URL + " = ? and " + DownloadColEntry.FILE_PATH + " = ? and "
                + DownloadColEntry.SNIPT_LENGTH + " = ? and " + DownloadColEntry.INIT_OFFSET + " = ? and " + DownloadColEntry.WHOLE_LENGTH + " = ? ";
        // Numbers are passed as strings because query and update take only string arguments.
        String[] whereArgs = new String[] { url, fullpath, blockLength + "", startOffset + "" ,wholeLength + ""};

        Cursor cursor;
        try {
            cursor = db.query(DOWNLOAD_TABLE_NAME, null, whereClause, whereArgs,
                    null, null, null);
            if (cursor.getCount() > 0) {
                ContentValues contentValues = new ContentValues();
                contentValues.put(DownloadColEntry.DOWNLOAD_OFFSET, currentOffset);
                db.update(DOWNLOAD_TABLE_NAME, contentValues, whereClause,
                        new String[] { url, fullpath, blockLength + "", startOffset + "" ,wholeLength + ""});
            } else {
                // A failed query or update is caught below and only logged, so that offset is not
                // saved.
                insertDownloadItem(url, fullpath, blockLength, startOffset, currentOffset, wholeLength);
            }
            cursor.close();
        } catch (Exception e) {
            Log.e("db","update download startOffset exception : " + e);
        }
    }

    /**
     * Removes every block row of the URL, whatever its path, so all stored progress for that URL
     * is forgotten.
     */
    void deleteDownloadItem(String url) {
        SQLiteDatabase db = this.getWritableDatabase();
        String whereClause = DownloadColEntry.URL + " = ?";
        String[] whereArgs = new String[] { url };
        try {
            db.delete(DOWNLOAD_TABLE_NAME, whereClause, whereArgs);
        } catch (Exception e) {
            Log.e("db","delete download info fail, url -->" + url);
            Log.e("db",e + "");
        }
    }

    /**
     * Returns the blocks stored for the URL, or an empty list when there are none or the query
     * fails; type stays null and url is copied from the argument.
     */
    List<DownloadInfo> getHistryDownloadInfo(String url) {
        List<DownloadInfo> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String whereClause = DownloadColEntry.URL + " = ? ";
            String[] whereArgs = new String[] { url };
            cursor = db.query(DOWNLOAD_TABLE_NAME, null, whereClause, whereArgs, null
                    , null, null);
            if (cursor.getCount() > 0) {
                DownloadInfo info;
                while (cursor.moveToNext()) {
                    info = new DownloadInfo();
                    info.url = url;
                    info.filePath = cursor.getString(cursor.getColumnIndex(DownloadColEntry.FILE_PATH));
                    info.initOffset = cursor.getLong(cursor.getColumnIndex(DownloadColEntry.INIT_OFFSET));
                    // The current offset goes into startOffset while initOffset keeps the first
                    // byte, so startOffset minus initOffset is the bytes done in that block, and
                    // equality with length means the block is finished.
                    info.startOffset = cursor.getLong(cursor.getColumnIndex(DownloadColEntry.DOWNLOAD_OFFSET));
                    info.length = cursor.getLong(cursor.getColumnIndex(DownloadColEntry.SNIPT_LENGTH));
                    info.wholeLength = cursor.getLong(cursor.getColumnIndex(DownloadColEntry.WHOLE_LENGTH));
                    list.add(info);
                }
            }
        } catch (Exception e) {
            Log.e("db","get histry download info fail, url -->" + url);
            Log.e("db"," " + e);
        }
        if (cursor != null) {
            cursor.close();
        }
        return list;
    }

    /**
     * Adds a block row without checking for an existing one; updateDLOffset does that check before
     * calling it.
     */
    void insertDownloadItem(String url, String fullpath, long blockLength, long startOffset, long currentOffset, long wholeLength) {
        // This text is only written to the log; the row itself goes in through ContentValues
        // below.
        String SQL_QUERY = "insert into " + DOWNLOAD_TABLE_NAME + " ( " + DownloadColEntry.URL + ", "
                + DownloadColEntry.FILE_PATH + ", " + DownloadColEntry.SNIPT_LENGTH + ", " + DownloadColEntry.INIT_OFFSET + ", "
                + DownloadColEntry.DOWNLOAD_OFFSET + ", " + DownloadColEntry.WHOLE_LENGTH + " ) values ( '"
                + url + "', '" + fullpath + "', " + blockLength + ", " + startOffset + ", " + currentOffset + ", " + wholeLength + ")";
        Log.i("db","insertDownloadItem sql --> " + SQL_QUERY);
        ContentValues values = new ContentValues();
        values.put(DownloadColEntry.URL, url);
        values.put(DownloadColEntry.FILE_PATH, fullpath);
        values.put(DownloadColEntry.SNIPT_LENGTH, blockLength);
        values.put(DownloadColEntry.INIT_OFFSET, startOffset);
        values.put(DownloadColEntry.DOWNLOAD_OFFSET, currentOffset);
        values.put(DownloadColEntry.WHOLE_LENGTH, wholeLength);
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.insert(DOWNLOAD_TABLE_NAME, null, values);
        } catch (Exception e) {
            Log.e("db",e + "");
        }
    }

    /**
     * One row per file, with no block columns; created by onCreate next to the download table.
     */
    private void createCompleteTable(SQLiteDatabase db) {
        String SQL_CREATE_TABLE = "create table if not exists " + COMPLETE_TABLE_NAME + " (_id integer primary key asc,"
                + " " + CompleteColEntry.URL + " text,"
                + " " + CompleteColEntry.FILE_PATH + " text,"
                + " " + CompleteColEntry.WHOLE_LENGTH + " long,"
                + " " + CompleteColEntry.ISCOMPLETED + " integer"
                + ");";
        try {
            db.execSQL(SQL_CREATE_TABLE);
        } catch (Exception e) {
            Log.e("db",e + "");
        }
    }

    /**
     * Delete-then-insert keeps at most one row per url, path and size, so calling this again, as
     * each progress tick after completion does, replaces the row instead of adding another.
     */
    void insertCompleteItem(DownloadItem item) {
        deleteCompleteItem(item);
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(CompleteColEntry.URL, item.url);
        values.put(CompleteColEntry.FILE_PATH, item.filePath);
        values.put(CompleteColEntry.WHOLE_LENGTH, item.fileSize);
        values.put(CompleteColEntry.ISCOMPLETED, item.isCompleted ? 1 : 0);
        try {
            db.insert(COMPLETE_TABLE_NAME, null, values);
        } catch (Exception e) {
            Log.e("db",e + "");
        }
    }

    /**
     * All three values must match; a row for the same URL with another path or size is kept.
     */
    void deleteCompleteItem(DownloadItem item) {
        SQLiteDatabase db = getWritableDatabase();
        String whereClause = CompleteColEntry.URL + " = ? and " + CompleteColEntry.FILE_PATH + " = ? and "
                + CompleteColEntry.WHOLE_LENGTH + " = ?";
        String[] whereArgs = new String[] { item.url, item.filePath, item.fileSize + "" };
        try {
            db.delete(COMPLETE_TABLE_NAME, whereClause, whereArgs);
        } catch (Exception e) {
            Log.e("db",e + "");
        }
    }

    /**
     * Returns every row, finished or not; on a query failure the rows read so far are returned.
     */
    List<DownloadItem> getCompleteItems() {
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = null;
        List<DownloadItem> list = new ArrayList<>();
        try {
            cursor = db.query(COMPLETE_TABLE_NAME, null, null,
                    null, null, null, null);
            while (cursor.getCount() > 0 && cursor.moveToNext()) {
                DownloadItem item = new DownloadItem();
                item.url = cursor.getString(cursor.getColumnIndex(CompleteColEntry.URL));
                item.filePath = cursor.getString(cursor.getColumnIndex(CompleteColEntry.FILE_PATH));
                item.fileSize = cursor.getLong(cursor.getColumnIndex(CompleteColEntry.WHOLE_LENGTH));
                // Any nonzero value reads as completed.
                item.isCompleted = cursor.getLong(cursor.getColumnIndex(CompleteColEntry.ISCOMPLETED)) == 0 ? false : true;
                list.add(item);
            }
        } catch (Exception e) {
            Log.e("db",e + "");
        }
        if (cursor != null) {
            cursor.close();
        }
        return list;
    }

    /**
     * Closes the connection shared by every user of the singleton; a later getWritableDatabase
     * call opens it again.
     */
    public void close() {
        this.getWritableDatabase().close();
    }
}
