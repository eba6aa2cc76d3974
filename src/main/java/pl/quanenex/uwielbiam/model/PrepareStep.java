/*
 * Row type for the prepare_step table. It holds one numbered step of a recipe with an image and a
 * description. The id has no AUTOINCREMENT and has a setter, so it is supplied rather than
 * generated. PrepareStepTable fetches these rows from the PrepareStep list endpoint.
 */
package pl.quanenex.uwielbiam.model;

import android.content.Context;

import pl.renvivo.android.model.DatabaseTable;
import pl.renvivo.android.model.RowData;

public class PrepareStep extends UwielbiamRefreshRow {

    /**
     * Declared without AUTOINCREMENT, unlike the local-only tables, and filled through setId.
     */
    public static RowData id = new RowData("id", true);
    public static RowData recipeId = new RowData("recipe_id");
    public static RowData order = new RowData("order");
    public static RowData image = new RowData("image");
    public static RowData description = new RowData("description");

    public PrepareStep() {
    }

    public String getId() {
        return (String) getValue(id);
    }

    public String getRecipeId() {
        return (String) getValue(recipeId);
    }

    public int getOrder() {
        // Reads the column as text and parses it, so a missing or non-numeric value throws
        // NumberFormatException, unlike Product's time getters, which fall back to 0.
        return Integer.parseInt((String) getValue(order));
    }

    public String getImage() {
        return (String) getValue(image);
    }

    public String getDescription() {
        return (String) getValue(description);
    }

    public void setId(String val) {
        setValue(id, val);
    }

    public void setRecipeId(String val) {
        setValue(recipeId, val);
    }

    public void setOrder(int val) {
        setValue(order, val);
    }

    public void setImage(String val) {
        setValue(image, val);
    }

    public void setDescription(String val) {
        setValue(description, val);
    }

    @Override
    public String getApiRowUrl(Context context, int version) {
        return null;
    }

    @Override
    public RowData[] getColumnList() {
        return new RowData[]{id, recipeId, order, image, description};
    }

    @Override
    public DatabaseTable getTable() {
        return PrepareStepTable.getInstance();
    }
}
