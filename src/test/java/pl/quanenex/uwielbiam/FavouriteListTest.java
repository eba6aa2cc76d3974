/*
 * Exercises the favourites screen against recipe rows loaded by the bundle 2 query, with two
 * favourites stored before each test, for recipes 105 and 106. Each test starts the screen fresh.
 * One test checks that both entries are listed and that tapping the first opens its recipe
 * offline. The other deletes both through the confirmation dialog and checks that a recipe planned
 * for a day survives while the unplanned one is removed.
 */
package pl.quanenex.uwielbiam;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.quanenex.uwielbiam.activity.FavouriteList;
import pl.quanenex.uwielbiam.activity.RecipeViewer;
import pl.quanenex.uwielbiam.model.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class FavouriteListTest extends AppTestSupport {

	/**
	 * Kept so the listing test can compare against the date this favourite recorded when saved,
	 * instead of a fixed date.
	 */
	private Favourite first;

	@Before
	public void favourites() throws JSONException {
		// Recipe rows are stored first so the favourites refer to stored recipes; the asserts
		// below expect 105 and 106 among them.
		RecipeTable.getInstance().saveRowsToDB(app(), "&bundle_id=2");
		first = new Favourite("105");
		first.save();
		new Favourite("106").save();
	}

	/** Favourites listed with name and date; tap opens the recipe. */
	@Test
	public void listsAndOpensFavourites() {
		FavouriteList screen = start(FavouriteList.class);
		ListView list = (ListView) screen.findViewById(R.id.favs_list);
		assertEquals(2, list.getAdapter().getCount());
		String texts = texts(screen);
		assertTrue(texts.contains("Gołąbki w sosie pomidorowym\n" + first.getDate()));
		assertTrue(texts.contains("Rosół z kury"));
		// Builds the row view for position 0 and clicks it; the extras checked below show that
		// this row is recipe 105.
		list.getAdapter().getView(0, null, list).performClick();
		Intent opened = nextStarted();
		assertEquals(RecipeViewer.class.getName(), opened.getComponent().getClassName());
		assertEquals("105", opened.getStringExtra("RecipeId"));
		// The default of true makes this fail if the extra is missing, so it proves the extra is
		// present and false.
		assertFalse(opened.getBooleanExtra("online", true));
	}

	/** Delete a favourite; its recipe goes too unless a day uses it. */
	@Test
	public void deletesFavourites() {
		// This day plan for 106 is what keeps that recipe row after its favourite is deleted.
		DaysRecipes planned = new DaysRecipes();
		planned.setRecipeId("106");
		planned.setDate("2016-03-01");
		planned.save();
		FavouriteList screen = start(FavouriteList.class);
		ListView list = (ListView) screen.findViewById(R.id.favs_list);
		// Position 0 is deleted twice because each confirmed delete moves the remaining favourite
		// to the top.
		for (int i = 0; i < 2; i++) {
			list.getAdapter().getView(0, null, list).findViewById(R.id.delete_button).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Runs anything the confirmation posted to the main looper before the next round reads
			// the adapter.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Looked up again instead of reusing the earlier reference, so the count comes from the
		// list the screen shows now.
		list = (ListView) screen.findViewById(R.id.favs_list);
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, FavouriteTable.getInstance().findAll().length);
		assertNull(RecipeTable.getInstance().findOne("id = ?", new String[] {"105"}, null));
		assertNotNull(RecipeTable.getInstance().findOne("id = ?", new String[] {"106"}, null));
	}
}
