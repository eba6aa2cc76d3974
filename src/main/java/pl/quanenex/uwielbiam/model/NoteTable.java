/*
 * Lazily created singleton for note rows that names the table note and hands out empty Note
 * objects. getApiUrl returns null, so no remote list address is given.
 */
package pl.quanenex.uwielbiam.model;

import android.content.Context;

import pl.renvivo.android.model.DatabaseRow;

public class NoteTable extends UwielbiamRefreshTable {
    private static NoteTable instance;

    public static NoteTable getInstance() {
        if (instance == null) {
            instance = new NoteTable();
        }
        return instance;
    }

    @Override
    public String getApiUrl(Context context) {
        return null;
    }

    @Override
    public DatabaseRow doMakeRow() {
        return new Note();
    }

    @Override
    protected String getTableName() {
        return "note";
    }
}
