package pl.renvivo.android.model;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import java.util.ArrayList;

/**
 * One SQL table. Its columns are those of doMakeRow().getColumnList(), and rows loaded from it
 * are fresh doMakeRow() instances.
 */
public abstract class DatabaseTable {
	/**
	 * True when the key is an AUTOINCREMENT id, which is then getKeyColumns().get(0).
	 */
	boolean autoincrement;
	private String name;
	private ArrayList<DatabaseColumn> columns;
	private ArrayList<DatabaseColumn> keyColumns;

	/**
	 * A new, empty row of this table's class.
	 */
	public abstract DatabaseRow doMakeRow();

	/**
	 * The SQL name of the table.
	 */
	protected abstract String getTableName();

	public String getName() {
		if (name == null) {
			name = getTableName();
		}
		return name;
	}

	public ArrayList<DatabaseColumn> getColumns() {
		initColumns();
		return columns;
	}

	/**
	 * Empty when the table declares no key.
	 */
	public ArrayList<DatabaseColumn> getKeyColumns() {
		initColumns();
		return keyColumns;
	}

	private synchronized void initColumns() {
		if (columns != null) return;
		ArrayList<DatabaseColumn> all = new ArrayList<DatabaseColumn>();
		ArrayList<DatabaseColumn> keys = new ArrayList<DatabaseColumn>();
		boolean hasAutoincrement = false;
		for (RowData data : doMakeRow().getColumnList()) {
			all.add(data);
			if (data.isAutoincrement()) {
				keys.add(0, data);
				hasAutoincrement = true;
			} else if (data.isKey()) {
				keys.add(data);
			}
		}
		keyColumns = keys;
		autoincrement = hasAutoincrement;
		columns = all;
	}

	public void log(String message) {
		Log.d("Table " + getName(), message);
	}

	/**
	 * A CREATE TABLE IF NOT EXISTS statement, so it can run on every start. Column names are
	 * quoted, as "order" is a keyword, and key columns form the primary key, so replacing a row
	 * updates it in place.
	 */
	public String getDefinitionQuery() {
		String query = "CREATE TABLE IF NOT EXISTS " + getName() + " (";
		String keys = "";
		for (DatabaseColumn column : getColumns()) {
			query += quote(column.getName()) + " ";
			if (column.isAutoincrement()) {
				query += "INTEGER PRIMARY KEY AUTOINCREMENT, ";
			} else {
				query += column.getType() + ", ";
				if (column.isKey() && !autoincrement) keys += quote(column.getName()) + ", ";
			}
		}
		if (keys.length() > 0) {
			query += "PRIMARY KEY (" + keys.substring(0, keys.length() - 2) + "), ";
		}
		return query.substring(0, query.length() - 2) + ")";
	}

	private static String quote(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Never null: no match gives an empty array. args may be null when where holds no "?", and
	 * an empty orderBy is the same as null.
	 */
	public DatabaseRow[] find(String where, String[] args, String orderBy) {
		return query(where, args, orderBy, null);
	}

	/**
	 * The first match, or null when none.
	 */
	public DatabaseRow findOne(String where, String[] args, String orderBy) {
		DatabaseRow[] rows = query(where, args, orderBy, "1");
		return rows.length > 0 ? rows[0] : null;
	}

	public DatabaseRow[] findAll() {
		return find(null, null, null);
	}

	public DatabaseRow[] findAll(String orderBy) {
		return find(null, null, orderBy);
	}

	/**
	 * Returns the number of deleted rows.
	 */
	public int delete(String where, String[] args) {
		return DatabaseManager.getDatabase().delete(getName(), where, args);
	}

	/**
	 * The number of rows in the table.
	 */
	public int getCount() {
		return (int) DatabaseUtils.queryNumEntries(DatabaseManager.getDatabase(), getName());
	}

	/**
	 * Values are typed by column: TEXT as String, INTEGER and the AUTOINCREMENT id as Integer,
	 * REAL as Double, BLOB as byte[], and SQL NULL as null.
	 */
	private DatabaseRow[] query(String where, String[] args, String orderBy, String limit) {
		ArrayList<DatabaseColumn> columnList = getColumns();
		String[] projection = new String[columnList.size()];
		for (int i = 0; i < projection.length; i++) {
			projection[i] = quote(columnList.get(i).getName());
		}
		if (orderBy != null && orderBy.length() == 0) orderBy = null;

		Cursor cursor = DatabaseManager.getDatabase().query(getName(), projection, where, args, null,
				null, orderBy, limit);
		try {
			DatabaseRow[] rows = new DatabaseRow[cursor.getCount()];
			int r = 0;
			while (cursor.moveToNext() && r < rows.length) {
				DatabaseRow row = doMakeRow();
				for (int i = 0; i < projection.length; i++) {
					row.setValue(columnList.get(i).getName(), readValue(cursor, i, columnList.get(i)));
				}
				row.stored = true;
				rows[r++] = row;
			}
			return rows;
		} finally {
			cursor.close();
		}
	}

	private static Object readValue(Cursor cursor, int index, DatabaseColumn column) {
		if (cursor.isNull(index)) return null;
		String type = column.getType();
		if (column.isAutoincrement() || DatabaseColumn.COLUMN_TYPE_INTEGER.equals(type)) {
			return cursor.getInt(index);
		} else if (DatabaseColumn.COLUMN_TYPE_REAL.equals(type)) {
			return cursor.getDouble(index);
		} else if (DatabaseColumn.COLUMN_TYPE_BLOB.equals(type)) {
			return cursor.getBlob(index);
		}
		return cursor.getString(index);
	}
}
