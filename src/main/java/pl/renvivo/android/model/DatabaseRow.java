/*
 * Base for a table row whose values live in a map from column name to object; subclasses supply
 * the table and the column list. Values go in through setValue and come out through getValue, both
 * of which create the map on first use. Rows are written or removed through the shared database
 * from DatabaseManager. save does a replace and then, for autoincrement tables, copies the
 * returned row id into the first key column when it has no value. stored is set true after a write
 * and false after delete.
 */
package pl.renvivo.android.model;

import android.content.ContentValues;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class DatabaseRow {
	boolean stored;
	public HashMap<String, Object> createHashMap() {
		return new HashMap<String, Object>();
	}

	/**
	 * Every table column must have a value in the map. Blob columns pass their byte array, and
	 * every other value is written as its toString text.
	 */
	public void insert() {
		DatabaseTable table = getTable();
		String columns = "";

		ContentValues values = new ContentValues();
		for (DatabaseColumn column : table.getColumns()) {
			columns += column.getName() + " = ?, ";
			if (column.getType().equals(DatabaseColumn.COLUMN_TYPE_BLOB)) {
				values.put(column.getName(), (byte[]) map.get(column.getName()));
			} else {
				values.put(column.getName(), map.get(column.getName()).toString());
			}
		}

		// Drops the trailing ", ": for columns a and b, "a = ?, b = ?, " becomes "a = ?, b = ?".
		// The result is logged and passed on as the second argument.
		columns = columns.substring(0, columns.length() - 2);
		table.log("insrt columns:'" + columns);

		DatabaseManager.getDatabase().insert(table.getName(), columns, values);
		stored = true;
	}

	/**
	 * Unlike insert, columns with no value are left out of the values, and each column name is
	 * wrapped in single quotes. stored becomes true only when the returned id is 0 or more.
	 */
	public long replace() {
		DatabaseTable table = getTable();
		String columns = "";
		ContentValues values = new ContentValues();
		for (DatabaseColumn column : table.getColumns()) {
			columns += "'" + column.getName() + "' = ?, ";
			if (map.get(column.getName()) != null) {
				if (column.getType().equals(DatabaseColumn.COLUMN_TYPE_BLOB)) {
					values.put("'" + column.getName() + "'", (byte[]) map.get(column.getName()));
				} else {
					values.put("'" + column.getName() + "'", map.get(column.getName()).toString());
				}
			}
		}
		columns = columns.substring(0, columns.length() - 2);
		table.log("Replace columns:'" + columns);
		long rowId = DatabaseManager.getDatabase().replaceOrThrow(table.getName(), columns,
				values);
		if (rowId >= 0) stored = true;
		return rowId;
	}

	public void insertRow() {
		if (map == null) {
			Log.d("Table " + getTable().getName(), "couldnt save object - empty object");
		} else {
			insert();
		}
	}

	public HashMap<String, Object> map;

	public void setValue(String name, Object value) {
		if (map == null) {
			map = createHashMap();
		}
		map.put(name, value);
	}

	public void setValue(RowData column, Object value) {
		setValue(column.getName(), value);
	}

	public Object getValue(String name) {
		if (map == null) {
			map = createHashMap();
		}
		return map.containsKey(name) ? map.get(name) : null;
	}

	/**
	 * The casts check the stored object against the column type and throw ClassCastException when
	 * they differ; the object is returned unchanged. Types other than text, integer and real are
	 * not checked.
	 */
	public Object getValue(RowData column) {
		Object object = getValue(column.getName());
		if(object == null) {
			object = null;
		} else if (column.getType().equals(DatabaseColumn.COLUMN_TYPE_TEXT)) {
			object = (String) object;
		} else if (column.getType().equals(DatabaseColumn.COLUMN_TYPE_INTEGER)) {
			object = (Integer) object;
		} else if (column.getType().equals(DatabaseColumn.COLUMN_TYPE_REAL)) {
			object = (Double) object;
		}

		return object;
	}

	/**
	 * Missing values come back as an empty string; any stored value that is not a String throws
	 * ClassCastException.
	 */
	public String getValueString(RowData column) {
		Object object = getValue(column);

		if(object == null) {
			object = "";
		} else  {
			object = (String) object;
		}
		return (String) object;
	}
	public String getValueString(String name) {
		Object object = getValue(name);
		if(object == null) {
			object = "";
		} else  {
			object = (String) object;
		}
		return (String) object;
	}

	public abstract DatabaseTable getTable();

	public abstract RowData[] getColumnList();

	/**
	 * Matches the row on its key columns, or on every column when the table has none, using each
	 * value's toString as the argument.
	 */
	public void delete() {
		ArrayList<DatabaseColumn> columns = getTable().getKeyColumns();
		if (columns == null || columns.size() <= 0) {
			columns = getTable().getColumns();
		}
		String where = "";

		String[] values = new String[columns.size()];
		for (int i = 0; i < columns.size(); i++) {
			where += columns.get(i).getName() + "= ? and ";
			values[i] = map.get(columns.get(i).getName()).toString();
		}
		where = where.substring(0, where.length() - 4);
		// Cutting the last four characters drops the final "and ": keys id and lang give "id= ?
		// and lang= ? ".
		DatabaseManager.getDatabase().delete(getTable().getName(), where, values);
		stored = false;
	}

	/**
	 * Only the first key column is filled, and only when it has no value yet, so an id the caller
	 * set is kept; the row id is narrowed to int.
	 */
	protected void changeAutoincrementIfNeeded(long rowId) {
		DatabaseTable table = getTable();
		if (table.autoincrement) {
			if (map == null || map.get(table.getKeyColumns().get(0).getName()) == null) setValue(
					table.getKeyColumns().get(0).getName(), (int) rowId);
		}
	}

	public void save() {
		if (map == null) {
			Log.d("Table " + getTable().getName(), "couldnt save object - empty object");
		} else {
			long id = replace();
			changeAutoincrementIfNeeded(id);
		}
	}

	/**
	 * Joins "column: value" pairs with ", " and removes the last separator. A null or empty map,
	 * or an empty column list, gives null instead of an empty string.
	 */
	public String toString(RowData[] columnlist) {
		String returned = "";
		if (map != null && map.size() > 0) {
			for (int i = 0; i < columnlist.length; i++) {
				RowData data = columnlist[i];
				returned += data.toString() + ": " + map.get(data.getName()) + ", ";
			}
			if (returned.length() > 1) returned = returned.substring(0, returned.length() - 2);
			else returned = null;
		} else {
			returned = null;
		}
		return returned;
	}

	@Override
	public String toString() {
		return toString(getColumnList());
	}
}
