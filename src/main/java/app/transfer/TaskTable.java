/*
 * Names the task_info table and its columns and builds its create statement, which
 * TransferDbHelper runs. The fields are package-private, so only classes in app.transfer, such as
 * TaskDao, can use them.
 */
package app.transfer;

public class TaskTable extends TableSchema {

    static final String TABLE = "task_info";
    /**
     * This column is the lookup key for TaskDao's query, save and delete.
     */
    static String originalPathColumn = "_original_path";
    static String pathColumn = "_path";
    static String currentColumn = "_current";
    static String sizeColumn = "_size";
    static String taskIdColumn = "_task_id";
    static String groupIdColumn = "_group_id";
    static String mediaTypeColumn = "_media_type";
    static String transTypeColumn = "_trans_type";
    static String stateColumn = "_state";

    @Override
    public String createSql() {
        // The size columns are integer, which SQLite stores in up to 64 bits, enough for long byte
        // counts.
        return "create table if not exists " + TABLE + " (_id integer primary key autoincrement," +
                originalPathColumn + " varchar(255)," +
                pathColumn + " varchar(255)," +
                currentColumn + " integer," +
                sizeColumn + " integer," +
                taskIdColumn + " varchar(255)," +
                groupIdColumn + " varchar(255)," +
                mediaTypeColumn + " integer," +
                transTypeColumn + " integer," +
                stateColumn + " integer)";
    }
}
