/*
 * Lazily created singleton for the bundle table that hands the framework empty Bundle objects to
 * fill, names the table bundle, and forms the list URL by appending Bundle to the api_list_url
 * string resource.
 */
package pl.quanenex.uwielbiam.model;

import android.content.Context;

import pl.renvivo.android.model.DatabaseRow;
import pl.quanenex.uwielbiam.R;

public class BundleTable extends UwielbiamRefreshTable {
    private static BundleTable instance;

    public static BundleTable getInstance() {
        if (instance == null) {
            instance = new BundleTable();
        }
        return instance;
    }

    @Override
    public DatabaseRow doMakeRow() {
        return new Bundle();
    }

    @Override
    public String getApiUrl(Context context) {
        return context.getString(R.string.api_list_url) + "Bundle";
    }

    @Override
    protected String getTableName() {
        return "bundle";
    }
}
