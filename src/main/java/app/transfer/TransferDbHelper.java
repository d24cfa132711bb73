/*
 * Opens transfer_common.db at version 1 and creates the task_info and subtask_info tables the
 * first time the file is created.
 */
package app.transfer;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TransferDbHelper extends SQLiteOpenHelper {

    public TransferDbHelper(Context context) {
        super(context, "transfer_common.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(new TaskTable().createSql());
        db.execSQL(new SubTaskTable().createSql());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
