/*
 * Singleton table for search_ingredient rows; its endpoint is "SearchIngredientCategory", which
 * differs from the table name.
 */
package pl.quanenex.uwielbiam.model;

import android.content.Context;

import pl.renvivo.android.model.DatabaseRow;
import pl.quanenex.uwielbiam.R;

public class SearchIngredientTable extends UwielbiamRefreshTable {
    private static SearchIngredientTable instance;

    public static SearchIngredientTable getInstance() {
        if (instance == null)
            instance = new SearchIngredientTable();
        return instance;
    }

    @Override
    public String getApiUrl(Context context) {
        return context.getString(R.string.api_list_url) + "SearchIngredientCategory";
    }

    @Override
    public DatabaseRow doMakeRow() {
        return new SearchIngredient();
    }
    @Override
    protected String getTableName() {
        return "search_ingredient";
    }

    /**
     * Answers true to the base class's deleteIfNotInJSON query, as the other search tables do.
     */
    @Override
    protected boolean deleteIfNotInJSON() {
        return true;
    }
}
