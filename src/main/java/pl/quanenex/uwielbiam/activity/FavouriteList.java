/*
 * Lists the saved favourite recipes, each row showing the recipe's image from external storage,
 * the recipe name and the favourite's date. prepareData fills items and recipes together, one
 * entry per favourite, and FavsAdapter reads both by the same position. Tapping a row opens
 * RecipeViewer offline for that recipe. The delete button asks for confirmation, then deleteItem
 * removes the favourite and drops the same index from both lists before prepareView attaches a new
 * adapter.
 */
package pl.quanenex.uwielbiam.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pl.renvivo.android.model.DatabaseRow;
import pl.quanenex.uwielbiam.R;
import pl.quanenex.uwielbiam.common.AddOns;
import pl.quanenex.uwielbiam.common.Menu;
import pl.quanenex.uwielbiam.model.Favourite;
import pl.quanenex.uwielbiam.model.FavouriteTable;
import pl.quanenex.uwielbiam.model.Recipe;
import pl.quanenex.uwielbiam.model.RecipeTable;
import pl.quanenex.uwielbiam.view.LoadingImage;

public class FavouriteList extends UwielbiamActivity {

	private List<Favourite> items;
	private List<Recipe> recipes;
	File root;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.favourite_list);
		super.onCreate(savedInstanceState);
		Menu.init(this, Menu.FAVS, Menu.MAIN_PAGE);
		// Image files are resolved relative to this folder: the external storage path followed by
		// the sd_path string.
		root = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + getString(R.string.sd_path));
		items = new ArrayList<Favourite>();
		recipes = new ArrayList<Recipe>();
		prepareData();
		prepareView();
	}
	
	@Override
	protected String getPageId() {
		return "jgqFqu8y";
	}

	private void prepareView() {
		final ListView lv = (ListView) findViewById(R.id.favs_list);
		lv.setAdapter(new FavsAdapter(this, R.layout.favourite_list_item, items));
	}

	/**
	 * items and recipes are filled in step, so index i in both refers to the same favourite.
	 */
	private void prepareData() {
		FavouriteTable favTable = FavouriteTable.getInstance();
		RecipeTable recTable = RecipeTable.getInstance();
		// findAll gets Favourite.date turned into a string, and each returned row is cast to
		// Favourite.
		DatabaseRow[] rows = favTable.findAll(Favourite.date + "");
		for (DatabaseRow row : rows) {
			items.add((Favourite) row);
			// The recipe is found by the favourite's recipe id and added even when the lookup
			// returns null, so the two lists keep equal length.
			Recipe recipe = (Recipe) recTable.findOne("id = ?", new String[] { ((Favourite) row).getRecipeId() }, null);
			recipes.add(recipe);
		}
	}
	
	private class FavsAdapter extends ArrayAdapter<Favourite> {
		
		LayoutInflater inflater;
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A recycled row may still show another favourite, so every field and listener is
			// bound again on each call.
			if (convertView == null) convertView = inflater.inflate(R.layout.favourite_list_item, parent, false);
			LoadingImage li = (LoadingImage) convertView.findViewById(R.id.favourite_thumbnail);
			File f = new File(root, recipes.get(position).getImageFileName());
			li.loadImageFromFile(f, true);
			TextView name = (TextView) convertView.findViewById(R.id.favourite_name);
			name.setTypeface(AddOns.getTypeFace(FavouriteList.this, AddOns.BOLD));
			name.setText(recipes.get(position).getName());
			TextView date = (TextView) convertView.findViewById(R.id.favourite_date);
			date.setTypeface(AddOns.getTypeFace(FavouriteList.this, AddOns.NORMAL));
			date.setText(items.get(position).getDate());
			
			// The listener is set on every bind so that it captures this call's position.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(FavouriteList.this, RecipeViewer.class);
					// The offline viewer gets the favourite's recipe id under "RecipeId", and
					// FLAG_ACTIVITY_CLEAR_TOP is added to the intent.
					intent.putExtra("online", false);
					intent.putExtra("RecipeId", items.get(position).getRecipeId());
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			});
			
			TextView delete = (TextView) convertView.findViewById(R.id.delete_button);
			delete.setTypeface(AddOns.getTypeFace(FavouriteList.this, AddOns.BOLD));
			delete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(FavouriteList.this);
					builder.setTitle(getString(R.string.favs_delete_title));
					// The dialog cannot be cancelled, so it closes only through its yes or no
					// buttons, and only yes deletes.
					builder.setMessage(R.string.favs_delete_message).setCancelable(false).setPositiveButton(R.string.option_yes, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                deleteItem(position);
				           }
				       }).setNegativeButton(R.string.option_no, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
				           }
				       });
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				}
			});
			
			return convertView;
		}

		public FavsAdapter(Context context, int textViewResourceId,	List<Favourite> objects) {
			super(context, textViewResourceId, objects);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		private void deleteItem(int position) {
			FavouriteTable.getInstance();
			// fullDelete receives the activity as context; the removals that follow use the same
			// index on both lists to keep them aligned.
			items.get(position).fullDelete(FavouriteList.this);
			items.remove(position);
			recipes.remove(position);
			// prepareView attaches a new adapter over the shortened items list, so the list
			// reflects the deletion.
			prepareView();
		}

	}
}
