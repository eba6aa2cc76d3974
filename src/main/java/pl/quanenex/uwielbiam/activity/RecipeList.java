/*
 * Lists recipes in one of two ways: offline from a bundle's local recipes, filtered by the stored
 * vegetarian setting, or online from API search results fetched ten at a time. onCreate reads the
 * "online" extra; offline mode fills items through prepareData straight away, while online mode
 * starts FetchRecipeTask, and prepareView then binds the adapter to items. Online,
 * RecipeAdapter.getView starts the next fetch when the last loaded row is shown and total is
 * larger than the loaded count, and the task's onPostExecute appends the page, advances offset and
 * updates total and the count header. Tapping a row opens RecipeViewer with the recipe id and the
 * online flag.
 */
package pl.quanenex.uwielbiam.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import pl.renvivo.android.model.DatabaseRow;
import pl.quanenex.uwielbiam.R;
import pl.quanenex.uwielbiam.common.AddOns;
import pl.quanenex.uwielbiam.common.Menu;
import pl.quanenex.uwielbiam.model.Recipe;
import pl.quanenex.uwielbiam.model.RecipeTable;
import pl.quanenex.uwielbiam.view.LoadingImage;

public class RecipeList extends UwielbiamActivity
{
	/**
	 * Page size for each API request and the step by which offset grows.
	 */
	private static final int LIMIT = 10;

	ListView lv;

	RecipeAdapter adapter;

	private List<Recipe> items = new ArrayList<Recipe>();

	private boolean online;

	/**
	 * Advanced by LIMIT only after a successful fetch, so a failed page is requested again from
	 * the same offset.
	 */
	private int offset = 0;

	/**
	 * 0 until the first fetch finishes, so getView does not ask for another page before then.
	 */
	int total = 0;

	/**
	 * True from the start of a fetch until its rows are in, so the last row starts one fetch only.
	 */
	private boolean fetching = false;

	/**
	 * Query fragment from the caller; FetchRecipeTask appends offset and limit to it.
	 */
	String query;

	/**
	 * External storage folder that holds the image files for offline recipes.
	 */
	File root;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		this.setContentView(R.layout.recipe_list);
		super.onCreate(savedInstanceState);
		this.root = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
				+ this.getString(R.string.sd_path));
		final Intent intent = this.getIntent();
		this.online = intent.getBooleanExtra("online", false);
		if (this.online)
		{
			Menu.init(this, Menu.SEARCH, Menu.SUB_PAGE);
			this.query = intent.getStringExtra("query");
			this.fetchDataFromAPI();
		}
		else
		{
			Menu.init(this, Menu.MAIN, Menu.SUB_PAGE);
			final String bundleId = intent.getStringExtra("bundleId");
			this.setBannertext(intent.getStringExtra("bundleName"));
			this.prepareData(bundleId);
		}
		// In online mode the task's onPostExecute runs on the main thread after onCreate returns,
		// so the adapter exists by then; offline, prepareData must replace items before the
		// adapter wraps the list.
		this.prepareView();
	}

	private void prepareView()
	{
		this.lv = (ListView) this.findViewById(R.id.recipe_list);
		this.adapter = new RecipeAdapter(this, R.layout.recipe_list_item, this.items);
		this.lv.setAdapter(this.adapter);
	}

	private void prepareData(final String bundleId)
	{
		// The filter is on only when the stored value is 1; an unset value defaults to 0.
		this.items = pl.quanenex.uwielbiam.model.Bundle.getRecipes(bundleId, this.getSharedPreferences(
				this.getString(R.string.shared_prefs), Context.MODE_PRIVATE).getInt("vegetarian", 0) == 1);
		Log.d("prepareData", "" + this.items.size());
		this.setRecipeCountTitle(this.items.size());

	}

	private void setRecipeCountTitle(final int count)
	{
		// AddOns.getPluralDeclention picks the plural form from the string array for the count,
		// and the whole label is upper-cased.
		final String text = (count + " " + this.getResources().getStringArray(R.array.recipe_plural_declention)[AddOns
				.getPluralDeclention(count)]);
		final TextView recipeCount = (TextView) this.findViewById(R.id.recipe_count);
		recipeCount.setTypeface(AddOns.getTypeFace(this, AddOns.BOLD));
		recipeCount.setText(text.toUpperCase());
	}

	private void setBannertext(final String text)
	{
		final TextView title = (TextView) this.findViewById(R.id.search_title_banner);
		title.setTypeface(AddOns.getTypeFace(this, AddOns.BOLD));
		title.setText(text);
	}

	private void fetchDataFromAPI()
	{
		this.setBannertext("Wyszukiwanie");
		new FetchRecipeTask().execute();
	}

	private class RecipeAdapter extends ArrayAdapter<Recipe>
	{

		LayoutInflater inflater;

		public RecipeAdapter(final Context context, final int textViewResourceId, final List<Recipe> objects)
		{
			super(context, textViewResourceId, objects);
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent)
		{

			View vi = convertView;
			// Recycled rows are reused as they are, so every field below is set again on each
			// call.
			if (convertView == null)
			{
				vi = this.inflater.inflate(R.layout.recipe_list_item, parent, false);

			}

			// reaching the last loaded row while more results exist loads the next page
			if (RecipeList.this.online && position == RecipeList.this.items.size() - 1
					&& RecipeList.this.items.size() < RecipeList.this.total)
			{
				((RelativeLayout) vi.findViewById(R.id.paging)).setVisibility(View.VISIBLE);
				if (!RecipeList.this.fetching)
				{
					new FetchRecipeTask().execute();
				}
			}
			else
			{
				((RelativeLayout) vi.findViewById(R.id.paging)).setVisibility(View.GONE);
			}

			final LoadingImage li = (LoadingImage) vi.findViewById(R.id.recipe_photo);

			// Online rows load the image from the recipe's URL; offline rows load a file named by
			// the recipe under root.
			if (RecipeList.this.online)
			{
				li.loadImageFrom(RecipeList.this.items.get(position).getImage(), true);
			}
			else
			{
				final File f = new File(RecipeList.this.root, RecipeList.this.items.get(position).getImageFileName());

				li.loadImageFromFile(f, true);
			}

			final TextView title = (TextView) vi.findViewById(R.id.recipe_name);
			title.setText(RecipeList.this.items.get(position).getName());
			title.setTypeface(AddOns.getTypeFace(RecipeList.this, AddOns.BOLD));
			final TextView time = (TextView) vi.findViewById(R.id.recipe_time);
			final int mins = RecipeList.this.items.get(position).getPrepareTime();
			AddOns.setTimeLabel(RecipeList.this, time, mins);
			time.setTypeface(AddOns.getTypeFace(RecipeList.this, AddOns.BOLD));
			((TextView) vi.findViewById(R.id.recipe_time_label)).setTypeface(AddOns.getTypeFace(
					RecipeList.this, AddOns.BOLD));
			((TextView) vi.findViewById(R.id.recipe_difficulty_label)).setTypeface(AddOns.getTypeFace(
					RecipeList.this, AddOns.BOLD));
			final RatingBar rb = (RatingBar) vi.findViewById(R.id.recipe_difficulty);
			rb.setRating(RecipeList.this.items.get(position).getDifficultyLevel());

			// The listener is replaced on each bind so that a recycled row opens the recipe now at
			// its position.
			vi.setOnClickListener(new View.OnClickListener()
			{

				public void onClick(final View v)
				{
					final Intent intent = new Intent(RecipeList.this, RecipeViewer.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("online", RecipeList.this.online);
					intent.putExtra("RecipeId", RecipeList.this.items.get(position).getId());
					RecipeList.this.startActivity(intent);
				}
			});

			return vi;
		}
	}

	private class FetchRecipeTask extends AsyncTask<Void, Void, Void>
	{

		ProgressDialog pd;

		/**
		 * Set in doInBackground when the page came back, read in onPostExecute.
		 */
		boolean success = false;

		/**
		 * The page's rows, added to the adapter's list in onPostExecute on the main thread.
		 */
		final List<Recipe> page = new ArrayList<Recipe>();

		@Override
		protected void onPreExecute()
		{
			RecipeList.this.fetching = true;
			// The blocking dialog appears only for the first page; later pages use the row's
			// paging indicator.
			if (RecipeList.this.items.size() < 1)
			{
				this.pd = ProgressDialog.show(RecipeList.this, "", RecipeList.this
						.getString(R.string.progress_dialog_message));
			}

		}

		@Override
		protected Void doInBackground(final Void... params)
		{
			final RecipeTable table = RecipeTable.getInstance();

			// For example, with offset 20 this becomes the query followed by
			// "&offset=20&limit=10".
			final String offsetQuery = RecipeList.this.query + "&offset=" + RecipeList.this.offset + "&limit=" + LIMIT;
			Log.i("query", offsetQuery);
			try
			{
				final DatabaseRow[] rows = table.getRowsFromApi(RecipeList.this, offsetQuery);
				for (final DatabaseRow r : rows)
				{
					this.page.add((Recipe) r);
				}
				this.success = true;

			}
			catch (final JSONException e)
			{
				// No rows are added on failure, and onPostExecute keeps the offset.
				Log.i("recipe Serach", "fail");
				e.printStackTrace();

			}

			return null;
		}

		@Override
		protected void onPostExecute(final Void result)
		{
			// The page is added here, on the main thread, rather than in doInBackground, so the
			// adapter's list changes only on the UI thread.
			RecipeList.this.items.addAll(this.page);
			RecipeList.this.fetching = false;
			// For example, a successful first page moves offset from 0 to 10; a failed one leaves
			// it at 0.
			RecipeList.this.offset += this.success ? LIMIT : 0;
			RecipeList.this.adapter.notifyDataSetChanged();
			// After a successful fetch the total comes from the table, after a failed one it is the
			// loaded count. getView compares it with items.size() to decide whether another page
			// exists, and the header shows it.
			RecipeList.this.total = this.success ? RecipeTable.getInstance().getTotal() : RecipeList.this.items.size();
			Log.i("total_recipes", "" + RecipeList.this.total);
			RecipeList.this.setRecipeCountTitle(RecipeList.this.total);
			// pd is null for pages after the first, since onPreExecute created no dialog for them.
			if (this.pd != null)
			{
				this.pd.dismiss();
			}

		}
	}
}
