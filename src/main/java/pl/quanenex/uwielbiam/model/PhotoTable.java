/*
 * Lazily created singleton for photo rows that names the table photo and hands out empty Photo
 * objects. getApiUrl returns null, so no remote list address is given.
 */
package pl.quanenex.uwielbiam.model;

import android.content.Context;

import pl.renvivo.android.model.DatabaseRow;

public class PhotoTable extends UwielbiamRefreshTable {
    private static PhotoTable instance;

    public static PhotoTable getInstance() {
        if (instance == null) {
            instance = new PhotoTable();
        }
        return instance;
    }

    @Override
    public String getApiUrl(Context context) {
        return null;
    }

    @Override
    public DatabaseRow doMakeRow() {
        return new Photo();
    }

    @Override
    protected String getTableName() {
        return "photo";
    }
}
