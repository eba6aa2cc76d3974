/*
 * Tests page-view and install reporting by DalvavelAgent and DalvavelSQLiteHelper against
 * StubServer. Before each test, the helper's static "instance" is cleared by reflection, so
 * getInstance opens the database for this test's app. The tests open screens to store page ids and
 * advance the looper 60 s to trigger a send. They then compare the server's recorded reports with
 * the rows left in page_views. ShadowPageWebView captures the WebView that the first-run install
 * page uses.
 */
package pl.quanenex.uwielbiam;

import android.app.Activity;
import android.database.Cursor;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.dalvavel.tracker.DalvavelAgent;
import com.dalvavel.tracker.DalvavelSQLiteHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import pl.quanenex.uwielbiam.activity.Accessories;
import pl.quanenex.uwielbiam.activity.CalendarActivity;
import pl.quanenex.uwielbiam.activity.FavouriteList;
import pl.quanenex.uwielbiam.activity.RecipeMenu;
import pl.quanenex.uwielbiam.activity.Search;
import pl.quanenex.uwielbiam.activity.ShoppingList;
import pl.quanenex.uwielbiam.model.SearchCategoryTable;
import pl.quanenex.uwielbiam.model.SearchIngredientTable;
import pl.quanenex.uwielbiam.model.SearchPrepTimeTable;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TrackerTest extends AppTestSupport {

	/**
	 * Expected page ids, one per screen, in the order reportsPageViews opens them.
	 */
	private static final List<String> PAGES = Arrays.asList(
			"gyzhXSpk", "zo9sECzR", "dxgseHRg", "z4jUEUzR", "84eHES8R", "jgqFqu8y");

	@Before
	public void forgetTrackerDatabase() throws ReflectiveOperationException {
		java.lang.reflect.Field instance = DalvavelSQLiteHelper.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Each screen with a page id stores it; after the interval the tracker posts them and, told ok, empties page_views. */
	@Test
	public void reportsPageViews() throws JSONException {
		SearchCategoryTable.getInstance().refreshDataFromAPI(app());
		SearchIngredientTable.getInstance().refreshDataFromAPI(app());
		SearchPrepTimeTable.getInstance().refreshDataFromAPI(app());
		List<Class<? extends Activity>> screens = Arrays.asList(RecipeMenu.class, Search.class,
				CalendarActivity.class, Accessories.class, ShoppingList.class, FavouriteList.class);
		// The first five screens are resumed, then paused and stopped. The sixth stays started,
		// and each records its id once.
		for (Class<? extends Activity> screen : screens.subList(0, 5)) {
			Robolectric.buildActivity(screen).setup().pause().stop();
		}
		start(screens.get(5));
		DalvavelSQLiteHelper tracker = DalvavelSQLiteHelper.getInstance(app());
		// Rows are read in report-id order, which is the order they were recorded.
		assertEquals(PAGES, stored(tracker));

		// 60 seconds is the interval, so the queued send fires.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		// The rows are removed only after the server answers ok.
		waitFor(() -> tracker.fetchPageViewCount() == 0);
		// The first report carries the same names in the same order.
		JSONArray sent = new JSONObject(StubServer.trackerReports().get(0)).getJSONArray("pageViewReports");
		List<String> names = new ArrayList<>();
		for (int i = 0; i < sent.length(); i++) {
			names.add(sent.getJSONObject(i).getString("pageViewName"));
		}
		assertEquals(PAGES, names);
	}

	/** Asked again to send, as on a resume, the agent keeps one timer; a view recorded while a report is on its way stays; no interval is 60 s. */
	@Test
	public void sendsOnceAnIntervalKeepingLaterViews() throws InterruptedException {
		DalvavelAgent agent = new DalvavelAgent(app(), app().getString(R.string.dalvavel_app_id), 60);
		agent.sendReports();
		agent.reportPageView("before");
		CountDownLatch reportOnItsWay = new CountDownLatch(1);
		// This blocks the serial executor, so the send queued by the 60 s tick waits behind it.
		// "while sending" is therefore recorded before that send runs, and the test expects it to
		// stay stored.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				reportOnItsWay.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		agent.reportPageView("while sending");
		reportOnItsWay.countDown();
		CountDownLatch sent = new CountDownLatch(1);
		// A task queued after the send runs only once the send is done. Its latch marks
		// completion, within 10 seconds.
		AsyncTask.SERIAL_EXECUTOR.execute(sent::countDown);
		assertTrue(sent.await(10, TimeUnit.SECONDS));
		// Exactly one report reached the server.
		assertEquals(1, StubServer.trackerReports().size());
		assertEquals(Arrays.asList("while sending"), stored(DalvavelSQLiteHelper.getInstance(app())));
		// An interval of 0 falls back to 60 seconds.
		assertEquals(60, new DalvavelAgent(app(), "", 0).getInterval());
	}

	private static List<String> stored(DalvavelSQLiteHelper tracker) {
		List<String> names = new ArrayList<>();
		try (Cursor c = tracker.getReadableDatabase().rawQuery(
				"SELECT page_view_name FROM page_views ORDER BY page_view_report_id", null)) {
			while (c.moveToNext()) {
				names.add(c.getString(0));
			}
		}
		return names;
	}

	/** Keeps the last WebView that was handed a JavaScript interface, as the page it loads sees it. */
	@Implements(WebView.class)
	public static class ShadowPageWebView extends ShadowWebView {
		/**
		 * Reset at the start of reportsFirstRun, so a WebView from an earlier test is never used.
		 */
		static WebView last;
		@RealObject
		WebView real;

		@Implementation
		@Override
		protected void addJavascriptInterface(Object object, String name) {
			super.addJavascriptInterface(object, name);
			// Recorded after super, so the interface is already registered when the test reads it.
			last = real;
		}
	}

	/** The first run's install page calls HTMLOUT.processHTML, and the install report reaches the server. */
	@Test
	@Config(shadows = ShadowPageWebView.class)
	public void reportsFirstRun() throws ReflectiveOperationException {
		ShadowPageWebView.last = null;
		start(RecipeMenu.class);
		waitFor(() -> ShadowPageWebView.last != null);
		ShadowWebView page = shadowOf(ShadowPageWebView.last);
		// Page loads do not finish here, so onPageFinished is called by hand. The client then
		// loads a javascript: URL calling processHTML.
		page.getWebViewClient().onPageFinished(ShadowPageWebView.last, null);
		assertTrue(page.getLastLoadedUrl().startsWith("javascript:HTMLOUT.processHTML("));
		Object htmlout = page.getJavascriptInterface("HTMLOUT");
		Method processHTML = htmlout.getClass().getMethod("processHTML", String.class);
		// The method is invoked only when it carries @JavascriptInterface, the same rule that
		// decides what a page's script may call. Without the annotation no install is sent, and
		// the wait below does not succeed.
		if (processHTML.isAnnotationPresent(JavascriptInterface.class)) {
			processHTML.setAccessible(true);
			// Passes just the body content of the loaded data, as the page's script would. The
			// regex drops everything up to <body> and from </body> on.
			processHTML.invoke(htmlout, page.getLastLoadDataWithBaseURL().data.replaceAll(".*<body>|</body>.*", ""));
		}
		waitFor(() -> StubServer.trackerInstalls().size() == 1);
		// The install entry starts with the app id followed by "?ref=local-stub-".
		assertTrue(StubServer.trackerInstalls().get(0).startsWith(app().getString(R.string.dalvavel_app_id) + "?ref=local-stub-"));
		// The first-run flag in the tracker's preferences is cleared once the install is reported.
		waitFor(() -> !app().getSharedPreferences("DalvavelTrackerPrefs", Context.MODE_PRIVATE).getBoolean("DalvavelTrackerFirstRun", true));
	}
}
