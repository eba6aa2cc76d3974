/*
 * Shows a recipe's ingredients with a portion counter that rescales their quantities, and sends
 * ticked ingredients either to a local shopping-list table or to an external list app.
 * onCreateView resets every ingredient in the activity's shared ingredients list, then wires the
 * counter and buttons and an adapter that draws that same list. Tapping a row flips the
 * ingredient's selected flag, and the shopping button and sendToListonic later read only those
 * flags. Each plus or minus tap calls calculateQuantities and then notifies the adapter, so the
 * rows show the new numbers.
 */
package pl.quanenex.uwielbiam.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Vector;

import pl.quanenex.uwielbiam.R;
import pl.quanenex.uwielbiam.activity.Products;
import pl.quanenex.uwielbiam.activity.RecipeViewer;
import pl.quanenex.uwielbiam.common.AddOns;
import pl.quanenex.uwielbiam.common.ListonicList;
import pl.quanenex.uwielbiam.model.ShoppingListItem;
import pl.quanenex.uwielbiam.model.ShoppingListItemTable;
import pl.quanenex.uwielbiam.model.UserIngredient;

public class RecipeIngredients extends Fragment {

	RecipeViewer activity;
	ListView lv;
	TextView portionView;
	ImageView plus, minus;
	/**
	 * Current counter value, kept between 1 and MAX_PORTION by the two click handlers.
	 */
	int portion;
	IngredientAdapter adapter;

	/**
	 * Upper bound for the counter; reaching it marks the plus arrow selected.
	 */
	static final int MAX_PORTION = 100;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View newView = inflater.inflate(R.layout.recipe_ingredients, container,
				false);
		this.activity = (RecipeViewer) getActivity();
		// Read before initializeView, which writes this value into the counter text.
		portion = activity.getRecipe().getPortion();
		// The counter starts at the recipe's portion, so quantities scaled by an earlier view
		// of this page go back to that portion too.
		for (UserIngredient ing : activity.ingredients)
			ing.resetPortionQuantity();

		initializeView(newView);
		setListView(newView);

		return newView;
	}

	private void setListView(View newView) {
		lv = (ListView) newView.findViewById(R.id.ingredient_list);
		adapter = new IngredientAdapter(this.activity,
				R.layout.ingredient_list_item, activity.ingredients);
		lv.setAdapter(adapter);

	}

	private void initializeView(View newView) {
		portionView = (TextView) newView.findViewById(R.id.portion);
		portionView.setTypeface(AddOns.getTypeFace(activity, AddOns.BOLD));
		portionView.setText(portion + "");
		minus = (ImageView) newView.findViewById(R.id.minus);
		plus = (ImageView) newView.findViewById(R.id.plus);
		minus.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Decrements only while above 1, so the counter never reaches 0; landing on 1
				// marks the minus arrow selected, and any value below 100 unmarks plus.
				if (portion > 1) {
					portion--;
					portionView.setText(portion + "");
					calculateQuantities();
					adapter.notifyDataSetChanged();
				}
				if (portion == 1)
					v.setSelected(true);
				if (portion != MAX_PORTION)
					plus.setSelected(false);
			}

		});
		plus.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Mirrors the minus handler: a tap at 99 gives 100, which marks the plus arrow
				// selected and blocks further increments.
				if (portion < MAX_PORTION) {
					portion++;
					portionView.setText(portion + "");
					calculateQuantities();
					adapter.notifyDataSetChanged();
				}
				if (portion == MAX_PORTION)
					v.setSelected(true);
				if (portion != 0)
					minus.setSelected(false);
			}

		});
		View shoppingButton = newView.findViewById(R.id.add_shopping);
		((TextView) shoppingButton.findViewById(R.id.add_shopping_text))
				.setTypeface(AddOns.getTypeFace(activity, AddOns.BOLD));
		shoppingButton.setOnClickListener(new OnClickListener() {
			// One table instance is fetched when the listener is built and reused by every click.
			ShoppingListItemTable table = ShoppingListItemTable.getInstance();

			public void onClick(View v) {
				// Only ticked ingredients are added, and the toast shows even when none are
				// ticked.
				for (UserIngredient ingredient : activity.ingredients) {
					if (ingredient.isSelected())
						addToList(ingredient);
				}
				Toast.makeText(activity, R.string.product_added,
						Toast.LENGTH_SHORT).show();
			}

			private void addToList(UserIngredient ingredient) {
				// Ingredients without an id (null or the text "null") are matched by name plus
				// unit symbol, others by ingredient id; a match is merged into the existing row
				// instead of adding a second one.
				if (ingredient.getIngredientId() == null
						|| ingredient.getIngredientId().equals("null")) {
					ShoppingListItem sli = (ShoppingListItem) table.findOne(
							"name = ? and unit_symbol = ?", new String[] {
									ingredient.getName(),
									ingredient.getUnitSymbol() }, null);
					insertRow(sli, ingredient);
				} else {
					ShoppingListItem sli = (ShoppingListItem) table.findOne(
							"ingredient_id = ?",
							new String[] { ingredient.getIngredientId() }, null);
					insertRow(sli, ingredient);
				}

			}

			// With no match, a new unchecked row gets the current scaled quantity; otherwise the
			// scaled quantity is added to the stored one, so a stored 200 plus a scaled 100 saves
			// 300, and tapping the button twice adds the amount twice.
			private void insertRow(ShoppingListItem sli, UserIngredient ingredient) {
				if (sli == null) {
					sli = (ShoppingListItem) this.table.doMakeRow();
					sli.setName(ingredient.getName());
					sli.setIngredientId(ingredient.getIngredientId());
					sli.setQuantity(ingredient.getPortionQuantity());
					sli.setUnitSymbol(ingredient.getUnitSymbol());
					sli.setProductId(ingredient.getProductId());
					sli.setChecked(false);
					sli.save();
				} else {
					sli.setQuantity(sli.getQuantity()
							+ ingredient.getPortionQuantity());
					sli.save();
				}
			}
		});
		View listonic = newView.findViewById(R.id.add_listonic);
		listonic.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				sendToListonic();
			}
		});
	}

	/**
	 * Scales each ingredient from the recipe's own portion count to the counter: a numeric
	 * quantity of 200 in a 4-portion recipe becomes 200 * 2 / 4 = 100 when the counter shows 2.
	 */
	protected void calculateQuantities() {
		for (UserIngredient ing : this.activity.ingredients) {
			ing.setPortionQuantity(ing.getNumericQuantity() * this.portion
					/ this.activity.getRecipe().getPortion());
		}

	}

	/**
	 * getView reads rows from activity.ingredients by position; this is the same list handed to
	 * the constructor in setListView.
	 */
	private class IngredientAdapter extends ArrayAdapter<UserIngredient> {

		LayoutInflater inflater;

		public IngredientAdapter(Context context, int textViewResourceId,
				List<UserIngredient> objects) {
			super(context, textViewResourceId, objects);
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final UserIngredient ingredient = activity.ingredients
					.get(position);
			if (convertView == null) {

				convertView = inflater.inflate(R.layout.ingredient_list_item,
						parent, false);
			}
			final ImageView checked = (ImageView) convertView
					.findViewById(R.id.checkbox);
			// Set on every bind because a recycled row may still show the tick of another
			// ingredient.
			checked.setSelected(ingredient.isSelected());

			TextView name = (TextView) convertView
					.findViewById(R.id.ingredient_name);
			name.setTypeface(AddOns.getTypeFace(activity, AddOns.BOLD));
			name.setText(ingredient.getName());

			ImageView logo = (ImageView) convertView.findViewById(R.id.logo);
			// The logo links to a single-product screen and is shown only when the product id is
			// neither null nor "null"; setting VISIBLE in the else branch restores recycled rows
			// that were hidden.
			if (ingredient.getProductId() == null
					|| ingredient.getProductId().equals("null"))
				logo.setVisibility(View.GONE);
			else {
				logo.setVisibility(View.VISIBLE);
				logo.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent i = new Intent(activity, Products.class);
						i.putExtra("mode", Products.MODE_SINGLE);
						i.putExtra("id", ingredient.getProductId());
						// If the product screen is already in the back stack, the activities above
						// it are cleared instead of a second copy being stacked.
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
					}
				});
			}

			TextView quant = (TextView) convertView
					.findViewById(R.id.quantity);
			quant.setTypeface(AddOns.getTypeFace(activity, AddOns.BOLD));
			// Shows the scaled portion quantity, so the text follows the counter.
			quant.setText(ingredient.getPortionQuantityString() + " "
					+ ingredient.getUnitSymbol());

			// Replaced on each bind so the tap acts on the ingredient now at this position; it
			// flips the flag in the shared list that both add buttons read.
			convertView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ingredient.setSelected(!ingredient.isSelected());
					checked.setSelected(ingredient.isSelected());

				}
			});

			return convertView;
		}
	}

	/**
	 * Sends only the names of ticked ingredients, without quantities or units, as a named list
	 * serialized into a "com.l.CREATE" intent started through the activity with its request code.
	 * If starting it throws, for example because no app handles the action, a non-cancellable
	 * dialog offers the app's store page or simply closes.
	 */
	private void sendToListonic() {
		Vector<String> toListonic = new Vector<String>();
		for (UserIngredient ui : this.activity.ingredients) {
			if (ui.isSelected())
				toListonic.add(ui.getName());
		}
		ListonicList ll = new ListonicList(getString(R.string.listonic_list_name), toListonic);
		Intent i = new Intent("com.l.CREATE");

		i.putExtra("com.l.sharedlist", ll.serializeToString());
		try {
			activity.startActivityForResult(i, RecipeViewer.SAVE_LIST_IN_LISTONIC_REQUEST);
		} catch (Exception e) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(getString(R.string.listonic_not_found))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.listonic_install_prompt),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									Intent goToMarket = new Intent(
											Intent.ACTION_VIEW)
											.setData(Uri
													.parse("market://details?id=com.l"));
									startActivity(goToMarket);
								}
							})
					.setNegativeButton("Anuluj",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							});
			AlertDialog dialog = builder.create();
			dialog.show();

		}

	}
}
