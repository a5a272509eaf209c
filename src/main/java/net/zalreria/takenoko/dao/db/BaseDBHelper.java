/*
 * Opens a named SQLite database at schema version 4 and builds CREATE TABLE statements from Table
 * column descriptions. Subclasses supply the database name and the onCreate/onUpgrade logic,
 * normally by passing their TABLE_LIST values to createTable. Each TABLE_LIST entry yields a Table
 * whose name and columns become one statement, run on the database handed to onCreate.
 */
package net.zalreria.takenoko.dao.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import net.zalreria.takenoko.util.Logcat;

abstract public class BaseDBHelper extends SQLiteOpenHelper {

    private static final String TAG = "net.zalreria.takenoko.service";
    private static final String CLASS_NAME = "BaseDBHelper";

    protected final Context context;

    public BaseDBHelper(Context context, String database_name) {
        // The last argument is the schema version; raising it makes SQLiteOpenHelper call
        // onUpgrade with the stored old version on the next open.
        super(context, database_name, null , 4);
        // Kept before the open below, so onUpgrade can use it.
        this.context = context;
        // Opening the database here runs onCreate()/onUpgrade() right away.
        SQLiteDatabase db = this.getWritableDatabase();
        db.close();
    }

    abstract protected String getDataBaseName();

    /**
     * Joins each column's name and padded type with commas. For example, NOTE_GUID TEXT and
     * UPDATED INTEGER on mokuji_history give "create table mokuji_history(NOTE_GUID TEXT ,UPDATED
     * INTEGER );".
     */
    private String getCreateTableSQL(String table_name, Table.COLUMN[] column_list) {
        StringBuilder strbuilder = new StringBuilder();
        strbuilder.append("create table ").append(table_name).append("(");
        boolean append_flg = false;
        for (Table.COLUMN column : column_list) {
            if (append_flg)
                strbuilder.append(",");
            strbuilder.append(column.getName()).append(column.getType().toString());
            append_flg = true;
        }
        strbuilder.append(");");
        return strbuilder.toString();
    }

	/**
	 * Tables are created in array order; if a statement throws, the loop stops and later tables
	 * are not created.
	 */
	protected void createTable(SQLiteDatabase db, TABLE_LIST[] table_list) {
        for (TABLE_LIST item : table_list) {
            this.createTable(db, item);
        }
    }

    protected void createTable(SQLiteDatabase db, TABLE_LIST item) {
        Table table = item.getTable();
        String sql = this.getCreateTableSQL(table.getTableName(), table.getColumns());

        Logcat.log(TAG, CLASS_NAME, "createTable", "sql:" + sql);

        db.execSQL(sql);
    }

	@Deprecated
    public void dropDB(Context context) {
        context.deleteDatabase(this.getDataBaseName());
    }

    public interface TABLE_LIST {
        public Table getTable();
    }
}
