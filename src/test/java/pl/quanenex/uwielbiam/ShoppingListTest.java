/*
 * Tests ShoppingList against rows stored in the database. Before each test, flour (product id "3",
 * unticked) and eggs (no product, ticked) are saved. Each test starts the screen and acts through
 * row taps, long presses, CustomProduct forms or the export to an external list app. It then
 * checks both the re-read rows and the rendered text. Helpers idle the main looper before reading
 * views, so queued list updates are laid out first. form() passes its result back to screen, so
 * screen must be started before form() is used.
 */
package pl.quanenex.uwielbiam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowResolveInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import pl.quanenex.uwielbiam.activity.*;
import pl.quanenex.uwielbiam.model.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ShoppingListTest extends AppTestSupport {

	/**
	 * flour and eggs are saved fresh before each test. screen is assigned by each test when it
	 * starts ShoppingList.
	 */
	private ShoppingListItem flour;
	private ShoppingListItem eggs;
	private ShoppingList screen;

	@Before
	public void items() {
		// Save order matters: the list shows flour as row 0 and eggs as row 1, which the row(…)
		// calls depend on.
		flour = item("mąka pszenna", 1.5f, "kg", "3", false);
		eggs = item("jajka", 10f, "szt.", null, true);
	}

	private static ShoppingListItem item(String name, float quantity, String unit, String productId, boolean checked) {
		// Builds the row through the table's doMakeRow and saves it at once. A null productId
		// gives a row with no product, whose logo is hidden.
		ShoppingListItem row = (ShoppingListItem) ShoppingListItemTable.getInstance().doMakeRow();
		row.setName(name);
		row.setQuantity(quantity);
		row.setUnitSymbol(unit);
		row.setProductId(productId);
		row.setChecked(checked);
		row.save();
		return row;
	}

	private static ShoppingListItem stored(ShoppingListItem row) {
		// Re-reads the row by id, so assertions see what was saved rather than the in-memory
		// object.
		return (ShoppingListItem) ShoppingListItemTable.getInstance().findOne("id = ?", new String[] {"" + row.getId()}, null);
	}

	private View row(int position) {
		shadowOf(Looper.getMainLooper()).idle();
		// getChildAt counts visible child views. Position therefore equals the list position only
		// while the list is not scrolled.
		return ((ListView) screen.findViewById(R.id.shopping_list_view)).getChildAt(position);
	}

	/** Presses the row as a finger does: down, held past the long-press timeout, up. */
	private void longPress(View row) {
		// The touch goes down at (1,1). Idling the looper 100 ms past the long-press timeout lets
		// the posted long-press check fire before the up event arrives.
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String shown() {
		shadowOf(Looper.getMainLooper()).idle();
		return texts(screen);
	}

	private CustomProduct form(Intent request, String name, String quantity, int unitSteps) {
		// Reuses one request intent for several submissions. The name is typed only when given, so
		// the edit path keeps the prefilled name.
		CustomProduct form = start(CustomProduct.class, request);
		if (name != null) {
			((EditText) form.findViewById(R.id.custom_product_name_text)).setText(name);
		}
		((EditText) form.findViewById(R.id.custom_product_quant_text)).setText(quantity);
		// Each click moves the unit picker one unit to the right of its starting unit.
		for (int i = 0; i < unitSteps; i++) {
			form.findViewById(R.id.unit_select_right).performClick();
		}
		form.findViewById(R.id.add_button).performClick();
		// Hands the form's result code and intent to screen as an activity result. Without this,
		// screen would never receive it.
		shadowOf(screen).receiveResult(request, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		return form;
	}

	/** Rows with quantity, unit, tick and logo; logo opens the product. */
	@Test
	public void showsItems() throws JSONException {
		ProductTable.getInstance().refreshDataFromAPI(app());
		screen = start(ShoppingList.class);
		// The float 10 shows as "10", without ".0".
		assertTrue(shown().contains("mąka pszenna\n1.5 kg\njajka\n10 szt."));
		// eggs were saved ticked, and their null product id hides the logo.
		assertTrue(row(1).findViewById(R.id.checkbox).isSelected());
		assertEquals(View.GONE, row(1).findViewById(R.id.logo).getVisibility());
		row(0).findViewById(R.id.logo).performClick();
		Intent product = nextStarted();
		assertEquals(Products.MODE_SINGLE, product.getIntExtra("mode", 0));
		// The logo opens Products in single mode with the row's product id, "3".
		assertEquals("3", product.getStringExtra("id"));
		TextView name = (TextView) start(Products.class, product).findViewById(R.id.product_name);
		assertEquals("Mąka pszenna typ 450", name.getText().toString());
	}

	/** Tapping a row ticks or unticks it and stores it. */
	@Test
	public void ticksItem() {
		screen = start(ShoppingList.class);
		row(0).performClick();
		assertTrue(row(0).findViewById(R.id.checkbox).isSelected());
		assertTrue(stored(flour).isChecked());
		row(0).performClick();
		assertFalse(stored(flour).isChecked());
	}

	/** Add an own item: bad input refused, same name and unit merged, else added. */
	@Test
	public void addsOwnItems() {
		screen = start(ShoppingList.class);
		screen.findViewById(R.id.add_button).performClick();
		Intent request = nextStarted();
		// A quantity with a comma is refused here and only raises the error toast.
		form(request, "jajka", "1,5", 0);
		assertEquals(app().getString(R.string.product_info_incorrect), ShadowToast.getTextOfLatestToast());
		// Name and default unit match eggs, so the quantity is added to that row: 10 + 2 = 12.
		form(request, "jajka", "2", 0);
		assertEquals(12f, stored(eggs).getQuantity(), 0);
		// Four unit steps reach "l". mleko matches no row, so a third row is added.
		form(request, "mleko", "0.5", 4);
		assertEquals(3, ShoppingListItemTable.getInstance().getCount());
		assertTrue(shown().contains("jajka\n12 szt.\nmleko\n0.5 l"));
	}

	/** Long press, edit the prefilled item (listed or own unit), row updated, tick unchanged. */
	@Test
	public void editsItem() {
		// "ząb." is not one of the listed custom units, which exercises the own-unit case.
		ShoppingListItem garlic = item("czosnek", 4f, "ząb.", null, false);
		screen = start(ShoppingList.class);
		longPress(row(0));
		// A long press opens the editor without toggling the tick.
		assertFalse(stored(flour).isChecked());
		Intent request = nextStarted();
		CustomProduct form = form(request, null, "2.25", 0);
		assertEquals("mąka pszenna", ((EditText) form.findViewById(R.id.custom_product_name_text)).getText().toString());
		// The picker opens on flour's unit, kg, which is page 2.
		assertEquals(2, ((ViewPager) form.findViewById(R.id.unit_select)).getCurrentItem());
		assertEquals(2.25f, stored(flour).getQuantity(), 0);
		assertTrue(shown().contains("mąka pszenna\n2.25 kg"));
		longPress(row(2));
		// row(2) is garlic, the third row saved.
		form = form(nextStarted(), null, "6", 0);
		assertEquals("ząb.", stored(garlic).getUnitSymbol());
		int units = app().getResources().getStringArray(R.array.custom_units).length;
		// An own unit adds one page after the listed units.
		assertEquals(units + 1, ((ViewPager) form.findViewById(R.id.unit_select)).getAdapter().getCount());
	}

	/** Clear removes every ticked item. */
	@Test
	public void clearsTickedItems() {
		screen = start(ShoppingList.class);
		// Tapping toggles the tick: flour becomes ticked and eggs, saved ticked, becomes unticked.
		// Clear therefore removes only flour.
		row(0).performClick();
		row(1).performClick();
		screen.findViewById(R.id.clear_button).performClick();
		assertEquals(1, ShoppingListItemTable.getInstance().getCount());
		assertFalse(shown().contains("mąka"));
		assertTrue(shown().contains("jajka"));
		// Eggs, now row 0, has no product, so its logo stays hidden.
		assertEquals(View.GONE, row(0).findViewById(R.id.logo).getVisibility());
	}

	/** List to Listonic, or install prompt when absent; result toasts. */
	@Test
	public void sendsToListonic() throws JSONException {
		// With this on, startActivity throws when no activity resolves the intent. That is what
		// drives the install prompt here.
		shadowOf(app()).checkActivities(true);
		screen = start(ShoppingList.class);
		screen.findViewById(R.id.add_listonic_button).performClick();
		// No activity handles "com.l.CREATE" yet, so the screen shows the not-found prompt.
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app().getString(R.string.listonic_not_found), shadowOf(prompt).getMessage().toString());
		Uri market = Uri.parse("market://details?id=com.l");
		// Makes the store link resolvable, so the positive button can start it.
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, market), ShadowResolveInfo.newResolveInfo("L", "com.l", "com.l.Main"));
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(market, nextStarted().getData());

		// From here on, the create intent resolves, so the list is sent instead of prompting.
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent("com.l.CREATE"), ShadowResolveInfo.newResolveInfo("L", "com.l", "com.l.Main"));
		screen.findViewById(R.id.add_listonic_button).performClick();
		Intent request = nextStarted();
		// The extra is JSON whose "data" holds the list name and the item names in list order,
		// without quantities.
		JSONObject list = new JSONObject(request.getStringExtra("com.l.sharedlist")).getJSONObject("data");
		assertEquals(app().getString(R.string.listonic_list_name), list.getString("name"));
		assertEquals("[\"mąka pszenna\",\"jajka\"]", list.getJSONArray("items").toString());
		// RESULT_OK yields the success toast, and any other code the error toast.
		shadowOf(screen).receiveResult(request, Activity.RESULT_OK, null);
		assertEquals(app().getString(R.string.listonic_save_ok), ShadowToast.getTextOfLatestToast());
		shadowOf(screen).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertEquals(app().getString(R.string.listonic_save_error), ShadowToast.getTextOfLatestToast());
	}

}
