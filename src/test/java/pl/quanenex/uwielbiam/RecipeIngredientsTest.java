/*
 * Drives the recipe viewer's ingredients page, using data the stub API returns for recipe 102,
 * through Robolectric. open() stores the recipe and its ingredients, starts the viewer and
 * switches to the ingredients tab. It leaves the viewer and list fields set for quantity() and
 * click() to read, so every test calls open() before either. The tests cover portion scaling,
 * adding picked rows to the shopping list with merging by ingredient, handing names to Listonic or
 * the store, and opening a product card from a row's logo.
 */
package pl.quanenex.uwielbiam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pl.quanenex.uwielbiam.activity.Products;
import pl.quanenex.uwielbiam.activity.RecipeViewer;
import pl.quanenex.uwielbiam.model.ProductTable;
import pl.quanenex.uwielbiam.model.RecipeTable;
import pl.quanenex.uwielbiam.model.ShoppingListItem;
import pl.quanenex.uwielbiam.model.ShoppingListItemTable;
import pl.quanenex.uwielbiam.model.UserIngredientTable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecipeIngredientsTest extends AppTestSupport {

	/**
	 * Set by open() and null until it runs, as is list below.
	 */
	private RecipeViewer viewer;
	private ListView list;

	/**
	 * Both tables are filled before the viewer starts, so it finds recipe 102 and its ingredients
	 * stored; the id goes in as a string extra.
	 */
	private void open() throws JSONException {
		RecipeTable.getInstance().saveRowsToDB(app(), "&id=102");
		UserIngredientTable.getInstance().saveRowsToDB(app(), "&recipe_id=102");
		viewer = start(RecipeViewer.class, new Intent(app(), RecipeViewer.class).putExtra("RecipeId", "102"));
		viewer.findViewById(R.id.recipe_ingredients).performClick();
		list = (ListView) viewer.findViewById(R.id.ingredient_list);
	}

	/**
	 * Each call binds a fresh row by passing a null convert view, so the text follows the
	 * adapter's current state whether or not the row is on screen.
	 */
	private String quantity(int row) {
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.quantity)).getText().toString();
	}

	private void click(int id, int times) {
		for (int i = 0; i < times; i++) {
			viewer.findViewById(id).performClick();
		}
	}

	/** Minus and plus change the portions within 1..100 and rescale the quantities. */
	@Test
	public void scalesPortions() throws JSONException {
		open();
		click(R.id.minus, 3);
		assertEquals("3", ((TextView) viewer.findViewById(R.id.portion)).getText().toString());
		assertEquals("250 g", quantity(0));
		// Three more clicks would take the count below 1, so the display staying at 1 checks the
		// lower clamp.
		click(R.id.minus, 3);
		assertEquals("1", ((TextView) viewer.findViewById(R.id.portion)).getText().toString());
		// From 1, 99 clicks reach 100; the three extra clicks check the upper clamp.
		click(R.id.plus, 102);
		assertEquals("100", ((TextView) viewer.findViewById(R.id.portion)).getText().toString());
	}

	/** Selected ingredients are added to the shopping list, summed into a matching item. */
	@Test
	public void addsToShoppingList() throws JSONException {
		// A 100 g entry for ingredient 506 is saved first, so the recipe's twaróg must merge into
		// it rather than make a second row.
		ShoppingListItem twarog = (ShoppingListItem) ShoppingListItemTable.getInstance().doMakeRow();
		twarog.setName("twaróg");
		twarog.setIngredientId("506");
		twarog.setQuantity(100f);
		twarog.setUnitSymbol("g");
		twarog.save();
		open();
		list.getAdapter().getView(2, null, list).performClick();
		list.getAdapter().getView(3, null, list).performClick();
		viewer.findViewById(R.id.add_shopping).performClick();
		assertEquals(viewer.getString(R.string.product_added), ShadowToast.getTextOfLatestToast());
		// 350 is the stored 100 plus 250 from the recipe.
		assertEquals(350f, ((ShoppingListItem) ShoppingListItemTable.getInstance().findOne("ingredient_id = ?", new String[] {"506"}, null)).getQuantity(), 0.01);
		ShoppingListItem cebula = (ShoppingListItem) ShoppingListItemTable.getInstance().findOne("ingredient_id = ?", new String[] {"507"}, null);
		assertEquals("cebula 1.0 szt.", cebula.getName() + " " + cebula.getQuantity() + " " + cebula.getUnitSymbol());
		// Two items in all, the merged twaróg and the new cebula, show that no duplicate was made.
		assertEquals(2, ShoppingListItemTable.getInstance().findAll().length);
	}

	/** Without Listonic an install dialog leads to the store; with it, the selected names go to Listonic and its answer is shown. */
	@Test
	public void sendsToListonic() throws JSONException {
		// With activity checking on, starting an intent that nothing resolves fails. Only the
		// store's market link is registered here, so the Listonic intent is unresolved.
		shadowOf(app()).checkActivities(true);
		resolve(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.l")), "com.android.vending");
		open();
		list.getAdapter().getView(0, null, list).performClick();
		viewer.findViewById(R.id.add_listonic).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(viewer.getString(R.string.listonic_not_found), shadowOf(dialog).getMessage().toString());
		// Idling the main looper runs work the button posted before the started intent is read.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=com.l", nextStarted().getDataString());
		// Registering the Listonic create action lets the second press start it instead of showing
		// the dialog.
		resolve(new Intent("com.l.CREATE"), "com.l");
		viewer.findViewById(R.id.add_listonic).performClick();
		Intent listonic = nextStarted();
		// Only row 0 was picked, so the shared list holds a single name.
		assertEquals("{\"version\":\"1.0\",\"data\":{\"name\":\"Zakupy Uwielbiam\",\"items\":[\"mąka pszenna\"]}}", listonic.getStringExtra("com.l.sharedlist"));
		// The same intent is answered first with OK and then with CANCELED, and each answer has
		// its own toast.
		shadowOf(viewer).receiveResult(listonic, Activity.RESULT_OK, null);
		assertEquals(viewer.getString(R.string.listonic_save_ok), ShadowToast.getTextOfLatestToast());
		shadowOf(viewer).receiveResult(listonic, Activity.RESULT_CANCELED, null);
		assertEquals(viewer.getString(R.string.listonic_save_error), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Registers a fake activity named pkg + ".Main" for the intent in the shadow package manager,
	 * so the intent resolves to that package.
	 */
	private static void resolve(Intent intent, String pkg) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = pkg;
		info.activityInfo.name = pkg + ".Main";
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	/** An ingredient's product logo opens that product's card. */
	@Test
	public void opensProductCard() throws JSONException {
		// Products are loaded first so that ingredient row 0 can lead to product 3 and the card
		// can show its name.
		ProductTable.getInstance().refreshDataFromAPI(app());
		open();
		list.getAdapter().getView(0, null, list).findViewById(R.id.logo).performClick();
		Intent next = nextStarted();
		assertEquals(Products.class.getName(), next.getComponent().getClassName());
		assertEquals(Products.MODE_SINGLE, next.getIntExtra("mode", 0));
		assertEquals("3", next.getStringExtra("id"));
		assertTrue(texts(start(Products.class, next)).contains("Mąka pszenna typ 450"));
	}
}
