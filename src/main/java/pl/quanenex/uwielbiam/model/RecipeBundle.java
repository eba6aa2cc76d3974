/*
 * Link row that pairs a recipe id with a bundle id, stored in the recipe_bundle table;
 * Recipe.getBundles reads these links to find a recipe's bundles.
 */
package pl.quanenex.uwielbiam.model;

import pl.renvivo.android.model.DatabaseRow;
import pl.renvivo.android.model.DatabaseTable;
import pl.renvivo.android.model.RowData;

public class RecipeBundle extends DatabaseRow {
    public static RowData bundleId = new RowData("bundle_id");
    public static RowData recipeId = new RowData("recipe_id");

    public String getBundleId() {
        return (String) getValue(bundleId);
    }

    public String getRecipeId() {
        return (String) getValue(recipeId);
    }

    public void setBundleId (String id) {
        setValue(bundleId, id);
    }

    public void setRecipeId (String id) {
        setValue(recipeId, id);
    }

    @Override
    public pl.renvivo.android.model.RowData[] getColumnList() {
        return new pl.renvivo.android.model.RowData[]{bundleId,recipeId};
    }

    @Override
    public DatabaseTable getTable() {
        return RecipeBundleTable.getInstance();
    }

    /**
     * Looks for an existing pair with both ids first and saves a new link only when none is found,
     * so calling it twice for the same recipe and bundle adds no second row.
     */
    public static void makeRecipeBundle(String recipeId, String bundleId) {
        RecipeBundle rb = (RecipeBundle) RecipeBundleTable.getInstance().findOne("recipe_id = ? AND bundle_id = ?",
                new String[] {recipeId, bundleId}, null);

        if (rb == null) {
            RecipeBundle newRb = new RecipeBundle();
            newRb.setBundleId(bundleId);
            newRb.setRecipeId(recipeId);

            newRb.save();
        }
    }
}
