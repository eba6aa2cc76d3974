/*
 * Row type for the product table. Its columns hold a name, image, description, two cooking times
 * kept as text, a barcode and an integer position. The time getters parse their text and fall back
 * to 0, and getPosition returns -1 when the column holds no value. getImageFileName derives a
 * local file name from the image path. ProductTable loads these rows from JSON.
 */
package pl.quanenex.uwielbiam.model;

import android.content.Context;

import pl.renvivo.android.model.DatabaseColumn;
import pl.renvivo.android.model.DatabaseTable;
import pl.renvivo.android.model.RowData;

public class Product extends UwielbiamRefreshRow {

    public static RowData id = new RowData("id", true);
    public static RowData name = new RowData("name");
    public static RowData image = new RowData("image");
    public static RowData description = new RowData("description");
    public static RowData timeNormal = new RowData("time_normal");
    public static RowData timeAldente = new RowData("time_aldente");
    public static RowData barcode = new RowData("barcode");
    public static RowData position = new RowData("position", DatabaseColumn.COLUMN_TYPE_INTEGER);

    public Product() {
    }

    public String getId() {
        return (String) getValue(id);
    }

    public String getName() {
        return (String) getValue(name);
    }

    public String getImage() {
        return (String) getValue(image);
    }

    public String getDescription() {
        return (String) getValue(description);
    }

    /**
     * Parses the text column: "12" gives 12, while a missing value or "abc" prints a stack trace
     * and returns 0.
     */
    public int getTimeNormal() {
        String str = (String) getValue(timeNormal);
        int res =0;
        try{
            res = Integer.parseInt(str);
        }catch (NumberFormatException e){
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Same parsing rule as getTimeNormal, applied to the al dente time.
     */
    public int getTimeAldente() {
        String str = (String) getValue(timeAldente);
        int res =0;
        try{
            res = Integer.parseInt(str);
        }catch (NumberFormatException e){
            e.printStackTrace();
        }
        return res;
    }

    public long getBarcode() {
        // Has no fallback. Null text, non-digits, or a value above 9223372036854775807 throw
        // NumberFormatException.
        return Long.parseLong((String) getValue(barcode));
    }

    public int getPosition() {
        // Returns -1 when the column holds no value, otherwise the stored Integer unboxed.
        return (getValue(position) == null ? -1 : (Integer) getValue(position));
    }

    @Override
    public String getApiRowUrl(Context context, int version) {
        return null;
    }

    @Override
    public RowData[] getColumnList() {
        return new RowData[]{id, name, image, description, timeNormal, timeAldente, barcode, position};
    }

    @Override
    public DatabaseTable getTable() {
        return ProductTable.getInstance();
    }

    public String getImageFileName() {
        // Keeps the part of the image path after its last slash and prefixes prod, so
        // img/p/pack.png gives prodpack.png; a path with no slash is used whole.
        return "prod" + getImage().substring(getImage().lastIndexOf("/") + 1);
    }
}
