/*
 * Reads the settings row of the old "draft_table" into fields and can drop that table afterwards.
 * loadData builds its projection from the COLUMN enum in declaration order, so each constant's
 * ordinal is its cursor index. Only the first row is read. Each getter returns the loaded value,
 * or its default (null, -1, or 1 for the index) when the table had no rows.
 */
package net.zalreria.takenoko.dao.db.v_0_1;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import net.zalreria.takenoko.dao.db.Table;
import net.zalreria.takenoko.util.Logcat;

public class DraftTableHelper {

	private final static String CLASS_NAME="DraftTableHelper";
	private final static String TAG = "net.zalreria.takenoko.dao.db.v_0_1";
	private final static String TABLE_NAME="draft_table";

	private String mTitle = null;
	private String mNotebookGuid = null;
	private int mGyoutouId = -1;
	private int mBackLinkHeaderID = -1;
	private int mBackLinkFooterID = -1;
	/**
	 * Unlike the other ints, this defaults to 1 rather than -1.
	 */
	private int mMokujiIndex = 1;

	/**
	 * loadData reads cursor columns by ordinal, so reordering or inserting constants changes which
	 * column each getter receives. For example, NOTEBOOK_GUID is ordinal 2 and is read from cursor
	 * index 2.
	 */
	protected enum COLUMN {
		NOTE_NAME(Table.COLUMN_TYPE.TEXT.toString()),
		GYOUTOU_ID(Table.COLUMN_TYPE.INTEGER.toString()),
		NOTEBOOK_GUID(Table.COLUMN_TYPE.TEXT.toString()),
		BACKLINK_HEADER_ID(Table.COLUMN_TYPE.INTEGER.toString()),
		BACKLINK_FOOTER_ID(Table.COLUMN_TYPE.INTEGER.toString()),
		MOKUJI_INDEX(Table.COLUMN_TYPE.INTEGER.toString());

		String type = null;

		COLUMN(String type) {
			this.type = type;
		}

		public String getType() {
			return this.type;
		}
	}


	public void loadData(SQLiteDatabase db) {
		
		// The projection array is built in values() order, which keeps cursor indexes equal to the
		// ordinals.
		String[] arry_column = new String[COLUMN.values().length];
		int index = 0;
		for(DraftTableHelper.COLUMN colmun : DraftTableHelper.COLUMN.values()) {
			arry_column[index] = colmun.name();
			index++;
		}
		// With no selection the query returns every row, but only the first is used.
		Cursor coursor = db.query(TABLE_NAME, arry_column, null, null, null, null, null);
		// If the table has no rows, every field keeps its initial default.
		if(coursor.moveToFirst()) {
			this.mTitle = coursor.getString(COLUMN.NOTE_NAME.ordinal());
			this.mNotebookGuid = coursor.getString(COLUMN.NOTEBOOK_GUID.ordinal());
			this.mGyoutouId = coursor.getInt(COLUMN.GYOUTOU_ID.ordinal());
			this.mBackLinkHeaderID = coursor.getInt(COLUMN.BACKLINK_HEADER_ID.ordinal());
			this.mBackLinkFooterID = coursor.getInt(COLUMN.BACKLINK_FOOTER_ID.ordinal());
			this.mMokujiIndex = coursor.getInt(COLUMN.MOKUJI_INDEX.ordinal());
		}
		coursor.close();
	}

	public String getNoteTitle() {
		return this.mTitle;
	}

	public int getGyoutouId() {
		return this.mGyoutouId;
	}

	public String getNotebookGuid() {
		return this.mNotebookGuid;
	}

	public int getBackLinkHeaderId() {
		return this.mBackLinkHeaderID;
	}

	public int getBackLinkFooterId() {
		return this.mBackLinkFooterID;
	}

	public int getMokujiIndex() {
		return this.mMokujiIndex;
	}

	public void dropTable(SQLiteDatabase db) {
		// execSQL throws if draft_table is already absent, so this belongs after loadData and runs
		// only once.
		String SQL = "drop table " + TABLE_NAME + ";";
		Logcat.log(TAG, CLASS_NAME, "dropTable", "sql:"+SQL);
		
		db.execSQL(SQL);
	}

}
