/*
 * Lazily created singleton for product rows. It builds the list URL from the api_list_url resource
 * plus Product and replaces the JSON-to-row copy step. In that step each column present in the
 * JSON is copied as text, INTEGER columns are parsed first, and last_updated_time may be stamped
 * when absent.
 */
package pl.quanenex.uwielbiam.model;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import pl.renvivo.android.model.DatabaseColumn;
import pl.renvivo.android.model.DatabaseRow;
import pl.renvivo.android.model.DatabaseTable;
import pl.renvivo.extended_library.refresh.RefreshRow;
import pl.quanenex.uwielbiam.R;

public class ProductTable extends UwielbiamRefreshTable {
    private static ProductTable instance;

    public static ProductTable getInstance() {
        if (instance == null) {
            instance = new ProductTable();
        }
        return instance;
    }

    @Override
    public String getApiUrl(Context context) {
        return context.getString(R.string.api_list_url) + "Product";
    }

    @Override
    public DatabaseRow doMakeRow() {
        return new Product();
    }

    @Override
    protected String getTableName() {
        return "product";
    }

    /**
     * Returns 0 and prints the stack trace for any text Integer.parseInt rejects, including null
     * and "".
     */
    private int tryParseInt(String val){
        int res =0;
        try{
            res = Integer.parseInt(val);
        }catch (NumberFormatException e){
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Kolumny typu INTEGER są parsowane z tekstu JSON, niepoprawne wartości zapisywane są jako 0
     */
    @Override
    public DatabaseRow translateJSONToDBRow(DatabaseRow row, JSONObject rowData, DatabaseTable dbTable) throws JSONException {
        // Walks the table's columns rather than the JSON keys, so JSON fields with no matching
        // column are ignored.
        for (DatabaseColumn dbColumn : dbTable.getColumns()) {
            if (rowData.has(dbColumn.getName())) {
                if (dbColumn.getType().equals(DatabaseColumn.COLUMN_TYPE_INTEGER)) {
                    // getString returns a JSON number as text too, so "7" or 7 stores 7, while ""
                    // or "x" stores 0.
                    row.setValue(dbColumn.getName(), tryParseInt(rowData.getString(dbColumn.getName())));
                } else {
                    row.setValue(dbColumn.getName(), rowData.getString(dbColumn.getName()));
                }
            } else if (saveUpdateTimeRowOnTableUpdate() && dbColumn.getName().equals("last_updated_time")) {
                row.setValue(dbColumn.getName(), RefreshRow.calculateActualUpdateTime());
            }
        }
        // Returns the same row object it was given, now filled in.
        return row;
    }
}
