/*
 * Local shopping list entry: the quantity is kept as text and parsed to float on read, and the
 * checked flag is an integer column read as a boolean.
 */
package pl.quanenex.uwielbiam.model;

import android.content.Context;

import pl.renvivo.android.model.DatabaseColumn;
import pl.renvivo.android.model.DatabaseTable;
import pl.renvivo.android.model.RowData;

public class ShoppingListItem extends UwielbiamRefreshRow {
    /**
     * Unlike the other rows here, the id descriptor is also given "AUTOINCREMENT", and getId
     * returns it as an int rather than as text.
     */
    public static RowData id = new RowData("id", "AUTOINCREMENT", true);
    public static RowData ingredientId = new RowData("ingredient_id");
    public static RowData name = new RowData("name");
    public static RowData quantity = new RowData("quantity");
    public static RowData unitSymbol = new RowData("unit_symbol");
    /**
     * The column name is "productId" in camel case, where UserIngredient uses "product_id".
     */
    public static RowData productId = new RowData("productId");
    /**
     * Declared with the integer column type, so setChecked stores 1 or 0 and isChecked treats any
     * non-zero value as checked.
     */
    public static RowData checked = new RowData("checked", DatabaseColumn.COLUMN_TYPE_INTEGER);

    public int getId() {
        return (int)getValue(id);
    }

    public String getName() {
        return (String) getValue(name);
    }

    /**
     * Float.parseFloat on the stored text: "2.5" gives 2.5f, while text with a comma such as "2,5"
     * throws NumberFormatException.
     */
    public float getQuantity() {
        return Float.parseFloat((String)getValue(quantity));
    }

    public String getUnitSymbol() {
        return (String) getValue(unitSymbol);
    }

    public String getProductId() {
        return (String) getValue(productId);
    }

    public String getIngredientId() { return (String) getValue(ingredientId); }

    public boolean isChecked() { return (int)getValue(checked) != 0; }

    private void Log(String tag, String message) {
    }

    public void setName(String name) {
        setValue(this.name, name);
    }

    public void setQuantity(Float quantity) {
        // Kept as text, as the column is stored and read back, so getQuantity can parse it.
        setValue(this.quantity, "" + quantity);
    }

    public void setUnitSymbol(String symbol) {
        setValue(unitSymbol, symbol);
    }

    public void setProductId(String id) {
        setValue(productId, id);
    }

    public void setIngredientId(String id) { setValue(ingredientId, id); }

    public void setChecked(boolean value) { setValue(checked, value ? 1 : 0); }

    @Override
    public String getApiRowUrl(Context context, int i) {
        return null;
    }

    @Override
    public RowData[] getColumnList() {
        return new RowData[]{id,ingredientId,name,quantity,unitSymbol,productId,checked};
    }

    @Override
    public DatabaseTable getTable() {
        return ShoppingListItemTable.getInstance();
    }
}
