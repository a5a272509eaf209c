/*
 * Shared row operations for table helpers. Each insert or delete opens a writable database from
 * the helper, runs one statement, closes it and returns the platform's row id or affected-row
 * count. Loader wraps a query as an iterator: hasNext moves the cursor, next returns that same
 * cursor, and both cursor and database are closed once the rows run out.
 */
package net.zalreria.takenoko.dao.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public abstract class BaseTableHelper{

    /**
     * Returns the column names in the order of the given array, for use as a query projection.
     */
    protected static String[] getStrNameArrayFromColumns(Table.COLUMN[] columns) {
        String[] arry = new String[columns.length];
        for (int index = 0; index < columns.length; index++) {
            arry[index] = columns[index].getName();
        }
        return arry;
    }

    protected long deleteAll(BaseDBHelper helper, String table_name) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // A null where clause deletes every row; the return is the number of rows removed.
        long ret = db.delete(table_name, null, null);
		db.close();
        return ret;
    }

    protected long delete(BaseDBHelper helper, String table_name, Table.COLUMN column, String str_key) {
        String[] key = {str_key};
        SQLiteDatabase db = helper.getWritableDatabase();
        long ret = db.delete(table_name, column.getName() + "= ?", key);
		db.close();
        return ret;
    }

    /**
     * The where text goes into the statement as raw SQL, with no bound arguments.
     */
    protected long delete(BaseDBHelper helper, String table_name, String where) {
        SQLiteDatabase db= helper.getWritableDatabase();
        long ret = db.delete(table_name, where, null);
		db.close();
        return ret;
    }

	protected long insert(BaseDBHelper helper, String table_name, ContentValues content_values) {
		SQLiteDatabase db = helper.getWritableDatabase();
        // Returns the new row id, or -1 if the insert fails.
        long ret = db.insert(table_name, null, content_values);
		db.close();
		return ret;
	}

    /**
     * Runs on a database the caller opened and leaves it open. If the cursor has no row, the count
     * is taken as 0.
     */
    public static long getRecordCount(SQLiteDatabase db, String table_name) {
		long ret;
		{
			String sql = "select count(*) from " + table_name;
			Cursor c = db.rawQuery(sql, null);
			if (!c.moveToLast()) {
				ret = 0;
                c.close();
			} else {
				ret = c.getLong(0);
                c.close();
			}
		}
		return ret;
	}

    public static class Loader {
        final private SQLiteDatabase db;
        final private Cursor c;
        private boolean isFirst = true;

        public Loader(BaseDBHelper helper, Table table) {
            db = helper.getReadableDatabase();
            String[] columns = getStrNameArrayFromColumns(table.getColumns());
            this.c = getQuery(db, table.getTableName(), columns);
        }

        /**
         * Called from the constructor. Subclasses override it to add a filter or an order, and the
         * cursor it returns is the one that is iterated.
         */
        protected Cursor getQuery(SQLiteDatabase db, String table_name, String[] columns) {
            return db.query(table_name, columns, null, null, null, null, null);
        }

        /**
         * The first call moves to the first row and later calls move to the next one, so an empty
         * result returns false on the very first call.
         */
        private boolean isNextCursor() {
            boolean ret = false;

            if (isFirst) {
                isFirst = false;
                ret = c.moveToFirst();
            } else {
                ret= c.moveToNext();
            }

            return ret;
        }

        /**
         * Must be called before each next(). Once it returns false the loader is closed, so a
         * caller that stops early must call close itself.
         */
        public boolean hasNext() {
            boolean isNext = isNextCursor();
            if (!isNext)
                close();
            return isNext;
        }

        public Cursor next() {
            return c;
        }

        public void close() {
            c.close();
            db.close(); // DB query ends.
        }
    }

}
