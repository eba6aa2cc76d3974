/*
 * Lazily created singleton for days_recipes rows. doMakeRow hands out empty DaysRecipes objects,
 * and getApiUrl returns null, so no remote list address is given for this table.
 */
package pl.quanenex.uwielbiam.model;

import android.content.Context;

import pl.renvivo.android.model.DatabaseRow;

public class DaysRecipesTable extends UwielbiamRefreshTable {
    private static DaysRecipesTable instance;

    public static DaysRecipesTable getInstance() {
        if (instance == null) {
            instance = new DaysRecipesTable();
        }
        return instance;
    }

    @Override
    public DatabaseRow doMakeRow() {
        return new DaysRecipes();
    }

    @Override
    public String getApiUrl(Context context) {
        return null;
    }

    @Override
    protected String getTableName() {
        return "days_recipes";
    }
}
