/*
 * Builds a database by hand in which bundle 2's five recipes are held in different ways, then
 * checks that removing the bundle deletes only the recipes nothing else keeps. Helpers look up
 * bundles and recipes by id, find a recipe's image under the app root, and count its ingredient
 * and step rows together. Rows come from StubServer through the tables' loaders, while links,
 * local flags, a planned day and a favourite are saved locally.
 */
package pl.quanenex.uwielbiam;

import org.json.JSONException;
import org.junit.Test;

import java.io.File;
import java.io.IOException;

import pl.quanenex.uwielbiam.common.AddOns;
import pl.quanenex.uwielbiam.model.Bundle;
import pl.quanenex.uwielbiam.model.BundleTable;
import pl.quanenex.uwielbiam.model.DaysRecipes;
import pl.quanenex.uwielbiam.model.Favourite;
import pl.quanenex.uwielbiam.model.PrepareStepTable;
import pl.quanenex.uwielbiam.model.Recipe;
import pl.quanenex.uwielbiam.model.RecipeBundle;
import pl.quanenex.uwielbiam.model.RecipeBundleTable;
import pl.quanenex.uwielbiam.model.RecipeTable;
import pl.quanenex.uwielbiam.model.UserIngredientTable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class BundleRemovalTest extends AppTestSupport {

	/**
	 * The ids of bundle 2's recipes, used as a comma list in the API queries and split for the
	 * per-recipe setup.
	 */
	private static final String IDS = "103,104,105,106,107";

	private static Bundle bundle(String id) {
		return (Bundle) BundleTable.getInstance().findOne("id = ?", new String[] {id}, null);
	}

	private static Recipe recipe(String id) {
		return (Recipe) RecipeTable.getInstance().findOne("id = ?", new String[] {id}, null);
	}

	private static File image(String id) {
		return new File(AddOns.getRoot(app()), recipe(id).getImageFileName());
	}

	/**
	 * Counts ingredient and step rows together, so zero means both kinds are gone.
	 */
	private static int rowsOf(String id) {
		return UserIngredientTable.getInstance().find("recipe_id = ?", new String[] {id}, null).length
				+ PrepareStepTable.getInstance().find("recipe_id = ?", new String[] {id}, null).length;
	}

	/** Removing a bundle deletes only the recipes no local bundle, day or favourite still holds. */
	@Test
	public void removesOnlyUnusedRecipes() throws JSONException, IOException {
		BundleTable.getInstance().refreshDataFromAPI(app());
		RecipeTable.getInstance().saveRowsToDB(app(), "&bundle_id=2");
		UserIngredientTable.getInstance().saveRowsToDB(app(), "&recipe_id_in=" + IDS);
		PrepareStepTable.getInstance().saveRowsToDB(app(), "&recipe_id_in=" + IDS);
		for (String id : IDS.split(",")) {
			RecipeBundle.makeRecipeBundle(id, "2");
			AddOns.getRoot(app()).mkdirs();
			// createNewFile returns false when the file already exists, so the second check
			// accepts an image that is already there.
			assertTrue(image(id).createNewFile() || image(id).exists());
		}
		// Recipe 103 is also in bundle 1 and 107 in bundle 3; only bundle 1 is marked local below,
		// so 103 stays and 107 goes.
		RecipeBundle.makeRecipeBundle("103", "1");
		RecipeBundle.makeRecipeBundle("107", "3");
		for (String id : new String[] {"1", "2"}) {
			Bundle b = bundle(id);
			b.setLocal(true);
			b.save();
		}
		// Recipe 105 is kept by a planned day and 106 by a favourite, leaving 104 held by nothing
		// but bundle 2.
		DaysRecipes day = new DaysRecipes();
		day.setRecipeId("105");
		day.setDate("2024-05-07");
		day.save();
		new Favourite("106").save();
		assertTrue(rowsOf("104") > 0 && rowsOf("107") > 0);

		bundle("2").removeRecipes(app());

		assertFalse(bundle("2").isLocal());
		assertEquals(0, RecipeBundleTable.getInstance().find("bundle_id = ?", new String[] {"2"}, null).length);
		for (String kept : new String[] {"103", "105", "106"}) {
			assertNotNull(kept, recipe(kept));
			assertTrue(kept, image(kept).exists());
			assertTrue(kept, rowsOf(kept) > 0);
		}
		for (String gone : new String[] {"104", "107"}) {
			assertNull(gone, recipe(gone));
			// The path is built by name because recipe() returns null once a recipe is deleted, so
			// image() can no longer be used.
			assertFalse(gone, new File(AddOns.getRoot(app()), "recipe" + "recipe-" + gone + ".png").exists());
			assertEquals(gone, 0, rowsOf(gone));
		}
	}
}
