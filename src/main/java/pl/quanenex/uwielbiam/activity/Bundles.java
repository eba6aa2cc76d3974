package pl.quanenex.uwielbiam.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import pl.renvivo.android.model.DatabaseRow;
import pl.quanenex.uwielbiam.R;
import pl.quanenex.uwielbiam.common.AddOns;
import pl.quanenex.uwielbiam.common.ImageManager;
import pl.quanenex.uwielbiam.model.Bundle;
import pl.quanenex.uwielbiam.model.BundleTable;
import pl.quanenex.uwielbiam.model.PrepareStepTable;
import pl.quanenex.uwielbiam.model.Recipe;
import pl.quanenex.uwielbiam.model.RecipeBundle;
import pl.quanenex.uwielbiam.model.RecipeTable;
import pl.quanenex.uwielbiam.model.UserIngredientTable;
import pl.quanenex.uwielbiam.view.LoadingImage;

/**
 * Bundle Activity. Allow user to preview available bundle packages and save
 * bundle that he wants to have on device
 */
public class Bundles extends UwielbiamActivity {
	/**
	 * List of bundles that is showed to user.
	 */
	List<Bundle> bundles = new ArrayList<Bundle>();
	/**
	 * Adapter for showing items in listview from the list of available bundle
	 * packages.
	 */
	BundleAdapter adapter;
	/**
	 * List view with Bundle items.
	 */
	ListView lv;

	/**
	 * Progress dialog that is visible when downloading all the elements of
	 * bundle package.
	 */
	ProgressDialog pd;

	/**
	 * Bundle activity creation. Call methods that prepare data and view to
	 * show.
	 */
	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bundles);
		// Fills the bundles list before initView hands it to the adapter.
		prepareData();
		initView();
	}

	/**
	 * Method that handle mechanism for save button and its background to use
	 * correct.
	 */
	private void setSaveButton() {
		View save = findViewById(R.id.save_button);
		((TextView) findViewById(R.id.save_button_text))
				.setTypeface(AddOns.getTypeFace(this, Typeface.BOLD));
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saving only closes the screen; fetch and delete tasks persist each change as
				// soon as it is made.
				finish();
			}
		});
	}

	/**
	 * Method responsible for converting data from database to arraylist of
	 * available bundle packages.
	 */
	private void prepareData() {
		BundleTable bt = BundleTable.getInstance();
		DatabaseRow[] rows = bt.findAll();
		// Every row returned by BundleTable is cast to Bundle.
		for (DatabaseRow r : rows) {
			bundles.add((Bundle) r);

		}
	}

	/**
	 * Method responsible for showing elements on view, collect them to listview
	 * and then adding to activity. Expects all elements already loaded from
	 * database and set in arraylist.
	 */
	private void initView() {
		lv = (ListView) findViewById(R.id.bundle_list);
		adapter = new BundleAdapter(this, R.layout.bundle_list_item, bundles);
		lv.setAdapter(adapter);
		setSaveButton();

	}

	/**
	 * Check if network is available.
	 * 
	 * @return true if internet is available. false otherwise.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A network that is still connecting counts as online.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Task responsible for fetching proper data by internet. Data is fetched
	 * from the api and then saved to device's database file. Also images are
	 * saved to downloaded images folder.
	 */
	private class FetchBundleTask extends AsyncTask<Bundle, Void, Void> {
		boolean success;

		/**
		 * Responsive progress dialog to show that components are updating.
		 */
		@Override
		public void onPreExecute() {
			// When offline no dialog is shown, but the fetch still runs.
			if (isOnline()) {
				pd = ProgressDialog.show(Bundles.this, "",
						getString(R.string.progress_dialog_message));
			}
		}

		/**
		 * Method that collect recipes proper data saving them to database.
		 */
		@Override
		protected Void doInBackground(Bundle... params) {
			String query = "";
			// For a bundle with id 7 this gives "&bundle_id=7".
			query += "&bundle_id=" + params[0].getId();
			RecipeTable rt = RecipeTable.getInstance();

			try {
				DatabaseRow[] rows;
				rows = rt.getRowsFromApi(Bundles.this, query);
				// Rebuilt from the fetched recipe ids: recipes 3, 8 and 12 give
				// "&recipe_id_in=3,8,12".
				query = "&recipe_id_in=";
				String separator = "";
				for (DatabaseRow r : rows) {
					((Recipe) r).save();
					File f = new File(AddOns.getRoot(Bundles.this),
							((Recipe) r).getImageFileName());
					query += separator + ((Recipe) r).getId();
					separator = ",";
					// Links each recipe to the bundle as it is saved.
					RecipeBundle.makeRecipeBundle(((Recipe) r).getId(),
							params[0].getId());
					// An image is downloaded only when the recipe has an image value that is not
					// null, empty or the literal "null", and the file is neither in assets nor
					// already under the root folder.
					if (!(((Recipe) r).getImage() == null)
							&& !((Recipe) r).getImage().equals("")
							&& !((Recipe) r).getImage().equals("null")
							&& !AddOns.isFileInAssets(Bundles.this, f)
							&& !f.exists()) {
						ImageManager
								.getInstance()
								.saveFileToPath(
										AddOns.getRoot(Bundles.this)
												.getAbsolutePath(),
										((Recipe) r).getImageFileName(),
										ImageManager
												.downloadByteArray(((Recipe) r)
														.getImage()));
					}

				}
				// With recipes 3, 8 and 12 the final query is
				// "&recipe_id_in=3,8,12&limit=1000000".
				query += "&limit=" + 1000000;//making sure that all data is downloaded.
				UserIngredientTable.getInstance().saveRowsToDB(Bundles.this, query);
				PrepareStepTable.getInstance().saveRowsToDB(Bundles.this, query);
				// The bundle is marked local only after all rows are saved. On JSONException it
				// stays non-local, so a later click fetches it again.
				params[0].setLocal(true);
				params[0].save();
				success = true;
			} catch (JSONException e) {
				e.printStackTrace();
				success = false;
			}

			return null;
		}

		/**
		 * update view making among other action sure that downloaded data is
		 * showed correctly and to prevent errors also dismiss progress dialog
		 * if it is shown.
		 */
		@Override
		public void onPostExecute(Void result) {
			UserIngredientTable.getInstance().getCount();
			if (pd != null) {
				pd.dismiss();
			}
			// The list is refreshed only on success.
			if (!success) {
				Toast.makeText(Bundles.this, R.string.prefs_connection_fail,
						Toast.LENGTH_SHORT).show();
			} else
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Task responsible for deleting infromation about downloaded bundle.
	 */
	private class DeleteTast extends AsyncTask<Boolean, Void, Void> {

		/**
		 * Captured at construction, because doInBackground receives no arguments.
		 */
		Bundle bundle;

		/**
		 * Standard constructor with bundle that can be deleted.
		 * 
		 * @param bundle
		 */
		public DeleteTast(Bundle bundle) {
			this.bundle = bundle;
		}

		/**
		 * Before execution show dialog that deleting is started.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = ProgressDialog.show(Bundles.this, "",
					getString(R.string.progress_delete_message));
		}

		/**
		 * Remove downloaded recipes connected with given bundle.
		 */
		@Override
		protected Void doInBackground(Boolean... params) {
			bundle.removeRecipes(Bundles.this);
			return null;
		}

		/**
		 * On post execute dismis progress dialog if was showed, and refresh
		 * the list.
		 */
		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			if (pd != null) {
				pd.dismiss();
			}
			// The list is refreshed even if nothing was shown, since removeRecipes reports no
			// failure here.
			adapter.notifyDataSetChanged();

		}
	}

	/**
	 * Adapter for showing available bunble package items.
	 */
	private class BundleAdapter extends ArrayAdapter<Bundle> {

		LayoutInflater inflater;

		/**
		 * Method returns view that contains downloaded information about
		 * bundle.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Rows are recycled. Every field and the click listener are set again below, so a
			// reused row never keeps another bundle's state.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.bundle_list_item,
						parent, false);
			}

			TextView name = ((TextView) convertView
					.findViewById(R.id.bundle_name));
			name.setTypeface(AddOns.getTypeFace(Bundles.this, Typeface.BOLD));
			name.setText(bundles.get(position).getname());

			LoadingImage li = ((LoadingImage) convertView
					.findViewById(R.id.bundle_thumbnail));
			li.loadImageFromFile(
					new File(AddOns.getRoot(Bundles.this), bundles
							.get(position).getImageFileName()), true);
			TextView date = ((TextView) convertView
					.findViewById(R.id.bundle_date));
			date.setTypeface(AddOns.getTypeFace(Bundles.this, Typeface.NORMAL));
			// Shows the first ten characters of the start value, which must be at least that long.
			date.setText(bundles.get(position).getStart()
					.subSequence(0, 10));
			View button = convertView.findViewById(R.id.button);
			setButtonState(button, position);
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clicking the row fetches a bundle that is not local and deletes a local one
					// that is not built in. A local built-in bundle is left unchanged.
					if(!bundles.get(position).isLocal()){
						new FetchBundleTask().execute(bundles.get(position));
					}else  if(!bundles.get(position).isBuiltIn()){
						deleteBundle(position);
					}


				}

				// Method that chain more advanced object to async task
				// responsible for deleting data about downloaded bundle data.
				private void deleteBundle(int position) {
					new DeleteTast(bundles.get(position))
					.execute(new Boolean[] {});

				}
			});
			return convertView;
		}

		/**
		 * Sets enabled or disabled button elements used for saving or deleting
		 * bundle. Buttons have certain text showed to describe what is gonna
		 * happen.
		 * 
		 * 
		 * @param button
		 * @param position
		 */
		private void setButtonState(View button, int position) {
			TextView tv = (TextView) button.findViewById(R.id.button_text);
			tv.setTypeface(AddOns.getTypeFace(Bundles.this, Typeface.BOLD));
			// A built-in local bundle cannot be removed. Its button shows a placeholder and is
			// made unclickable, and the row click also skips it.
			if (bundles.get(position).isBuiltIn() && bundles.get(position).isLocal()){
				tv.setText("-----");
				tv.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.bundle_del_bcg));
				button.setClickable(false);
				return;
			}else
			if (bundles.get(position).isLocal()) {
				tv.setText(R.string.bundle_delete);
				tv.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.bundle_del_bcg));
			} else {
				tv.setText(R.string.bundle_save);
				tv.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.bundle_save_bcg));
			}

		}

		/**
		 * Standard application constructor.
		 * 
		 * @param context
		 * @param textViewResourceId
		 * @param objects
		 */
		public BundleAdapter(Context context, int textViewResourceId,
				List<Bundle> objects) {
			// textViewResourceId is passed on to ArrayAdapter, but getView inflates
			// bundle_list_item itself.
			super(context, textViewResourceId, objects);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

	}

}
