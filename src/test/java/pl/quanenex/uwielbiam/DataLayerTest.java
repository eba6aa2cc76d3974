/*
 * Checks the database layer that the app's model tables share: table creation on start, typed
 * loading, saving and updating in place, deleting, finding in order, and refreshing from
 * StubServer. Rows are built through the model classes and read back through their table
 * singletons, so each test covers the save and query paths together. The last tests cover how JSON
 * requests fail, offline included, and two small utilities.
 */
package pl.quanenex.uwielbiam;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.util.HashMap;

import pl.quanenex.uwielbiam.model.Bundle;
import pl.quanenex.uwielbiam.model.BundleTable;
import pl.quanenex.uwielbiam.model.Event;
import pl.quanenex.uwielbiam.model.EventTable;
import pl.quanenex.uwielbiam.model.PrepareStep;
import pl.quanenex.uwielbiam.model.PrepareStepTable;
import pl.quanenex.uwielbiam.model.Product;
import pl.quanenex.uwielbiam.model.ProductTable;
import pl.quanenex.uwielbiam.model.RecipeBundle;
import pl.quanenex.uwielbiam.model.RecipeBundleTable;
import pl.quanenex.uwielbiam.model.SearchCategory;
import pl.quanenex.uwielbiam.model.SearchCategoryTable;
import pl.renvivo.android.model.DatabaseManager;
import pl.renvivo.android.model.DatabaseRow;
import pl.renvivo.android.model.DatabaseTable;
import pl.renvivo.extended_library.json.BasicJsonReader;
import pl.renvivo.extended_library.utils.FotoPickerFunctionality;
import pl.renvivo.extended_library.utils.UsefulOperations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DataLayerTest extends AppTestSupport {

	/**
	 * Saves a bundle with only id and name set and returns it, so a test can delete it or save it
	 * again.
	 */
	private static Bundle bundle(String id, String name) {
		Bundle b = new Bundle();
		b.setId(id);
		b.setName(name);
		b.save();
		return b;
	}

	private static Bundle storedBundle(String id) {
		return (Bundle) BundleTable.getInstance().findOne("id = ?", new String[] {id}, null);
	}

	/** The app creates its 16 tables on start, and a second start keeps them and their rows. */
	@Test
	public void createsTablesOnEveryStart() {
		bundle("1", "Klasyki");
		((AppClass) app()).onCreate();
		for (DatabaseTable table : AppClass.tables) {
			// Asks SQLite's own catalogue whether each table exists, where one row means present.
			Cursor c = DatabaseManager.getDatabase().rawQuery(
					"SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[] {table.getName()});
			assertEquals(table.getName(), 1, c.getCount());
			c.close();
		}
		assertEquals(16, AppClass.tables.length);
		// The bundle saved before the second start is still there, so table creation does not drop
		// existing tables.
		assertEquals("Klasyki", storedBundle("1").getname());
	}

	/** Rows load back typed by column: TEXT as String, INTEGER as Integer, NULL as null. */
	@Test
	public void loadsRowsTyped() throws JSONException {
		new Event("Urodziny", 2, "2024-05-07").save();
		Event event = (Event) EventTable.getInstance().findOne(null, null, null);
		// The id column is filled by the database on save and loads as an Integer.
		assertTrue(event.getValue(Event.id) instanceof Integer);
		assertEquals(2, event.getCategory());
		assertEquals("Urodziny", event.getName());
		Product product = new Product();
		product.setValue(Product.id, "9");
		product.save();
		Product stored = (Product) ProductTable.getInstance().findOne("id = ?", new String[] {"9"}, null);
		assertNull(stored.getName());
		// The product row was saved with only its id, so its name loads as null and the position
		// getter gives -1.
		assertEquals(-1, stored.getPosition());
		ProductTable.getInstance().refreshDataFromAPI(app());
		assertEquals(1, ((Product) ProductTable.getInstance().findOne("id = ?", new String[] {"1"}, null)).getPosition());
	}

	/** Saving a stored row again updates it in place: keyed, AUTOINCREMENT and `order` rows. */
	@Test
	public void updatesInPlace() {
		bundle("9", "A");
		// Saving the same id twice leaves one row holding the later name.
		bundle("9", "B");
		assertEquals(1, BundleTable.getInstance().getCount());
		assertEquals("B", storedBundle("9").getname());
		Event event = new Event("Imieniny", 0, "2024-05-07");
		event.save();
		event.setName("Rocznica");
		// The second save of the same object updates its row, because the first save set its id.
		event.save();
		new Event("Urodziny", 1, "2024-05-08").save();
		assertEquals(2, EventTable.getInstance().getCount());
		assertEquals("Rocznica", ((Event) EventTable.getInstance().findOne("id = ?",
				new String[] {"" + event.getId()}, null)).getName());
		PrepareStep step = new PrepareStep();
		step.setId("5");
		step.setRecipeId("101");
		step.setOrder(1);
		// The step's order column is a SQL keyword, and saving again with a new value still
		// updates the one row.
		step.save();
		step.setOrder(3);
		step.save();
		assertEquals(1, PrepareStepTable.getInstance().getCount());
		assertEquals(3, ((PrepareStep) PrepareStepTable.getInstance().findOne(null, null, null)).getOrder());
	}

	/** Rows are deleted by key, by all columns where a table has no key, and by a where clause. */
	@Test
	public void deletesRows() {
		bundle("1", "A").delete();
		bundle("2", "B");
		assertNull(storedBundle("1"));
		RecipeBundle.makeRecipeBundle("101", "1");
		// The repeated pair is not stored again, so four calls leave three rows.
		RecipeBundle.makeRecipeBundle("101", "1");
		RecipeBundle.makeRecipeBundle("102", "1");
		RecipeBundle.makeRecipeBundle("101", "2");
		assertEquals(3, RecipeBundleTable.getInstance().getCount());
		// RecipeBundle rows have no key, so deleting one matches every column and leaves the other
		// rows for recipe 101 in place.
		RecipeBundleTable.getInstance().findOne("recipe_id = ? AND bundle_id = ?", new String[] {"101", "1"}, null).delete();
		assertEquals(2, RecipeBundleTable.getInstance().getCount());
		// delete with a where clause returns the number of rows removed.
		assertEquals(1, RecipeBundleTable.getInstance().delete("bundle_id = ?", new String[] {"2"}));
		assertEquals("102", ((RecipeBundle) RecipeBundleTable.getInstance().findAll()[0]).getRecipeId());
	}

	/** find, findOne and findAll follow the order given and give empty or null results. */
	@Test
	public void findsInOrder() {
		assertEquals(0, BundleTable.getInstance().findAll().length);
		// An empty table with an empty order string gives null, not an exception.
		assertNull(BundleTable.getInstance().findOne(null, null, ""));
		bundle("1", "Zupy");
		bundle("2", "Ciasta");
		bundle("3", "Mięsa");
		// Ordering by name ascending puts Ciasta first and Zupy last.
		DatabaseRow[] rows = BundleTable.getInstance().findAll(Bundle.name + "");
		assertEquals("Ciasta", ((Bundle) rows[0]).getname());
		assertEquals("Zupy", ((Bundle) rows[2]).getname());
		assertEquals("Zupy", ((Bundle) BundleTable.getInstance().findOne(null, null, "name DESC")).getname());
		assertEquals(2, BundleTable.getInstance().find("id > ?", new String[] {"1"}, "id").length);
		assertEquals(0, BundleTable.getInstance().find("id = ?", new String[] {"7"}, null).length);
		assertNull(BundleTable.getInstance().findOne("id = ?", new String[] {"7"}, ""));
		PrepareStep later = new PrepareStep();
		later.setId("1");
		later.setOrder(2);
		later.save();
		PrepareStep first = new PrepareStep();
		first.setId("2");
		first.setOrder(1);
		first.save();
		// The column name is quoted because order is a SQL keyword; the step saved second comes
		// first because its order is lower.
		assertEquals("2", ((PrepareStep) PrepareStepTable.getInstance().findAll("\"order\" ASC")[0]).getId());
	}

	/** A table fills from the server; a refresh keeps the columns the JSON leaves out. */
	@Test
	public void refreshKeepsLocalColumns() throws JSONException {
		BundleTable.getInstance().refreshDataFromAPI(app());
		// StubServer sends four bundles.
		assertEquals(4, BundleTable.getInstance().getCount());
		Bundle winter = storedBundle("2");
		winter.setLocal(true);
		winter.save();
		// The local flag isn't in the JSON, so the refresh leaves it set on bundle 2 and unset on
		// bundle 3.
		BundleTable.getInstance().refreshDataFromAPI(app());
		assertEquals(4, BundleTable.getInstance().getCount());
		assertTrue(storedBundle("2").isLocal());
		assertFalse(storedBundle("3").isLocal());
		assertEquals("Zimowe rozgrzewacze", storedBundle("2").getname());
	}

	/** The search tables drop the rows the server no longer sends; other tables keep them. */
	@Test
	public void searchTablesDropRowsNotSent() throws JSONException {
		SearchCategoryTable.getInstance().refreshDataFromAPI(app());
		assertTrue(SearchCategoryTable.getInstance().getCount() > 2);
		JSONArray two = new JSONArray().put(new JSONObject().put("id", "1").put("name", "Wszystkie"))
				.put(new JSONObject().put("id", "2").put("name", "Zupy"));
		// Refreshing with a two-row array removes the other categories the table held.
		SearchCategoryTable.getInstance().refreshDataForArray(two);
		DatabaseRow[] left = SearchCategoryTable.getInstance().findAll("id");
		assertEquals(2, left.length);
		assertEquals("Wszystkie", ((SearchCategory) left[0]).getName());
		assertEquals("2", ((SearchCategory) left[1]).getPosition());
		BundleTable.getInstance().refreshDataFromAPI(app());
		// The same two rows leave the bundle table with all four of its rows.
		BundleTable.getInstance().refreshDataForArray(two);
		assertEquals(4, BundleTable.getInstance().getCount());
	}

	/** Failed requests, bad replies and being offline surface as JSONException. */
	@Test
	public void failuresSurfaceAsJSONException() {
		assertThrows(JSONException.class, () -> BasicJsonReader.getJsonFrom("http://localhost:8765/api/Nope?token=x"));
		assertThrows(JSONException.class, () -> BasicJsonReader.getJSONFromUrlWithPost("http://localhost:8765/nope",
				new HashMap<String, String>()));
		// Port 1 refuses the connection, so a network error must also turn into a JSONException.
		assertThrows(JSONException.class, () -> BasicJsonReader.getJsonFrom("http://127.0.0.1:1/api/Bundle"));
		assertThrows(JSONException.class, () -> BasicJsonReader.getJsonFrom("http://localhost:8765/przepis/101"));
		// With no active network the app sees itself as offline.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		JSONException offline = assertThrows(JSONException.class,
				() -> BundleTable.getInstance().getRowsFromApi(app(), ""));
		assertEquals("No Internet Connection", offline.getMessage());
		assertThrows(JSONException.class, () -> BundleTable.getInstance().refreshDataFromAPI(app()));
		// The failed refresh leaves the table empty.
		assertEquals(0, BundleTable.getInstance().getCount());
	}

	/** The utilities: an MD5 keeps its leading zero; a camera result with no intent gives the photo at the given place, one with no extras no thumbnail. */
	@Test
	public void hashAndPhotoUtilities() {
		// The expected digest begins with a zero digit and has 32 characters, so leading zeros
		// must be kept.
		assertEquals("0cc175b9c0f1b6a831c399e269772661", UsefulOperations.generateMD5("a"));
		File photo = new File(app().getCacheDir(), "photo.jpg");
		// With no intent, the camera result is the file at the Uri passed in.
		assertEquals(photo, FotoPickerFunctionality.checkActivityResult(Uri.fromFile(photo),
				FotoPickerFunctionality.PICK_FROM_CAMERA, null, null));
		// An intent without extras gives no thumbnail.
		assertNull(FotoPickerFunctionality.getBitmapthumbnail(new Intent()));
	}
}
