/*
 * Stores per-user history rows, each holding a note guid, a name and an update time, in the
 * mokuji_history table of browse.db. load builds a Loader whose query is narrowed to one user and
 * sorted, then copies each row into a ColumnData. delete and insert each open the helper's
 * writable database for one statement and close it. DBHistory supplies the table definition that
 * BrowseDBHelper uses to create the table.
 */
package net.zalreria.takenoko.dao.db.browse;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import net.zalreria.takenoko.dao.db.BaseTableHelper;
import net.zalreria.takenoko.dao.db.Table;
import net.zalreria.takenoko.util.Logcat;

public class HistoryHelper extends BaseTableHelper {
    private static final String TAG = "net.zalreria.takenoko.dao.db.browse";
    private static final String CLASS_NAME = "HistoryHelper";

    public HistoryHelper() {
    }

    public List<ColumnData> load(BrowseDBHelper helper, final String userID) {
        List<ColumnData> list = new ArrayList<>();

        // The overridden query runs inside the Loader constructor, so the cursor already holds
        // only this user's rows, with the newest UPDATED first.
        Loader c = new Loader(helper, DBHistory.table) {
            @Override
            protected Cursor getQuery(SQLiteDatabase db, String table_name, String[] columns) {
                String where = DBHistory.COLUMNS.EN_USER_ID.name()
                        +"= ?";
                String[] args = {String.valueOf(userID)};
                return db.query(table_name, columns, where, args, null, null,  DBHistory.COLUMNS.UPDATED.name() + " desc");
            }
        };

        Logcat.log(TAG, CLASS_NAME, "load", "Search userID:" + userID);

        // hasNext closes the cursor and database after the last row, so no explicit close is
        // needed here.
        while (c.hasNext()) {
            Cursor cr = c.next();
            ColumnData data = new ColumnData();
            data.guid = cr.getString(cr.getColumnIndex(DBHistory.COLUMNS.NOTE_GUID.name()));
            data.name = cr.getString(cr.getColumnIndex(DBHistory.COLUMNS.NOTE_NAME.name()));
            data.updated = cr.getLong(cr.getColumnIndex(DBHistory.COLUMNS.UPDATED.name()));

            // Read only for the log line; it is not stored in ColumnData.
            String user = cr.getString(cr.getColumnIndex(DBHistory.COLUMNS.EN_USER_ID.name()));

            Logcat.log(TAG, CLASS_NAME, "load", "data.name:" + data.name +" userID:" + user +" data.updated:" + data.updated);
            list.add(data);
        }

        return list;
    }

    /**
     * Deletes the rows with a matching guid for every user, and returns the number of rows
     * removed.
     */
    public long delete(BrowseDBHelper helper, String guid) {
        String[] key = {guid};
        SQLiteDatabase db = helper.getWritableDatabase();
        // The literal must stay equal to DBHistory.NAME, the name under which the table was
        // created.
        long ret = db.delete("mokuji_history", DBHistory.COLUMNS.NOTE_GUID.name() + "= ?", key);
        db.close();
        return ret;
    }
    /**
     * There is no uniqueness check, so inserting an existing guid adds a second row. Returns the
     * row id, or -1 if the insert fails.
     */
    public long insert(BrowseDBHelper helper, String guid, String name, String updated, String en_user_id) {
        ContentValues values = new ContentValues();
        values.put(DBHistory.COLUMNS.NOTE_GUID.name(), guid);
        values.put(DBHistory.COLUMNS.NOTE_NAME.name(), name);
        values.put(DBHistory.COLUMNS.UPDATED.name(), updated);
        values.put(DBHistory.COLUMNS.EN_USER_ID.name(), en_user_id);
        SQLiteDatabase db= helper.getWritableDatabase();
        long ret = db.insert("mokuji_history", null, values);
        db.close();
        return ret;
    }


    static class DBHistory extends Table {

        private static final String NAME = "mokuji_history";

        /**
         * A shared instance, passed to Loader and listed in BrowseDBHelper.TABLES.
         */
        public static Table table = new DBHistory();

        /**
         * The enum constant names are used directly as the SQL column names, so renaming a
         * constant changes the column the code reads and writes.
         */
        public enum COLUMNS implements COLUMN {
            NOTE_GUID(COLUMN_TYPE.TEXT),
            NOTE_NAME(COLUMN_TYPE.TEXT),
            UPDATED(COLUMN_TYPE.INTEGER),
            EN_USER_ID(COLUMN_TYPE.INTEGER),
            ;

            COLUMN_TYPE type;
            COLUMNS(COLUMN_TYPE type) {
                this.type = type;
            }

            @Override
            public String getName() {
                return name();
            }
            @Override
            public Table.COLUMN_TYPE getType() {
                return this.type;
            }
        }

        @Override
        public String getTableName() {
            return NAME;
        }
        @Override
        public COLUMN[] getColumns() {
            return COLUMNS.values();
        }
    }

    public static class ColumnData {
        public String guid;
        public String name;
        public long updated = 0;
    }

}
