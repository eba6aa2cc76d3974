package pl.quanenex.uwielbiam;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import pl.quanenex.uwielbiam.activity.RecipeList;
import pl.quanenex.uwielbiam.model.Recipe;

import static org.junit.Assert.assertEquals;

public class RecipeListTest extends JobSupport {

	/** J9: scrolling to the last online result loads the next ten, until the server's total. */
	@Test
	public void pagesOnlineResults() {
		Intent intent = new Intent(app(), RecipeList.class).putExtra("online", true).putExtra("query", "&query=");
		RecipeList screen = start(RecipeList.class, intent);
		ListView list = (ListView) screen.findViewById(R.id.recipe_list);
		waitFor(() -> ((TextView) screen.findViewById(R.id.recipe_count)).getText().toString().equals("12 PRZEPISÓW"));
		assertEquals(10, list.getAdapter().getCount());
		list.setSelection(9);
		waitFor(() -> list.getAdapter().getCount() == 12);
		assertEquals("Szarlotka", ((Recipe) list.getAdapter().getItem(11)).getName());
	}
}
