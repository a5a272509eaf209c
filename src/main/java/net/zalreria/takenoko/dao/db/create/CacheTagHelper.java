/*
 * Caches tags in one SQLite table, each with a guid, name, parent guid and expand state. load
 * walks a base-class Loader over the table into ENTags.Data objects. The two update overloads,
 * both keyed on guid, change either the name and parent or only the expand state.
 */
package net.zalreria.takenoko.dao.db.create;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import net.zalreria.takenoko.dao.db.BaseTableHelper;
import net.zalreria.takenoko.dao.db.Table;
import net.zalreria.takenoko.model.ENTags;

public class CacheTagHelper extends BaseTableHelper {

	/**
	 * Guid, name and parent guid are read by enum ordinal, so they depend on the cursor's columns
	 * following DBTag.COLUMNS order. The expand state is looked up by column name and handed to
	 * setExpand as an int.
	 */
	public List<ENTags.Data> load(CreateDBHelper helper){
		Loader loader = new Loader(helper, DBTag.table);
		List<ENTags.Data> dataset = new ArrayList<ENTags.Data>();
		while(loader.hasNext()){
			Cursor c = loader.next();
			ENTags.Data data = new ENTags.Data();
			data.guid = c.getString(DBTag.COLUMNS.GUID.ordinal());
			data.name = c.getString(DBTag.COLUMNS.NAME.ordinal());
			data.parent_guid = c.getString(DBTag.COLUMNS.PARENT_GUID.ordinal());
			int index = c.getInt(c.getColumnIndex(DBTag.COLUMNS.EXPAND_STATE.name()));
			data.setExpand(index);
			dataset.add(data);
		}
		return dataset;
	}


	/**
	 * Returns the new row id, or -1 when SQLiteDatabase.insert fails.
	 */
	public long insert(CreateDBHelper helper, String guid, String name, String parent_guid, int expand_state){
		ContentValues content_values = new ContentValues();
		content_values.put(DBTag.COLUMNS.GUID.name(), guid);
		content_values.put(DBTag.COLUMNS.NAME.name(), name);
		content_values.put(DBTag.COLUMNS.PARENT_GUID.name(), parent_guid);
		content_values.put(DBTag.COLUMNS.EXPAND_STATE.name(), expand_state);
		SQLiteDatabase db = helper.getWritableDatabase();
		long ret = db.insert(DBTag.table.getTableName(), null, content_values);
		db.close();
		return ret;
	}

	/**
	 * Leaves EXPAND_STATE untouched, so renaming or re-parenting a tag keeps its expand state.
	 * Returns the number of rows changed.
	 */
	public long update(CreateDBHelper helper, String guid, String name, String parent_guid){
		String[] key = new String[]{guid};
		ContentValues content_values = new ContentValues();
		content_values.put(DBTag.COLUMNS.NAME.name(), name);
		content_values.put(DBTag.COLUMNS.PARENT_GUID.name(), parent_guid);
		SQLiteDatabase db = helper.getWritableDatabase();
		long ret = db.update(DBTag.table.getTableName(), content_values, DBTag.COLUMNS.GUID.name() + "= ?", key);
		db.close();
		return ret;
	}

	/**
	 * Changes only the expand state of the tag with this guid, and returns 0 when no tag matches.
	 */
	public long update(CreateDBHelper helper, String guid, int expand_state){
		String[] key = new String[]{guid};
		ContentValues content_values = new ContentValues();
		content_values.put(DBTag.COLUMNS.EXPAND_STATE.name(), expand_state);
		SQLiteDatabase db = helper.getWritableDatabase();
		return db.update(DBTag.table.getTableName(), content_values, DBTag.COLUMNS.GUID.name() + "= ?", key);
	}

	public long deleteAll(CreateDBHelper helper){
		return super.deleteAll(helper, DBTag.table.getTableName());
	}
	public long delete(CreateDBHelper helper, String guid){
		return super.delete(helper, DBTag.table.getTableName(), DBTag.COLUMNS.GUID, guid);
	}
	
    
	/**
	 * Schema of the tag cache. Constant names are the column names, and their ordinals are the
	 * positions load reads.
	 */
	static class DBTag extends Table {
		public enum COLUMNS implements COLUMN{
			GUID(COLUMN_TYPE.TEXT),
			NAME(COLUMN_TYPE.TEXT),
			PARENT_GUID(COLUMN_TYPE.TEXT),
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
		
		
		private static final String NAME = "CacheTagHelper";
		public static Table table = new DBTag();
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
