/*
 * Singleton table for search_prep_time rows, filled from the "SearchPrepTime" list endpoint.
 */
package pl.quanenex.uwielbiam.model;

import android.content.Context;

import pl.renvivo.android.model.DatabaseRow;
import pl.quanenex.uwielbiam.R;

public class SearchPrepTimeTable extends UwielbiamRefreshTable {
    private static SearchPrepTimeTable instance;

    public static SearchPrepTimeTable getInstance() {
        if (instance == null)
            instance = new SearchPrepTimeTable();
        return instance;
    }

    @Override
    public String getApiUrl(Context context) {
        return context.getString(R.string.api_list_url) + "SearchPrepTime";
    }

    @Override
    public DatabaseRow doMakeRow() {
        return new SearchPrepTime();
    }
    @Override
    protected String getTableName() {
        return "search_prep_time";
    }

    /**
     * Answers true to the base class's deleteIfNotInJSON query, like the category and ingredient
     * search tables.
     */
    @Override
    protected boolean deleteIfNotInJSON() {
        return true;
    }
}
