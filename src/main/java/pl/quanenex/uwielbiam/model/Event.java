/*
 * Row type for the event table, holding a name, an integer category and a date string under an
 * AUTOINCREMENT integer id. Getters cast the stored values to their types, and getApiRowUrl
 * returns null, so no per-row API address is built.
 */
package pl.quanenex.uwielbiam.model;

import android.content.Context;

import pl.renvivo.android.model.DatabaseColumn;
import pl.renvivo.android.model.DatabaseTable;
import pl.renvivo.android.model.RowData;

public class Event extends UwielbiamRefreshRow {

    public static RowData id = new RowData("id", "AUTOINCREMENT", true);
    public static RowData name = new RowData("name");
    public static RowData category = new RowData("category", DatabaseColumn.COLUMN_TYPE_INTEGER);
    /**
     * The column name is spelled Date with a capital D, unlike the lowercase date columns of the
     * other tables.
     */
    public static RowData date = new RowData("Date");

    public Event(){}

    /**
     * Sets the three data columns and leaves the id unset.
     */
    public Event(String name, int category, String date){
        setName(name);
        setCategory(category);
        setDate(date);
    }

    public int getId() {
        // Casts to Integer and unboxes, so if getValue returns null here, for example before an id
        // exists, a NullPointerException is thrown.
        return (Integer) getValue(id);
    }

    public String getName(){
        return (String) getValue(name);
    }

    public int getCategory(){
        // Unboxed like getId, so a null category throws NullPointerException instead of returning
        // 0.
        return (Integer) getValue(category);
    }

    public String getDate(){
        return (String) getValue(date);
    }

    public void setName(String val){
        setValue(name, val);
    }

    public void setCategory(int val){
        setValue(category, val);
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
        return new RowData[]{id, name, category, date};
    }

    @Override
    public DatabaseTable getTable() {
        return EventTable.getInstance();
    }
}
