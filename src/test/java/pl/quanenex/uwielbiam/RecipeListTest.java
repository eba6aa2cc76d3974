package pl.quanenex.uwielbiam;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import pl.quanenex.uwielbiam.activity.RecipeList;
import pl.quanenex.uwielbiam.model.Recipe;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class RecipeListTest extends JobSupport {

	private static String count(RecipeList screen) {
		return ((TextView) screen.findViewById(R.id.recipe_count)).getText().toString();
	}

	/** J9: scrolling to the last online result loads the next ten, until the server's total. */
	@Test
	public void pagesOnlineResults() {
		Intent intent = new Intent(app(), RecipeList.class).putExtra("online", true).putExtra("query", "&query=");
		RecipeList screen = start(RecipeList.class, intent);
		ListView list = (ListView) screen.findViewById(R.id.recipe_list);
		waitFor(() -> count(screen).equals("12 PRZEPISÓW"));
		assertEquals(10, list.getAdapter().getCount());
		list.setSelection(9);
		waitFor(() -> list.getAdapter().getCount() == 12);
		assertEquals("Szarlotka", ((Recipe) list.getAdapter().getItem(11)).getName());
	}

	/** Issue 15: with the server down a failed next page ends the paging, and a new list counts 0. */
	@Test
	public void failedFetchEndsPaging() {
		Intent intent = new Intent(app(), RecipeList.class).putExtra("online", true).putExtra("query", "&query=");
		RecipeList screen = start(RecipeList.class, intent);
		waitFor(() -> count(screen).equals("12 PRZEPISÓW"));
		StubServer.stop();
		try {
			((ListView) screen.findViewById(R.id.recipe_list)).setSelection(9);
			waitFor(() -> count(screen).equals("10 PRZEPISÓW"));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(2, ShadowLog.getLogsForTag("query").size());
			RecipeList down = start(RecipeList.class, intent);
			waitFor(() -> count(down).equals("0 PRZEPISÓW"));
		} finally {
			StubServer.start();
		}
	}

	/** Issue 29: the last row bound twice while its page loads fetches it once, and its rows join the list on the main thread. */
	@Test
	public void fetchesNextPageOnce() {
		Intent intent = new Intent(app(), RecipeList.class).putExtra("online", true).putExtra("query", "&query=");
		RecipeList screen = start(RecipeList.class, intent);
		waitFor(() -> count(screen).equals("12 PRZEPISÓW"));
		List<Runnable> background = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		ListView list = (ListView) screen.findViewById(R.id.recipe_list);
		list.getAdapter().getView(9, null, list);
		list.getAdapter().getView(9, null, list);
		new ArrayList<>(background).forEach(Runnable::run);
		assertEquals(10, list.getAdapter().getCount());
		assertEquals(2, ShadowLog.getLogsForTag("query").size());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(12, list.getAdapter().getCount());
	}
}
