/*
 * Row type for the photo table that links a stored image path to a recipe id under an
 * AUTOINCREMENT id. Values pass through the base class's getValue and setValue, and getApiRowUrl
 * returns null.
 */
package pl.quanenex.uwielbiam.model;

import android.content.Context;

import pl.renvivo.android.model.DatabaseTable;
import pl.renvivo.android.model.RowData;

public class Photo extends UwielbiamRefreshRow {

    public static RowData id = new RowData("id", "AUTOINCREMENT", true);
    public static RowData recipeId = new RowData("recipe_id");
    /**
     * The column is named fle_path, so queries against this column must use that spelling.
     */
    public static RowData filePath = new RowData("fle_path");

    public Photo() {
    }

    /**
     * Builds an unsaved photo row for a recipe and leaves the id unset.
     */
    public Photo(String recipeId, String path) {
        setRecipeId(recipeId);
        setFilePath(path);
    }

    public String getId() {
        return (String) getValue(id);
    }

    public String getRecipeId() {
        return (String) getValue(recipeId);
    }

    public String getFilePath() {
        return (String) getValue(filePath);
    }

    public void setRecipeId(String val) {
        setValue(recipeId, val);
    }

    public void setFilePath(String val) {
        setValue(filePath, val);
    }

    @Override
    public String getApiRowUrl(Context context, int version) {
        return null;
    }

    @Override
    public RowData[] getColumnList() {
        return new RowData[]{id, recipeId, filePath};
    }

    @Override
    public DatabaseTable getTable() {
        return PhotoTable.getInstance();
    }
}
