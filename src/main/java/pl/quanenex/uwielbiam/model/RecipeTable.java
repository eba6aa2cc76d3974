/*
 * Recipe table backed by the "Recipe" list endpoint, whose response also carries a total count
 * that is kept in the total field.
 */
package pl.quanenex.uwielbiam.model;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.renvivo.android.model.DatabaseRow;
import pl.renvivo.extended_library.json.BasicJsonReader;
import pl.quanenex.uwielbiam.R;

public class RecipeTable extends UwielbiamRefreshTable {
    private static RecipeTable instance;

    /**
     * Count from the latest response, overwritten on each fetch; it is 0 before the first fetch.
     */
    private int total;

    public int getTotal() {
        return total;
    }

    public static RecipeTable getInstance() {
        if (instance == null)
            instance = new RecipeTable();
        return instance;
    }

    @Override
    public String getApiUrl(Context context) {
        return context.getString(R.string.api_list_url) + "Recipe";
    }

    @Override
    public DatabaseRow doMakeRow() {
        return new Recipe();
    }
    @Override
    protected String getTableName() {
        return "recipe";
    }

    /**
     * Reads "total" and the "data" array from one response: for {"total":"42","data":[a,b]}, total
     * becomes 42 and two rows come back, each built by translateJSONToDBRow. A missing key throws
     * JSONException, and a non-integer total throws NumberFormatException before any row is built.
     */
    @Override
    protected DatabaseRow[] getJsonFromServer(String url, Context context) throws JSONException {
        JSONObject json = BasicJsonReader.getJsonFrom(url);
        total = Integer.parseInt(json.getString("total"));

        JSONArray json_array = json.getJSONArray("data");
        DatabaseRow[] fetchedRows = new DatabaseRow[json_array.length()];

        int length = json_array.length();
        for (int i = 0; i < length; i++) {
            JSONObject jsonRow = json_array.getJSONObject(i);
            fetchedRows[i] = translateJSONToDBRow(jsonRow, this);
        }

        return fetchedRows;
    }
}
