/*
 * Ingredient row tied to a recipe by recipe_id, with a quantity column that may hold a number or
 * text. tryParseQuantity turns that text into numericQuantity and the numeric flag, first with
 * parseFloat and then through a small table of written fractions. portionQuantity is a scaled copy
 * set by the caller or by resetPortionQuantity, and the two string methods format either value,
 * prefixing the raw text when it is not numeric. selected, numeric and both floats are in-memory
 * fields, not columns.
 */
package pl.quanenex.uwielbiam.model;

import android.content.Context;

import java.text.DecimalFormat;

import pl.renvivo.android.model.DatabaseTable;
import pl.renvivo.android.model.RowData;

public class UserIngredient extends UwielbiamRefreshRow {
    public static RowData id = new RowData("id", true);
    public static RowData recipeId = new RowData("recipe_id");
    public static RowData name = new RowData("name");
    public static RowData quantity = new RowData("quantity");
    public static RowData unitName = new RowData("unit_name");
    public static RowData unitSymbol = new RowData("unit_symbol");
    public static RowData productId = new RowData("product_id");
    public static RowData ingredientId = new RowData("ingredient_id");

    private float numericQuantity;
    private float portionQuantity;
    private boolean selected = false;
    private boolean numeric = false;

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isNumeric() {
        return numeric;
    }

    public void setNumeric(boolean numeric) {
        this.numeric = numeric;
    }

    public float getNumericQuantity() {
        return numericQuantity;
    }

    public void setNumericQuantity(float quant) {
        numericQuantity = quant;
    }

    public float getPortionQuantity() { return portionQuantity; }

    public void setPortionQuantity(float quant) { portionQuantity = quant; }

    public String getId() {
        return (String) getValue(id);
    }

    public String getRecipeId() {
        return (String) getValue(recipeId);
    }

    public String getName() {
        return (String) getValue(name);
    }

    /**
     * Must run before getQuantityString or resetPortionQuantity give meaningful values, since
     * numericQuantity starts at 0; getQuantity calls it each time.
     */
    public void tryParseQuantity() {
        String dbQuant = (String) getValue(quantity);
        try{
            setNumericQuantity(Float.parseFloat(dbQuant));
            setNumeric(true);
        }catch (NumberFormatException nfe) {
            nfe.printStackTrace();
            tryConvertToNumber(dbQuant);
        }
    }

    public String getQuantity() {
        tryParseQuantity();

        return getQuantityString();
    }

    /**
     * A numeric quantity prints as the float, so "2" shows as "2.0"; other text prints as a count
     * followed by the raw text, so "a pinch" shows as "1.0xa pinch".
     */
    public String getQuantityString() {
        return isNumeric() ? "" + numericQuantity : numericQuantity + "x" + (String) getValue(quantity);
    }

    /**
     * Copies the parsed quantity into portionQuantity, so tryParseQuantity must be called first; a
     * caller can then set a scaled value with setPortionQuantity.
     */
    public void resetPortionQuantity() { portionQuantity = numericQuantity; }

    public String getPortionQuantityString() {
        // The pattern "0.00" rounds to two places, and a minimum of 0 fraction digits drops
        // trailing zeros: 1.5 gives "1.5", 2.0 gives "2" and 0.333 gives "0.33". The decimal
        // separator follows the default locale.
        DecimalFormat df2 = new DecimalFormat( "0.00" );
        df2.setMinimumFractionDigits(0);
        String quant = df2.format(portionQuantity);
        // Non-numeric text keeps its prefix: a portion quantity of 2 for "a pinch" gives "2xa
        // pinch".
        return isNumeric() ? "" + quant : quant + "x" + (String) getValue(quantity);
    }

    // maps common textual fractions to numbers; anything else counts as a single non-numeric unit
    private void tryConvertToNumber(String dbQuant) {
        // "0,5" and "1,5" are listed because parseFloat rejects a comma separator. The final else
        // counts the text as one piece and clears numeric, also on a row parsed as numeric before.
        if ( dbQuant.equals("pół") || dbQuant.equals("pol") || dbQuant.equals("1/2") || dbQuant.equals("0,5")) {
            setNumericQuantity(0.5f);
            setNumeric(true);
        } else if(dbQuant.equals("1,5")) {
            setNumericQuantity(1.5f);
            setNumeric(true);
        } else if( dbQuant.equals("3/4")) {
            setNumericQuantity(0.75f);
            setNumeric(true);
        } else if(dbQuant.equals("1/4")) {
            setNumericQuantity(0.25f);
            setNumeric(true);
        } else {
            setNumericQuantity(1.0f);
            setNumeric(false);
        }
    }

    public String getUnitName() {
        return (String) getValue(unitName);
    }

    public String getUnitSymbol() {
        return (String) getValue(unitSymbol);
    }

    public String getProductId() {
        return (String) getValue(productId);
    }

    public String getIngredientId() { return (String) getValue(ingredientId); }

    public void setId(String id) {
        setValue(this.id, id);
    }

    public void setName(String name) {
        setValue(this.name, name);
    }

    public void setRecipeId(String id) {
        setValue(recipeId, id);
    }

    public void setQuantity(float quantity) {
        // Writes a leading space, so 2.5f becomes " 2.5"; Float.parseFloat skips surrounding
        // whitespace, so tryParseQuantity still reads it as numeric.
        setValue(this.quantity, " " + quantity);
    }

    /**
     * Stores the text as given, such as "1/2", which tryParseQuantity then maps to 0.5 through the
     * fraction table.
     */
    public void setQuantity(String quantity) {
        setValue(this.quantity, quantity);
    }

    public void setUnitName(String name) {
        setValue(unitName, name);
    }

    public void setUnitSymbol(String symbol) {
        setValue(unitSymbol, symbol);
    }

    public void setProductId(String id) {
        setValue(productId, id);
    }

    public void setIngredientId(String id) { setValue(ingredientId, id); }

    @Override
    public String getApiRowUrl(Context context, int i) {
        return null;
    }

    @Override
    public RowData[] getColumnList() {
        return new RowData[]{id,recipeId,name,quantity,unitName,unitSymbol,productId,ingredientId};
    }

    @Override
    public DatabaseTable getTable() {
        return UserIngredientTable.getInstance();
    }
}
