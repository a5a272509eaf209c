/*
 * Opens the SQLite database "draft.db" through BaseDBHelper. On a fresh install it creates every
 * table listed in TABLES. On an older schema, onUpgrade applies cumulative steps. From version 1
 * it creates the three cache tables and counts the added-note rows before handing off to
 * Version1To2. Below 3 it adds the CREATED and UPDATED columns to the added-note table. Below 4 it
 * creates the edit-note table.
 */
package net.zalreria.takenoko.dao.db.create;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import net.zalreria.takenoko.dao.db.BaseDBHelper;
import net.zalreria.takenoko.dao.db.BaseTableHelper;
import net.zalreria.takenoko.dao.db.Table;
import net.zalreria.takenoko.dao.db.v_0_1.Version1To2;
import net.zalreria.takenoko.util.Logcat;

public class CreateDBHelper extends BaseDBHelper {

	private static final String TAG = "net.zalreria.takenoko.dao.db.create";
	private static final String CLASS_NAME="CreateDBHelper";

	private static final String DATABASE_NAME = "draft.db";

	public CreateDBHelper(Context context) {
		super(context, DATABASE_NAME);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		final String METHOD_NAME="onCreate";
		Logcat.log(TAG, CLASS_NAME, METHOD_NAME, "start");

		// A new database gets all six TABLES entries at once, so none of the onUpgrade steps run
		// for a fresh install.
		super.createTable(db, TABLES.values());

		Logcat.log(TAG, CLASS_NAME, METHOD_NAME, "end");
	}

	@Override
	protected String getDataBaseName() {
		return DATABASE_NAME;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		final String METHOD_NAME="onUpgrade";
		Logcat.logForceDisp(TAG, CLASS_NAME, METHOD_NAME, "start oldVersion:" + oldVersion + " newVersion:" + newVersion);
		
		if(oldVersion == 1) {
			super.createTable(db, TABLES.CACHE_NOTEBOOK);
			super.createTable(db, TABLES.CACHE_NOTEBOOK_STACK);
			super.createTable(db, TABLES.CACHE_TAG);

			// The count is taken before Version1To2 runs and is passed to it. There it decides
			// whether a progress-mode notice is raised, which happens only when the count is above
			// zero.
			long addedNoteCount = BaseTableHelper.getRecordCount(db, AddedNoteHelper.DBAddedNote.table.getTableName());

			new Version1To2().execute(db, context, addedNoteCount);
		}

		// These checks are separate ifs, not else-if, so the steps accumulate. A version-1
		// database runs all three blocks, a version-2 database runs the last two, and a version-3
		// database runs only the last.
		if(oldVersion < 3){
			db.execSQL(
					Table.getSqlAddColumn(
							AddedNoteHelper.DBAddedNote.table,
							AddedNoteHelper.DBAddedNote.COLUMNS.CREATED));
			db.execSQL(
					Table.getSqlAddColumn(
							AddedNoteHelper.DBAddedNote.table,
							AddedNoteHelper.DBAddedNote.COLUMNS.UPDATED));
		}

		if(oldVersion < 4){
			super.createTable(db, TABLES.ADDED_EDIT_NOTE);
		}
		Logcat.log(TAG, CLASS_NAME, METHOD_NAME, "end");
	}


	/**
	 * Each constant wraps one Table definition. A new constant is created by onCreate for fresh
	 * installs, but an existing database only gets it if onUpgrade also creates it.
	 */
	public static enum TABLES implements BaseDBHelper.TABLE_LIST {
		ADDED_NOTE(new AddedNoteHelper.DBAddedNote()),
		ADDED_EDIT_NOTE(new AddedNoteHelper.DBAddedNoteEdit()),
		DRAFT_TAG(new DraftTageHelper.DBDraftTag()),
		CACHE_NOTEBOOK(new CacheNotebooksHelper.DBNotebook()),
		CACHE_NOTEBOOK_STACK(new CacheNotebooksHelper.DBStack()),
		CACHE_TAG(new CacheTagHelper.DBTag());

		Table table;
		private TABLES(Table table) {
			this.table = table;
		}

		@Override
		public Table getTable() {
			return this.table;
		}
	}
}
