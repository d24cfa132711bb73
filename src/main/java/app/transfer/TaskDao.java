package app.transfer;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import xyz.alsanex.sharesdk.App2;
import xyz.alsanex.sharesdk.task.Task;

public class TaskDao {

    private static SQLiteOpenHelper sHelper;

    private static synchronized SQLiteOpenHelper getHelper() {
        if (sHelper == null) {
            sHelper = new TransferDbHelper(App2.getContext());
        }
        return sHelper;
    }

    /**
     * Rows are keyed by getMimeType(), stored in _original_path; a matching row is deleted before
     * the insert, so this method keeps one row per key. The delete and insert are separate
     * operations, not one transaction.
     */
    public void saveTask(Task baseFileInfo) {
        //检测数据库是否已存在
        Task queryInfo = queryTask(baseFileInfo.getMimeType());
        if (queryInfo != null) {
            deleteTasks(TaskTable.originalPathColumn + "=?", new String[]{baseFileInfo.getMimeType()});
        }

        try {
            SQLiteOpenHelper helper = getHelper();
            SQLiteDatabase db = helper.getWritableDatabase();
            if (db.isOpen()) {
                ContentValues values = new ContentValues();
                // queryTask reads these columns back into the same setters; both sides must change
                // together.
                values.put(TaskTable.originalPathColumn, baseFileInfo.getMimeType());
                values.put(TaskTable.pathColumn, baseFileInfo.getPath());
                values.put(TaskTable.currentColumn, baseFileInfo.getDownloaded());
                values.put(TaskTable.sizeColumn, baseFileInfo.getTotalSize());
                values.put(TaskTable.taskIdColumn, baseFileInfo.getTaskId());
                values.put(TaskTable.groupIdColumn, baseFileInfo.getGroupId());
                values.put(TaskTable.mediaTypeColumn, baseFileInfo.getMediaType());
                values.put(TaskTable.transTypeColumn, baseFileInfo.getTransferType());
                values.put(TaskTable.stateColumn, baseFileInfo.getState());
                db.insert(TaskTable.TABLE, null, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when at least one row was removed; false on zero matches or an exception.
     */
    public boolean deleteTasks(String where, String[] values) {
        int all;
        try {
            SQLiteOpenHelper helper = getHelper();
            SQLiteDatabase db = helper.getWritableDatabase();
            all = db.delete(TaskTable.TABLE, where, values);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return all > 0;
    }

    /**
     * Returns the first row whose _original_path equals the argument, or null when none matches or
     * the read fails.
     */
    public Task queryTask(String originalPath) {
        Cursor cursor = null;
        Task baseFileInfo;
        try {
            SQLiteOpenHelper helper = getHelper();
            SQLiteDatabase db = helper.getReadableDatabase();
            cursor = db.query(TaskTable.TABLE, null, TaskTable.originalPathColumn + "=?",
                    new String[]{originalPath}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    baseFileInfo = new Task();
                    String mimeType = cursor.getString(cursor.getColumnIndex(TaskTable.originalPathColumn));
                    String path = cursor.getString(cursor.getColumnIndex(TaskTable.pathColumn));
                    long currentSize = cursor.getLong(cursor.getColumnIndex(TaskTable.currentColumn));
                    long totalSize = cursor.getLong(cursor.getColumnIndex(TaskTable.sizeColumn));
                    String taskID = cursor.getString(cursor.getColumnIndex(TaskTable.taskIdColumn));
                    String groupId = cursor.getString(cursor.getColumnIndex(TaskTable.groupIdColumn));
                    int mediaType = cursor.getInt(cursor.getColumnIndex(TaskTable.mediaTypeColumn));
                    int transType = cursor.getInt(cursor.getColumnIndex(TaskTable.transTypeColumn));
                    int state = cursor.getInt(cursor.getColumnIndex(TaskTable.stateColumn));

                    baseFileInfo.setMimeType(mimeType);
                    baseFileInfo.setPath(path);
                    baseFileInfo.setDownloaded(currentSize);
                    baseFileInfo.setTotalSize(totalSize);
                    baseFileInfo.setTaskId(taskID);
                    baseFileInfo.setGroupId(groupId);
                    baseFileInfo.setMediaType(mediaType);
                    baseFileInfo.setTransferType(transType);
                    baseFileInfo.setState(state);
                    return baseFileInfo;
                }
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every exit, including the return inside the try.
            StreamUtils.closeCursor(cursor);
        }
        return null;
    }
}
