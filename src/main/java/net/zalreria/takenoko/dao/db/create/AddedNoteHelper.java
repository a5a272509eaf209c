/*
 * Stores locally created notes in two SQLite tables: one holds each note's guid, title, sort
 * number and timestamps, and the other is an edit table that marks notes with an action code.
 * Reads go through anonymous Loader subclasses whose getQuery supplies the ordering or filter, and
 * each row is copied into an AddNoteData.Data. insert derives the next sort number from the
 * current maximum and keeps it in a field, so getCurrentInsertedSortNumber reports it only after
 * an insert on the same instance. Deletion from the edit table is logical: rows are flagged with
 * the DELETE action, and loadEditDelete returns the flagged ones.
 */
package net.zalreria.takenoko.dao.db.create;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import net.zalreria.takenoko.dao.db.BaseTableHelper;
import net.zalreria.takenoko.dao.db.Table;
import net.zalreria.takenoko.model.create.AddNoteData.Data;
import net.zalreria.takenoko.util.Logcat;

public class AddedNoteHelper extends BaseTableHelper {
	private static final String TAG 				= "net.zalreria.takenoko.dao.db.create";
	private static final String CLASS_NAME 			= "AddedNoteHelper";
	/**
	 * Sort number given to the last inserted note. It starts at 0 and is kept between calls, so on
	 * an empty table insert writes whatever value the previous insert left here.
	 */
	private int inserted_sort_number=0;

	/**
	 * Actions are stored by ordinal (DEFAULT as 0, DELETE as 1), so reordering or adding constants
	 * changes the meaning of rows already in the edit table.
	 */
	static enum Action{
		DEFAULT,
		DELETE
	}
	

	public List<Data> load(CreateDBHelper helper){
		return loadSorted(helper, DBAddedNote.COLUMNS.SORT_NUMBER, false);
	}
	public List<Data> loadSortDesc(CreateDBHelper helper){
		return loadSorted(helper, DBAddedNote.COLUMNS.SORT_NUMBER, true);
	}
	public List<Data> loadSortCreated(CreateDBHelper helper, final boolean isDesc){
		return loadSorted(helper, DBAddedNote.COLUMNS.CREATED, isDesc);
	}
	public List<Data> loadSortUpdated(CreateDBHelper helper, final boolean isDesc){
		return loadSorted(helper, DBAddedNote.COLUMNS.UPDATED, isDesc);
	}
	public List<Data> loadSortTitle(CreateDBHelper helper, final boolean isDesc){
		return loadSorted(helper, DBAddedNote.COLUMNS.NOTE_NAME, isDesc);
	}

	/**
	 * Builds the ORDER BY clause from the enum constant's name, which is also the column name, and
	 * appends desc only when asked. For example, CREATED with isDesc true sorts by 'CREATED desc',
	 * and with false it falls back to SQL's default ascending order. No filter is applied, so
	 * every row is returned.
	 */
	private List<Data> loadSorted(CreateDBHelper helper, final DBAddedNote.COLUMNS sortTargetColumn, final boolean isDesc){
		Loader loader = new Loader(helper, DBAddedNote.table){
			@Override
			protected Cursor getQuery(SQLiteDatabase db, String table_name,	String[] columns) {
				String sort = sortTargetColumn.name();
				if(isDesc) sort += " desc";
				return db.query(
						DBAddedNote.table.getTableName(), 
						columns,
						null,
						null,
						null,
						null,
						sort); 
			}

		};
		List<Data> list = new ArrayList<Data>();
		while(loader.hasNext()){
			Cursor c = loader.next();
			list.add(getCursorToData(c));
		}
		return list;
	}
	/**
	 * Looks up each column by name rather than by position, so it works whatever order the query
	 * returned the columns in.
	 */
	private Data getCursorToData(Cursor c){
		Data data = new Data();
		data.note_guid = c.getString(c.getColumnIndex(DBAddedNote.COLUMNS.NOTE_GUID.name()));
		data.note_name = c.getString(c.getColumnIndex(DBAddedNote.COLUMNS.NOTE_NAME.name()));
		data.sort_number = c.getInt(c.getColumnIndex(DBAddedNote.COLUMNS.SORT_NUMBER.name()));
		data.created = c.getLong(c.getColumnIndex(DBAddedNote.COLUMNS.CREATED.name()));
		data.updated = c.getLong(c.getColumnIndex(DBAddedNote.COLUMNS.UPDATED.name()));
		Logcat.log(TAG, CLASS_NAME, "load", "note_name:" + data.note_name + " sort num:" + data.sort_number);
		return data;
	}

	public List<Data> loadEditDelete(CreateDBHelper helper){
		Loader loader = new Loader(helper, DBAddedNoteEdit.table){
			@Override
			protected Cursor getQuery(SQLiteDatabase db, String table_name,	String[] columns) {
				// Selects only rows flagged by logicDeleteEditNote or logicDeleteAllEditNote, and
				// only their guid and name are copied into each Data.
				String where = DBAddedNoteEdit.COLUMNS.ACTION.name() + "='" + Action.DELETE.ordinal() + "'";
				return db.query(
						DBAddedNoteEdit.table.getTableName(), 
						columns,
						where,
						null,null,null,null); 
			}

		};
		List<Data> list = new ArrayList<Data>();
		while(loader.hasNext()){
			Cursor c = loader.next();
			Data data = new Data();
			data.note_guid = c.getString(c.getColumnIndex(DBAddedNoteEdit.COLUMNS.NOTE_GUID.name()));
			data.note_name = c.getString(c.getColumnIndex(DBAddedNoteEdit.COLUMNS.NOTE_NAME.name()));
			list.add(data);
		}
		return list;
	}

	/**
	 * Queries the highest SORT_NUMBER (descending order, limit 1) and adds one, so with existing
	 * numbers 0, 1 and 4 the new note gets 5. The number is stored in inserted_sort_number before
	 * the row is written, and the returned id comes from the base class insert.
	 */
	public long insert(CreateDBHelper helper, String guid, String title, long created, long updated){
		final DBAddedNote.COLUMNS col_sort_num = DBAddedNote.COLUMNS.SORT_NUMBER;
		Loader loader = new Loader(helper, DBAddedNote.table){
			@Override
			protected Cursor getQuery(SQLiteDatabase db, String table_name,	String[] columns) {
				return db.query(
						DBAddedNote.table.getTableName(), 
						new String[]{col_sort_num.name()},
						null,
						null,
						null,
						null,
						col_sort_num.name() + " desc","1"); 
			}

		};

		if(loader.hasNext()){
			Cursor c = loader.next();
			inserted_sort_number = c.getInt(c.getColumnIndex(col_sort_num.name()))+1;
			loader.close();
		}
		ContentValues values = new ContentValues();
		values.put(DBAddedNote.COLUMNS.NOTE_GUID.name(), guid);
		values.put(DBAddedNote.COLUMNS.NOTE_NAME.name(), title);
		values.put(DBAddedNote.COLUMNS.CREATED.name(), created);
		values.put(DBAddedNote.COLUMNS.UPDATED.name(), updated);
		values.put(col_sort_num.name(), inserted_sort_number);
		return super.insert(helper, DBAddedNote.table.getTableName(), values);
	}

	/**
	 * New edit rows start with the DEFAULT action, so they stay out of loadEditDelete until they
	 * are logically deleted.
	 */
	public long insertEditNote(CreateDBHelper helper, String guid, String title){
		ContentValues values = new ContentValues();
		values.put(DBAddedNoteEdit.COLUMNS.NOTE_GUID.name(), guid);
		values.put(DBAddedNoteEdit.COLUMNS.NOTE_NAME.name(), title);
		values.put(DBAddedNoteEdit.COLUMNS.ACTION.name(), Action.DEFAULT.ordinal());
		return super.insert(helper, DBAddedNoteEdit.table.getTableName(), values);
	}

	public int getCurrentInsertedSortNumber(){
		return inserted_sort_number;
	}

	/**
	 * Rewrites only the sort number of the note with the given guid, which is bound as a
	 * parameter. Returns the number of rows changed, which is 0 when no note has that guid.
	 */
	public long update(CreateDBHelper helper, String guid, int sort_number){
		String[] key = new String[]{guid};
		ContentValues values = new ContentValues();
		values.put(DBAddedNote.COLUMNS.SORT_NUMBER.name(), sort_number);
		SQLiteDatabase db = helper.getWritableDatabase();
		return db.update(
				DBAddedNote.table.getTableName(),
				values,
				DBAddedNote.COLUMNS.NOTE_GUID.name() + "= ?", 
				key);

	}

	public long delete(CreateDBHelper helper, String guid){
		return super.delete(helper, DBAddedNote.table.getTableName(), DBAddedNote.COLUMNS.NOTE_GUID, guid);
	}

	/**
	 * Flags the edit row for this guid as DELETE instead of removing it, so loadEditDelete can
	 * still list it. Returns the count of rows updated.
	 */
	public long logicDeleteEditNote(CreateDBHelper helper, String guid){
		String[] key = new String[]{guid};
		ContentValues values = new ContentValues();
		values.put(DBAddedNoteEdit.COLUMNS.ACTION.name(), Action.DELETE.ordinal());
		SQLiteDatabase db = helper.getWritableDatabase();
		return db.update(
				DBAddedNoteEdit.table.getTableName(),
				values,
				DBAddedNoteEdit.COLUMNS.NOTE_GUID.name() + "= ?",
				key
				);
	}
	/**
	 * Sets the same flag as logicDeleteEditNote but with no WHERE clause, so every edit row
	 * becomes DELETE.
	 */
	public long logicDeleteAllEditNote(CreateDBHelper helper){
		ContentValues values = new ContentValues();
		values.put(DBAddedNoteEdit.COLUMNS.ACTION.name(), Action.DELETE.ordinal());
		SQLiteDatabase db = helper.getWritableDatabase();
		return db.update(
				DBAddedNoteEdit.table.getTableName(),
				values,
				null,
				null
				);
	}

	public long deleteAll(CreateDBHelper helper){
		Logcat.log();
		return super.deleteAll(helper, DBAddedNote.table.getTableName());
	}
	public long deleteAllEditNote(CreateDBHelper helper){
		Logcat.log();
		return super.deleteAll(helper, DBAddedNoteEdit.table.getTableName());
	}


	/**
	 * Schema of the main note table. The enum supplies column names and types through getColumns,
	 * and each constant's name() is used directly as the SQL column name throughout this helper.
	 */
	static class DBAddedNote extends Table {
		public enum COLUMNS implements COLUMN{
			PARENT_NOTE_GUID(COLUMN_TYPE.TEXT),
			NOTE_GUID(COLUMN_TYPE.TEXT),
			NOTE_NAME(COLUMN_TYPE.TEXT),
			SORT_NUMBER(COLUMN_TYPE.INTEGER),
			CREATED(COLUMN_TYPE.INTEGER),
			UPDATED(COLUMN_TYPE.INTEGER)
			;

			COLUMN_TYPE type;
			COLUMNS(COLUMN_TYPE type){
				this.type = type;
			}

			@Override
			public String getName() {
				return this.name();
			}

			@Override
			public COLUMN_TYPE getType() {
				return this.type;
			}
		}
		
		private static final String NAME = "addnote_table";
		public static Table table = new DBAddedNote();
		@Override
		public COLUMN[] getColumns() {
			return COLUMNS.values();
		}
		@Override
		public String getTableName() {
			return NAME;
		}

	}


	/**
	 * Schema of the edit table, where ACTION holds an Action ordinal.
	 */
	static class DBAddedNoteEdit extends Table {

		public enum COLUMNS implements COLUMN{
			NOTE_GUID(COLUMN_TYPE.TEXT),
			NOTE_NAME(COLUMN_TYPE.TEXT),
			ACTION(COLUMN_TYPE.INTEGER)
			;
			COLUMN_TYPE type;
			COLUMNS(COLUMN_TYPE type){
				this.type = type;
			}
			@Override
			public String getName() {
				return this.name();
			}
			@Override
			public COLUMN_TYPE getType() {
				return this.type;
			}
		}
		private static final String NAME = "addnote_edit_table";
		public static Table table = new DBAddedNoteEdit();
		@Override
		public COLUMN[] getColumns() {
			return COLUMNS.values();
		}
		@Override
		public String getTableName() {
			return NAME;
		}
		
	}
}
