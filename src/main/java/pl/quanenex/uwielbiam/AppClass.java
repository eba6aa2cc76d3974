/*
 * Sets up the application process when it starts: crash reporting through Fabric, a Google
 * Analytics tracker kept in static fields, and the local database built from the shared tables
 * array. DatabaseManager is given schema version 1 and an update callback that does nothing, and
 * then each table's definition query runs each time the process starts. It also holds the session
 * token in a static field that other components read through getToken or readToken.
 */
package pl.quanenex.uwielbiam;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

import pl.renvivo.android.model.DataUpdater;
import pl.renvivo.android.model.DatabaseManager;
import pl.renvivo.android.model.DatabaseTable;
import pl.quanenex.uwielbiam.model.BundleTable;
import pl.quanenex.uwielbiam.model.DayMealTable;
import pl.quanenex.uwielbiam.model.DaysRecipesTable;
import pl.quanenex.uwielbiam.model.EventTable;
import pl.quanenex.uwielbiam.model.FavouriteTable;
import pl.quanenex.uwielbiam.model.NoteTable;
import pl.quanenex.uwielbiam.model.PhotoTable;
import pl.quanenex.uwielbiam.model.PrepareStepTable;
import pl.quanenex.uwielbiam.model.ProductTable;
import pl.quanenex.uwielbiam.model.RecipeBundleTable;
import pl.quanenex.uwielbiam.model.RecipeTable;
import pl.quanenex.uwielbiam.model.SearchCategoryTable;
import pl.quanenex.uwielbiam.model.SearchIngredientTable;
import pl.quanenex.uwielbiam.model.SearchPrepTimeTable;
import pl.quanenex.uwielbiam.model.ShoppingListItemTable;
import pl.quanenex.uwielbiam.model.UserIngredientTable;

public class AppClass extends Application {

    /**
     * Set by startGoogleAnal during onCreate and shared by the whole process; null before that.
     */
    public static GoogleAnalytics analytics;
    public static Tracker tracker;
    /**
     * Null until setToken or readToken assigns it.
     */
    private static String token;

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());

        startGoogleAnal();

        // tables is a static field, so it is filled before onCreate runs. Because callOnUpdate is
        // empty, a version change alters no tables here.
        DatabaseManager.init(getApplicationContext(), tables, 1, new DataUpdater() {

            @Override
            protected void callOnUpdate(SQLiteDatabase db, int previous_version, int current_version) {
            }
        });

        //Try Create all tables
        for (DatabaseTable table : tables) {
            // getDatabase is only called after init above, which was given this same tables array.
            DatabaseManager.getDatabase().execSQL(table.getDefinitionQuery());
        }
    }

    /**
     * The array order is the order in which the definition queries run in onCreate.
     */
    public static DatabaseTable[] tables = {

            BundleTable.getInstance(),
            DaysRecipesTable.getInstance(),
            EventTable.getInstance(),
            FavouriteTable.getInstance(),
            NoteTable.getInstance(),
            PhotoTable.getInstance(),
            ProductTable.getInstance(),
            RecipeTable.getInstance(),
            ShoppingListItemTable.getInstance(),
            PrepareStepTable.getInstance(),
            UserIngredientTable.getInstance(),
            DayMealTable.getInstance(),
            RecipeBundleTable.getInstance(),
            SearchCategoryTable.getInstance(),
            SearchIngredientTable.getInstance(),
            SearchPrepTimeTable.getInstance()
    };

    private void startGoogleAnal() {
        analytics = GoogleAnalytics.getInstance(this);
        analytics.setLocalDispatchPeriod(1800); //30 min
        tracker = analytics.newTracker(getString(R.string.google_analytics_id));
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);

    }

    /**
     * Replaces the cached token, so readToken returns it without reading preferences; nothing here
     * writes it to shared preferences.
     */
    public static void setToken(String token) {
        AppClass.token = token;
    }

    public static String getToken() {
        return token;
    }

    /**
     * The token in memory; where setToken has not run in this process, the one stored in shared
     * preferences (default ""), which is then kept in memory.
     */
    public static String readToken(Context context) {
        // Only null triggers the read, so an empty stored token is cached as well and later calls
        // skip the preferences.
        if (token == null) {
            token = context.getSharedPreferences(context.getString(R.string.shared_prefs), Context.MODE_PRIVATE)
                    .getString("token", "");
        }
        return token;
    }
}
