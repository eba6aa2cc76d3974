/*
 * Tests the product screens against the product table, which is refreshed from the API before each
 * test. The tests cover browsing the catalogue, the cooking timer buttons, recipe search for a
 * product and barcode scanning through a stub scanner activity. The single helper opens Products
 * in single-product mode for an id. The touch helper dispatches a synthetic touch at height 100
 * and returns whether the view consumed it. The scan helper drives the stub scanner and feeds its
 * result back to the calling screen.
 */
package pl.quanenex.uwielbiam;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import pl.quanenex.uwielbiam.activity.*;
import pl.quanenex.uwielbiam.model.ProductTable;
import stubscanner.StubScanner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ProductsTest extends AppTestSupport {

	@Before
	public void products() throws JSONException {
		ProductTable.getInstance().refreshDataFromAPI(app());
	}

	private static String name(Products screen) {
		return ((TextView) screen.findViewById(R.id.product_name)).getText().toString();
	}

	private static boolean touch(View view, int action, float x) {
		// MotionEvent.obtain takes down time, event time, action, x, y and meta state; only the
		// action and x vary between calls.
		return view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 100, 0));
	}

	private static Products single(String id) {
		return start(Products.class, new Intent(app(), Products.class).putExtra("mode", Products.MODE_SINGLE).putExtra("id", id));
	}

	/** Catalogue: name, HTML description, arrows and swipe; page held while swiping. */
	@Test
	public void browsesCatalogue() {
		Products screen = start(Products.class);
		WebView description = (WebView) screen.findViewById(R.id.product_description);
		assertEquals("Makaron spaghetti", name(screen));
		assertTrue(shadowOf(description).getLastLoadData().data.contains("<b>pszenicy durum</b>"));
		// A luminance below 0.2 checks that the description's background is dark.
		assertTrue(Color.luminance(((ColorDrawable) description.getBackground()).getColor()) < 0.2f);
		screen.findViewById(R.id.arrow_right).performClick();
		assertEquals("Kasza gryczana", name(screen));
		screen.findViewById(R.id.arrow_left).performClick();
		assertEquals("Makaron spaghetti", name(screen));
		View pager = screen.findViewById(R.id.product_pager);
		View scroll = screen.findViewById(R.id.scroll);
		// A drag from 90% to 10% of the pager's width, right to left, should move to the next
		// product.
		touch(pager, MotionEvent.ACTION_DOWN, pager.getWidth() * 0.9f);
		touch(pager, MotionEvent.ACTION_MOVE, pager.getWidth() * 0.5f);
		touch(pager, MotionEvent.ACTION_MOVE, pager.getWidth() * 0.1f);
		// While the drag is in progress the scroll view is expected to reject its own touch, so
		// the pager keeps the gesture.
		assertFalse(touch(scroll, MotionEvent.ACTION_DOWN, 10));
		touch(pager, MotionEvent.ACTION_UP, pager.getWidth() * 0.1f);
		assertEquals("Kasza gryczana", name(screen));
		// After the drag ends, the scroll view takes touches again.
		assertTrue(touch(scroll, MotionEvent.ACTION_DOWN, 10));
	}

	/** Timer buttons open the timer with the set time, only when set. */
	@Test
	public void startsCookingTimer() {
		Products screen = single("2");
		// Product 2 has no al dente time set, so this button starts nothing.
		screen.findViewById(R.id.timer_aldente_button).performClick();
		assertNull(nextStarted());
		screen.findViewById(R.id.timer_normal_button).performClick();
		Intent timer = nextStarted();
		assertEquals(Timer.MODE_PRODUCT, timer.getIntExtra("mode", 0));
		// Product 2's normal time of 15 is passed on along with its id and name.
		assertEquals(15, timer.getIntExtra("time", 0));
		assertEquals("2", timer.getStringExtra("id"));
		assertEquals("Kasza gryczana", timer.getStringExtra("product"));
		single("1").findViewById(R.id.timer_aldente_button).performClick();
		// Product 1 does have an al dente time, and 7 is passed to the timer.
		assertEquals(7, nextStarted().getIntExtra("time", 0));
	}

	/** Search opens the online recipe list for the product. */
	@Test
	public void searchesRecipesForProduct() {
		single("1").findViewById(R.id.search_button_view).performClick();
		Intent search = nextStarted();
		assertTrue(search.getBooleanExtra("online", false));
		// The search query is a fragment that selects recipes for product id 1.
		assertEquals("&product_id=1", search.getStringExtra("query"));
		RecipeList list = start(RecipeList.class, search);
		// Starting the list with that intent should fetch and show a recipe for product 1 online.
		waitFor(() -> texts(list).contains("Spaghetti z czosnkiem i oliwą"));
	}

	/** The scanner answers the scan intent; the code is typed, confirmed and handed back to the screen. */
	private static void scan(Activity screen, Intent scan, String code) {
		// The scan intent is copied so the stub scanner gets its own instance.
		StubScanner scanner = start(StubScanner.class, new Intent(scan));
		// The stub's content holds a form whose first child is the code field and whose second
		// child is the confirm button.
		ViewGroup form = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) form.getChildAt(0)).setText(code);
		form.getChildAt(1).performClick();
		// Passes the scanner's result code and intent to the screen, as when an activity started
		// for a result returns.
		shadowOf(screen).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
	}

	/** A scanned code opens its product; an unknown one shows a toast. */
	@Test
	public void scansBarcode() {
		Accessories screen = start(Accessories.class);
		screen.findViewById(R.id.qr_button).performClick();
		Intent scan = nextStarted();
		assertEquals("PRODUCT_MODE", scan.getStringExtra("SCAN_MODE"));
		// Resolving through the package manager proves that the scan intent reaches the stub
		// scanner.
		assertEquals(StubScanner.class.getName(), scan.resolveActivity(app().getPackageManager()).getClassName());
		// This code maps to product 2, as the card intent below shows.
		scan(screen, scan, "5900000000024");
		Intent card = nextStarted();
		assertEquals(Products.class.getName(), card.getComponent().getClassName());
		assertEquals(Products.MODE_SINGLE, card.getIntExtra("mode", 0));
		assertEquals("2", card.getStringExtra("id"));
		// An unknown code opens nothing and shows a not-found toast.
		scan(screen, scan, "1234567890128");
		assertEquals("Nie znaleziono produktu", ShadowToast.getTextOfLatestToast());
	}
}
