/*
 * Stores the sub-tasks of a transfer Task in the subtask_info table and reads them back.
 * saveSubTasks replaces the rows under each sub-task's hash in one transaction. deleteSubTasks and
 * querySubTasks take a caller-supplied where clause with ? arguments. Each call builds its own
 * TransferDbHelper and closes the database before returning, and every method catches exceptions
 * instead of throwing them.
 */
package app.transfer;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import xyz.alsanex.sharesdk.App2;
import xyz.alsanex.sharesdk.task.SubTask;
import xyz.alsanex.sharesdk.task.Task;

public class SubTaskDao {

    public void saveSubTasks(Task task) {
        List<SubTask> subTasks = task.getSubTasks();
        // A null or empty list returns before the database is opened, so the existing rows stay.
        if (subTasks == null || subTasks.isEmpty()) return;

        long total = 0;
        // The running total of lengths is used only for the log line below.
        for (SubTask sub : subTasks) {
            total += sub.getLength();
            LogUtils.log("sjfoejofs", "path: " + sub.getSubTaskId() + "    current: " + sub.getLength() + "    size: " + sub.getOffset());
        }
        LogUtils.log("sjfoejofs", "current: " + SizeFormatter.format(total));

        // Deletes the old rows under each sub-task's hash, the _parent key its new row is stored
        // under. The delete runs inside the insert transaction, so a failed insert keeps the old
        // rows.

        try {
            SQLiteOpenHelper helper = new TransferDbHelper(App2.getContext());
            SQLiteDatabase db = helper.getWritableDatabase();
            try {
                // When the database is not open, nothing is written and no transaction is started.
                if (db.isOpen()) {
                    // Old rows are deleted and all rows are inserted in one transaction, so they
                    // commit together or not at all.
                    db.beginTransaction();
                    // All deletes run before any insert, so two sub-tasks that share one hash do
                    // not remove each other's new rows.
                    for (SubTask sub : subTasks) {
                        db.delete(SubTaskTable.TABLE, SubTaskTable.parentColumn + "=?", new String[]{sub.getHash()});
                    }
                    for (SubTask sub : subTasks) {
                        // Each column is filled from the getter shown here, and querySubTasks
                        // reads the same columns back into the matching setters, so changing one
                        // side means changing the other.
                        ContentValues values = new ContentValues();
                        values.put(SubTaskTable.subTaskIdColumn, sub.getUrl());
                        values.put(SubTaskTable.pathColumn, sub.getSubTaskId());
                        values.put(SubTaskTable.parentIdColumn, sub.getSavePath());
                        values.put(SubTaskTable.sizeColumn, sub.getOffset());
                        values.put(SubTaskTable.currentColumn, sub.getLength());
                        values.put(SubTaskTable.stateColumn, sub.getState());
                        values.put(SubTaskTable.parentColumn, sub.getHash());
                        values.put(SubTaskTable.originalPathColumn, sub.getFileName());
                        values.put(SubTaskTable.nameColumn, sub.getRemark());
                        //place1做标识:下载是否完成(0未完成,1完成)
                        values.put(SubTaskTable.place1Column, sub.getLength() < sub.getOffset() ? 0 : 1);
                        db.insert(SubTaskTable.TABLE, null, values);
                    }
                    db.setTransactionSuccessful();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    // The transaction is ended before close; inTransaction is false when the
                    // database was not open and no transaction began.
                    if (db.inTransaction()) {
                        db.endTransaction();
                    }
                    db.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false only when an exception is thrown, so deleting zero rows still returns true;
     * the row count goes only to the log.
     */
    public boolean deleteSubTasks(String where, String[] values) {
        try {
            SQLiteOpenHelper helper = new TransferDbHelper(App2.getContext());
            SQLiteDatabase db = helper.getWritableDatabase();
            try {
                LogUtils.log("jfowjeofd", "" + db.delete(SubTaskTable.TABLE, where, values));
            } finally {
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns an empty list when nothing matches and null when reading fails; a null where clause
     * selects every row.
     */
    public List<SubTask> querySubTasks(String where, String[] values) {
        Cursor cursor = null;
        List<SubTask> subTasks = null;
        try {
            SQLiteOpenHelper helper = new TransferDbHelper(App2.getContext());
            SQLiteDatabase db = helper.getReadableDatabase();
            try {
                db.beginTransaction();
                cursor = db.query(SubTaskTable.TABLE, null, where, values, null, null, null);
                subTasks = new ArrayList<>();
                while (cursor != null && cursor.moveToNext()) {
                    SubTask sub = new SubTask();
                    // Columns are located by name with getColumnIndex, so their order in the table
                    // does not matter.
                    String name = cursor.getString(cursor.getColumnIndex(SubTaskTable.nameColumn));
                    sub.setRemark(name);

                    String filePath = cursor.getString(cursor.getColumnIndex(SubTaskTable.pathColumn));
                    sub.setSubTaskId(filePath);

                    String url = cursor.getString(cursor.getColumnIndex(SubTaskTable.subTaskIdColumn));
                    sub.setUrl(url);

                    String savePath = cursor.getString(cursor.getColumnIndex(SubTaskTable.parentIdColumn));
                    sub.setSavePath(savePath);

                    long size = cursor.getLong(cursor.getColumnIndex(SubTaskTable.sizeColumn));
                    sub.setOffset(size);

                    long current = cursor.getLong(cursor.getColumnIndex(SubTaskTable.currentColumn));
                    sub.setLength(current);

                    int state = cursor.getInt(cursor.getColumnIndex(SubTaskTable.stateColumn));
                    sub.setState(state);

                    //parent为hash
                    String hash = cursor.getString(cursor.getColumnIndex(SubTaskTable.parentColumn));
                    sub.setHash(hash);

                    //originalPath 是原始文件路径
                    String originalPath = cursor.getString(cursor.getColumnIndex(SubTaskTable.originalPathColumn));
                    sub.setFileName(originalPath);

                    subTasks.add(sub);
                }
                db.setTransactionSuccessful();
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
                // The partly filled list is dropped, so a failed read gives null rather than a
                // truncated result.
                subTasks = null;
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
        return subTasks;
    }

}
