/*
 * Owns browse.db and its four tables, one per TABLES entry. A new database gets every table with
 * its full current column list from onCreate. An existing database below version 3 is brought
 * forward in onUpgrade by adding columns.
 */
package net.zalreria.takenoko.dao.db.browse;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import net.zalreria.takenoko.dao.db.BaseDBHelper;
import net.zalreria.takenoko.dao.db.Table;
import net.zalreria.takenoko.util.Logcat;

public class BrowseDBHelper extends BaseDBHelper {
    private static final String TAG = "net.zalreria.takenoko.dao.db.browse";
    private static final String CLASS_NAME = "BrowseDBHelper";

    private static final String DATABASE_NAME = "browse.db";


    /**
     * The order of the entries is the order in which onCreate creates the tables.
     */
    public enum TABLES implements TABLE_LIST {
        WORK_TAG(new WorkTagHelper.DBTag()),
        WORK_ADDEDNOTE(new WorkAddedNoteHelper.DBAddNote()),
        WORK_DRAFT(new WorkDraftTableHelper.DBWorkDraft()),
        HISTORY(new HistoryHelper.DBHistory())
        ;

        Table table;
        TABLES(Table table) {
            this.table = table;
        }

        public Table getTable() {
            return this.table;
        }
    }

    public BrowseDBHelper(Context context) {
        super(context, DATABASE_NAME);

    }

    @Override
    protected String getDataBaseName() {
        return DATABASE_NAME;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
		super.createTable(db, TABLES.values());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logcat.logForceDisp(TAG, CLASS_NAME, "onUpgrade", "start oldVersion:" + oldVersion + " newVersion:" + newVersion);

        // Both columns are already part of the full definitions used by onCreate, so only
        // databases older than version 3 receive these ALTER statements. An upgrade from 3 to 4
        // runs no statement here.
        if (oldVersion < 3) {
            // work_addnote_tableにactionカラムを追加(action 0：追加、1：削除)
            db.execSQL(Table.getSqlAddColumn(WorkAddedNoteHelper.DBAddNote.table, WorkAddedNoteHelper.DBAddNote.COLUMNS.ACTION));

            db.execSQL(Table.getSqlAddColumn(WorkDraftTableHelper.DBWorkDraft.table, WorkDraftTableHelper.DBWorkDraft.COLUMNS.UPMODE));
        }
    }

}
