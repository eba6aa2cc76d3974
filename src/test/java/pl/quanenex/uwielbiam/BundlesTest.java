/*
 * Drives the Bundles list screen and the buttons that open it. Each test fills the bundle table
 * from StubServer, builds rows straight from the list's adapter and clicks them. A click on a
 * bundle that is not local downloads it in the background, and a click on a local one removes it,
 * so the tests poll with waitFor until the bundle's local flag or the recipe count changes. The
 * row helper joins a row's name, date and button label so whole rows can be compared.
 */
package pl.quanenex.uwielbiam;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import pl.quanenex.uwielbiam.activity.Accessories;
import pl.quanenex.uwielbiam.activity.Bundles;
import pl.quanenex.uwielbiam.activity.RecipeMenu;
import pl.quanenex.uwielbiam.common.AddOns;
import pl.quanenex.uwielbiam.model.Bundle;
import pl.quanenex.uwielbiam.model.BundleTable;
import pl.quanenex.uwielbiam.model.PrepareStepTable;
import pl.quanenex.uwielbiam.model.RecipeTable;
import pl.quanenex.uwielbiam.model.UserIngredientTable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BundlesTest extends AppTestSupport {

	/** Tapping a bundle that is not local downloads its recipes, ingredients, steps and images. */
	@Test
	public void downloadsBundle() throws JSONException {
		BundleTable.getInstance().refreshDataFromAPI(app());
		Bundles screen = start(Bundles.class);
		ListView list = (ListView) screen.findViewById(R.id.bundle_list);
		// Adapter position 1 holds bundle 2, the one awaited below.
		list.getAdapter().getView(1, null, list).performClick();
		waitFor(() -> ((Bundle) BundleTable.getInstance().findOne("id = ?", new String[] {"2"}, null)).isLocal());
		// Bundle 2 brings five recipes, and the image is checked under the name the app gives it
		// in its root folder.
		assertEquals(5, RecipeTable.getInstance().findAll().length);
		assertTrue(UserIngredientTable.getInstance().findAll().length > 0);
		assertTrue(PrepareStepTable.getInstance().findAll().length > 0);
		assertTrue(new File(AddOns.getRoot(app()), "recipe" + "recipe-103.png").exists());
	}

	/** The menu's download prompt and the Accessories button open the list of all bundles. */
	@Test
	public void opensBundleManager() throws JSONException {
		BundleTable.getInstance().refreshDataFromAPI(app());
		start(RecipeMenu.class).findViewById(R.id.bundle_dowload_button).performClick();
		// nextStarted takes each started intent off the list, so the second read sees only the
		// Accessories button's intent, which then opens the screen.
		assertEquals(Bundles.class.getName(), nextStarted().getComponent().getClassName());
		start(Accessories.class).findViewById(R.id.bundle_button).performClick();
		Intent intent = nextStarted();
		assertEquals(Bundles.class.getName(), intent.getComponent().getClassName());
		for (String id : new String[] {"1", "2"}) {
			Bundle b = (Bundle) BundleTable.getInstance().findOne("id = ?", new String[] {id}, null);
			b.setLocal(true);
			b.save();
		}
		ListView list = (ListView) start(Bundles.class, intent).findViewById(R.id.bundle_list);
		String rows = "";
		// Four rows are read, one per bundle the server sends, and compared with contains so their
		// order isn't pinned.
		for (int i = 0; i < 4; i++) {
			rows += row(list, i) + "\n";
		}
		// Bundles 1 and 2 are both local here, yet bundle 1's row shows dashes where bundle 2's
		// offers removal.
		assertTrue(rows.contains("Klasyki kuchni polskiej 2015-01-10 -----\n"));
		assertTrue(rows.contains("Zimowe rozgrzewacze 2015-11-20 Usuń\n"));
		assertTrue(rows.contains("Słodkości na weekend 2016-06-01 Pobierz\n"));
	}

	/** Tapping a downloaded bundle removes it and the recipes no other local bundle uses. */
	@Test
	public void removesBundle() throws JSONException {
		BundleTable.getInstance().refreshDataFromAPI(app());
		ListView list = (ListView) start(Bundles.class).findViewById(R.id.bundle_list);
		list.getAdapter().getView(0, null, list).performClick();
		// Downloading bundle 1 first makes it a local bundle that still holds some of bundle 2's
		// recipes.
		waitFor(() -> ((Bundle) BundleTable.getInstance().findOne("id = ?", new String[] {"1"}, null)).isLocal());
		list.getAdapter().getView(1, null, list).performClick();
		waitFor(() -> ((Bundle) BundleTable.getInstance().findOne("id = ?", new String[] {"2"}, null)).isLocal());
		// A second click on the now-local bundle 2 removes it, leaving four recipes.
		list.getAdapter().getView(1, null, list).performClick();
		waitFor(() -> RecipeTable.getInstance().findAll().length == 4);
		assertFalse(((Bundle) BundleTable.getInstance().findOne("id = ?", new String[] {"2"}, null)).isLocal());
		assertFalse(new File(AddOns.getRoot(app()), "recipe" + "recipe-105.png").exists());
		// Recipe 104's image stays because bundle 1 holds it, while 105's image and 106's
		// ingredient rows are gone.
		assertTrue(new File(AddOns.getRoot(app()), "recipe" + "recipe-104.png").exists());
		assertEquals(0, UserIngredientTable.getInstance().find("recipe_id = ?", new String[] {"106"}, null).length);
		assertTrue(row(list, 1).endsWith("Pobierz"));
	}

	/** The Save button closes the bundle manager. */
	@Test
	public void leavesBundleManager() {
		Bundles screen = start(Bundles.class);
		screen.findViewById(R.id.save_button).performClick();
		assertTrue(screen.isFinishing());
	}

	/**
	 * Builds a fresh row view from the adapter, so its text reflects the table's current state.
	 */
	private static String row(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.bundle_name)).getText() + " "
				+ ((TextView) row.findViewById(R.id.bundle_date)).getText() + " "
				+ ((TextView) row.findViewById(R.id.button_text)).getText();
	}
}
