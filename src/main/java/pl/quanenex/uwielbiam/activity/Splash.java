package pl.quanenex.uwielbiam.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import org.json.JSONException;

import java.io.File;
import java.util.UUID;

import pl.renvivo.android.model.DatabaseRow;
import pl.quanenex.uwielbiam.AppClass;
import pl.quanenex.uwielbiam.R;
import pl.quanenex.uwielbiam.common.AddOns;
import pl.quanenex.uwielbiam.common.ImageManager;
import pl.quanenex.uwielbiam.model.BundleTable;
import pl.quanenex.uwielbiam.model.Product;
import pl.quanenex.uwielbiam.model.ProductTable;
import pl.quanenex.uwielbiam.model.SearchCategory;
import pl.quanenex.uwielbiam.model.SearchCategoryTable;
import pl.quanenex.uwielbiam.model.SearchIngredient;
import pl.quanenex.uwielbiam.model.SearchIngredientTable;
import pl.quanenex.uwielbiam.model.SearchPrepTime;
import pl.quanenex.uwielbiam.model.SearchPrepTimeTable;
import pl.quanenex.uwielbiam.model.UwielbiamRefreshTable;

/**
 * The launcher. It keeps the API token, counts the starts for the rating prompt, refreshes the
 * tables that only the API fills, and then opens the first-use preferences or the menu.
 */
public class Splash extends UwielbiamActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		SharedPreferences prefs = getSharedPreferences(getString(R.string.shared_prefs), MODE_PRIVATE);
		// The token is made once and then sent with every request of this installation.
		String token = prefs.getString("token", "");
		if (token.equals("")) {
			token = UUID.randomUUID().toString();
		}
		prefs.edit().putString("token", token).putInt("openCount", prefs.getInt("openCount", -1) + 1).commit();
		AppClass.setToken(token);
		new RefreshTask().execute();
	}

	/**
	 * Opens the first-use preferences until they have been saved once, otherwise the menu.
	 */
	private void openFirstScreen() {
		SharedPreferences prefs = getSharedPreferences(getString(R.string.shared_prefs), MODE_PRIVATE);
		Intent intent;
		if (prefs.getInt("vegetarian", -1) == -1) {
			intent = new Intent(this, Prefs.class);
			intent.putExtra("mode", Prefs.MODE_FIRST_USE);
		} else {
			intent = new Intent(this, RecipeMenu.class);
		}
		startActivity(intent);
		finish();
	}

	/**
	 * Saves the image at url under the root folder, unless there is none or it is already there.
	 */
	private void saveImage(String url, String fileName) {
		File f = new File(AddOns.getRoot(this), fileName);
		if (url != null && !url.equals("") && !url.equals("null") && !f.exists()) {
			ImageManager.getInstance().saveFileToPath(AddOns.getRoot(this).getAbsolutePath(), fileName,
					ImageManager.downloadByteArray(url));
		}
	}

	/**
	 * Refreshes the bundles, products and search wheels with their images. Offline, or when the
	 * server fails, the app goes on with what is stored.
	 */
	private class RefreshTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			UwielbiamRefreshTable[] tables = { BundleTable.getInstance(), ProductTable.getInstance(),
					SearchCategoryTable.getInstance(), SearchIngredientTable.getInstance(),
					SearchPrepTimeTable.getInstance() };
			try {
				for (UwielbiamRefreshTable table : tables) {
					table.refreshDataFromAPI(Splash.this);
				}
				for (DatabaseRow r : BundleTable.getInstance().findAll()) {
					saveImage(((pl.quanenex.uwielbiam.model.Bundle) r).getImage(), ((pl.quanenex.uwielbiam.model.Bundle) r).getImageFileName());
				}
				for (DatabaseRow r : ProductTable.getInstance().findAll()) {
					saveImage(((Product) r).getImage(), ((Product) r).getImageFileName());
				}
				for (DatabaseRow r : SearchCategoryTable.getInstance().findAll()) {
					saveImage(((SearchCategory) r).getImage(), ((SearchCategory) r).getImageFileName());
				}
				for (DatabaseRow r : SearchIngredientTable.getInstance().findAll()) {
					saveImage(((SearchIngredient) r).getImage(), ((SearchIngredient) r).getImageFileName());
				}
				for (DatabaseRow r : SearchPrepTimeTable.getInstance().findAll()) {
					saveImage(((SearchPrepTime) r).getImage(), ((SearchPrepTime) r).getImageFileName());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			openFirstScreen();
		}
	}
}
