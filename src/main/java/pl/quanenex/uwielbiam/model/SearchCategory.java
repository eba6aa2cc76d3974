/*
 * Row type for search_category entries fetched by SearchCategoryTable; its getters return the
 * stored values as text.
 */
package pl.quanenex.uwielbiam.model;

import android.content.Context;

import pl.renvivo.android.model.DatabaseTable;
import pl.renvivo.android.model.RowData;

public class SearchCategory extends UwielbiamRefreshRow {
    public static RowData id = new RowData("id", true);
    public static RowData name = new RowData("name");
    public static RowData image = new RowData("image");
    public static RowData siteCategoryId = new RowData("site_category_id");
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
     * Prefixes the image's last path segment with "search", so "cat/fish.png" gives
     * "searchfish.png"; SearchIngredient and SearchPrepTime use the same prefix, so equal image
     * names give the same file name.
     */
    public String getImageFileName() {
        return "search" + getImage().substring(getImage().lastIndexOf("/") + 1);
    }

    /**
     * Position is returned as stored text, so sorting on it compares strings unless the caller
     * converts it.
     */
    public String getPosition() {
        return (String) getValue(position);
    }

    @Override
    public String getApiRowUrl(Context context, int i) {
        return null;
    }

    @Override
    public RowData[] getColumnList() {
        return new RowData[]{id,name,image, siteCategoryId,position,anyValue};
    }

    @Override
    public pl.renvivo.android.model.DatabaseTable getTable() {
        return SearchCategoryTable.getInstance();
    }
}
