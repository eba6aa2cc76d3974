package pl.renvivo.extended_library.refresh;

import android.content.Context;

import pl.renvivo.android.model.DatabaseRow;

/**
 * A row of a table filled from an API.
 */
public abstract class RefreshRow extends DatabaseRow {

	/**
	 * The API address of this single row for the given version, or null when it has none.
	 */
	public abstract String getApiRowUrl(Context context, int version);

	/**
	 * The current time as text, in milliseconds since the epoch, for a "last_updated_time"
	 * column.
	 */
	public static String calculateActualUpdateTime() {
		return String.valueOf(System.currentTimeMillis());
	}
}
