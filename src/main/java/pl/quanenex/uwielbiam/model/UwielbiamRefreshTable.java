/*
 * Pulls rows for a table from a JSON API whose address is the table's API URL with a token query
 * parameter read through AppClass. Both fetch paths need the device to be online and throw
 * JSONException otherwise, and both read the response's "data" array. getRowsFromApi turns each
 * element into a DatabaseRow through translateJSONToDBRow, and saveRowsToDB batch-inserts those
 * rows. refreshDataFromAPI instead hands the raw array to refreshDataForArray. Addresses go
 * through withoutToken before they are logged.
 */
package pl.quanenex.uwielbiam.model;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.renvivo.android.model.DatabaseRow;
import pl.renvivo.extended_library.json.BasicJsonReader;
import pl.renvivo.extended_library.refresh.SelfRefreshDatabaseTable;
import pl.renvivo.extended_library.utils.Connection;
import pl.quanenex.uwielbiam.AppClass;
import pl.quanenex.uwielbiam.R;

public abstract class UwielbiamRefreshTable extends SelfRefreshDatabaseTable {

    /**
     * Returns an array the size of the "data" array, so an empty array gives an empty result; a
     * response without a "data" key throws JSONException.
     */
    protected DatabaseRow [] getJsonFromServer(String url,  Context context) throws JSONException {
        JSONObject json = BasicJsonReader.getJsonFrom(url);
        Log.d("UwielbiamRefreshTable", "url: " + withoutToken(url) + " getJsonFromServer: " + json);
        JSONArray json_array = json.getJSONArray("data");

        DatabaseRow [] fetchedRows = new DatabaseRow[json_array.length()];
        int length = json_array.length();

        for (int i = 0; i < length; i++) {
            JSONObject jsonRow = json_array.getJSONObject(i);
            fetchedRows[i] = translateJSONToDBRow(jsonRow, this);
        }

        return fetchedRows;
    }

    public DatabaseRow [] getRowsFromApi(Context context, String queryString) throws JSONException {

        String token = AppClass.readToken(context);
        // queryString is appended as-is after the token, so it has to start with "&", e.g.
        // "&page=2" gives "...?token=T&page=2".
        String url = getApiUrl(context) + "?token=" + token + queryString;

        if(Connection.isOnline(context)) {
            return getJsonFromServer(url, context);
        }
        else {
            throw new JSONException("No Internet Connection");
        }
    }

    @Override
    public void refreshDataFromAPI(Context passed_context) throws JSONException{
        // Runs first because the lines below read the context field, not the argument.
        setContextIfNeeded(passed_context);
        // A null cached token is read from shared preferences, as in getRowsFromApi.
        String token = AppClass.readToken(context);


        if(Connection.isOnline(context)) {
            String source_url = getApiUrl(context) + "?token=" + token;
            JSONObject json= BasicJsonReader.getJsonFrom(source_url);
            Log.d("UwielbiamRefreshTable", "url: " + withoutToken(source_url) + " refreshDataFromAPI: " + json);

            JSONArray json_array = BasicJsonReader.getJsonFrom(source_url).getJSONArray("data");
            refreshDataForArray(json_array);
        }
        else {
            throw new JSONException("No Internet Connection");
        }
    }

    public void saveRowsToDB(Context context,String  queryString) throws JSONException{
        batchInsert(getRowsFromApi(context, queryString));
    }

    // Masks the token value so it does not end up in the log.
    private static String withoutToken(String url) {
        // e.g. "...?token=T&page=2" becomes "...?token=***&page=2"; the match stops at the next
        // "&".
        return url == null ? null : url.replaceAll("token=[^&]*", "token=***");
    }

}
