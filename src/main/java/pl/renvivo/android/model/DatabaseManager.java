package pl.renvivo.android.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the one SQLite database of the app. It creates no table itself: the caller runs each
 * table's definition query after init.
 */
public class DatabaseManager {
	public static final String DATABASE_NAME = "uwielbiam.db";

	private static OpenHelper helper;

	/**
	 * Opens the database of this context, closing one opened before. On a version change only
	 * the updater runs.
	 */
	public static synchronized void init(Context context, DatabaseTable[] tables, int version,
			DataUpdater updater) {
		if (helper != null) {
			helper.close();
		}
		helper = new OpenHelper(context.getApplicationContext() == null ? context
				: context.getApplicationContext(), version, updater);
		helper.getWritableDatabase();
	}

	/**
	 * The same database object on every call, safe to use from background threads.
	 */
	public static synchronized SQLiteDatabase getDatabase() {
		if (helper == null) {
			throw new IllegalStateException("DatabaseManager.init has not been called");
		}
		return helper.getWritableDatabase();
	}

	private static class OpenHelper extends SQLiteOpenHelper {
		private DataUpdater updater;

		OpenHelper(Context context, int version, DataUpdater updater) {
			super(context, DATABASE_NAME, null, version);
			this.updater = updater;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (updater != null) updater.callOnUpdate(db, oldVersion, newVersion);
		}

		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (updater != null) updater.callOnUpdate(db, oldVersion, newVersion);
		}
	}
}
