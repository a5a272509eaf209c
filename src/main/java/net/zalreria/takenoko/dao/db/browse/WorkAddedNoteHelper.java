/*
 * Records note additions and removals in work_addnote_table, grouped by an update key. Each row
 * holds a note guid and name, a sort position, an upload Status and an Action, the last two stored
 * as enum ordinals; new rows start at Status FIRST, update moves one note's rows to another
 * status, load reads one key's rows back in sort order, and delete drops every row of a key. The
 * same ordinals are read back with values()[n], so the order of the Status and Action constants is
 * part of the stored format.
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

public class WorkAddedNoteHelper extends BaseTableHelper {
    private static final String TAG = "net.zalreria.takenoko.dao.db.browse";
    private static final String CLASS_NAME = "WorkAddedNoteHelper";

    /**
     * Returns the new row id, or -1 if the insert fails; the same guid may be recorded more than
     * once under a key.
     */
    public long insertActionInsert(BrowseDBHelper helper
                                  ,String update_key
                                  ,String note_guid
                                  ,String note_name
                                  ,int sort_number) {
        Logcat.log(TAG, CLASS_NAME, "insertActionInsert", "update_key:" + update_key + " note_guid:" + note_guid + " note_name:" + note_name + " sort_number:" + sort_number);

        ContentValues content_values = new ContentValues();
        content_values.put(DBAddNote.COLUMNS.KEY_UPDATED.name(), update_key);
        content_values.put(DBAddNote.COLUMNS.NOTE_GUID.name(), note_guid);
        content_values.put(DBAddNote.COLUMNS.NOTE_NAME.name(), note_name);
        content_values.put(DBAddNote.COLUMNS.SORT_NUMBER.name(), sort_number);
        // Every new row starts at FIRST, which is stored as 0.
        content_values.put(DBAddNote.COLUMNS.UPLOAD_STATUS.name(), Status.FIRST.ordinal());
        // INSERT is stored as 0 and DELETE as 1.
        content_values.put(DBAddNote.COLUMNS.ACTION.name(), Action.INSERT.ordinal());

        return super.insert(helper, DBAddNote.NAME, content_values);
    }

    /**
     * Same as insertActionInsert, except that ACTION is stored as DELETE, ordinal 1.
     */
    public long insertActionDelete(BrowseDBHelper helper
            ,String update_key
            ,String note_guid
            ,String note_name
            ,int sort_number) {
        Logcat.log(TAG, CLASS_NAME, "insertActionDelete", "update_key:" + update_key + " note_guid:" + note_guid+ " note_name:" + note_name + " sort_number:");

        ContentValues content_values = new ContentValues();
        content_values.put(DBAddNote.COLUMNS.KEY_UPDATED.name(), update_key);
        content_values.put(DBAddNote.COLUMNS.NOTE_GUID.name(), note_guid);
        content_values.put(DBAddNote.COLUMNS.NOTE_NAME.name(), note_name);
        content_values.put(DBAddNote.COLUMNS.SORT_NUMBER.name(), sort_number);
        content_values.put(DBAddNote.COLUMNS.UPLOAD_STATUS.name(), Status.FIRST.ordinal());
        content_values.put(DBAddNote.COLUMNS.ACTION.name(), Action.DELETE.ordinal());

        return super.insert(helper, DBAddNote.NAME, content_values);
    }

    @Deprecated
    public List<ColumnData> load(BrowseDBHelper helper) {
        // An unfiltered Loader, so this returns every row of every update key, in whatever order
        // the database gives them.
        Loader c = new Loader(helper, DBAddNote.table);
        List<ColumnData> list = new ArrayList<>();
        while (c.hasNext()) {
            Cursor cr = c.next();
            ColumnData data = new ColumnData();
            data.update_key = cr.getString(cr.getColumnIndex(DBAddNote.COLUMNS.KEY_UPDATED.name()));
            data.guid = cr.getString(cr.getColumnIndex(DBAddNote.COLUMNS.NOTE_GUID.name()));
            data.name = cr.getString(cr.getColumnIndex(DBAddNote.COLUMNS.NOTE_NAME.name()));
            data.sort_number = cr.getInt(cr.getColumnIndex(DBAddNote.COLUMNS.SORT_NUMBER.name()));
            int indexSt = cr.getInt(cr.getColumnIndex(DBAddNote.COLUMNS.UPLOAD_STATUS.name()));
            // An ordinal outside 0 to 4 would make this index throw
            // ArrayIndexOutOfBoundsException.
            data.status = Status.values()[indexSt];
            int indexAc = cr.getInt(cr.getColumnIndex(DBAddNote.COLUMNS.ACTION.name()));
            data.action = Action.values()[indexAc];
            list.add(data);
        }
        return list;
    }

    public List<ColumnData> load(BrowseDBHelper helper, final String update_key) {

        // The query is narrowed to one update key and sorted by SORT_NUMBER ascending, so rows
        // come back in their stored sort order.
        Loader c = new Loader(helper, DBAddNote.table) {

            @Override
            protected Cursor getQuery(SQLiteDatabase db, String table_name, String[] columns) {

                String where = DBAddNote.COLUMNS.KEY_UPDATED.name() + "= ?";
                // String.valueOf turns a null key into the text "null", which is then compared as
                // an ordinary value.
                String[] args = {String.valueOf(update_key)};
                return db.query(table_name, columns, where, args, null, null,  DBAddNote.COLUMNS.SORT_NUMBER.name());
            }
        };
        List<ColumnData> list = new ArrayList<>();

        while (c.hasNext()) {
            Cursor cr = c.next();
            // update_key is not filled in here and stays null; every row carries the key that was
            // passed in.
            ColumnData data = new ColumnData();
            data.guid = cr.getString(cr.getColumnIndex(DBAddNote.COLUMNS.NOTE_GUID.name()));
            data.name = cr.getString(cr.getColumnIndex(DBAddNote.COLUMNS.NOTE_NAME.name()));
            data.sort_number = cr.getInt(cr.getColumnIndex(DBAddNote.COLUMNS.SORT_NUMBER.name()));
            int index = cr.getInt(cr.getColumnIndex(DBAddNote.COLUMNS.UPLOAD_STATUS.name()));
            data.status = Status.values()[index];
            int indexAc = cr.getInt(cr.getColumnIndex(DBAddNote.COLUMNS.ACTION.name()));
            data.action = Action.values()[indexAc];
            list.add(data);
        }

        return list;
    }

    /**
     * Sets the status on every row with this key and guid, so a note recorded twice under one key
     * has both rows changed. Returns the number of rows updated; for example, passing FAILED
     * writes 3.
     */
    public long update(BrowseDBHelper helper, String update_key, String guid, Status status) {
        long result = 0;
        ContentValues values = new ContentValues();
        values.put(DBAddNote.COLUMNS.UPLOAD_STATUS.name(), status.ordinal());
        String where = DBAddNote.COLUMNS.KEY_UPDATED.name() + "= ?"
                + " AND "
                + DBAddNote.COLUMNS.NOTE_GUID.name() + "= ?"
                ;
        String[] args = {String.valueOf(update_key), String.valueOf(guid)};
        SQLiteDatabase db= helper.getWritableDatabase();
        result = db.update(DBAddNote.NAME, values, where, args);
        db.close();

        return result;

    }

    /**
     * Removes all rows for the key, with both INSERT and DELETE actions, and returns how many were
     * removed.
     */
    public long delete(BrowseDBHelper helper, String update_key) {
        return super.delete(helper, DBAddNote.NAME, DBAddNote.COLUMNS.KEY_UPDATED, update_key);
    }


    public static class ColumnData {
        public String update_key;
        public String name;
        public String guid;
        public int sort_number = 0;
        public Status status;
        public Action action;
    }

    static class DBAddNote extends Table {

        private static final String NAME = "work_addnote_table";

        /**
         * A shared instance, used by Loader here and by BrowseDBHelper.onUpgrade when adding the
         * ACTION column.
         */
        public static Table table = new DBAddNote();

        public enum COLUMNS implements COLUMN {
            KEY_UPDATED(COLUMN_TYPE.TEXT),
            NOTE_GUID(COLUMN_TYPE.TEXT),
            NOTE_NAME(COLUMN_TYPE.TEXT),
            SORT_NUMBER(COLUMN_TYPE.INTEGER),
            UPLOAD_STATUS(COLUMN_TYPE.INTEGER),
            ACTION(COLUMN_TYPE.INTEGER),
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

    /**
     * Stored by ordinal: FIRST 0, UPLOADING 1, NOT_AVAILABLE 2, FAILED 3, FINISH 4. Adding a
     * constant anywhere but at the end changes the meaning of rows already stored.
     */
    public enum Status { FIRST, UPLOADING, NOT_AVAILABLE, FAILED, FINISH }

    public enum Action { INSERT, DELETE }
}
