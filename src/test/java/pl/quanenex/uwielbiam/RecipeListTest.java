package pl.quanenex.uwielbiam;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pl.quanenex.uwielbiam.activity.RecipeList;
import pl.quanenex.uwielbiam.common.ImageManager;
import pl.quanenex.uwielbiam.model.Recipe;
import pl.quanenex.uwielbiam.view.LoadingImage;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

public class RecipeListTest extends AppTestSupport {

	private static String count(RecipeList screen) {
		return ((TextView) screen.findViewById(R.id.recipe_count)).getText().toString();
	}

	/** Scrolling to the last online result loads the next ten, until the server's total. */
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

	/** With the server down a failed next page ends the paging, and a new list counts 0. */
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

	/** The last row bound twice while its page loads fetches it once, and its rows join the list on the main thread. */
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

	/** A small image decodes from a stream at the view's size, an image saves into a new SD folder, and an address with no extension but a dotted host is cached as jpg. */
	@Test
	public void imagesDecodeAndSave() {
		byte[] png = ImageManager.downloadByteArray("http://localhost:8765/img/recipe-101.png");
		View view = new View(app());
		view.layout(0, 0, 24, 24);
		assertEquals(24, ImageManager.getInstance().getFromInputStream(new ByteArrayInputStream(png), view, app(), true).getWidth());
		ImageManager sd = new ImageManager();
		sd.setImageMenagerToDownloadFromSDCard();
		assertNotNull(sd.downloadByteImageAndSave("http://localhost:8765/img/recipe-102.png", null, app(), false));
		assertEquals("jpg", ImageManager.getFileType("http://img.example.com/photo"));
	}

	/** A small image asked from a file, then from an address before layout, shows the address's image. */
	@Test
	public void deferredImageLoadsLastSource() {
		LoadingImage image = new LoadingImage(app());
		image.loadImageFromFile(new File(app().getCacheDir(), "none.png"), true);
		image.loadImageFrom("http://localhost:8765/img/recipe-103.png", true);
		image.layout(0, 0, 48, 48);
		ImageView shown = image.getImageComponent();
		waitFor(() -> shown.getDrawable() instanceof BitmapDrawable);
		assertNotSame(LoadingImage.default_drawable, shown.getDrawable());
	}
}
