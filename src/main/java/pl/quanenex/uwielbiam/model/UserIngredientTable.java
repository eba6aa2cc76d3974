/*
 * Singleton table for user_ingredient rows, filled from the "UserIngredient" list endpoint;
 * Recipe.delete removes a recipe's rows here by recipe_id.
 */
package pl.quanenex.uwielbiam.model;

import android.content.Context;

import pl.renvivo.android.model.DatabaseRow;
import pl.quanenex.uwielbiam.R;

public class UserIngredientTable extends UwielbiamRefreshTable {
    private static UserIngredientTable instance;

    public static UserIngredientTable getInstance() {
        if (instance == null)
            instance = new UserIngredientTable();
        return instance;
    }

    @Override
    public String getApiUrl(Context context) {
        return context.getString(R.string.api_list_url) + "UserIngredient";
    }

    @Override
    public DatabaseRow doMakeRow() {
        return new UserIngredient();
    }
    @Override
    protected String getTableName() {
        return "user_ingredient";
    }
}
