/*
 * Opens the recipe viewer by id with the online flag set either way. It checks the recipe text,
 * the difficulty rating, page switching by tab and by swipe, and that a recipe the API lacks still
 * ends the loading.
 */
package pl.quanenex.uwielbiam;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import org.json.JSONException;
import org.junit.Test;

import pl.quanenex.uwielbiam.activity.RecipeViewer;
import pl.quanenex.uwielbiam.model.RecipeTable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RecipeViewerTest extends AppTestSupport {

	private static RecipeViewer open(String id, boolean online) {
		// The online flag picks the source: false reads a recipe saved beforehand, true fetches
		// it.
		return start(RecipeViewer.class, new Intent(app(), RecipeViewer.class).putExtra("online", online).putExtra("RecipeId", id));
	}

	/** A stored recipe opens from the database, another one from the API. */
	@Test
	public void opensRecipe() throws JSONException {
		RecipeTable.getInstance().saveRowsToDB(app(), "&id=101");
		RecipeViewer stored = open("101", false);
		// The page text is passed as the message, so a failure shows what was rendered.
		assertTrue(texts(stored), texts(stored).contains("Żurek staropolski\n") && texts(stored).contains("90 min\n") && texts(stored).contains("Kwaśna zupa na zakwasie"));
		assertEquals(3, ((RatingBar) stored.findViewById(R.id.recipe_difficulty)).getProgress());
		RecipeViewer online = open("102", true);
		// The online recipe arrives later, hence the wait.
		waitFor(() -> texts(online).contains("Pierogi ruskie\n"));
		assertTrue(texts(online).contains("Pierogi z ziemniakami, twarogiem i cebulką."));
	}

	/** Tab taps and swipes switch the recipe pages, the selector follows. */
	@Test
	public void switchesPages() throws JSONException {
		RecipeTable.getInstance().saveRowsToDB(app(), "&id=101");
		RecipeViewer viewer = open("101", false);
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.recipe_tabs);
		ViewGroup selector = (ViewGroup) viewer.findViewById(R.id.page_selector);
		viewer.findViewById(R.id.recipe_steps).performClick();
		assertEquals(2, pager.getCurrentItem());
		assertTrue(selector.getChildAt(2).isSelected() && !selector.getChildAt(0).isSelected());
		pager.beginFakeDrag();
		// Dragging right by 0.8 of the width moves back from page 2 to page 1.
		pager.fakeDragBy(pager.getWidth() * 0.8f);
		pager.endFakeDrag();
		waitFor(() -> pager.getCurrentItem() == 1);
		assertTrue(selector.getChildAt(1).isSelected() && !selector.getChildAt(2).isSelected());
	}

	/** A recipe the API does not return ends the loading rather than the app. */
	@Test
	public void endsLoadingForMissingRecipe() {
		RecipeViewer viewer = open("100", true);
		// The wait passes once the page selector turns visible, which here marks the end of
		// loading.
		waitFor(() -> viewer.findViewById(R.id.page_selector).getVisibility() == View.VISIBLE);
	}
}
