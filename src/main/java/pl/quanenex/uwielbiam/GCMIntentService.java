/*
 * Handles incoming GCM push messages. Each message's extras are copied into fields, the message is
 * classified, and the result is a notification that opens a screen of the app. A bundle message
 * starts a background fetch of that bundle and notifies at once. A recipe message first fetches
 * the recipe, its ingredients, its steps and its image, then records a DayMeal for the pushed
 * date, and notifies only after that succeeds. Any other message shows a plain notification that
 * opens Splash. On registration the push id is posted to the settings API together with the
 * session token from AppClass.
 */
package pl.quanenex.uwielbiam;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import java.util.HashMap;
import java.util.Random;

import org.json.JSONException;

import pl.renvivo.extended_library.json.BasicJsonReader;
import pl.quanenex.uwielbiam.activity.Bundles;
import pl.quanenex.uwielbiam.activity.RecipeViewer;
import pl.quanenex.uwielbiam.activity.Splash;
import pl.quanenex.uwielbiam.common.AddOns;
import pl.quanenex.uwielbiam.common.ImageManager;
import pl.quanenex.uwielbiam.model.Bundle;
import pl.quanenex.uwielbiam.model.BundleTable;
import pl.quanenex.uwielbiam.model.DayMeal;
import pl.quanenex.uwielbiam.model.PrepareStepTable;
import pl.quanenex.uwielbiam.model.Recipe;
import pl.quanenex.uwielbiam.model.RecipeTable;
import pl.quanenex.uwielbiam.model.UserIngredientTable;

public class GCMIntentService extends GCMBaseIntentService {


    /**
     * These hold the last received message. FetchRecipeTask keeps its own recipeId, date and
     * messageText from when it started, so a later message does not change what it saves.
     */
    String bundle;
    String recipeId;
    String messageText;
    String actionText;
    String date;

    /**
     * Kinds returned by getMessageType.
     */
    private static final int MESSAGE_BUNDLE = 0;
    private static final int MESSAGE_RECIPE = 1;
    private static final int MESSAGE_CUSTOM = 2;

    public GCMIntentService() {
        super("GCMIntentService");
    }

    /**
     * Registration errors are ignored: nothing is logged or retried.
     */
    @Override
    protected void onError(Context context, String id) {}

    @Override
    protected void onMessage(Context context, Intent intent) {

        // A missing extra is null, and null is what getMessageType tests, so an extra sent as an
        // empty string still counts as present.
        bundle = intent.getStringExtra("bundle");
        recipeId = intent.getStringExtra("recipe_id");
        messageText = intent.getStringExtra("message");
        actionText = intent.getStringExtra("action");
        date = intent.getStringExtra("recipe_date");

        switch(getMessageType()) {

            case MESSAGE_BUNDLE:
                notifyBundle(context, messageText, bundle, actionText);
                break;
            case MESSAGE_RECIPE:
                // The recipe notification is shown only once the recipe is stored, from
                // onPostExecute.
                new FetchRecipeTask().execute(recipeId);
                break;
            default:
                notifyCustom(context);
                break;
        }
    }

    /**
     * bundle wins over recipe_id, so a message carrying both is treated as a bundle. A message
     * with neither, even one with only a message text, falls through to custom.
     */
    private int getMessageType() {

        if(bundle != null) {
            return MESSAGE_BUNDLE;
        } else if(recipeId != null) {
            return MESSAGE_RECIPE;
        }
        return MESSAGE_CUSTOM;
    }

    /**
     * Shows the messageText field rather than a parameter, so it displays the text of the last
     * message received.
     */
    private void notifyCustom(Context context) {

        Log.i("PushMessage", "notifyCustom");

        Intent intent = new Intent(context, Splash.class);

        intent.setAction("com.blah.Action");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The random id serves as both the notification id and the PendingIntent request code, so
        // separate pushes do not normally replace each other. If the same id is drawn twice, the
        // newer notification replaces the older one.
        int id = randomizeId();
        // FLAG_ONE_SHOT lets the PendingIntent be sent only once.
        PendingIntent pIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_ONE_SHOT);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context);
        mBuilder.setSmallIcon(R.drawable.uwielbiam_icon);
        mBuilder.setContentTitle("Cookbook.example");
        mBuilder.setContentIntent(pIntent);
        mBuilder.setAutoCancel(true);
        mBuilder.setContentText(messageText);
        mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        notificationManager.notify(id, mBuilder.getNotification());
    }

    /**
     * The fetch runs in the background while the notification is posted immediately, so Bundles
     * can be opened before the bundle is stored.
     */
    private void notifyBundle(Context context, String message, String bundle, String action) {

        Log.i("PushMessage", "notifyBundle " + bundle);

        // The bundle id is the first and only argument that FetchBundleTask reads.
        new FetchBundleTask().execute(bundle);

        Intent intent = new Intent(context, Bundles.class);

        intent.setAction("com.blah.Action");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        int id = randomizeId();
        PendingIntent pIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_ONE_SHOT);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context);
        mBuilder.setSmallIcon(R.drawable.uwielbiam_icon);
        mBuilder.setContentTitle("Cookbook.example");
        mBuilder.setContentIntent(pIntent);
        mBuilder.setAutoCancel(true);
        mBuilder.setContentText(message);
        mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        notificationManager.notify(id, mBuilder.getNotification());
    }

    /**
     * Called from FetchRecipeTask.onPostExecute after the recipe and its DayMeal are saved; the
     * recipe id is passed as a string extra, with online set to false.
     */
    private void notifyRecipe(Context context, String message, String recipeId) {

        Log.i("PushMessage", "notify Recipe " + recipeId);

        Intent intent = new Intent(context, RecipeViewer.class);

        intent.putExtra("online", false);
        intent.putExtra("RecipeId", recipeId);
        intent.setAction("com.blah.Action");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        int id = randomizeId();
        PendingIntent pIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_ONE_SHOT);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context);
        mBuilder.setSmallIcon(R.drawable.uwielbiam_icon);
        mBuilder.setContentTitle("Cookbook.example");
        mBuilder.setContentIntent(pIntent);
        mBuilder.setAutoCancel(true);
        mBuilder.setContentText(message);
        mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        notificationManager.notify(id, mBuilder.getNotification());
    }

    /**
     * Returns a value from 0 to 9999, using a new Random on each call.
     */
    private int randomizeId() {
        return new Random().nextInt(10000);
    }

    @Override
    protected void onRegistered(Context context, String regId) {

        HashMap<String, String> postParams = new HashMap<String, String>();
        postParams.put("pushid", regId);

        String apiAdress = this.getString(R.string.api_settings);
        // If setToken has not run in this process, the token is read from shared preferences.
        String token = AppClass.readToken(this);
        // The token is appended to the API address as a query parameter, while the push id travels
        // in the POST body under pushid.
        String url = apiAdress + "?token=" + token;

        try {

            // Sends the push id to the settings API; the answer is not used
            BasicJsonReader.getJSONFromUrlWithPost(url, postParams).getString("pushid");

        } catch (Exception e) {
            // Any failure, network or JSON, is printed and dropped, so registration is not retried
            // from here.
            e.printStackTrace();
        }
    }

    @Override
    protected void onUnregistered(Context context, String regId) {
        Log.i("GCM", "unregistered");
    }

    /**
     * Runs once per bundle message and uses only id[0].
     */
    private class FetchBundleTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... id) {

            // The API is queried only when the bundle is not stored yet; only the first returned
            // row is saved, and an empty reply saves nothing.
            Bundle b = (Bundle) BundleTable.getInstance().findOne("id = ?", new String[]{id[0]}, null);

            if(b == null) {

                // The query fragment passed to getRowsFromApi; for bundle 12 it is &id=12.
                String query = "&id=" + id[0];
                try {

                    b = (Bundle) BundleTable.getInstance().getRowsFromApi(GCMIntentService.this, query)[0];
                    b.save();

                } catch (JSONException | ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    /**
     * Executed from onMessage. The field initializers below copy the outer fields when the task is
     * constructed, which is before execute.
     */
    private class FetchRecipeTask extends AsyncTask<String, Void, Void> {

        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask runs the two in that
         * order.
         */
        boolean success = false;

        // The push this task was started for.
        final String recipeId = GCMIntentService.this.recipeId;
        final String date = GCMIntentService.this.date;
        final String messageText = GCMIntentService.this.messageText;

        @Override
        protected Void doInBackground(String... id) {

            // A recipe already stored counts as a success too, so its DayMeal is saved and notified.
            Recipe r = (Recipe) RecipeTable.getInstance().findOne("id= ?", new String[]{id[0]}, null);
            success = r != null;

            if (r == null) {

                try {

                    // The recipe row is fetched first, then its ingredients and steps keyed by
                    // recipe_id. A JSONException in any of the three reaches the catch below.
                    RecipeTable.getInstance().saveRowsToDB(GCMIntentService.this, "&id=" + id[0]);
                    UserIngredientTable.getInstance().saveRowsToDB(GCMIntentService.this,"&recipe_id=" + id[0]);
                    PrepareStepTable.getInstance().saveRowsToDB(GCMIntentService.this,"&recipe_id=" + id[0]);

                    // Re-read from the table, so the image name and URL come from the stored row.
                    r = (Recipe) RecipeTable.getInstance().findOne("id= ?", new String[]{id[0]}, null);

                    // The image is downloaded from the URL in r.getImage() and written under the
                    // app root using the recipe's image file name.
                    String filename = r.getImageFileName();
                    ImageManager.getInstance().saveFileToPath(
                        AddOns.getRoot(GCMIntentService.this).getAbsolutePath(),
                        filename,
                        ImageManager.getInstance().downloadByteArray(r.getImage()));

                    // Set only after the image is saved, so a JSONException leaves success false
                    // and neither a DayMeal nor a notification follows.
                    success = true;

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A recipe stored without its ingredients or steps goes, so a later push
                    // fetches it whole.
                    r = (Recipe) RecipeTable.getInstance().findOne("id= ?", new String[]{id[0]}, null);
                    if (r != null) r.delete();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // A DayMeal is added for the pushed date even when the recipe was already stored,
            // using the date and id captured when the task started.
            if(success) {
                DayMeal dm = new DayMeal();
                dm.setDate(date);
                dm.setRecipeId(recipeId);
                dm.save();
                notifyRecipe(GCMIntentService.this, messageText, recipeId);
            }

        }
    }
}
