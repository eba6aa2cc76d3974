/*
 * Lazily created single table object for recipe_bundle rows; every row it makes is a RecipeBundle,
 * and all callers share the one instance from getInstance.
 */
package pl.quanenex.uwielbiam.model;

import pl.renvivo.android.model.DatabaseRow;
import pl.renvivo.android.model.DatabaseTable;

public class RecipeBundleTable extends DatabaseTable {
    private static RecipeBundleTable instance;
    public static RecipeBundleTable getInstance() {
        if (instance == null)
            instance = new RecipeBundleTable();
        return instance;
    }

    @Override
    public DatabaseRow doMakeRow() {
        return new RecipeBundle();
    }

    @Override
    protected String getTableName() {
        return "recipe_bundle";
    }
}
