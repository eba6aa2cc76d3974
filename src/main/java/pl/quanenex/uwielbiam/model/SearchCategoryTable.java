/*
 * Singleton table for search_category rows, filled from the "SearchCategory" list endpoint.
 */
package pl.quanenex.uwielbiam.model;

import android.content.Context;

import pl.renvivo.android.model.DatabaseRow;
import pl.quanenex.uwielbiam.R;

public class SearchCategoryTable extends UwielbiamRefreshTable {
    private static SearchCategoryTable instance;

    public static SearchCategoryTable getInstance() {
        if (instance == null)
            instance = new SearchCategoryTable();
        return instance;
    }

    @Override
    public String getApiUrl(Context context) {
        return context.getString(R.string.api_list_url) + "SearchCategory";
    }

    @Override
    public DatabaseRow doMakeRow() {
        return new SearchCategory();
    }
    @Override
    protected String getTableName() {
        return "search_category";
    }

    /**
     * Answers true to the base class's deleteIfNotInJSON query for this table; the search
     * ingredient and preparation time tables do the same.
     */
    @Override
    protected boolean deleteIfNotInJSON() {
        return true;
    }
}
