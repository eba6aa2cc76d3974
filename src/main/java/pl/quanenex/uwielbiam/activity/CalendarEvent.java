/*
 * Lets the user describe a calendar event and pick its category for the date given in the "date"
 * extra, then acts according to the "mode" extra. In add mode it hands the description and
 * category back to the caller, in first mode it saves a new Event and opens CalendarDay, and in
 * view mode it updates the Event loaded by prepareData. onCreate must load the event and the
 * category ids before viewInit, since viewInit fills the form from them. The category field holds
 * the chosen category; the pager listener sets it, and the arrow and save buttons read it.
 */
package pl.quanenex.uwielbiam.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.MonthDisplayHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import pl.quanenex.uwielbiam.R;
import pl.quanenex.uwielbiam.common.AddOns;
import pl.quanenex.uwielbiam.common.Menu;
import pl.quanenex.uwielbiam.model.Event;
import pl.quanenex.uwielbiam.model.EventTable;

public class CalendarEvent extends UwielbiamActivity {

	/**
	 * Values of the "mode" extra; a missing extra means MODE_ADD, and any value other than
	 * MODE_ADD or MODE_FIRST takes the update path in the save handler.
	 */
	public static final int MODE_ADD = 0;
	public static final int MODE_VIEW = 1;
	public static final int MODE_FIRST = 2;
	
	/**
	 * category is an index into categories and always equals the pager's selected page; it starts
	 * at 0 to match the first page.
	 */
	int year, month, day, category, mode;
	TextView dateTitle;
	View left, right;
	ViewPager vp;
	EditText description;
	String[] categories;
	Event event;
	CategoryAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.calendar_event);
		super.onCreate(savedInstanceState);
		Menu.init(this, Menu.CALENDAR, Menu.SUB_PAGE);
		mode = getIntent().getIntExtra("mode", MODE_ADD);
		// Only view mode loads an Event, so in the other modes event stays null and viewInit
		// leaves the description empty.
		if (mode == MODE_VIEW) prepareData();
		// Must run before viewInit, because the adapter's page count and the right arrow's bound
		// both read categories.length.
		categories = getResources().getStringArray(R.array.event_category_ids);
		dateInit();
		viewInit();
	}

	private void prepareData() {
		// A missing id extra falls back to 0; the id is passed to findOne as a string selection
		// argument.
		int id = getIntent().getIntExtra("eventId", 0);
		event = (Event) EventTable.getInstance().findOne("id = ?", new String[] { "" + id }, null);
	}

	private void viewInit() {
		description = (EditText) findViewById(R.id.event_description);
		if (event != null) description.setText(event.getName());
		
		left = findViewById(R.id.left);
		right = findViewById(R.id.right);
		
		// The pager opens on page 0, so the left arrow starts in the selected (at-end) state that
		// onPageSelected would give it.
		left.setSelected(true);
		
		left.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// vp is assigned only further down, which works because a click can only arrive
				// after viewInit has returned.
				if (category > 0) vp.setCurrentItem(category - 1, true);
			}
		});
		
		right.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				// With 5 categories the right arrow moves the pager only while category is below
				// 4.
				if (category < categories.length - 1) vp.setCurrentItem(category + 1, true);
			}
		});
				
		vp = (ViewPager) findViewById(R.id.category_select);
		adapter = new CategoryAdapter(this);
		vp.setAdapter(adapter);
		
		vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			@Override
			public void onPageSelected(int position) {
				category = position;
				// Each arrow is selected only at its own end, e.g. with 3 categories position 2
				// selects right and clears left.
				left.setSelected(position == 0);
				right.setSelected(position == categories.length - 1);
			}		
		});
		
		// The listener is registered first, so moving to the stored category also updates category
		// and the arrows.
		if (event != null) vp.setCurrentItem(event.getCategory(), true);
		
		View addButton = findViewById(R.id.add);
		TextView addButtonText = (TextView) findViewById(R.id.add_button);
		addButtonText.setTypeface(AddOns.getTypeFace(this, AddOns.BOLD));
		
		if (mode == MODE_VIEW) addButtonText.setText(getString(R.string.save_event));
		
		addButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				String eventDesc = description.getText().toString();
				// Add mode stores nothing itself; the caller receives the description and the
				// category index through the result intent.
				if (mode == MODE_ADD) {
					if (eventDesc == null || eventDesc.equals("")) {
						Toast.makeText(CalendarEvent.this, R.string.incorrect_event_data, Toast.LENGTH_SHORT).show();
					} else {		
						Intent intent = new Intent();
						intent.putExtra("description", eventDesc);
						intent.putExtra("category", category);
						setResult(RESULT_OK, intent);
						finish();
					}
				} else if (mode == MODE_FIRST) {
					if (eventDesc == null || eventDesc.equals("")) {
						Toast.makeText(CalendarEvent.this, R.string.incorrect_event_data, Toast.LENGTH_SHORT).show();
					} else {		
						event = new Event();
						// The date string is built from a MonthDisplayHelper for year and month
						// plus the day read in dateInit.
						event.setDate(AddOns.makeDateString(new MonthDisplayHelper(year, month), day));
						event.setName(eventDesc);
						event.setCategory(category);
						event.save();
						Intent intent = new Intent(CalendarEvent.this, CalendarDay.class);
						// The date goes on in the same three-int form that dateInit reads.
						intent.putExtra("date", new int[] { year, month, day });
						setResult(RESULT_OK, intent);
						startActivity(intent);
					}
				} else {
					// Update path: the existing Event keeps its date and gets the new name and
					// category.
					if (eventDesc.equals("")) {
						Toast.makeText(CalendarEvent.this, R.string.incorrect_event_data, Toast.LENGTH_SHORT).show();
					} else {
						event.setName(eventDesc);
						event.setCategory(category);
						event.save();
						Intent intent = new Intent();
						setResult(RESULT_OK, intent);
						finish();
					}
				}
			}
		});
	}

	private void dateInit() {
		// The extra must hold at least year, month and day in that order; month indexes the months
		// array, so it must lie within that array's range.
		int date[] = getIntent().getIntArrayExtra("date");
		year = date[0];
		month = date[1];
		day = date[2];
		String[] months = getResources().getStringArray(R.array.months);
		dateTitle = (TextView) findViewById(R.id.date);
		dateTitle.setText(day + " " + months[month] + " " + year);
	}
	
	/**
	 * One page per category id, each built from event_category_item with an icon and a name looked
	 * up by that id.
	 */
	private class CategoryAdapter extends PagerAdapter {

		LayoutInflater inflater;
		
		public CategoryAdapter(Context context) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return categories.length;
		}
		
		@Override
		public Object instantiateItem(View view, int position) {
			View newView = inflater.inflate(R.layout.event_category_item, (ViewPager) view, false);

			// category ids double as string and drawable resource names
			String identifier = categories[position];
			int nameId = getResources().getIdentifier(identifier, "string", getPackageName());
			int drawableId = getResources().getIdentifier(identifier, "drawable", getPackageName());
			
			ImageView icon = (ImageView) newView.findViewById(R.id.category_thumbnail);
			icon.setImageDrawable(getResources().getDrawable(drawableId));
			TextView tv = (TextView) newView.findViewById(R.id.category_name);
			tv.setTypeface(AddOns.getTypeFace(CalendarEvent.this, AddOns.BOLD));
			tv.setText(nameId);

			((ViewPager) view).addView(newView);
			return newView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are the inflated views themselves, so the pager matches them by identity.
			return view == object;
		}
		
		@Override
		public void destroyItem(View view, int position, Object object) {
			((ViewPager) view).removeView((View) object);
		}
		
	}
}
