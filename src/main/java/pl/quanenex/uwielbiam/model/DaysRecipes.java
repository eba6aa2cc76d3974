/*
 * Row type for the days_recipes table with the same layout as DayMeal: a recipe id and a date
 * string, plus an AUTOINCREMENT id that has no setter. Values pass through the base class's
 * getValue and setValue, and getApiRowUrl returns null, so no per-row API address is produced.
 */
package pl.quanenex.uwielbiam.model;

import android.content.Context;

import pl.renvivo.android.model.DatabaseTable;
import pl.renvivo.android.model.RowData;

public class DaysRecipes extends UwielbiamRefreshRow {

    public static RowData id = new RowData("id", "AUTOINCREMENT", true);
    public static RowData recipeId = new RowData("recipe_id");
    public static RowData date = new RowData("date");

    public DaysRecipes() {
    }

    public String getId() {
        return (String) getValue(id);
    }

    public String getRecipeId(){
        return (String) getValue(recipeId);
    }

    public String getDate(){
        return (String) getValue(date);
    }

    public void setRecipeId(String val) {
        setValue(recipeId, val);
    }

    public void setDate(String val){
        setValue(date, val);
    }

    @Override
    public String getApiRowUrl(Context context, int vnumber) {
        return null;
    }

    @Override
    public RowData[] getColumnList() {
        return new RowData[]{id, date, recipeId};
    }

    @Override
    public DatabaseTable getTable() {
        return DaysRecipesTable.getInstance();
    }
}
