/*
 * Maps one row of the bundle table to typed accessors and links a bundle to its recipes through
 * the recipe-bundle join table. Each getter reads a column through getValue and casts it to
 * String, while the two flags are stored as the text "1" or "0" and read back as booleans. The
 * getRecipes variants first collect recipe ids from RecipeBundleTable and then load the matching
 * rows from RecipeTable in a single query. removeRecipes walks the same link the other way to
 * detach and delete the recipes.
 */
package pl.quanenex.uwielbiam.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import pl.renvivo.android.model.DatabaseRow;
import pl.renvivo.android.model.RowData;

public class Bundle extends UwielbiamRefreshRow {

    public static RowData id = new RowData("id", true);
    public static RowData name = new RowData("name");
    public static RowData start = new RowData("start");
    public static RowData image = new RowData("image");
    /**
     * Stored in the column named const, so queries against this flag must use that name rather
     * than the field name.
     */
    public static RowData builtIn = new RowData("const");
    public static RowData local = new RowData("local");

    public Bundle() {
    }

    public String getId() {
        return (String) getValue(id);
    }

    public String getname() {
        return (String) getValue(name);
    }

    public String getStart() {
        return (String) getValue(start);
    }

    public boolean isBuiltIn() {
        // Only the exact text "1" reads as true; a missing value, "0" or any other text reads as
        // false, which matches what setBuiltIn writes.
        return getValue(builtIn) == null ? false : ((String) getValue(builtIn)).equals("1");
    }

    public boolean isLocal() {
        return getValue(local) == null ? false : ((String) getValue(local)).equals("1");
    }

    public String getImage() {
        return (String) getValue(image);
    }

    public String getImageFileName() {
        // Keeps the part of the image path after its last slash and prefixes bundle, so
        // img/a/cover.jpg gives bundlecover.jpg; a path with no slash is used whole because
        // lastIndexOf returns -1 and substring starts at 0.
        return "bundle" + getImage().substring(getImage().lastIndexOf("/") + 1);
    }

    public void setId(String val) {
        setValue(id, val);
    }

    public void setName(String val) {
        setValue(name, val);
    }

    public void setStart(String val) {
        setValue(start, val);
    }

    public void setLocal(boolean val) {
        // Written as text so that isLocal can compare it with "1".
        setValue(local, (val) ? "1" : "0");
    }

    public void setBuiltIn(boolean val) {
        setValue(builtIn, (val) ? "1" : "0");
    }

    @Override
    public String getApiRowUrl(Context context, int vnumber) {
        return null;
    }

    @Override
    public RowData[] getColumnList() {
        // Lists all six column descriptors declared above.
        return new RowData[]{id, name, start, image, builtIn, local};
    }

    @Override
    public BundleTable getTable() {
        return BundleTable.getInstance();
    }

    /**
     * Pobiera listę obiektów Recipe dla podanej wartości id obiektu Bundle
     */
    public static List<Recipe> getRecipes(String val) {
        List<Recipe> res = new ArrayList<Recipe>();
        // The bundle id is bound as a parameter here, not spliced into the selection text.
        DatabaseRow[] rbs = RecipeBundleTable.getInstance().find("bundle_id = ?", new String[]{val}, null);
        // With no linked rows the method returns an empty list without querying RecipeTable, so an
        // empty IN list never reaches the second query.
        if (rbs.length != 0) {
            // Builds a comma-separated id list: for recipe ids 4 and 9 the loop yields "4,9," and
            // the trailing comma is cut below to leave "4,9".
            String tmp = "";
            for (DatabaseRow rb : rbs) {
                tmp += ((RecipeBundle) rb).getRecipeId() + ",";
            }
            tmp = tmp.substring(0, tmp.length() - 1);

            // One query loads every linked recipe, so the result order comes from RecipeTable.find
            // and not from the join rows.
            rbs = RecipeTable.getInstance().find("id in ( " + tmp + " )", null, null);
            for (DatabaseRow recipe : rbs) {
                res.add((Recipe) recipe);
            }
        }
        return res;
    }

    /**
     * Pobiera listę obiektów Recipe dla podanej wartości id obiektu Bundle i opcjonalnego ograniczenia do dań wegetariańskich
     */
    public static List<Recipe> getRecipes(String val, boolean onlyVege) {
        List<Recipe> res = new ArrayList<Recipe>();
        DatabaseRow[] rbs = RecipeBundleTable.getInstance().find("bundle_id = ?", new String[]{val}, null);
        if (rbs.length != 0) {
            String tmp = "";
            for (DatabaseRow rb : rbs) {
                tmp += ((RecipeBundle) rb).getRecipeId() + ",";
            }
            tmp = tmp.substring(0, tmp.length() - 1);

            // With onlyVege set, recipes whose vegetarian column holds "1", the text "null" or SQL
            // NULL are kept, and any other value is left out.
            if (onlyVege == true) {
                rbs = RecipeTable.getInstance().find("(vegetarian = '1' OR vegetarian = 'null' or vegetarian IS NULL) AND id IN ( " + tmp + " )", null, null);
            } else {
                rbs = RecipeTable.getInstance().find("id IN ( " + tmp + " )", null, null);
            }
            for (DatabaseRow recipe : rbs) {
                res.add((Recipe) recipe);
            }
        }
        return res;
    }

    /**
     * Uses this bundle's own id with the one-argument lookup, so no vegetarian filter applies.
     */
    public List<Recipe> getRecipes() {
        return getRecipes(getId());
    }

    public void removeRecipes(Context context) {
        // The local flag is cleared and saved before the links are touched.
        setLocal(false);
        save();

        DatabaseRow[] rb = RecipeBundleTable.getInstance().find("bundle_id = ?", new String[]{getId()}, null);
        // The recipes are read before any join row is deleted, because getRecipes finds them
        // through those same rows and would return an empty list afterwards.
        List<Recipe> list = getRecipes();
        for (DatabaseRow r : rb) {
            r.delete();
        }
        for (Recipe r : list) {
            // Each recipe decides in deleteIfPossible whether it can go, and the bundle row itself
            // is kept.
            r.deleteIfPossible(context);
        }
    }
}
