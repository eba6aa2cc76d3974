/*
 * Shows the stored shopping list items and lets the user toggle, edit, add and clear checked
 * items, or hand the item names to an external list app. The items list is the same instance the
 * adapter displays, so every reload clears and refills it in place, followed by
 * notifyDataSetChanged. Adding and editing go through CustomProduct with REQUEST_CUSTOM_PRODUCT,
 * and a successful result triggers a reload. Toggling an item saves it immediately, while clearing
 * deletes checked rows in the table before reloading.
 */
package pl.quanenex.uwielbiam.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import pl.renvivo.android.model.DatabaseRow;
import pl.quanenex.uwielbiam.R;
import pl.quanenex.uwielbiam.common.AddOns;
import pl.quanenex.uwielbiam.common.ListonicList;
import pl.quanenex.uwielbiam.common.Menu;
import pl.quanenex.uwielbiam.model.ShoppingListItem;
import pl.quanenex.uwielbiam.model.ShoppingListItemTable;

public class ShoppingList extends UwielbiamActivity {
	/**
	 * The request code for both new and edit CustomProduct launches. onActivityResult reloads only
	 * when this code returns with RESULT_OK.
	 */
	public static final int REQUEST_CUSTOM_PRODUCT = 123;
	
	/**
	 * Passed by reference to the adapter, which keeps displaying this exact list, so it is
	 * refilled rather than replaced.
	 */
	private List<ShoppingListItem> items = new ArrayList<ShoppingListItem>();
	ShoppingListAdapter adapter;
	ListView lv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.shopping_list);
		super.onCreate(savedInstanceState);
		Menu.init(this, Menu.SHOPPING, Menu.MAIN_PAGE);
		prepareData();
		prepareListView();
		setButtons();
	}

	@Override
	protected String getPageId() {
		return "84eHES8R";
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled add or edit leaves the displayed list unchanged.
		if (requestCode == REQUEST_CUSTOM_PRODUCT && resultCode == RESULT_OK) {
			items.clear();
			prepareData();
			adapter.notifyDataSetChanged();
		}
		// result of the Listonic list creation request
		if (requestCode == RecipeViewer.SAVE_LIST_IN_LISTONIC_REQUEST) {
			// Any result other than RESULT_OK, including a cancel, shows the error toast.
			if (resultCode == RESULT_OK) {
				Toast.makeText(this, R.string.listonic_save_ok, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, R.string.listonic_save_error, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void setButtons() {
		View clearButton = findViewById(R.id.clear_button);
		((TextView) findViewById(R.id.clear_button_text)).setTypeface(AddOns.getTypeFace(this, Typeface.BOLD));
		clearButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				ShoppingListItemTable table = ShoppingListItemTable.getInstance();
				// Removes every row whose checked column is not "0", meaning all checked items. It
				// then reloads from the table so the list matches what remains.
				table.delete("checked <> ?", new String[] { "0" });
				prepareData();
				adapter.notifyDataSetChanged();
			}
		});
		View addButton = findViewById(R.id.add_button);
		((TextView) findViewById(R.id.add_button_text)).setTypeface(AddOns.getTypeFace(this, Typeface.BOLD));
		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent(ShoppingList.this, CustomProduct.class);
				intent.putExtra("mode", CustomProduct.MODE_NEW);
				// Started for a result so that saving the new product triggers a reload in
				// onActivityResult.
				startActivityForResult(intent, REQUEST_CUSTOM_PRODUCT);
			}
		});
		View listonicButton = findViewById(R.id.add_listonic_button);
		((TextView) findViewById(R.id.add_listonic_text)).setTypeface(AddOns.getTypeFace(this, Typeface.BOLD));
		listonicButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendToListonic();
			}
		});
		
	}

	private void prepareListView() {
		lv = (ListView) findViewById(R.id.shopping_list_view);
		adapter = new ShoppingListAdapter(this, R.layout.ingredient_list_item, items);
		// This only affects changes made through the adapter's own methods. items is edited
		// directly, so callers still call notifyDataSetChanged themselves.
		adapter.setNotifyOnChange(true);
		lv.setAdapter(adapter);
	}

	private void prepareData() {
		// Clearing first keeps repeated calls from duplicating rows.
		items.clear();
		ShoppingListItemTable table = ShoppingListItemTable.getInstance();
		DatabaseRow[] rows = table.findAll();
		for (DatabaseRow r : rows) {
			items.add((ShoppingListItem) r);
		}
	}
	
	private class ShoppingListAdapter extends ArrayAdapter<ShoppingListItem> {

		LayoutInflater inflater;

		public ShoppingListAdapter(Context context, int textViewResourceId, List<ShoppingListItem> objects) {
			super(context, textViewResourceId, objects);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(final int position, View v, ViewGroup parent) {
			// Recycled rows keep their old state, so every field, the logo visibility and all
			// listeners are set again on each bind.
			if (v == null) {
				v = inflater.inflate(R.layout.ingredient_list_item, parent, false);
			}
			final ImageView checked = (ImageView) v.findViewById(R.id.checkbox);
			checked.setSelected(items.get(position).isChecked());
			TextView name = (TextView) v.findViewById(R.id.ingredient_name);
			name.setTypeface(AddOns.getTypeFace(ShoppingList.this, Typeface.NORMAL));
			name.setText(items.get(position).getName());
			ImageView logo = (ImageView) v.findViewById(R.id.logo);
			// A product id that is null or the literal string "null" means no linked product, so
			// the logo is hidden.
			if (items.get(position).getProductId() != null && !items.get(position).getProductId().equals("null")) {
				logo.setVisibility(View.VISIBLE);
				logo.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent i = new Intent(ShoppingList.this, Products.class);
						i.putExtra("mode", Products.MODE_SINGLE);
						i.putExtra("id", items.get(position).getProductId());
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
					}
				});
			} else {
				logo.setVisibility(View.GONE);
			}
			// The pattern "0.00" with minimum fraction digits set to 0 prints up to two decimals
			// and drops trailing zeros: 2.0 shows "2", 2.5 shows "2.5" and 0.333 shows "0.33".
			DecimalFormat df2 = new DecimalFormat("0.00");
			df2.setMinimumFractionDigits(0);
			TextView quant = (TextView) v.findViewById(R.id.quantity);
			quant.setTypeface(AddOns.getTypeFace(ShoppingList.this, Typeface.NORMAL));
			quant.setText(df2.format(items.get(position).getQuantity()) + " " + items.get(position).getUnitSymbol());
			v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Flips the checked flag, writes it to the table immediately, and updates only
					// this row's checkbox without rebinding the list.
					items.get(position).setChecked(!items.get(position).isChecked());
					items.get(position).save();
					checked.setSelected(items.get(position).isChecked());
				}
			});
			
			v.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					Intent intent = new Intent(ShoppingList.this, CustomProduct.class);
					intent.putExtra("mode", CustomProduct.MODE_EDIT);
					// Passes the item's database id, unlike the logo click, which passes the
					// linked product id.
					intent.putExtra("id", items.get(position).getId());
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityForResult(intent, REQUEST_CUSTOM_PRODUCT);
					return true;
				}
			});
			return v;
		}

	}
	
	private void sendToListonic() {
		// Sends names only; quantities and units are left out, and checked items are included.
		Vector<String> v = new Vector<String>();
		for (ShoppingListItem sli : items) {
			v.add(sli.getName());
		}
		ListonicList ll = new ListonicList(getString(R.string.listonic_list_name), v);
		// The whole list travels as one serialized string extra on an implicit intent action.
		Intent i = new Intent("com.l.CREATE");
		i.putExtra("com.l.sharedlist", ll.serializeToString());
		try {
			// This request code must match the check in onActivityResult. With no app
			// handling the action, this throws and the install prompt below is shown.
			startActivityForResult(i, RecipeViewer.SAVE_LIST_IN_LISTONIC_REQUEST);
		} catch (Exception e) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.listonic_not_found))
			       .setCancelable(false)
			       .setPositiveButton(getString(R.string.listonic_install_prompt), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Opens the store details page for package com.l through a market: URI.
						Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=com.l"));
		            	startActivity(goToMarket);
					}
			}).setNegativeButton("Anuluj", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
		           }
		       });
			final AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
}
