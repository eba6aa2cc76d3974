package pl.renvivo.android.model;

/**
 * A table column: its name, its type (one of the COLUMN_TYPE_ constants) and whether it belongs
 * to the primary key.
 */
public class DatabaseColumn {
	public static final String COLUMN_TYPE_TEXT = "TEXT";
	public static final String COLUMN_TYPE_INTEGER = "INTEGER";
	public static final String COLUMN_TYPE_REAL = "REAL";
	public static final String COLUMN_TYPE_BLOB = "BLOB";
	/**
	 * The type slot of an "id" column the database numbers itself; it is declared as
	 * INTEGER PRIMARY KEY AUTOINCREMENT and read back as Integer.
	 */
	static final String COLUMN_TYPE_AUTOINCREMENT = "AUTOINCREMENT";

	private String name;
	private String type;
	private boolean key;

	DatabaseColumn(String name, String type, boolean key) {
		this.name = name;
		this.type = type;
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	boolean isKey() {
		return key || isAutoincrement();
	}

	boolean isAutoincrement() {
		return COLUMN_TYPE_AUTOINCREMENT.equals(type);
	}
}
