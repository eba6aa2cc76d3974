/*
 * Row type for the favourite table that records a recipe id and the day it was marked. The
 * one-argument constructor stamps that day at once, and fullDelete removes the favourite and then
 * the recipe itself when the recipe allows it.
 */
package pl.quanenex.uwielbiam.model;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;

import pl.renvivo.android.model.DatabaseTable;
import pl.renvivo.android.model.RowData;

public class Favourite extends UwielbiamRefreshRow {

    public static RowData id = new RowData("id", "AUTOINCREMENT", true);
    public static RowData recipeId = new RowData("recipe_id");
    public static RowData date = new RowData("date");

    public Favourite() {
    }

    /**
     * The date is stamped at construction.
     */
    public Favourite(String recipeId) {
        setRecipeId(recipeId);
        // Stamps the current day, so the stored date is the day of construction, not the day of a
        // later save.
        setDate();
    }

    public Integer getId() {
        return (Integer) getValue(id);
    }

    public String getRecipeId() {
        return (String) getValue(recipeId);
    }

    public String getDate() {
        return (String) getValue(date);
    }

    public void setId(String val) {
        setValue(id, val);
    }

    public void setRecipeId(String val) {
        setValue(recipeId, val);
    }

    public void setDate() {
        // Formats the current local date as a four-digit year, a two-digit month and a two-digit
        // day joined by dots; a new formatter is built on each call.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd");
        setValue(date, formatter.format(new Date()));
    }

    @Override
    public String getApiRowUrl(Context context, int version) {
        return null;
    }

    @Override
    public RowData[] getColumnList() {
        return new RowData[]{id, recipeId, date};
    }

    @Override
    public DatabaseTable getTable() {
        return FavouriteTable.getInstance();
    }

    /**
     * Usunięcie ulubionej receptury z tabeli ulubionych oraz samej receptury, jeśli można ją usunąć
     */
    public void fullDelete(Context context) {
        // The recipe is looked up with its id bound as a parameter before this row is deleted.
        Recipe recipe = (Recipe) RecipeTable.getInstance().findOne("id=?", new String[]{getRecipeId()}, null);
        delete();
        // delete() runs before canBeDeleted, so the check is made against tables that no longer
        // hold this favourite.
        if (recipe.canBeDeleted()) {
            recipe.fullDelete(context);
        }
    }
}
