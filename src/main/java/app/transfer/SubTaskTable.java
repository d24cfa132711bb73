/*
 * Names the subtask_info table and its columns and builds its create statement. SubTaskDao uses
 * these constants for every read and write, and TransferDbHelper runs createSql when the database
 * is first created.
 */
package app.transfer;

public class SubTaskTable extends TableSchema {

    public static final String TABLE = "subtask_info";
    public static final String subTaskIdColumn = "_subtask_id";
    public static final String pathColumn = "_path";
    public static final String currentColumn = "_current";
    public static final String sizeColumn = "_size";
    /**
     * The state value is kept in a column named _type.
     */
    public static final String stateColumn = "_type";

    public static final String parentIdColumn = "_parent_id";
    public static final String parentColumn = "_parent";
    public static final String originalPathColumn = "_original_path";
    public static final String nameColumn = "_name";
    public static final String place1Column = "_place_1";
    public static final String place2Column = "_place_2";

    @Override
    public String createSql() {
        return "create table if not exists " + TABLE + " (_id integer primary key autoincrement," +
                pathColumn + " varchar(255)," +
                subTaskIdColumn + " varchar(255)," +
                parentIdColumn + " varchar(255)," +
                sizeColumn + " integer," +
                currentColumn + " integer," +
                stateColumn + " integer," +
                parentColumn + " varchar(255)," +
                nameColumn + " varchar(255)," +
                place1Column + " varchar(255)," +
                place2Column + " varchar(255)," +
                originalPathColumn + " varchar(255))";
    }
}
