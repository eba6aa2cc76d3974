package pl.renvivo.extended_library.refresh;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import pl.renvivo.android.model.DatabaseColumn;
import pl.renvivo.android.model.DatabaseManager;
import pl.renvivo.android.model.DatabaseRow;
import pl.renvivo.android.model.DatabaseTable;

/**
 * A table filled from the JSON of an API. Each JSON object becomes one row, and values are stored
 * as text.
 */
public abstract class SelfRefreshDatabaseTable extends DatabaseTable {
	protected Context context;

	/**
	 * Keeps the first context given, as the application context.
	 */
	protected void setContextIfNeeded(Context context) {
		if (this.context == null && context != null) {
			Context application = context.getApplicationContext();
			this.context = application == null ? context : application;
		}
	}

	/**
	 * The API address of the whole table, or null when the table is only local.
	 */
	public abstract String getApiUrl(Context context);

	/**
	 * Downloads the table's rows and stores them through refreshDataForArray.
	 */
	public abstract void refreshDataFromAPI(Context context) throws JSONException;

	/**
	 * Whether refreshDataForArray deletes the stored rows the array no longer holds. False unless
	 * a table overrides it.
	 */
	protected boolean deleteIfNotInJSON() {
		return false;
	}

	/**
	 * False unless a table overrides it; when true, an absent "last_updated_time" column is set
	 * to the current time.
	 */
	protected boolean saveUpdateTimeRowOnTableUpdate() {
		return false;
	}

	/**
	 * Saves every object of the array as a row, in one transaction. A stored row with the same
	 * key keeps the columns the JSON leaves out, such as a local flag. Where deleteIfNotInJSON is
	 * true, stored rows whose key is not in the array are deleted first.
	 */
	public void refreshDataForArray(JSONArray array) throws JSONException {
		DatabaseRow[] rows = new DatabaseRow[array.length()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = translateJSONToDBRow(array.getJSONObject(i), this);
			DatabaseRow stored = storedRow(rows[i]);
			if (stored != null) {
				rows[i] = translateJSONToDBRow(stored, array.getJSONObject(i), this);
			}
		}

		SQLiteDatabase db = DatabaseManager.getDatabase();
		db.beginTransaction();
		try {
			if (deleteIfNotInJSON()) {
				HashSet<List<String>> kept = new HashSet<List<String>>();
				for (DatabaseRow row : rows) {
					kept.add(keyOf(row));
				}
				for (DatabaseRow stored : findAll()) {
					if (!kept.contains(keyOf(stored))) stored.delete();
				}
			}
			for (DatabaseRow row : rows) {
				row.save();
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * The key values as text, or all values when the table has no key, as DatabaseRow.delete
	 * matches rows.
	 */
	private List<String> keyOf(DatabaseRow row) {
		ArrayList<DatabaseColumn> columns = getKeyColumns();
		if (columns == null || columns.size() <= 0) {
			columns = getColumns();
		}
		ArrayList<String> key = new ArrayList<String>();
		for (DatabaseColumn column : columns) {
			Object value = row.getValue(column.getName());
			key.add(value == null ? null : value.toString());
		}
		return key;
	}

	/**
	 * The stored row with the key of row, or null; always null for a table without a key.
	 */
	private DatabaseRow storedRow(DatabaseRow row) {
		ArrayList<DatabaseColumn> columns = getKeyColumns();
		List<String> key = keyOf(row);
		if (columns == null || columns.size() <= 0 || key.contains(null)) {
			return null;
		}
		String where = "";
		for (DatabaseColumn column : columns) {
			where += (where.equals("") ? "" : " and ") + "\"" + column.getName() + "\" = ?";
		}
		return findOne(where, key.toArray(new String[key.size()]), null);
	}

	/**
	 * A fresh dbTable.doMakeRow() filled through the three-argument form.
	 */
	public DatabaseRow translateJSONToDBRow(JSONObject rowData, DatabaseTable dbTable) throws JSONException {
		return translateJSONToDBRow(dbTable.doMakeRow(), rowData, dbTable);
	}

	/**
	 * Writes each column present in the JSON as text; a JSON null becomes the text "null".
	 * Absent columns keep their values, except last_updated_time.
	 */
	public DatabaseRow translateJSONToDBRow(DatabaseRow row, JSONObject rowData, DatabaseTable dbTable)
			throws JSONException {
		for (DatabaseColumn dbColumn : dbTable.getColumns()) {
			if (rowData.has(dbColumn.getName())) {
				row.setValue(dbColumn.getName(), rowData.getString(dbColumn.getName()));
			} else if (saveUpdateTimeRowOnTableUpdate() && dbColumn.getName().equals("last_updated_time")) {
				row.setValue(dbColumn.getName(), RefreshRow.calculateActualUpdateTime());
			}
		}
		return row;
	}

	/**
	 * Saves all rows in one transaction through DatabaseRow.save, so a row with a stored key is
	 * updated in place. Rows are written before this returns.
	 */
	public void batchInsert(DatabaseRow[] rows) throws JSONException {
		if (rows == null) return;
		SQLiteDatabase db = DatabaseManager.getDatabase();
		db.beginTransaction();
		try {
			for (DatabaseRow row : rows) {
				if (row != null) row.save();
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
