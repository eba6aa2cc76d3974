/*
 * Lazily created singleton for day_meal rows. doMakeRow hands out empty DayMeal objects, and
 * getApiUrl returns null, so no remote list address is given for this table.
 */
package pl.quanenex.uwielbiam.model;

import android.content.Context;

import pl.renvivo.android.model.DatabaseRow;

public class DayMealTable extends UwielbiamRefreshTable {
    private static DayMealTable instance;

    public static DayMealTable getInstance() {
        if (instance == null) {
            instance = new DayMealTable();
        }
        return instance;
    }

    @Override
    public DatabaseRow doMakeRow() {
        return new DayMeal();
    }

    @Override
    public String getApiUrl(Context context) {
        return null;
    }

    @Override
    protected String getTableName() {
        return "day_meal";
    }
}
