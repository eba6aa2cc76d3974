package pl.renvivo.android.model;

/**
 * Column descriptor declared by row classes. The type is TEXT unless given, and
 * ("id", "AUTOINCREMENT", true) is an id numbered by the database.
 */
public class RowData extends DatabaseColumn {

	public RowData(String name) {
		this(name, COLUMN_TYPE_TEXT, false);
	}

	public RowData(String name, boolean key) {
		this(name, COLUMN_TYPE_TEXT, key);
	}

	public RowData(String name, String type) {
		this(name, type, false);
	}

	public RowData(String name, String type, boolean key) {
		super(name, type, key);
	}

	/**
	 * The column name alone, so a RowData can stand in an ORDER BY string.
	 */
	@Override
	public String toString() {
		return getName();
	}
}
