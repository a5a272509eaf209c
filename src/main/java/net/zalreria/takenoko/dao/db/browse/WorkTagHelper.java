/*
 * Keeps tag name/guid pairs in their own SQLite table, grouped by an update-key string. insert
 * adds one tag under a key, and load returns all tags for a key by building a ColumnData per
 * cursor row. update sets the guid for every row with a given tag name, and delete removes all
 * tags of a key.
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

public class WorkTagHelper extends BaseTableHelper{

	private static final String TAG = "net.zalreria.takenoko.dao.db.browse";
	private static final String CLASS_NAME = "WorkTagHelper";

	public static class ColumnData{
		public String guid;
		public String name;
	}


	/**
	 * Schema for the Loader. Column names are the enum constant names, matching the keys insert
	 * and update put into ContentValues.
	 */
	static class DBTag extends Table {
		private static final String NAME = "work_tags_table";

		public enum COLUMNS implements COLUMN{
			KEY_UPDATED	(COLUMN_TYPE.TEXT		),
			TAG_GUID	(COLUMN_TYPE.TEXT		),
			TAG_NAME	(COLUMN_TYPE.TEXT		),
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
			public COLUMN_TYPE getType() {
				return type;
			}

		}
		@Override
		public COLUMN[] getColumns() {
			return COLUMNS.values();
		}

		@Override
		public String getTableName() {
			return NAME;
		}
		public static Table table = new DBTag();
	}

	/**
	 * A null guid is written as an empty string, so rows added here never read back a null
	 * TAG_GUID. Nothing prevents the same name being inserted twice under one key.
	 */
	public long insert(BrowseDBHelper helper,String update_key,String name,String guid) {
		Logcat.log(TAG, CLASS_NAME, "insert","update_key:"+update_key+ " name:" + name + " guid:" + guid);

		ContentValues content_values = new ContentValues();
		content_values.put(DBTag.COLUMNS.KEY_UPDATED.name(),update_key);
		content_values.put(DBTag.COLUMNS.TAG_NAME.name(),name);
		if(guid == null) {
			content_values.put(DBTag.COLUMNS.TAG_GUID.name(),"");
		} else {
			content_values.put(DBTag.COLUMNS.TAG_GUID.name(),guid);
		}

		return super.insert(helper,DBTag.NAME, content_values);
	}

	/**
	 * Returns every tag stored under update_key in query order, or an empty list when none match.
	 */
	public List<ColumnData> load(BrowseDBHelper helper,final String update_key) {
		Loader loader = new Loader(helper, DBTag.table) {
			@Override
			protected Cursor getQuery(SQLiteDatabase db, String table_name, String[] columns) {
				String where=DBTag.COLUMNS.KEY_UPDATED.name()+"=?";
				return db.query(table_name, columns, where, new String[]{String.valueOf(update_key)}, null, null, null);
			}
		};
		List<ColumnData> list=new ArrayList<ColumnData>();
		while (loader.hasNext()) {
			Cursor c=loader.next();

			ColumnData column_data = new ColumnData();
			column_data.guid	= c.getString(
					c.getColumnIndex(DBTag.COLUMNS.TAG_GUID.name()));
			column_data.name 		= c.getString(
					c.getColumnIndex(DBTag.COLUMNS.TAG_NAME.name()));

			Logcat.log(TAG, CLASS_NAME, "load","name:"+column_data.name);
			list.add(column_data);
		}
		return list;
	}


	/**
	 * Matches on TAG_NAME alone, so every row with this name gets the guid, whatever its update
	 * key. The return value is the number of rows changed, and the database is closed before
	 * returning.
	 */
	public long update(BrowseDBHelper helper,String name,String guid) {
		String[] key={name};
		Logcat.log(TAG, CLASS_NAME, "update", "new tag guid name:" + name);
		ContentValues content_values = new ContentValues();
		content_values.put(DBTag.COLUMNS.TAG_GUID.name(),guid);

		SQLiteDatabase db = helper.getWritableDatabase();
		long ret = db.update(DBTag.NAME, content_values,
				DBTag.COLUMNS.TAG_NAME.name()+"= ?", key);
		db.close();
		return ret;
	}

	/**
	 * Deletes all tag rows stored under this update key at once.
	 */
	public long delete(BrowseDBHelper helper,String updateKey) {
		return super.delete(helper, DBTag.NAME, DBTag.COLUMNS.KEY_UPDATED, updateKey);
	}

}
