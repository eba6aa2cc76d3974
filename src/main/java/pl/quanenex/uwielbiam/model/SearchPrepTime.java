/*
 * Row type for search_prep_time entries, each carrying a minMin and maxMin pair along with its
 * name, image and position.
 */
package pl.quanenex.uwielbiam.model;

import android.content.Context;

import pl.renvivo.android.model.DatabaseTable;
import pl.renvivo.android.model.RowData;

public class SearchPrepTime extends UwielbiamRefreshRow {
    public static RowData id = new RowData("id", true);
    public static RowData name = new RowData("name");
    public static RowData image = new RowData("image");
    public static RowData minMin = new RowData("minMin");
    public static RowData maxMin = new RowData("maxMin");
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
     * Builds "search" plus the image's last path segment, so "time/fast.png" gives
     * "searchfast.png", the same scheme as the other search rows.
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
        return new RowData[]{id,name,image,minMin,maxMin, position, anyValue};
    }

    @Override
    public pl.renvivo.android.model.DatabaseTable getTable() {
        return SearchPrepTimeTable.getInstance();
    }
}
