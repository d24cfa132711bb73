/*
 * Contract for a table whose createSql text TransferDbHelper executes on creation.
 */
package app.transfer;

public abstract class TableSchema {
    public abstract String createSql();
}
