/*
 * Singleton table for shopping_list_item rows; unlike the tables in this package that fetch lists,
 * getApiUrl returns null, so no list endpoint is built.
 */
package pl.quanenex.uwielbiam.model;

import android.content.Context;

import pl.renvivo.android.model.DatabaseRow;

public class ShoppingListItemTable extends UwielbiamRefreshTable{
    private static ShoppingListItemTable instance;

    public static ShoppingListItemTable getInstance() {
        if (instance == null)
            instance = new ShoppingListItemTable();
        return instance;
    }

    @Override
    public String getApiUrl(Context context) {
        return null;
    }

    @Override
    public DatabaseRow doMakeRow() {
        return new ShoppingListItem();
    }
    @Override
    protected String getTableName() {
        return "shopping_list_item";
    }
}
