/*
 * Lazily created singleton for prepare_step rows. It hands out empty PrepareStep objects and
 * builds the list URL by appending PrepareStep to the api_list_url string resource.
 */
package pl.quanenex.uwielbiam.model;

import android.content.Context;

import pl.renvivo.android.model.DatabaseRow;
import pl.quanenex.uwielbiam.R;

public class PrepareStepTable extends UwielbiamRefreshTable {
    private static PrepareStepTable instance;

    public static PrepareStepTable getInstance() {
        if (instance == null) {
            instance = new PrepareStepTable();
        }
        return instance;
    }

    @Override
    public String getApiUrl(Context context) {
        return context.getString(R.string.api_list_url) + "PrepareStep";
    }


    @Override
    public DatabaseRow doMakeRow() {
        return new PrepareStep();
    }

    @Override
    protected String getTableName() {
        return "prepare_step";
    }
}
