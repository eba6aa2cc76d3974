/*
 * Runs the Splash launcher against StubServer and follows the activity it starts next. launch()
 * starts Splash and waits for that intent; prefs() reads the app's shared preferences. The tests
 * cover the first-start state (token, openCount, catalogue row counts, AddOns files), the Prefs
 * first-use flow into RecipeMenu, a start with the server down, and keeping a bundle's local flag
 * across a catalogue refresh.
 */
package pl.quanenex.uwielbiam;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.json.JSONException;
import org.junit.Test;

import pl.quanenex.uwielbiam.activity.Prefs;
import pl.quanenex.uwielbiam.activity.RecipeMenu;
import pl.quanenex.uwielbiam.activity.Splash;
import pl.quanenex.uwielbiam.common.AddOns;
import pl.quanenex.uwielbiam.model.Bundle;
import pl.quanenex.uwielbiam.model.BundleTable;
import pl.quanenex.uwielbiam.model.ProductTable;
import pl.quanenex.uwielbiam.model.SearchCategoryTable;
import pl.quanenex.uwielbiam.model.SearchIngredientTable;
import pl.quanenex.uwielbiam.model.SearchPrepTimeTable;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SplashTest extends AppTestSupport {

	/** Launcher: a first start keeps a token, counts the start, fills the catalogue with images and opens first-use preferences. */
	@Test
	public void firstStartFillsCatalogue() {
		Intent next = launch();
		assertEquals(Prefs.class.getName(), next.getComponent().getClassName());
		// A first start opens Prefs in first-use mode rather than the menu.
		assertEquals(Prefs.MODE_FIRST_USE, next.getIntExtra("mode", 0));
		String token = prefs().getString("token", "");
		assertFalse(token.isEmpty());
		assertEquals(token, AppClass.getToken());
		// openCount is 0 after the first start and 1 after the second, so counting begins at zero.
		assertEquals(0, prefs().getInt("openCount", -1));
		assertEquals(4, BundleTable.getInstance().findAll().length);
		assertEquals(4, ProductTable.getInstance().findAll().length);
		assertEquals(5, SearchCategoryTable.getInstance().findAll().length);
		assertEquals(6, SearchIngredientTable.getInstance().findAll().length);
		assertEquals(4, SearchPrepTimeTable.getInstance().findAll().length);
		// Counts the entries written under the AddOns root during the first start.
		assertEquals(23, AddOns.getRoot(app()).list().length);
	}

	/** Launcher: first-use preferences saved lead to the menu, and so does every later start. */
	@Test
	public void savedPreferencesLeadToMenu() {
		// On a first start, launch() returns the Prefs intent, which is then started to fill the
		// form.
		Prefs first = start(Prefs.class, launch());
		assertEquals(app().getString(R.string.proceed_to_app), ((TextView) first.findViewById(R.id.save_button_text)).getText());
		// Choosing carnivour is what makes "vegetarian" come out as "0", both on the server and
		// locally.
		first.findViewById(R.id.carnivour).performClick();
		first.findViewById(R.id.gender_male).performClick();
		first.findViewById(R.id.taste_mild).performClick();
		first.findViewById(R.id.save_button).performClick();
		Intent menu = awaitNext();
		assertEquals(RecipeMenu.class.getName(), menu.getComponent().getClassName());
		// The menu intent has no FLAG_ACTIVITY_NO_HISTORY, so the menu stays in the back stack.
		assertEquals(0, menu.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY);
		assertTrue(first.isFinishing());
		String token = prefs().getString("token", "");
		assertEquals("0", StubServer.settings(token).get("vegetarian"));
		assertEquals(0, prefs().getInt("vegetarian", -1));
		// A second launch goes straight to the menu and keeps the same token.
		assertEquals(RecipeMenu.class.getName(), launch().getComponent().getClassName());
		assertEquals(1, prefs().getInt("openCount", -1));
		assertEquals(token, prefs().getString("token", ""));
	}

	/** Launcher: with the server down a start still lands on the next screen. */
	@Test
	public void startsWithServerDown() {
		// The server is restarted in finally, so later tests have it back even when an assertion
		// fails.
		StubServer.stop();
		try {
			assertEquals(Prefs.class.getName(), launch().getComponent().getClassName());
			// Nothing reaches BundleTable while the server is unreachable.
			assertEquals(0, BundleTable.getInstance().findAll().length);
		} finally {
			StubServer.start();
		}
	}

	/** Launcher: a refresh keeps a downloaded bundle local, so the menu still shows it. */
	@Test
	public void refreshKeepsDownloadedBundle() throws JSONException {
		BundleTable.getInstance().refreshDataFromAPI(app());
		Bundle b = (Bundle) BundleTable.getInstance().findOne("id = ?", new String[] {"2"}, null);
		// Bundle 2 is marked local before launch() runs its refresh.
		b.setLocal(true);
		b.save();
		launch();
		assertTrue(((Bundle) BundleTable.getInstance().findOne("id = ?", new String[] {"2"}, null)).isLocal());
		assertTrue(texts(start(RecipeMenu.class)).contains("-ZIMOWE ROZGRZEWACZE-"));
	}

	private static Intent launch() {
		start(Splash.class);
		return awaitNext();
	}

	private static Intent awaitNext() {
		Intent[] next = new Intent[1];
		// Each poll takes the next started intent, and the first non-null one is kept. The
		// one-element array lets the lambda assign to it.
		waitFor(() -> (next[0] = nextStarted()) != null);
		return next[0];
	}

	private static SharedPreferences prefs() {
		return app().getSharedPreferences(app().getString(R.string.shared_prefs), Context.MODE_PRIVATE);
	}
}
