/*
 * Stores pending note drafts in one SQLite table, keyed by an update-key string. insert writes a
 * ColumnData row and always starts it at status NOT_YET. The load methods run Loader queries, and
 * loadData turns each cursor row back into a ColumnData. The update overloads then move a draft
 * through MOKUJI_STATUS (optionally with a new guid), and delete drops it by key. Both enums are
 * saved as ordinals, so the saved meaning depends on the order of their constants.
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

public class WorkDraftTableHelper extends BaseTableHelper {
	private static final String TAG = "net.zalreria.takenoko.dao.db.browse";
	private static final String CLASS_NAME = "WorkDraftTableHelper";

	/**
	 * One draft row in memory. upmode is private, so callers set it only with onNewNote or
	 * onEditNote, while loadData fills it straight from the stored ordinal.
	 */
	public static class ColumnData {
		private UpMode upmode;
		public String update_key;
		public String guid = null;
		public String name;

		public String notebook_guid;

		public int gyotoIndex;

		public int backlink_headerID;

		public int backlink_footerID;

		public String userID;
		public MOKUJI_STATUS status;

		public void onNewNote(){
			this.upmode = UpMode.NEW_NOTE;
		}

		public void onEditNote(){
			this.upmode = UpMode.EDIT_NOTE;
		}

		public UpMode getUpMode(){
			return this.upmode;
		}
	}
	/**
	 * Table schema handed to Loader. Column names come from the enum constant names, and insert
	 * and update use the same name() values as ContentValues keys, so renaming a constant renames
	 * the stored column.
	 */
	static class DBWorkDraft extends Table{
		private static final String NAME = "work_draft_table";
		public enum COLUMNS implements COLUMN{
			KEY_UPDATED	(COLUMN_TYPE.TEXT),
			NOTE_GUID		(COLUMN_TYPE.TEXT),
			NOTE_NAME		(COLUMN_TYPE.TEXT),
			GYOUTOU_ID		(COLUMN_TYPE.INTEGER),
			NOTEBOOK_GUID	(COLUMN_TYPE.TEXT),
			BACKLINK_HEADER_ID	(COLUMN_TYPE.INTEGER),
			BACKLINK_FOOTER_ID	(COLUMN_TYPE.INTEGER),
			MOKUJI_STATUS (COLUMN_TYPE.INTEGER),
			EN_USER_ID(COLUMN_TYPE.INTEGER),
			UPMODE		(COLUMN_TYPE.INTEGER)
			;
			COLUMN_TYPE type;
			private COLUMNS(COLUMN_TYPE type) {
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

		public static Table table = new DBWorkDraft();
	}

	/**
	 * Stored by ordinal (NOT_YET=0, RETRY=1, UPDATE_FAILED=2, MOKUJI_CREATED=3, ...), so inserting
	 * or reordering constants changes how existing rows are read.
	 */
	public enum MOKUJI_STATUS {
		NOT_YET,
		RETRY,
		UPDATE_FAILED,
		MOKUJI_CREATED,
		FINISH,
		MOVED_TO_HISTORY
	};

	/**
	 * Requires onNewNote or onEditNote to have been called on data first, because upmode.ordinal()
	 * is read unconditionally. data.status is ignored: every new row starts as NOT_YET.
	 */
	public long insert(BrowseDBHelper helper,ColumnData data) {
		Logcat.log(TAG, CLASS_NAME, "insert", "update_key:" + data.update_key +
				" title:" + data.name +
				" notebook_guid:" + data.notebook_guid +
				" gyouto_type_index:" + data.gyotoIndex +
				" backlink_header_index:" + data.backlink_headerID +
				" backlink_footer_index:" + data.backlink_footerID +
				" userId_STR:" + data.userID);

		ContentValues content_values = new ContentValues();
		content_values.put(DBWorkDraft.COLUMNS.KEY_UPDATED.name(),	data.update_key);
		content_values.put(DBWorkDraft.COLUMNS.NOTE_GUID.name(),	data.guid);
		content_values.put(DBWorkDraft.COLUMNS.NOTE_NAME.name(),	data.name);
		content_values.put(DBWorkDraft.COLUMNS.NOTEBOOK_GUID.name(),data.notebook_guid);
		content_values.put(DBWorkDraft.COLUMNS.GYOUTOU_ID.name(),	data.gyotoIndex);
		content_values.put(DBWorkDraft.COLUMNS.BACKLINK_HEADER_ID.name(),	data.backlink_headerID);
		content_values.put(DBWorkDraft.COLUMNS.BACKLINK_FOOTER_ID.name(),	data.backlink_footerID);

		content_values.put(DBWorkDraft.COLUMNS.MOKUJI_STATUS.name(),
				MOKUJI_STATUS.NOT_YET.ordinal());
		content_values.put(DBWorkDraft.COLUMNS.EN_USER_ID.name(),
				data.userID);
		content_values.put(DBWorkDraft.COLUMNS.UPMODE.name(),
				data.upmode.ordinal());

		return super.insert(helper,DBWorkDraft.NAME, content_values);
	}

	@Deprecated
	public List<ColumnData> load(BrowseDBHelper helper) {
		Loader loader = new Loader(helper, DBWorkDraft.table);
		return loadData(loader);
	}

	/**
	 * Returns only the given user's drafts, newest first. KEY_UPDATED is a TEXT column, so the
	 * ordering compares strings rather than numbers.
	 */
	public List<ColumnData> load(BrowseDBHelper helper,final String user_id) {
		Loader loader = new Loader(helper, DBWorkDraft.table) {
			@Override
			protected Cursor getQuery(SQLiteDatabase db, String table_name, String[] columns) {
				String where=DBWorkDraft.COLUMNS.EN_USER_ID.name()+"=?";
				return db.query(table_name, columns, where, new String[]{String.valueOf(user_id)}, null, null,
						DBWorkDraft.COLUMNS.KEY_UPDATED.name()+" desc");
			}
		};
		return loadData(loader);
	}

	/**
	 * A row with this key must exist, because the first loaded element is read without a size
	 * check. If several rows share the key, only the first returned row's guid is used.
	 */
	public String loadGuid(BrowseDBHelper helper,final String updateKey){
		Loader loader = new Loader(helper, DBWorkDraft.table){
			@Override
			protected Cursor getQuery(SQLiteDatabase db, String table_name, String[] columns) {
				String where=DBWorkDraft.COLUMNS.KEY_UPDATED.name()+"=?";
				return db.query(table_name, columns, where, new String[]{String.valueOf(updateKey)}, null, null, null);
			}
		};
		List<ColumnData> list=loadData(loader);
		return list.get(0).guid;
	}


	// Oldest pending draft of the user (at most one row)
	public List<ColumnData> loadOldest(BrowseDBHelper helper,final String user_id) {
		Loader loader = new Loader(helper, DBWorkDraft.table) {
			@Override
			protected Cursor getQuery(SQLiteDatabase db, String table_name, String[] columns) {
				// The built clause for the three statuses reads "MOKUJI_STATUS IN(0,1,3) AND
				// EN_USER_ID=?". Sorting ascending on KEY_UPDATED with limit "0,1" (offset 0,
				// count 1) keeps only the smallest key. Rows with UPDATE_FAILED, FINISH or
				// MOVED_TO_HISTORY are skipped.
				String where=DBWorkDraft.COLUMNS.MOKUJI_STATUS.name()+" IN("+
						MOKUJI_STATUS.NOT_YET.ordinal()+","+
						MOKUJI_STATUS.RETRY.ordinal()+","+
						MOKUJI_STATUS.MOKUJI_CREATED.ordinal()+
						") AND "+DBWorkDraft.COLUMNS.EN_USER_ID.name()+"=?";
				return db.query(table_name, columns, where, new String[]{String.valueOf(user_id)}, null, null,
						DBWorkDraft.COLUMNS.KEY_UPDATED.name(),"0,1");
			}
		};
		return loadData(loader);
	}

	/**
	 * Runs the same pending-status query as loadOldest but returns only whether the cursor yields
	 * a row. It is true when the user has at least one draft in NOT_YET, RETRY or MOKUJI_CREATED.
	 */
	public boolean isExist(BrowseDBHelper helper,final String user_id){
		Logcat.log(TAG, CLASS_NAME, "isExist", "user_id:" + user_id);
		Loader loader = new Loader(helper, DBWorkDraft.table) {
			@Override
			protected Cursor getQuery(SQLiteDatabase db, String table_name, String[] columns) {
				String where=DBWorkDraft.COLUMNS.MOKUJI_STATUS.name()+" IN("+
						MOKUJI_STATUS.NOT_YET.ordinal()+","+
						MOKUJI_STATUS.RETRY.ordinal()+","+
						MOKUJI_STATUS.MOKUJI_CREATED.ordinal()+
						") AND "+DBWorkDraft.COLUMNS.EN_USER_ID.name()+"=?";
				return db.query(table_name, columns, where, new String[]{String.valueOf(user_id)}, null, null,
						DBWorkDraft.COLUMNS.KEY_UPDATED.name(),"0,1");
			}
		};
		return loader.hasNext();
	}

	/**
	 * Looks up each column by name, so the result does not depend on column order. Enum fields are
	 * rebuilt with values()[index], so a stored number outside the enum's range throws.
	 */
	private List<ColumnData> loadData(Loader loader) {
		List<ColumnData> list=new ArrayList<ColumnData>();
		while (loader.hasNext()) {
			Cursor c=loader.next();
			ColumnData column_data = new ColumnData();
			column_data.update_key	= c.getString(c.getColumnIndex(DBWorkDraft.COLUMNS.KEY_UPDATED.name()));
			column_data.guid 		= c.getString(c.getColumnIndex(DBWorkDraft.COLUMNS.NOTE_GUID.name()));
			column_data.name 		= c.getString(c.getColumnIndex(DBWorkDraft.COLUMNS.NOTE_NAME.name()));
			column_data.notebook_guid	= c.getString(
					c.getColumnIndex(DBWorkDraft.COLUMNS.NOTEBOOK_GUID.name()));

			column_data.gyotoIndex =  c.getInt(c.getColumnIndex(DBWorkDraft.COLUMNS.GYOUTOU_ID.name()));

			column_data.backlink_headerID =  c.getInt(c.getColumnIndex(DBWorkDraft.COLUMNS.BACKLINK_HEADER_ID.name()));
			column_data.backlink_footerID =  c.getInt(c.getColumnIndex(DBWorkDraft.COLUMNS.BACKLINK_FOOTER_ID.name()));

			column_data.userID = c.getString(c.getColumnIndex(DBWorkDraft.COLUMNS.EN_USER_ID.name()));
			int status_index = c.getInt(c.getColumnIndex(DBWorkDraft.COLUMNS.MOKUJI_STATUS.name()));
			column_data.status = MOKUJI_STATUS.values()[status_index];
			int upModeIndex = c.getInt(c.getColumnIndex(DBWorkDraft.COLUMNS.UPMODE.name()));
			column_data.upmode = UpMode.values()[upModeIndex];

			list.add(column_data);
		}
		return list;
	}

	public enum UpMode{
		NEW_NOTE,
		EDIT_NOTE
	}


	/**
	 * Changes only the status, leaving guid and the other columns as they were.
	 */
	public long update(BrowseDBHelper helper,String update_key, MOKUJI_STATUS state) {
		ContentValues content_values = new ContentValues();
		content_values.put(DBWorkDraft.COLUMNS.MOKUJI_STATUS.name(), state.ordinal());
		return update(helper,update_key, content_values);
	}

	/**
	 * Stores the guid together with the new status in the same update call.
	 */
	public long update(BrowseDBHelper helper,String update_key, String new_guid,MOKUJI_STATUS state) {
		ContentValues content_values = new ContentValues();
		content_values.put(DBWorkDraft.COLUMNS.NOTE_GUID.name(), new_guid);
		content_values.put(DBWorkDraft.COLUMNS.MOKUJI_STATUS.name(), state.ordinal());
		return update(helper,update_key, content_values);
	}

	/**
	 * Applies the values to every row whose KEY_UPDATED equals update_key. It returns the affected
	 * row count from SQLiteDatabase.update, which is 0 when no row matches, and closes the
	 * database before returning.
	 */
	private long update(BrowseDBHelper helper,String update_key, ContentValues content_values) {
		String[] key={update_key};

		SQLiteDatabase db = helper.getWritableDatabase();
		long ret = db.update(DBWorkDraft.NAME, content_values,
				DBWorkDraft.COLUMNS.KEY_UPDATED.name()+"= ?", key);
		db.close();
		return ret;
	}

	/**
	 * Removes every draft row carrying this update key.
	 */
	public long delete(BrowseDBHelper helper,String updateKey) {
		return super.delete(helper, DBWorkDraft.NAME, DBWorkDraft.COLUMNS.KEY_UPDATED, updateKey);
	}

}
