/*
 * Lazily created singleton for favourite rows that names the table favourite and hands out empty
 * Favourite objects. getApiUrl returns null, so no remote list address is given.
 */
package pl.quanenex.uwielbiam.model;

import android.content.Context;

import pl.renvivo.android.model.DatabaseRow;

public class FavouriteTable extends UwielbiamRefreshTable {
    private static FavouriteTable instance;

    public static FavouriteTable getInstance() {
        if (instance == null) {
            instance = new FavouriteTable();
        }
        return instance;
    }

    @Override
    public String getApiUrl(Context context) {
        return null;
    }

    @Override
    public DatabaseRow doMakeRow() {
        return new Favourite();
    }

    @Override
    protected String getTableName() {
        return "favourite";
    }
}
