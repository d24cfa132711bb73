/*
 * Stores file-transfer records in one SQLite table inside transferred_data.db, mapping each
 * FileInfo2 to one row and back. Each database call builds a fresh DatabaseHelper, opens the
 * database, does its work and closes it, so no connection is kept between calls. Writes go through
 * updateAll, insert and the two delete methods. All three queries return rows sorted newest first
 * by the _date column. Failures are caught and printed rather than thrown, so callers get an
 * empty, partial or null result instead of an exception.
 */
package app.transfer;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.Game.Share.File.Transfer.App;
import com.Game.Share.File.Transfer.bean.FileInfo2;

import java.util.ArrayList;
import java.util.List;

public class TransferRecordDao {
    /**
     * Updates existing rows in one transaction, matching each bean by its name and date. A bean
     * with no matching row is not inserted, and every row that shares that name and date gets the
     * same values. A null list returns at once, and an empty list commits an empty transaction.
     */
    public void updateAll(List<FileInfo2> data) {
        if (data == null) {
            return;
        }
        // Declared outside the try so the finally block can end the transaction and close the
        // database even when a step throws.
        SQLiteDatabase db = null;
        try {
            DatabaseHelper helper = new DatabaseHelper();
            db = helper.getWritableDatabase();
            if (db.isOpen()) {
                db.beginTransaction();

                for (FileInfo2 bean : data) {
                    ContentValues cv = new ContentValues();
                    cv.put(Key.TYPE, bean.type);
                    cv.put(Key.DATE, bean.date);
                    cv.put(Key.SIZE, bean.size);
                    cv.put(Key.PATH, bean.path);
                    cv.put(Key.NAME, bean.name);
                    cv.put(Key.TRANSFERRED, bean.transferred);
                    cv.put(Key.ZERO_DATE, bean.zeroDate);
                    cv.put(Key.STATE, bean.state);
                    cv.put(Key.MEDIA_TYPE, bean.mediaType);
                    // A null extra2 leaves the column out of the update, so the stored value is
                    // kept; in insert the same check leaves the column NULL.
                    if (bean.extra2 != null) {
                        cv.put(Key.KEY_EXTRA_2, bean.extra2);
                    }
                    // The flag is stored as 1 or 0 even though the column is declared text; the
                    // readers turn it back into a boolean by comparing it with 1.
                    cv.put(Key.KEY_EXTRA_1, bean.extra1Flag ? 1 : 0);
                    // The date is bound as its decimal string, so date 42 is matched with the
                    // argument "42".
                    db.update(TABLE_NAME, cv, "_name=? and _date=?", new String[]{bean.name, "" + bean.date});
                }

                // Success is marked only after every update has run; if any update throws, this
                // line is skipped and endTransaction in finally rolls all of them back.
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                // Only a transaction that was begun is ended; db can be non-null without a
                // transaction when isOpen was false.
                if (db.inTransaction()) {
                    db.endTransaction();
                }
                db.close();
            }
        }
    }

    /**
     * Adds one row for the bean, and SQLite assigns _id through autoincrement. A null bean throws
     * inside the try and the exception is only printed.
     */
    public void insert(FileInfo2 bean) {
        try {
            DatabaseHelper helper = new DatabaseHelper();
            SQLiteDatabase db = helper.getWritableDatabase();
            if (db.isOpen()) {
                ContentValues cv = new ContentValues();
                cv.put(Key.TYPE, bean.type);
                cv.put(Key.DATE, bean.date);
                cv.put(Key.SIZE, bean.size);
                cv.put(Key.PATH, bean.path);
                cv.put(Key.NAME, bean.name);
                cv.put(Key.TRANSFERRED, bean.transferred);
                cv.put(Key.ZERO_DATE, bean.zeroDate);
                cv.put(Key.STATE, bean.state);
                cv.put(Key.MEDIA_TYPE, bean.mediaType);
                if (bean.extra2 != null) {
                    cv.put(Key.KEY_EXTRA_2, bean.extra2);
                }
                cv.put(Key.KEY_EXTRA_1, bean.extra1Flag ? 1 : 0);
                db.insert(TABLE_NAME, null, cv);
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every row whose column equals the value. The column name goes into the SQL text as
     * given and only the value is bound, so ("_path", p) runs _path=? with p.
     */
    public void deleteByColumn(String columnName, String columnValue) {
        try {
            DatabaseHelper helper = new DatabaseHelper();
            SQLiteDatabase db = helper.getWritableDatabase();
            if (db.isOpen()) {
                db.delete(TABLE_NAME, columnName + "=?", new String[]{columnValue});
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the rows that match a raw where clause with its bound args; a null clause makes
     * SQLiteDatabase.delete remove every row.
     */
    public void deleteByClause(String whereClause, String[] args) {
        try {
            DatabaseHelper helper = new DatabaseHelper();
            SQLiteDatabase db = helper.getWritableDatabase();
            if (db.isOpen()) {
                db.delete(TABLE_NAME, whereClause, args);
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads up to limit rows, newest _date first, into FileInfo2 objects; the limit goes into the
     * SQL as decimal text, so 20 gives LIMIT 20. An error while reading rows returns the rows read
     * so far, and an error while opening the database returns null.
     */
    public List<FileInfo2> queryLatest(int limit) {
        try {
            DatabaseHelper helper = new DatabaseHelper();
            SQLiteDatabase db = helper.getReadableDatabase();
            List<FileInfo2> list = new ArrayList<>();
            if (db.isOpen()) {
                Cursor cursor = null;
                try {
                    // The read runs inside a transaction; nothing is written, so ending it without
                    // success changes no data.
                    db.beginTransaction();
                    cursor = db.query(TABLE_NAME, null, null, null, null, null, Key.DATE + " desc", "" + limit);
                    while (cursor != null && cursor.moveToNext()) {
                        FileInfo2 info = new FileInfo2();
                        info.date = cursor.getLong(cursor.getColumnIndex(Key.DATE));
                        info.path = cursor.getString(cursor.getColumnIndex(Key.PATH));
                        info.name = cursor.getString(cursor.getColumnIndex(Key.NAME));
                        info.zeroDate = cursor.getLong(cursor.getColumnIndex(Key.ZERO_DATE));
                        info.size = cursor.getLong(cursor.getColumnIndex(Key.SIZE));
                        info.transferred = cursor.getLong(cursor.getColumnIndex(Key.TRANSFERRED));
                        info.type = cursor.getInt(cursor.getColumnIndex(Key.TYPE));
                        info.mediaType = cursor.getInt(cursor.getColumnIndex(Key.MEDIA_TYPE));
                        info.state = cursor.getInt(cursor.getColumnIndex(Key.STATE));

                        info.extra2 = cursor.getString(cursor.getColumnIndex(Key.KEY_EXTRA_2));
                        // hasExtra2 is not a stored column: it is derived here and is true only
                        // when extra2 is non-null and non-empty.
                        info.hasExtra2 = !TextUtils.isEmpty(info.extra2);
                        int flag = cursor.getInt(cursor.getColumnIndex(Key.KEY_EXTRA_1));
                        // Any stored value other than 1, such as 0 or NULL, reads as false.
                        info.extra1Flag = flag == 1;

                        list.add(info);
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Cursor, transaction and database are released in that order on both success
                    // and failure.
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (db.inTransaction()) {
                        db.endTransaction();
                    }
                    db.close();
                }
            }
            // Returns an empty list when the database did not report open.
            return list;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Works like queryLatest, but filters by a where clause with bound args and has no limit; a
     * null clause returns all rows. Unlike queryLatest it never returns null, and any failure
     * yields the rows read so far, possibly none.
     */
    public List<FileInfo2> queryWhere(String whereClause, String[] args) {
        List<FileInfo2> list = new ArrayList<>();
        Cursor cursor = null;

        try {
            DatabaseHelper helper = new DatabaseHelper();
            SQLiteDatabase db = helper.getReadableDatabase();

            try {
                if (db.isOpen()) {
                    db.beginTransaction();

                    cursor = db.query(TABLE_NAME, null, whereClause, args, null, null, Key.DATE + " desc");
                    while (cursor != null && cursor.moveToNext()) {
                        FileInfo2 info = new FileInfo2();
                        info.date = cursor.getLong(cursor.getColumnIndex(Key.DATE));
                        info.path = cursor.getString(cursor.getColumnIndex(Key.PATH));
                        info.name = cursor.getString(cursor.getColumnIndex(Key.NAME));
                        info.mediaType = cursor.getInt(cursor.getColumnIndex(Key.MEDIA_TYPE));
                        info.size = cursor.getLong(cursor.getColumnIndex(Key.SIZE));
                        info.zeroDate = cursor.getLong(cursor.getColumnIndex(Key.ZERO_DATE));
                        info.transferred = cursor.getLong(cursor.getColumnIndex(Key.TRANSFERRED));
                        info.type = cursor.getInt(cursor.getColumnIndex(Key.TYPE));
                        info.state = cursor.getInt(cursor.getColumnIndex(Key.STATE));
                        info.extra2 = cursor.getString(cursor.getColumnIndex(Key.KEY_EXTRA_2));
                        info.hasExtra2 = !TextUtils.isEmpty(info.extra2);
                        int flag = cursor.getInt(cursor.getColumnIndex(Key.KEY_EXTRA_1));
                        info.extra1Flag = flag == 1;
                        list.add(info);
                    }

                    db.setTransactionSuccessful();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (db != null) {
                    if (db.inTransaction()) {
                        db.endTransaction();
                    }
                    db.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Combines queryWhere's filter with queryLatest's row limit, so ("_state=?", {"2"}, 5) returns
     * at most the five newest rows with _state 2. A failure yields a possibly empty list, never
     * null.
     */
    public List<FileInfo2> queryWhereLimit(String whereClause, String[] args, int limit) {
        List<FileInfo2> list = new ArrayList<>();
        Cursor cursor = null;

        try {
            DatabaseHelper helper = new DatabaseHelper();
            SQLiteDatabase db = helper.getReadableDatabase();

            try {
                if (db.isOpen()) {
                    db.beginTransaction();

                    cursor = db.query(TABLE_NAME, null, whereClause, args, null, null, Key.DATE + " desc", "" + limit);
                    while (cursor != null && cursor.moveToNext()) {
                        FileInfo2 info = new FileInfo2();
                        info.date = cursor.getLong(cursor.getColumnIndex(Key.DATE));
                        info.path = cursor.getString(cursor.getColumnIndex(Key.PATH));
                        info.name = cursor.getString(cursor.getColumnIndex(Key.NAME));
                        info.mediaType = cursor.getInt(cursor.getColumnIndex(Key.MEDIA_TYPE));
                        info.size = cursor.getLong(cursor.getColumnIndex(Key.SIZE));
                        info.zeroDate = cursor.getLong(cursor.getColumnIndex(Key.ZERO_DATE));
                        info.transferred = cursor.getLong(cursor.getColumnIndex(Key.TRANSFERRED));
                        info.type = cursor.getInt(cursor.getColumnIndex(Key.TYPE));
                        info.state = cursor.getInt(cursor.getColumnIndex(Key.STATE));
                        info.extra2 = cursor.getString(cursor.getColumnIndex(Key.KEY_EXTRA_2));
                        info.hasExtra2 = !TextUtils.isEmpty(info.extra2);
                        int flag = cursor.getInt(cursor.getColumnIndex(Key.KEY_EXTRA_1));
                        info.extra1Flag = flag == 1;

                        list.add(info);
                    }

                    db.setTransactionSuccessful();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (db != null) {
                    if (db.inTransaction()) {
                        db.endTransaction();
                    }
                    db.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Integer.MAX_VALUE becomes LIMIT 2147483647, which in effect returns every row; like
     * queryLatest, this can return null on failure.
     */
    public List<FileInfo2> queryAll() {
        return queryLatest(Integer.MAX_VALUE);
    }

    /**
     * Column names shared by CREATE_TABLE, the writers and the readers, so each one must match a
     * column of the stored table.
     */
    interface Key {
        String TYPE = "_type";
        String DATE = "_date";
        String ZERO_DATE = "_zero_date";
        String PATH = "_path";
        String NAME = "_name";
        String SIZE = "_size";
        String TRANSFERRED = "_transferred";
        String STATE = "_state";
        String MEDIA_TYPE = "_media_type";
        String KEY_EXTRA_1 = "KEY_EXTRA_1";
        String KEY_EXTRA_2 = "KEY_EXTRA_2";
    }

    /**
     * Every statement uses this table name, and CREATE_TABLE is built from it, so the two cannot
     * drift apart.
     */
    private static final String TABLE_NAME = "trans_data_";
    /**
     * _id is the only column not listed in Key, and none of the mappers read or write it.
     */
    private static final String CREATE_TABLE = "create table if not exists " + TABLE_NAME
            + "(_id integer primary key autoincrement,"
            + Key.DATE + " integer,"
            + Key.ZERO_DATE + " integer,"
            + Key.PATH + " text,"
            + Key.NAME + " text,"
            + Key.SIZE + " integer,"
            + Key.TRANSFERRED + " integer,"
            + Key.STATE + " integer,"
            + Key.TYPE + " integer,"
            + Key.MEDIA_TYPE + " integer,"
            + Key.KEY_EXTRA_1 + " text,"
            + Key.KEY_EXTRA_2 + " text)";

    /**
     * Opens transferred_data.db at schema version 1; onCreate runs CREATE_TABLE only when the
     * database file is first created, and because the version stays 1, onUpgrade is not reached.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper() {
            super(App.getContext(), "transferred_data.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            sqLiteDatabase.execSQL(CREATE_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

        }
    }
}
