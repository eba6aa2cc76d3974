/*
 * Lazily created singleton for event rows that names the table event and hands out empty Event
 * objects. getApiUrl returns null, so no remote list address is given.
 */
package pl.quanenex.uwielbiam.model;

import android.content.Context;

import pl.renvivo.android.model.DatabaseRow;

public class EventTable extends UwielbiamRefreshTable {
    private static EventTable instance;

    public static EventTable getInstance() {
        if (instance == null) {
            instance = new EventTable();
        }
        return instance;
    }

    @Override
    public String getApiUrl(Context context) {
        return null;
    }

    @Override
    public DatabaseRow doMakeRow() {
        return new Event();
    }

    @Override
    protected String getTableName() {
        return "event";
    }
}
