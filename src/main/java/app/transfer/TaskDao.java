/*
 * Persists Task records in the task_info table, keyed by the _original_path column, which holds
 * the task's getMimeType value. saveTask looks that key up with queryTask, removes any match with
 * deleteTasks and inserts a fresh row, so after a save one row holds that key. All three methods
 * share one lazily created helper, none of them closes the database, and each catches exceptions
 * instead of throwing them.
 */
package app.transfer;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import xyz.alsanex.sharesdk.App2;
import xyz.alsanex.sharesdk.task.Task;

public class TaskDao {

    /**
     * Created on first use and reused for the life of the process; getHelper is synchronized, so
     * concurrent first calls build only one helper.
     */
    private static SQLiteOpenHelper sHelper;

    private static synchronized SQLiteOpenHelper getHelper() {
        if (sHelper == null) {
            sHelper = new TransferDbHelper(App2.getContext());
        }
        return sHelper;
    }

    public void saveTask(Task task) {
        //检测数据库是否已存在
        if (queryTask(task.getMimeType()) != null) {
            // Removes every row with that key, not just the one queryTask returned.
            deleteTasks(TaskTable.originalPathColumn + "=?", new String[]{task.getMimeType()});
        }

        try {
            SQLiteOpenHelper helper = getHelper();
            SQLiteDatabase db = helper.getWritableDatabase();
            // When the database is not open, the save is skipped without any error.
            if (db.isOpen()) {
                ContentValues values = new ContentValues();
                values.put(TaskTable.originalPathColumn, task.getMimeType());
                values.put(TaskTable.pathColumn, task.getPath());
                values.put(TaskTable.currentColumn, task.getDownloaded());
                values.put(TaskTable.sizeColumn, task.getTotalSize());
                values.put(TaskTable.taskIdColumn, task.getTaskId());
                values.put(TaskTable.groupIdColumn, task.getGroupId());
                values.put(TaskTable.mediaTypeColumn, task.getMediaType());
                values.put(TaskTable.transTypeColumn, task.getTransferType());
                values.put(TaskTable.stateColumn, task.getState());
                db.insert(TaskTable.TABLE, null, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when at least one row was deleted; it returns false for no match or for an
     * exception.
     */
    public boolean deleteTasks(String where, String[] values) {
        int deleted;
        try {
            SQLiteOpenHelper helper = getHelper();
            SQLiteDatabase db = helper.getWritableDatabase();
            deleted = db.delete(TaskTable.TABLE, where, values);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return deleted > 0;
    }

    /**
     * Returns the first row whose _original_path equals the argument as a Task, or null when
     * nothing matches or the query fails.
     */
    public Task queryTask(String originalPath) {
        Cursor cursor = null;
        Task task;
        try {
            SQLiteOpenHelper helper = getHelper();
            SQLiteDatabase db = helper.getReadableDatabase();
            cursor = db.query(TaskTable.TABLE, null, TaskTable.originalPathColumn + "=?",
                    new String[]{originalPath}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    task = new Task();
                    String mimeType = cursor.getString(cursor.getColumnIndex(TaskTable.originalPathColumn));
                    String path = cursor.getString(cursor.getColumnIndex(TaskTable.pathColumn));
                    long currentSize = cursor.getLong(cursor.getColumnIndex(TaskTable.currentColumn));
                    long totalSize = cursor.getLong(cursor.getColumnIndex(TaskTable.sizeColumn));
                    String taskID = cursor.getString(cursor.getColumnIndex(TaskTable.taskIdColumn));
                    String groupId = cursor.getString(cursor.getColumnIndex(TaskTable.groupIdColumn));
                    int mediaType = cursor.getInt(cursor.getColumnIndex(TaskTable.mediaTypeColumn));
                    int transType = cursor.getInt(cursor.getColumnIndex(TaskTable.transTypeColumn));
                    int state = cursor.getInt(cursor.getColumnIndex(TaskTable.stateColumn));

                    // The stored key goes back through setMimeType, mirroring the getter that
                    // saveTask reads it from.
                    task.setMimeType(mimeType);
                    task.setPath(path);
                    task.setDownloaded(currentSize);
                    task.setTotalSize(totalSize);
                    task.setTaskId(taskID);
                    task.setGroupId(groupId);
                    task.setMediaType(mediaType);
                    task.setTransferType(transType);
                    task.setState(state);
                    return task;
                }
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including the return of a Task, so the cursor is always handed
            // to StreamUtils.closeCursor.
            StreamUtils.closeCursor(cursor);
        }
        return null;
    }
}
