/*
 * Drives the Accessories settings screen under Robolectric and checks what each toggle changes
 * outside the screen: the settings StubServer records per token, the app's shared preferences, the
 * scheduled AlarmManager alarm, the notification the alarm receiver posts and the recipe screen's
 * window flags. Push toggles need a server round trip, so those tests click and then poll with
 * waitFor until the view's selected state changes. The reminder and screen toggles are checked
 * right after the click. Every preference read goes through prefs(), which first drains the main
 * looper.
 */
package pl.quanenex.uwielbiam;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import pl.quanenex.uwielbiam.activity.Accessories;
import pl.quanenex.uwielbiam.activity.CalendarDay;
import pl.quanenex.uwielbiam.activity.RecipeViewer;
import pl.quanenex.uwielbiam.model.Event;
import pl.quanenex.uwielbiam.model.RecipeTable;
import pl.quanenex.uwielbiam.receiver.Alarm;
import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccessoriesTest extends AppTestSupport {

	/** The day-meal and bundle push toggles post to the settings API; toggles and prefs follow the reply. */
	@Test
	public void pushTogglesFollowServer() {
		Accessories screen = start(Accessories.class);
		View dayMeal = screen.findViewById(R.id.day_recipe);
		View bundles = screen.findViewById(R.id.bundle_setting);
		dayMeal.performClick();
		// The toggle only becomes selected after the server replies, so polling here lets the
		// request finish before the asserts run.
		waitFor(dayMeal::isSelected);
		bundles.performClick();
		waitFor(bundles::isSelected);
		assertTrue(dayMeal.isSelected());
		// StubServer keeps settings per token, and the value posted for an enabled toggle is "1".
		assertEquals("1", StubServer.settings(String.valueOf(AppClass.getToken())).get("dayMealPush"));
		assertEquals("1", StubServer.settings(String.valueOf(AppClass.getToken())).get("bundlePush"));
		assertTrue(prefs().getBoolean("push_enabled", false));
		assertTrue(prefs().getBoolean("bundle_push_enabled", false));
		dayMeal.performClick();
		waitFor(() -> !dayMeal.isSelected());
		// Reading with a default of true makes this fail if the key were merely absent, so the
		// toggle must have written false.
		assertFalse(prefs().getBoolean("push_enabled", true));
	}

	/** With no token in memory, as after a restart, a toggle posts with the stored token. */
	@Test
	public void pushTogglePostsStoredToken() {
		// Clearing the in-memory token while a token sits in preferences under "token" leaves the
		// stored one as the only source; commit writes it synchronously before the screen starts.
		AppClass.setToken(null);
		prefs().edit().putString("token", "stored").commit();
		View bundles = start(Accessories.class).findViewById(R.id.bundle_setting);
		bundles.performClick();
		waitFor(bundles::isSelected);
		assertEquals("1", StubServer.settings("stored").get("bundlePush"));
	}

	/** With the server down a push toggle stays off and prefs_connection_fail is shown. */
	@Test
	public void pushToggleFailsWhenServerDown() {
		Accessories screen = start(Accessories.class);
		// The server goes down only after the screen has started, and the finally restarts it
		// because it is otherwise started only once per class.
		StubServer.stop();
		try {
			screen.findViewById(R.id.bundle_setting).performClick();
			waitFor(() -> ShadowToast.getLatestToast() != null);
		} finally {
			StubServer.start();
		}
		assertEquals(app().getString(R.string.prefs_connection_fail), ShadowToast.getTextOfLatestToast());
		assertFalse(screen.findViewById(R.id.bundle_setting).isSelected());
		// Nothing is written on failure, not even false.
		assertFalse(prefs().contains("bundle_push_enabled"));
	}

	/** The reminder toggle sets and cancels the daily 10:00 alarm; the alarm with an event today notifies, opening that day. */
	@Test
	public void calendarReminder() {
		View toggle = start(Accessories.class).findViewById(R.id.calendar_setting);
		toggle.performClick();
		AlarmManager alarms = app().getSystemService(AlarmManager.class);
		// Robolectric keeps the alarm set by the click, so its trigger time and repeat interval
		// can be read back.
		ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.getTriggerAtMs());
		assertEquals(10, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		assertTrue(prefs().getBoolean("calendar_reminder", false));

		Calendar today = Calendar.getInstance();
		new Event("Urodziny", 0, new SimpleDateFormat("yyyy-MM-dd").format(today.getTime())).save();
		// The alarm's PendingIntent is handed straight to the receiver to act as the alarm firing,
		// after today's event exists so the receiver has something to notify about.
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		new Alarm().onReceive(app(), fired);
		NotificationManager manager = app().getSystemService(NotificationManager.class);
		Intent open = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals(CalendarDay.class.getName(), open.getComponent().getClassName());
		assertArrayEquals(new int[] {today.get(Calendar.YEAR), today.get(Calendar.MONTH),
				today.get(Calendar.DAY_OF_MONTH)}, open.getIntArrayExtra("date"));

		toggle.performClick();
		// After the second click no alarm is left, so the first one was cancelled rather than
		// replaced.
		assertNull(shadowOf(alarms).getNextScheduledAlarm());
		assertFalse(prefs().getBoolean("calendar_reminder", true));
	}

	/** The keep-screen-on toggle is stored and the recipe screen's window then keeps the screen on. */
	@Test
	public void keepScreenOn() throws JSONException {
		start(Accessories.class).findViewById(R.id.screen_setting).performClick();
		assertTrue(prefs().getBoolean("keep_screen_on", false));
		// Fetches recipe 101 into the local database so the viewer can open it with online set to
		// false.
		RecipeTable.getInstance().saveRowsToDB(app(), "&id=101");
		RecipeViewer recipe = start(RecipeViewer.class, new Intent(app(), RecipeViewer.class)
				.putExtra("online", false).putExtra("RecipeId", "101"));
		assertTrue((recipe.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}

	/**
	 * Drains the main looper before returning the preferences, so writes and callbacks posted by
	 * the last click are done when a test reads them.
	 */
	private static SharedPreferences prefs() {
		shadowOf(Looper.getMainLooper()).idle();
		return app().getSharedPreferences(app().getString(R.string.shared_prefs), Context.MODE_PRIVATE);
	}
}
