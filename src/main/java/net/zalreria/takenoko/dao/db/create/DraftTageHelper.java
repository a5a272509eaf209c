/*
 * Reads and writes the draft tag table "tags_table". load walks every row with a Loader and
 * collects each row's TAG_NAME and TAG_GUID into a ListDataSet. insert, delete and deleteAll
 * delegate to BaseTableHelper with the table name. DBDraftTag defines that name and its two TEXT
 * columns through the COLUMNS enum.
 */
package net.zalreria.takenoko.dao.db.create;

import android.content.ContentValues;
import android.database.Cursor;

import net.zalreria.takenoko.dao.db.BaseTableHelper;
import net.zalreria.takenoko.dao.db.Table;
import net.zalreria.takenoko.model.list.ListDataSet;
import net.zalreria.takenoko.util.Logcat;

public class DraftTageHelper extends BaseTableHelper {
	private static final String TAG = "net.zalreria.takenoko.dao.db.create";
	private static final String CLASS_NAME="DraftTageHelper";


	public ListDataSet<String> load(CreateDBHelper helper){
		Loader loader;
		loader = new Loader(
				helper,
				DBDraftTag.table
		);
		ListDataSet<String> tagArr = new ListDataSet<String>();
		while(loader.hasNext()) {
			Cursor csr = loader.next();
			// Column indexes are looked up by enum constant name, which works because getName
			// returns name() and so the column names equal the constant names.
			String tagName = csr.getString(csr.getColumnIndex(DBDraftTag.COLUMNS.TAG_NAME.name()));
			String tagGuid = csr.getString(csr.getColumnIndex(DBDraftTag.COLUMNS.TAG_GUID.name()));
			Logcat.log(TAG, CLASS_NAME, "load", "tag_name:"+ tagName);
			// The name is passed first and the GUID second, matching the order the caller of load
			// expects.
			tagArr.put(tagName, tagGuid);
	   }
		return tagArr;
	}

	public long insert(CreateDBHelper helper, String tagGuid, String  tagName){
		ContentValues values = new ContentValues();
		values.put(DBDraftTag.COLUMNS.TAG_GUID.name(), tagGuid);
		values.put(DBDraftTag.COLUMNS.TAG_NAME.name(), tagName);
		return super.insert(helper, DBDraftTag.NAME, values);
	}

	public long delete(CreateDBHelper helper, String name){
		// Rows are matched on TAG_NAME, not on TAG_GUID.
		return super.delete(helper, DBDraftTag.NAME, DBDraftTag.COLUMNS.TAG_NAME, name);
	}

	public long deleteAll(CreateDBHelper helper){
		final String METHOD_NAME = "deleteAll";
		Logcat.log(TAG, CLASS_NAME, METHOD_NAME);
		return super.deleteAll(helper, DBDraftTag.NAME);
	}

	static class DBDraftTag extends Table {
		private static final String NAME = "tags_table"; 
		/**
		 * load uses this shared instance, while CreateDBHelper.TABLES builds its own separate
		 * DBDraftTag.
		 */
		public static Table table = new DBDraftTag();
		@Override
		public String getTableName() {
			return NAME;
		}

		protected DBDraftTag() {
		}

		@Override
		public COLUMN[] getColumns() {
			return DBDraftTag.COLUMNS.values();
		}

		/**
		 * values() order here fixes the column order, so TAG_GUID comes before TAG_NAME.
		 */
		public enum COLUMNS implements Table.COLUMN {
			TAG_GUID(Table.COLUMN_TYPE.TEXT),
			TAG_NAME(Table.COLUMN_TYPE.TEXT);
			
			Table.COLUMN_TYPE type;

			private COLUMNS(Table.COLUMN_TYPE type) {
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
	}
}
