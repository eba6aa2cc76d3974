/*
 * Drives the Search screen and checks what a search hands to RecipeList. fillWheels runs before
 * each test, so all three wheel tables hold API data when Search starts. A test either turns the
 * wheels or types a phrase, then submits. It checks the "query" extra of the started intent, then
 * starts the RecipeList that intent targets and reads its text once results arrive.
 */
package pl.quanenex.uwielbiam;

import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;

import pl.quanenex.uwielbiam.activity.RecipeList;
import pl.quanenex.uwielbiam.activity.Search;
import pl.quanenex.uwielbiam.model.SearchCategoryTable;
import pl.quanenex.uwielbiam.model.SearchIngredientTable;
import pl.quanenex.uwielbiam.model.SearchPrepTimeTable;
import pl.quanenex.uwielbiam.view.Wheel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchTest extends AppTestSupport {

	@Before
	public void fillWheels() throws JSONException {
		// Each call loads one wheel's table. All three must be loaded, or the wheels have no items
		// to turn through.
		SearchCategoryTable.getInstance().refreshDataFromAPI(app());
		SearchIngredientTable.getInstance().refreshDataFromAPI(app());
		SearchPrepTimeTable.getInstance().refreshDataFromAPI(app());
	}

	/** Turning the three wheels and tapping Search lists the server's matches for them. */
	@Test
	public void searchesByWheels() {
		Search search = start(Search.class);
		// Turns of 1, 1 and 3 items from the starting positions. With the data the API serves,
		// these give the ids 2, 2 and 4 that are asserted below.
		turn(search, R.id.category_wheel, 1);
		turn(search, R.id.ingredient_wheel, 1);
		turn(search, R.id.time_wheel, 3);
		search.findViewById(R.id.search_action_button).performClick();
		Intent intent = nextStarted();
		// The pairs come in the order ingredient, prep time, category, not in the order the wheels
		// were turned.
		assertEquals("&search_ingredient_category_id=2&search_preptime_id=4&search_category_id=2", intent.getStringExtra("query"));
		String found = results(intent);
		assertTrue(found.contains("Wyszukiwanie\n2 PRZEPISY\n"));
		assertTrue(found.contains("Żurek staropolski") && found.contains("Rosół z kury"));
	}

	/** A typed phrase is searched from the button and from the keyboard's search action. */
	@Test
	public void searchesByPhrase() {
		Search search = start(Search.class);
		EditText phrase = (EditText) search.findViewById(R.id.search_phrase);
		phrase.setText("żurek staropolski");
		search.findViewById(R.id.search_action_button).performClick();
		Intent intent = nextStarted();
		// The phrase is percent-encoded, with "%20" rather than "+" for the space.
		assertEquals("&query=%C5%BCurek%20staropolski", intent.getStringExtra("query"));
		assertTrue(results(intent).contains("1 PRZEPIS\nŻurek staropolski\n"));
		phrase.setText("gołąbki");
		// This takes the keyboard's search action rather than the button. The started intent must
		// still carry "online" as true.
		phrase.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		intent = nextStarted();
		assertTrue(intent.getBooleanExtra("online", false));
		assertTrue(results(intent).contains("1 PRZEPIS\nGołąbki w sosie pomidorowym\n"));
	}

	/**
	 * Fails unless the intent targets RecipeList. It then waits until the count no longer reads
	 * the zero-recipes text. A search expected to find nothing would never satisfy this wait, so
	 * it cannot use this helper.
	 */
	private static String results(Intent intent) {
		assertEquals(RecipeList.class.getName(), intent.getComponent().getClassName());
		RecipeList list = start(RecipeList.class, intent);
		waitFor(() -> !((TextView) list.findViewById(R.id.recipe_count)).getText().toString().equals("0 PRZEPISÓW"));
		return texts(list);
	}

	private static void turn(Search search, int wheelId, int items) {
		Wheel wheel = (Wheel) search.findViewById(wheelId);
		// Scrolls n item heights plus 5 pixels, just past the item boundary. For example, with
		// 40-pixel rows and 3 items the wheel moves 125 pixels.
		wheel.scrollListBy(wheel.getChildAt(0).getHeight() * items + 5);
		// Runs the scroll's queued layout work before the wheel is told scrolling has stopped.
		shadowOf(Looper.getMainLooper()).idle();
		// scrollListBy does not report a scroll-state change by itself. The idle state is sent by
		// hand so the wheel's own handler runs, as it would when a real fling ends.
		wheel.onScrollStateChanged(wheel, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}
}
