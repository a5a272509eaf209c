/*
 * Describes a table as a name plus an ordered array of typed columns. BaseDBHelper turns this into
 * CREATE TABLE text, and getSqlAddColumn turns it into ALTER TABLE text.
 */
package net.zalreria.takenoko.dao.db;

public abstract class Table {

    abstract public String getTableName();
    abstract public COLUMN[] getColumns();

    public static final String SORT_ASC = " ASC";
    public static final String SORT_DESC = " DESC";

    public interface COLUMN {
        String getName();
        COLUMN_TYPE getType();
        int ordinal();
    }

    public enum COLUMN_TYPE {
        /**
         * The surrounding spaces separate the type from the column name when the two are appended
         * directly.
         */
        INTEGER(" INTEGER "),
        TEXT(" TEXT ");

        String type;
        COLUMN_TYPE(String text) { this.type = text; }

        @Override
        public String toString() {
            return this.type;
        }
    }

    public static String getSqlAddColumn(Table table, Table.COLUMN column) {
        return "alter table " + table.getTableName() + " add " + column.getName() + " " + column.getType().toString();
    }
}
