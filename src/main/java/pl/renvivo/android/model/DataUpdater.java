package pl.renvivo.android.model;

import android.database.sqlite.SQLiteDatabase;

/**
 * Called by DatabaseManager when the database version changes; it is the only code that changes
 * an existing schema.
 */
public abstract class DataUpdater {

	protected abstract void callOnUpdate(SQLiteDatabase db, int previous_version, int current_version);
}
