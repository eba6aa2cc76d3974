/*
 * Tests the preferences screen against the stub server: saving from Accessories, failure while the
 * server is stopped, and a save that falls back to the stored token when none is in memory. The
 * choose helper opens Prefs in a given mode, picks carnivour, male and mild, and saves. The stored
 * helper reads an int from the app's shared preferences and returns -1 when the key is absent. The
 * server is restarted in a finally block so later tests find it running.
 */
package pl.quanenex.uwielbiam;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import pl.quanenex.uwielbiam.activity.Accessories;
import pl.quanenex.uwielbiam.activity.Prefs;
import pl.quanenex.uwielbiam.activity.RecipeMenu;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;

public class PrefsTest extends AppTestSupport {

	/** From Accessories, saving needs every choice; a confirmed save is stored and closes the screen. */
	@Test
	public void editsPreferences() {
		start(Accessories.class).findViewById(R.id.settings_button).performClick();
		Intent intent = nextStarted();
		// Accessories opens Prefs in settings-change mode, and the same intent is reused below to
		// start the screen.
		assertEquals(Prefs.MODE_CHANGE_SETTINGS, intent.getIntExtra("mode", 0));
		Prefs screen = start(Prefs.class, intent);
		screen.findViewById(R.id.veggie).performClick();
		screen.findViewById(R.id.save_button).performClick();
		// A diet alone, with no gender or taste, is refused.
		assertEquals(app().getString(R.string.prefs_invalid_data), ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.gender_female).performClick();
		screen.findViewById(R.id.taste_spicy).performClick();
		screen.findViewById(R.id.save_button).performClick();
		waitFor(screen::isFinishing);
		assertEquals(1, stored("vegetarian"));
		assertEquals(1, stored("gender"));
		assertEquals(1, stored("hot"));
		// The stub server keeps settings per token; a female choice is sent as woman with the
		// value "1".
		assertEquals("1", StubServer.settings(String.valueOf(AppClass.getToken())).get("woman"));
	}

	/** A server failure stores nothing; settings say so and close, first use says so and goes on to the menu. */
	@Test
	public void reportsServerFailure() {
		// Stopping the server makes the save's request fail.
		StubServer.stop();
		try {
			Prefs change = choose(Prefs.MODE_CHANGE_SETTINGS);
			// In settings mode the screen closes even after the failure.
			waitFor(change::isFinishing);
			assertEquals(app().getString(R.string.prefs_connection_fail), ShadowToast.getTextOfLatestToast());
			choose(Prefs.MODE_FIRST_USE);
			Intent[] next = new Intent[1];
			// Polls until an activity start is reported, keeping it in a one-element array because
			// a lambda can only capture effectively final locals.
			waitFor(() -> (next[0] = nextStarted()) != null);
			assertEquals(RecipeMenu.class.getName(), next[0].getComponent().getClassName());
			assertEquals(app().getString(R.string.prefs_first_connection_fail), ShadowToast.getTextOfLatestToast());
			// -1 means the key is absent, so neither failed save stored the diet.
			assertEquals(-1, stored("vegetarian"));
		} finally {
			StubServer.start();
		}
	}

	/** With no token in memory, as after a restart, a save posts with the stored token. */
	@Test
	public void savesWithStoredToken() {
		// Clears the in-memory token so the save has to use the one in shared preferences.
		AppClass.setToken(null);
		app().getSharedPreferences(app().getString(R.string.shared_prefs), Context.MODE_PRIVATE).edit().putString("token", "stored").commit();
		waitFor(choose(Prefs.MODE_CHANGE_SETTINGS)::isFinishing);
		// The male choice from choose is sent as woman with the value "0", filed under the stored
		// token.
		assertEquals("0", StubServer.settings("stored").get("woman"));
	}

	private static Prefs choose(int mode) {
		Prefs screen = start(Prefs.class, new Intent(app(), Prefs.class).putExtra("mode", mode));
		screen.findViewById(R.id.carnivour).performClick();
		screen.findViewById(R.id.gender_male).performClick();
		screen.findViewById(R.id.taste_mild).performClick();
		screen.findViewById(R.id.save_button).performClick();
		return screen;
	}

	private static int stored(String key) {
		return app().getSharedPreferences(app().getString(R.string.shared_prefs), Context.MODE_PRIVATE).getInt(key, -1);
	}
}
