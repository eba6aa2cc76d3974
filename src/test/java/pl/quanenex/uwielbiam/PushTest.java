/*
 * Tests GCM push handling: registration that posts the push id, and messages that carry a bundle
 * id, a day meal, or only text. The push helper broadcasts a RECEIVE intent with the given extras
 * and idles the main looper so the receiver runs. It then runs the service the receiver started,
 * and waits for and returns the single notification. The runStartedService helper checks that the
 * next started service is GCMIntentService and drives it through create and startCommand. The
 * opened helper reads the intent saved in a notification's content PendingIntent, so assertions
 * can check which screen a notification leads to.
 */
package pl.quanenex.uwielbiam;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gcm.GCMRegistrar;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import pl.quanenex.uwielbiam.activity.Bundles;
import pl.quanenex.uwielbiam.activity.RecipeMenu;
import pl.quanenex.uwielbiam.activity.RecipeViewer;
import pl.quanenex.uwielbiam.activity.Splash;
import pl.quanenex.uwielbiam.model.Bundle;
import pl.quanenex.uwielbiam.model.BundleTable;
import pl.quanenex.uwielbiam.model.DayMeal;
import pl.quanenex.uwielbiam.model.DayMealTable;
import pl.quanenex.uwielbiam.model.RecipeTable;
import pl.quanenex.uwielbiam.model.UserIngredientTable;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTestSupport {

	/** RecipeMenu's first start registers with GCM and the registration id is POSTed as pushid. */
	@Test
	public void registersPushId() {
		start(RecipeMenu.class);
		// Robolectric only records the service start, so the recorded GCMIntentService start is
		// run by hand.
		runStartedService();
		waitFor(() -> StubServer.settings(String.valueOf(AppClass.getToken())).containsKey("pushid"));
		// The posted pushid must equal the id GCMRegistrar holds for the app.
		assertEquals(GCMRegistrar.getRegistrationId(app()), StubServer.settings(String.valueOf(AppClass.getToken())).get("pushid"));
	}

	/** With no token in memory, as after a restart, the push id is posted with the stored token. */
	@Test
	public void registersPushIdWithStoredToken() {
		AppClass.setToken(null);
		app().getSharedPreferences(app().getString(R.string.shared_prefs), Context.MODE_PRIVATE).edit().putString("token", "stored").commit();
		start(RecipeMenu.class);
		runStartedService();
		waitFor(() -> StubServer.settings("stored").containsKey("pushid"));
	}

	/** A bundle push stores the bundle row (not local) and notifies, opening Bundles. */
	@Test
	public void bundlePush() {
		Notification shown = push(new Intent().putExtra("bundle", "3").putExtra("message", "Nowy zestaw"));
		// The test polls because the bundle row appears only once the service's work completes.
		waitFor(() -> BundleTable.getInstance().findOne("id = ?", new String[] {"3"}, null) != null);
		assertFalse(((Bundle) BundleTable.getInstance().findOne("id = ?", new String[] {"3"}, null)).isLocal());
		assertEquals(Bundles.class.getName(), opened(shown).getComponent().getClassName());
	}

	/** A day-meal push stores the recipe and a day_meal row, and notifies, opening the recipe. */
	@Test
	public void dayMealPush() {
		Notification shown = push(dayMeal("104", "2016-05-01"));
		DayMeal meal = (DayMeal) DayMealTable.getInstance().findAll()[0];
		assertEquals("104", meal.getRecipeId());
		assertEquals("2016-05-01", meal.getDate());
		assertTrue(RecipeTable.getInstance().findOne("id = ?", new String[] {"104"}, null) != null);
		// Storing the recipe also stores its ingredient rows.
		assertTrue(UserIngredientTable.getInstance().findAll().length > 0);
		Intent open = opened(shown);
		assertEquals(RecipeViewer.class.getName(), open.getComponent().getClassName());
		assertEquals("104", open.getStringExtra("RecipeId"));
		assertFalse(open.getBooleanExtra("online", true));
	}

	/** Each of two waiting day-meal notifications opens its own recipe. */
	@Test
	public void dayMealPushesOpenEachItsRecipe() {
		Notification first = push(dayMeal("104", "2016-05-01"));
		// Cancelling the first notification lets the second push pass push's one-notification
		// check; the first notification's PendingIntent is still read below to show it kept recipe
		// 104.
		app().getSystemService(NotificationManager.class).cancelAll();
		Notification second = push(dayMeal("102", "2016-05-02"));
		assertEquals("102", opened(second).getStringExtra("RecipeId"));
		assertEquals("104", opened(first).getStringExtra("RecipeId"));
	}

	/** A day-meal push for a recipe already stored saves its day_meal row and notifies. */
	@Test
	public void dayMealPushForStoredRecipe() throws JSONException {
		// Recipe 101 is stored before the push, so the service must handle a recipe that is
		// already present.
		RecipeTable.getInstance().saveRowsToDB(app(), "&id=101");
		Notification shown = push(dayMeal("101", "2016-05-03"));
		assertEquals("2016-05-03", ((DayMeal) DayMealTable.getInstance().findOne("recipe_id = ?", new String[] {"101"}, null)).getDate());
		assertEquals("101", opened(shown).getStringExtra("RecipeId"));
	}

	/** Two day-meal pushes given to one service before either fetch ends each keep their own. */
	@Test
	public void dayMealPushesTogether() {
		// One service instance receives both messages directly, without the broadcast. Each
		// message text is set to its recipe id so each notification can be matched to the recipe
		// it opens.
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();
		service.onMessage(app(), dayMeal("104", "2016-05-20").putExtra("message", "104"));
		service.onMessage(app(), dayMeal("102", "2016-05-21").putExtra("message", "102"));
		NotificationManager manager = app().getSystemService(NotificationManager.class);
		// The test waits for both notifications before checking that both day_meal rows kept their
		// own dates.
		waitFor(() -> shadowOf(manager).size() == 2);
		assertEquals("2016-05-20", ((DayMeal) DayMealTable.getInstance().findOne("recipe_id = ?", new String[] {"104"}, null)).getDate());
		assertEquals("2016-05-21", ((DayMeal) DayMealTable.getInstance().findOne("recipe_id = ?", new String[] {"102"}, null)).getDate());
		for (Notification shown : shadowOf(manager).getAllNotifications()) {
			// Each notification's text equals the recipe id it opens, so neither pending intent
			// was overwritten by the other.
			assertEquals(shadowOf(shown).getContentText().toString(), opened(shown).getStringExtra("RecipeId"));
		}
	}

	/** A push with only a message notifies with it, opening Splash. */
	@Test
	public void messagePush() {
		Notification shown = push(new Intent().putExtra("message", "Smacznego"));
		assertEquals("Smacznego", shadowOf(shown).getContentText().toString());
		assertEquals(Splash.class.getName(), opened(shown).getComponent().getClassName());
	}

	private static Intent dayMeal(String recipeId, String date) {
		// Every day-meal push carries a message, so each one ends in a notification for push to
		// wait on.
		return new Intent().putExtra("recipe_id", recipeId).putExtra("recipe_date", date).putExtra("message", "Danie dnia");
	}

	private Notification push(Intent extras) {
		// The category set to the app's package name addresses the RECEIVE broadcast to this app's
		// receiver.
		Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE")
				.addCategory(app().getPackageName()).putExtras(extras);
		app().sendBroadcast(receive);
		// Idling the main looper delivers the broadcast, so the receiver has started the service
		// before runStartedService looks for it.
		shadowOf(Looper.getMainLooper()).idle();
		runStartedService();
		NotificationManager manager = app().getSystemService(NotificationManager.class);
		waitFor(() -> shadowOf(manager).size() > 0);
		List<Notification> all = shadowOf(manager).getAllNotifications();
		// Exactly one notification is expected, so a caller must clear earlier notifications
		// before pushing again.
		assertEquals(1, all.size());
		return all.get(0);
	}

	private static void runStartedService() {
		Intent started = shadowOf(app()).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		// Builds the service with the recorded intent and calls startCommand with flags 0 and
		// start id 1, so onMessage runs for that intent.
		Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1);
	}

	private static Intent opened(Notification shown) {
		return shadowOf(shown.contentIntent).getSavedIntent();
	}
}
