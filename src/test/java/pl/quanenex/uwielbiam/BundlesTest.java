package pl.quanenex.uwielbiam;

import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import pl.quanenex.uwielbiam.activity.Bundles;
import pl.quanenex.uwielbiam.common.AddOns;
import pl.quanenex.uwielbiam.model.Bundle;
import pl.quanenex.uwielbiam.model.BundleTable;
import pl.quanenex.uwielbiam.model.PrepareStepTable;
import pl.quanenex.uwielbiam.model.RecipeTable;
import pl.quanenex.uwielbiam.model.UserIngredientTable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BundlesTest extends JobSupport {

	/** J4: tapping a bundle that is not local downloads its recipes, ingredients, steps and images. */
	@Test
	public void downloadsBundle() throws JSONException {
		BundleTable.getInstance().refreshDataFromAPI(app());
		Bundles screen = start(Bundles.class);
		ListView list = (ListView) screen.findViewById(R.id.bundle_list);
		list.getAdapter().getView(1, null, list).performClick();
		waitFor(() -> ((Bundle) BundleTable.getInstance().findOne("id = ?", new String[] {"2"}, null)).isLocal());
		assertEquals(5, RecipeTable.getInstance().findAll().length);
		assertTrue(UserIngredientTable.getInstance().findAll().length > 0);
		assertTrue(PrepareStepTable.getInstance().findAll().length > 0);
		assertTrue(new File(AddOns.getRoot(app()), "recipe" + "recipe-103.png").exists());
	}
}
