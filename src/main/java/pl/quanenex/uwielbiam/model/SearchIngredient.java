/*
 * Row type for search_ingredient entries fetched by SearchIngredientTable, holding a category id
 * alongside name, image and position.
 */
package pl.quanenex.uwielbiam.model;

import android.content.Context;

import pl.renvivo.android.model.DatabaseTable;
import pl.renvivo.android.model.RowData;

public class SearchIngredient extends UwielbiamRefreshRow {
    public static RowData id = new RowData("id", true);
    public static RowData name = new RowData("name");
    public static RowData image = new RowData("image");
    public static RowData categoryId = new RowData("category_id");
    public static RowData position = new RowData("position");
    public static RowData anyValue = new RowData("anyvalue");

    public String getId() {
        return (String) getValue(id);
    }

    public String getName() {
        return (String) getValue(name);
    }

    public String getImage() {
        return (String) getValue(image);
    }

    /**
     * Builds "search" plus the image's last path segment, so "veg/carrot.png" gives
     * "searchcarrot.png"; a value without a slash is used whole, and a null image throws
     * NullPointerException.
     */
    public String getImageFileName() {
        return "search" + getImage().substring(getImage().lastIndexOf("/") + 1);
    }

    public String getPosition() {
        return (String) getValue(position);
    }

    @Override
    public String getApiRowUrl(Context context, int i) {
        return null;
    }

    @Override
    public RowData[] getColumnList() {
        return new RowData[]{id,name,image,categoryId,position, anyValue};
    }

    @Override
    public pl.renvivo.android.model.DatabaseTable getTable() {
        return SearchIngredientTable.getInstance();
    }
}
