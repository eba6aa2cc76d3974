/*
 * Maps one recipe row to its columns, turning numeric columns into text on write and back into int
 * on read, and finds the rows that refer to it by recipe_id. Removal runs in layers:
 * deleteIfPossible checks canBeDeleted, fullDelete removes the stored image file, and delete
 * clears the user ingredient and prepare step rows before removing the recipe row itself.
 */
package pl.quanenex.uwielbiam.model;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pl.renvivo.android.model.DatabaseRow;
import pl.renvivo.android.model.RowData;
import pl.quanenex.uwielbiam.common.AddOns;

public class Recipe extends UwielbiamRefreshRow {
    public static RowData id = new RowData("id", true);
    public static RowData name = new RowData("name");
    public static RowData categoryId = new RowData("category_id");
    public static RowData instruction = new RowData("instruction");
    public static RowData lead = new RowData("lead");
    public static RowData prepareTime = new RowData("prepare_time");
    public static RowData difficultyLevel = new RowData("difficulty_level");
    public static RowData image = new RowData("image");
    public static RowData portion = new RowData("portion");
    public static RowData url = new RowData("url");
    public static RowData vegetarian = new RowData("vegetarian");

    public String getId() {
        return (String) getValue(id);
    }

    public String getName() {
        return (String) getValue(name);
    }

    public String getUrl() {
        return (String) getValue(url);
    }

    public String getCategoryId() {
        return (String) getValue(categoryId);
    }

    public String getInstruction() {
        return (String) getValue(instruction);
    }

    public String getLead() {
        return (String) getValue(lead);
    }

    /**
     * Integer.parseInt throws NumberFormatException when the stored text is not a whole number,
     * for example "2-3"; getPrepareTime behaves the same way, and only getDifficultyLevel falls
     * back to a default.
     */
    public int getPortion() {
        return Integer.parseInt((String)getValue(portion));
    }

    public int getPrepareTime() {
        return Integer.parseInt((String)getValue(prepareTime));
    }

    /**
     * Prefixes the last path segment of the image value with "recipe", so "img/soup.jpg" gives
     * "recipesoup.jpg"; with no slash, lastIndexOf is -1 and the whole value is kept. fullDelete
     * uses this name to find the stored file.
     */
    public String getImageFileName() {
        return "recipe" + getImage().substring(getImage().lastIndexOf("/") + 1);
    }

    public int getDifficultyLevel() {
        // Stays 0 when the stored text is missing or not an integer, since parseInt reports both
        // cases with NumberFormatException.
        int dif = 0;
        try{
            dif = Integer.parseInt((String) getValue(difficultyLevel));
        }catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }
        return dif;
    }

    public String getImage() {
        return (String) getValue(image);
    }

    public void setId(String id) {
        setValue(this.id, id);
    }

    public void setName(String name) {
        setValue(this.name, name);
    }

    public boolean isVegetarian() {
        return "1".equals(getValue(vegetarian));
    }

    public void setUrl(String url) {
        setValue(this.url, url);
    }

    public void setCategoryId(String categoryId) {
        setValue(this.categoryId, categoryId);
    }

    public void setInstruction(String instruction) {
        setValue(this.instruction, instruction);
    }

    public void setPrepareTime(int prepareTime) {
        setValue(this.prepareTime, "" + prepareTime);
    }

    public void setDifficultyLevel(int difficultyLevel) {
        setValue(this.difficultyLevel, "" + difficultyLevel);
    }

    public void setImage(String image) {
        setValue(this.image, image);
    }

    public void setPortion(int portion) {
        setValue(this.portion, "" + portion);
    }

    @Override
    public String getApiRowUrl(Context context, int i) {
        return null;
    }

    @Override
    public RowData[] getColumnList() {
        return new RowData[]{id,name,categoryId,lead,instruction,prepareTime,difficultyLevel,image,portion,url,vegetarian};
    }

    @Override
    public RecipeTable getTable() {
        return RecipeTable.getInstance();
    }

    /**
     * Removes this recipe's user ingredient and prepare step rows, matched on recipe_id, before
     * the base delete removes the recipe row; bundle links, day entries and favourites are not
     * touched here.
     */
    @Override
    public void delete() {
        UserIngredientTable.getInstance().delete("recipe_id=?", new String[] {this.getId()});
        PrepareStepTable.getInstance().delete("recipe_id=?", new String[] {this.getId()});
        super.delete();
    }

    public void fullDelete(Context context) {
        // A failed file deletion is only logged, so the rows are removed even when the image file
        // is missing.
        File f = new File(AddOns.getRoot(context), getImageFileName());
        if(f.delete())
            Log.i(getName(), "photo deleted");
        else
            Log.i(getName(), "photo not deleted");

        delete();
    }

    /**
     * Returns false as soon as any linked bundle reports isLocal; otherwise it returns true only
     * when no DaysRecipes row refers to the recipe and it is not a favourite. For example, one
     * non-local bundle, no days and not a favourite gives true.
     */
    public boolean canBeDeleted() {
        boolean result = false;

        for(Bundle b : this.getBundles()) {
            if(b.isLocal())
                return result;
        }

        if (this.getDays().size() <= 0 && !this.isFavourite())
            result = true;

        return result;
    }

    public List<Bundle> getBundles() {
        List<Bundle> result = new ArrayList<Bundle>();
        // When there are no link rows the bundle query is skipped, so an empty id list is never
        // built.
        DatabaseRow[] links = RecipeBundleTable.getInstance().find("recipe_id = ?", new String[] {this.getId()}, null);

        if (links.length != 0) {
            String ids = "";

            for (DatabaseRow r : links) {
                ids += ((RecipeBundle)r).getBundleId() + ",";
            }

            // drop the trailing comma
            ids = ids.substring(0, ids.length() - 1);

            // With links to bundles 3 and 7, ids is "3,7" and the condition reads "id in ( 3,7 )";
            // a linked id with no matching bundle row adds nothing.
            DatabaseRow[] rows = BundleTable.getInstance().find("id in ( " + ids + " )", null, null);
            for (DatabaseRow r : rows) {
                result.add((Bundle) r);
            }
        }
        return result;
    }

    public List<DaysRecipes> getDays() {
        List<DaysRecipes> result = new ArrayList<DaysRecipes>();

        DatabaseRow[] rows = DaysRecipesTable.getInstance().find("recipe_id = ?", new String[] {this.getId()}, null);
        for(DatabaseRow r : rows) {
            result.add((DaysRecipes)r);
        }

        return result;
    }

    public List<DayMeal> getDayMeals() {
        List<DayMeal> result = new ArrayList<DayMeal>();

        DatabaseRow[] rows = DayMealTable.getInstance().find("recipe_id = ?", new String[] {this.getId()}, null);
        for(DatabaseRow r : rows) {
            result.add((DayMeal)r);
        }

        return result;
    }

    public boolean isFavourite() {
        return FavouriteTable.getInstance().findOne("recipe_id = ?", new String[] {this.getId()}, null) != null;
    }

    public void deleteIfPossible(Context context) {
        if(this.canBeDeleted()) {
            this.fullDelete(context);
        }
    }
}
