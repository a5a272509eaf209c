/*
 * Caches notebooks, and the expand state of notebook stacks, in two SQLite tables. Notebook rows
 * hold a guid, name, stack and type code, while stack rows map a stack name to an integer expand
 * state. load and loadStacks walk a base-class Loader over each table and build ENNotebooks.Data
 * objects or an ENNotebooks.StackSet. insert and update are overloaded by parameter types to
 * target one table or the other, and each of them opens a writable database and closes it before
 * returning.
 */
package net.zalreria.takenoko.dao.db.create;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import net.zalreria.takenoko.dao.db.BaseTableHelper;
import net.zalreria.takenoko.dao.db.Table;
import net.zalreria.takenoko.model.ENNotebooks;
import net.zalreria.takenoko.util.Logcat;

public class CacheNotebooksHelper extends BaseTableHelper {
	private static final String TAG = "net.zalreria.takenoko.dao.db.create";
	private static final String CLASS_NAME = "CacheNotebooksHelper";

	/**
	 * Reads columns by enum ordinal, so the cursor's columns must come back in the order
	 * DBNotebook.COLUMNS declares them; reordering the enum shifts which column each field
	 * receives. DEFAULT_TYPE is passed to setType as an integer code.
	 */
	public List<ENNotebooks.Data> load(CreateDBHelper helper){
		Logcat.log(TAG, CLASS_NAME, "load", "loading...");
		Loader loader = new Loader(helper, DBNotebook.table);
		List<ENNotebooks.Data> dataset = new ArrayList<ENNotebooks.Data>();
		while(loader.hasNext()){
			Cursor c = loader.next();
			ENNotebooks.Data data = new ENNotebooks.Data();
			data.guid = c.getString(DBNotebook.COLUMNS.GUID.ordinal());
			data.name = c.getString(DBNotebook.COLUMNS.NAME.ordinal());
			data.stack = c.getString(DBNotebook.COLUMNS.STACK.ordinal());
			data.setType(c.getInt(DBNotebook.COLUMNS.DEFAULT_TYPE.ordinal()));
			Logcat.log(TAG, CLASS_NAME, "load", "name:" + data.name + " stack:" + data.stack + " isExpand:" + data.isExpand);
			dataset.add(data);
		}
		return dataset;
	}
	
	/**
	 * The stack name is read by position and the expand state by column name, and each row is put
	 * into the StackSet under its stack name.
	 */
	public ENNotebooks.StackSet loadStacks(CreateDBHelper helper){
		Loader loader = new Loader(helper, DBStack.table);
		ENNotebooks.StackSet statcks = new ENNotebooks.StackSet();
		while(loader.hasNext()){
			Cursor c = loader.next();
			String stack = c.getString(DBStack.COLUMNS.STACK.ordinal());
			int index = c.getInt(c.getColumnIndex(DBStack.COLUMNS.EXPAND_STATE.name()));
			Logcat.log(TAG, CLASS_NAME, "loadStacks", "stack:" + stack + " Expand index:" + index);
			statcks.put(stack, index);
		}
		return statcks;
	}

	/**
	 * Adds a notebook row with its type set to the NORMAL ordinal. Returns the new row id from
	 * SQLiteDatabase.insert, or -1 if the insert fails.
	 */
	public long insert(CreateDBHelper helper, String guid, String name, String stack){
		ContentValues content_values = new ContentValues();
		content_values.put(DBNotebook.COLUMNS.GUID.name(), guid);
		content_values.put(DBNotebook.COLUMNS.NAME.name(), name);
		content_values.put(DBNotebook.COLUMNS.STACK.name(), stack);
		content_values.put(DBNotebook.COLUMNS.DEFAULT_TYPE.name(), ENNotebooks.NotebookType.NORMAL.ordinal());
		SQLiteDatabase db = helper.getWritableDatabase();
		long ret = db.insert(DBNotebook.table.getTableName(), null, content_values);
		db.close();
		return ret;
	}

	/**
	 * Overload for the stack table, told apart from the notebook insert by its int argument; it
	 * stores one stack name with its expand state.
	 */
	public long insert(CreateDBHelper helper, String stack, int expand_state){
		Logcat.log(TAG, CLASS_NAME, "insert", "insertStack:" + stack + " expand_state:" + expand_state);
		ContentValues content_values = new ContentValues();
		content_values.put(DBStack.COLUMNS.STACK.name(), stack);
		content_values.put(DBStack.COLUMNS.EXPAND_STATE.name(), expand_state);
		SQLiteDatabase db = helper.getWritableDatabase();
		long ret = db.insert(DBStack.table.getTableName(), null, content_values);
		db.close();
		return ret;
	}

	/**
	 * Replaces the name and stack of the notebook that matches the guid; the guid itself is
	 * rewritten with the same value. DEFAULT_TYPE is left as it was, and the number of rows
	 * changed is returned.
	 */
	public long update(CreateDBHelper helper, String guid, String name, String stack){
		String[] key = new String[]{guid};
		ContentValues content_values = new ContentValues();
		content_values.put(DBNotebook.COLUMNS.GUID.name(), guid);
		content_values.put(DBNotebook.COLUMNS.NAME.name(), name);
		content_values.put(DBNotebook.COLUMNS.STACK.name(), stack);
		SQLiteDatabase db = helper.getWritableDatabase();
		long ret = db.update(DBNotebook.table.getTableName(), content_values,DBNotebook.COLUMNS.GUID.name() + "= ?", key);
		db.close();
		return ret;
	}

	/**
	 * Stack-table overload keyed on the stack name. Only EXPAND_STATE changes, and 0 is returned
	 * when no stack has that name.
	 */
	public long update(CreateDBHelper helper, String stack, int expand_state){
		String[] key = new String[]{stack};
		ContentValues content_values = new ContentValues();
		content_values.put(DBStack.COLUMNS.EXPAND_STATE.name(), expand_state);
		SQLiteDatabase db = helper.getWritableDatabase();
		long ret = db.update(DBStack.table.getTableName(), content_values, DBStack.COLUMNS.STACK.name() + "= ?", key);
		db.close();
		return ret;
	}

	public long delete(CreateDBHelper helper, String guid){
		return super.delete(helper, DBNotebook.table.getTableName(), DBNotebook.COLUMNS.GUID, guid);
	}

	public long deleteAllStacks(CreateDBHelper helper){
		return super.deleteAll(helper, DBStack.table.getTableName());
	}

	public long deleteAll(CreateDBHelper helper){
		return super.deleteAll(helper, DBNotebook.table.getTableName());
	}

    /**
     * Schema of the notebook cache. Constant names double as column names, and their ordinals are
     * the positions load reads.
     */
    static class DBNotebook extends Table {
		public enum COLUMNS implements COLUMN{
			GUID(COLUMN_TYPE.TEXT),
			NAME(COLUMN_TYPE.TEXT),
			STACK(COLUMN_TYPE.TEXT),
			DEFAULT_TYPE(COLUMN_TYPE.INTEGER)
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
		
		private static final String NAME = "CacheNotebooks";
		public static Table table = new DBNotebook();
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
	 * Schema of the stack table, with one row per stack name and its expand state.
	 */
	static class DBStack extends Table {
		public enum COLUMNS implements COLUMN{
			STACK(COLUMN_TYPE.TEXT),
			EXPAND_STATE(COLUMN_TYPE.INTEGER)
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
		private static final String NAME = "CacheNotebookStack";
		public static Table table = new DBStack();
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
