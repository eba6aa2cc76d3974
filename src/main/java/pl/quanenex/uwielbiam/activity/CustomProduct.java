/*
 * Form for adding a custom product to the shopping list or editing an existing one, with a name, a
 * numeric quantity and a unit picked from a swipeable pager. In edit mode the item named by the
 * "id" extra fills the fields, and setUnit moves the pager to its unit, appending that unit when
 * it is missing from the resource list. The unit and currentPosition fields follow the selected
 * page and are read by the arrows and the save button. On save the quantity is parsed and checked
 * by isDataCorrect, then addToList merges or creates a row, or editItem overwrites the loaded one,
 * and the activity finishes with RESULT_OK.
 */
package pl.quanenex.uwielbiam.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;

import pl.quanenex.uwielbiam.R;
import pl.quanenex.uwielbiam.common.AddOns;
import pl.quanenex.uwielbiam.common.Menu;
import pl.quanenex.uwielbiam.model.ShoppingListItem;
import pl.quanenex.uwielbiam.model.ShoppingListItemTable;

public class CustomProduct extends UwielbiamActivity {

	ViewPager vp;
	/**
	 * currentPosition and unit follow the pager's selected page; unit starts as the first resource
	 * unit, matching page 0.
	 */
	int currentPosition = 0;
	String[] units;
	String unit;
	ShoppingListItem sli;
	int id, mode;
	
	public static final int MODE_NEW = 0;
	public static final int MODE_EDIT = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.custom_product);
		super.onCreate(savedInstanceState);
		Menu.init(this, Menu.SHOPPING, Menu.SUB_PAGE);
		units = getResources().getStringArray(R.array.custom_units);
		mode = getIntent().getIntExtra("mode", MODE_NEW);
		if (mode == MODE_EDIT) {
			id = getIntent().getIntExtra("id", 0);
			sli = (ShoppingListItem) ShoppingListItemTable.getInstance().findOne("id = ?", new String[] { "" + id }, null);
		}
		unit = getResources().getStringArray(R.array.custom_units)[0];
		TextView title = (TextView) findViewById(R.id.main_title);
		title.setTypeface(AddOns.getTypeFace(this, AddOns.BOLD));
		TextView nameLabel = (TextView) findViewById(R.id.custom_product_name);
		TextView quantLabel = (TextView) findViewById(R.id.custom_product_quant);
		nameLabel.setTypeface(AddOns.getTypeFace(this, AddOns.BOLD));
		quantLabel.setTypeface(AddOns.getTypeFace(this, AddOns.BOLD));
		final EditText name = (EditText) findViewById(R.id.custom_product_name_text);
		if (mode == MODE_EDIT) name.setText(sli.getName());
		final EditText quant = (EditText) findViewById(R.id.custom_product_quant_text);
		// The float is shown through string concatenation, so a quantity of 2 appears as "2.0".
		if (mode == MODE_EDIT) quant.setText("" + sli.getQuantity());
		final View left = findViewById(R.id.unit_select_left);
		final View right = findViewById(R.id.unit_select_right);
		left.setSelected(true);
		vp = (ViewPager) findViewById(R.id.unit_select);
		
		final UnitPagerAdapter adapter = new UnitPagerAdapter();
		vp.setAdapter(adapter);
		
		vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			@Override
			public void onPageSelected(int position) {
				unit = units[position];
				currentPosition = position;
				if (position == 0) left.setSelected(true);
				if (position == adapter.getCount() - 1) right.setSelected(true);
			}
			
		});
		
		left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// On page 0 the pager stays put, but the right arrow is still deselected.
				if (currentPosition > 0) vp.setCurrentItem(currentPosition - 1, true);
				right.setSelected(false);
			}
		});
		
		right.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (currentPosition < adapter.getCount() - 1) vp.setCurrentItem(currentPosition + 1, true);
				left.setSelected(false);
			}
		});
		
		// Runs after the adapter is set, because setUnit may grow units and must move the pager
		// over the enlarged list.
		if (mode == MODE_EDIT) setUnit();
		
		View addButton = findViewById(R.id.add_button);
		addButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String ingName = name.getText().toString();
				// When parsing fails, e.g. on empty text or "abc", quantity stays 0 and
				// isDataCorrect rejects it, so the toast is shown.
				Float quantity = (float) 0;
				try {
					quantity = Float.parseFloat(quant.getText().toString());
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
				if (isDataCorrect(ingName, quantity)) {
					if (mode == MODE_NEW) addToList(ingName, quantity);
					else if (mode == MODE_EDIT) editItem(ingName, quantity);
					Intent returnIntent = new Intent();
					setResult(RESULT_OK, returnIntent);
					finish();
				} else {
					Toast.makeText(CustomProduct.this, R.string.product_info_incorrect, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private void setUnit() {
		boolean found = false;
		int position = -1;
		// The loop does not stop at a match, so if a symbol occurs twice the last index wins.
		for (int i=0; i<units.length; i++) {
			if (units[i].equals(sli.getUnitSymbol())) {
				found = true;
				position = i;
			}
		}
		if (found) {
			vp.setCurrentItem(position);
			currentPosition = position;
		} else {
			// An unknown symbol gets its own page at the end, e.g. 4 units become 5 with the
			// stored symbol at index 4; notifyDataSetChanged lets getCount report the new length
			// before setCurrentItem.
			units = Arrays.copyOf(units, units.length + 1);
			units[units.length - 1] = sli.getUnitSymbol();
			vp.getAdapter().notifyDataSetChanged();
			vp.setCurrentItem(units.length - 1);
			currentPosition = units.length - 1;
		}
	}

	private class UnitPagerAdapter extends PagerAdapter {
		
		@Override
		public int getCount() {
			return units.length;
		}

		@Override
		public Object instantiateItem(View view, int position) {
			TextView newView = new TextView(CustomProduct.this);
			newView.setText(units[position]);
			newView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			newView.setGravity(Gravity.CENTER);
			newView.setTextColor(getResources().getColor(R.color.white));
			((ViewPager) view).addView(newView);
			return newView;
		}

		@Override
		public void destroyItem(View view, int position, Object object) {
			((ViewPager) view).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
	
	protected boolean isDataCorrect(String ingName, Float quantity) {
		// Rejects an empty name or a zero quantity; any other parsed value, negatives included,
		// passes.
		return !(ingName.equals("") || quantity == 0);
	}

	protected void addToList(String ingName, Float quantity) {
		ShoppingListItemTable table = ShoppingListItemTable.getInstance();
		// A row with exactly the same name and unit absorbs the quantity, e.g. 2 plus 1.5 gives
		// 3.5; otherwise a new unchecked row is created.
		ShoppingListItem sli = (ShoppingListItem) table.findOne("name = ? and unit_symbol = ?", new String[] { ingName, unit }, null);
		if (sli != null) {
			sli.setQuantity(sli.getQuantity() + quantity);
			sli.save();
		} else {
			ShoppingListItem newItem = (ShoppingListItem) table.doMakeRow();
			newItem.setName(ingName);
			newItem.setQuantity(quantity);
			newItem.setUnitSymbol(unit);
			newItem.setChecked(false);
			newItem.save();
		}
	}
	
	/**
	 * Overwrites all three fields of the loaded item, taking the unit from the pager's current
	 * selection.
	 */
	private void editItem(String ingName, Float quantity) {
		sli.setName(ingName);
		sli.setQuantity(quantity);
		sli.setUnitSymbol(unit);
		sli.save();
	}
}
