/*
 * Checks the recipe menu's bundle tiles, opening a bundle's recipes, the rating prompt and the
 * double back press, using bundles from the stub API. A bundle counts as downloaded once its local
 * flag is saved. setLocal() and the first test set that flag directly, while a Bundles row click
 * sets it through the app. answerRating() starts a fresh menu so the rating dialog can appear,
 * then presses one of its buttons. prefs() opens the preference file named by
 * R.string.shared_prefs, where tests seed and read openCount, note and vegetarian.
 */
package pl.quanenex.uwielbiam;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pl.quanenex.uwielbiam.activity.Bundles;
import pl.quanenex.uwielbiam.activity.RecipeList;
import pl.quanenex.uwielbiam.activity.RecipeMenu;
import pl.quanenex.uwielbiam.model.Bundle;
import pl.quanenex.uwielbiam.model.BundleTable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecipeMenuTest extends AppTestSupport {

	/** With nothing downloaded the menu offers the download; downloaded bundles show newest first. */
	@Test
	public void showsDownloadedBundles() throws JSONException {
		// Bundles are fetched but none is marked local, so the first menu has nothing downloaded
		// to show.
		BundleTable.getInstance().refreshDataFromAPI(app());
		RecipeMenu empty = start(RecipeMenu.class);
		assertEquals(View.VISIBLE, empty.findViewById(R.id.bundle_download_offline_container).getVisibility());
		assertEquals(View.GONE, empty.findViewById(R.id.bundle_bcg).getVisibility());
		// Marks bundles 2, 3 and 4 local directly. A new menu is started afterwards because the
		// first one was built before the change.
		for (String id : new String[] {"2", "3", "4"}) {
			Bundle b = (Bundle) BundleTable.getInstance().findOne("id = ?", new String[] {id}, null);
			b.setLocal(true);
			b.save();
		}
		RecipeMenu menu = start(RecipeMenu.class);
		assertEquals(View.GONE, menu.findViewById(R.id.bundle_download_offline_container).getVisibility());
		// The large tile shows the newest bundle, and the check after it requires all three names
		// in this order.
		assertEquals("-SŁODKOŚCI NA WEEKEND-", ((TextView) menu.findViewById(R.id.bundle_bcg).findViewById(R.id.bundle_name)).getText());
		assertTrue(texts(menu).contains("-SŁODKOŚCI NA WEEKEND-\n-SZYBKIE OBIADY-\n-ZIMOWE ROZGRZEWACZE-\n"));
	}

	/** A tile opens the bundle's recipes with a counted header, vegetarian only when so chosen. */
	@Test
	public void opensBundleRecipes() throws JSONException {
		BundleTable.getInstance().refreshDataFromAPI(app());
		Bundles bundles = start(Bundles.class);
		ListView list = (ListView) bundles.findViewById(R.id.bundle_list);
		// Row 1 of the Bundles list starts the download of bundle 2 in the background; the wait
		// ends once its local flag is saved.
		list.getAdapter().getView(1, null, list).performClick();
		waitFor(() -> ((Bundle) BundleTable.getInstance().findOne("id = ?", new String[] {"2"}, null)).isLocal());
		// The only local bundle fills the large tile, and clicking that tile starts RecipeList
		// offline.
		start(RecipeMenu.class).findViewById(R.id.bundle_bcg).performClick();
		Intent intent = nextStarted();
		assertEquals(RecipeList.class.getName(), intent.getComponent().getClassName());
		assertFalse(intent.getBooleanExtra("online", true));
		String all = texts(start(RecipeList.class, intent));
		assertTrue(all.contains("Zimowe rozgrzewacze\n5 PRZEPISÓW\n"));
		assertTrue(all.contains("Bigos myśliwski"));
		// With the vegetarian preference set, the same intent lists 2 of the 5 recipes, and the
		// header's noun form changes with the count.
		prefs().edit().putInt("vegetarian", 1).commit();
		String vege = texts(start(RecipeList.class, intent));
		assertTrue(vege.contains("2 PRZEPISY"));
		assertTrue(vege.contains("Barszcz czerwony") && vege.contains("Kasza gryczana z grzybami"));
		assertFalse(vege.contains("Bigos myśliwski"));
	}

	/** The fourth count brings the rating dialog; later, no thanks and rate answer it. */
	@Test
	public void asksForRating() {
		// An openCount of 4 is enough for the menu started in answerRating() to show the dialog.
		prefs().edit().putInt("openCount", 4).commit();
		answerRating(AlertDialog.BUTTON_NEUTRAL);
		// The neutral answer resets the count to 0 and leaves note unset at -1, so the prompt can
		// come back.
		assertEquals(0, prefs().getInt("openCount", -1));
		assertEquals(-1, prefs().getInt("note", -1));
		assertNull(nextStarted());
		prefs().edit().putInt("openCount", 4).commit();
		answerRating(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(1, prefs().getInt("note", -1));
		assertNull(nextStarted());
		// Only note is reset here; the count left from the previous round still brings the dialog
		// up.
		prefs().edit().putInt("note", -1).commit();
		answerRating(AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=pl.quanenex.uwielbiam", nextStarted().getDataString());
		assertEquals(1, prefs().getInt("note", -1));
		// With note at 1, a new menu shows no dialog.
		ShadowAlertDialog.reset();
		start(RecipeMenu.class);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** With no store app the rate button keeps the menu and the prompt's eligibility. */
	@Test
	public void ratesWithoutStore() {
		// No activity is registered for the market link, so starting it fails under activity
		// checking, and note must stay at -1.
		shadowOf(app()).checkActivities(true);
		prefs().edit().putInt("openCount", 4).commit();
		answerRating(AlertDialog.BUTTON_POSITIVE);
		assertEquals(-1, prefs().getInt("note", -1));
	}

	/** Bundles all removed while away leave no tiles behind on return. */
	@Test
	public void dropsRemovedBundles() throws JSONException {
		BundleTable.getInstance().refreshDataFromAPI(app());
		setLocal(true);
		// setup() takes the activity through create, start and resume, so the tiles for the two
		// local bundles exist before the count.
		ActivityController<RecipeMenu> menu = Robolectric.buildActivity(RecipeMenu.class).setup();
		ViewGroup container = (ViewGroup) menu.get().findViewById(R.id.bundle_container);
		assertEquals(2, container.getChildCount());
		setLocal(false);
		// The container is checked again after pause and resume; one child remains even with both
		// bundles unmarked.
		menu.pause().resume();
		assertEquals(1, container.getChildCount());
	}

	/**
	 * Each bundle is saved after the change, so the next menu or resume finds it in the database.
	 */
	private static void setLocal(boolean local) {
		for (String id : new String[] {"2", "3"}) {
			Bundle b = (Bundle) BundleTable.getInstance().findOne("id = ?", new String[] {id}, null);
			b.setLocal(local);
			b.save();
		}
	}

	/** The first back press asks for a second, the second leaves. */
	@Test
	public void exitsOnSecondBack() {
		RecipeMenu menu = start(RecipeMenu.class);
		menu.onBackPressed();
		assertEquals(app().getString(R.string.back_press_promp), ShadowToast.getTextOfLatestToast());
		assertFalse(menu.isFinishing());
		menu.onBackPressed();
		assertTrue(menu.isFinishing());
	}

	private void answerRating(int button) {
		// Clearing the shadow's dialog record makes getLatestAlertDialog return only a dialog
		// shown by this start.
		ShadowAlertDialog.reset();
		start(RecipeMenu.class);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		// Idling runs work posted by the button before the caller reads preferences or started
		// intents.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static SharedPreferences prefs() {
		return app().getSharedPreferences(app().getString(R.string.shared_prefs), Context.MODE_PRIVATE);
	}
}
