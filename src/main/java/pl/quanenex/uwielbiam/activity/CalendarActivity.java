/*
 * Shows one month as a seven-column grid of day cells and lets the user move between months, open
 * a day, or pick a date. The MonthDisplayHelper field holds the shown year and month. init
 * rebuilds the shared days list from it and from the recipe and event tables, and the inner
 * adapter draws each cell from that list. Clicks read the same list by position, so cell positions
 * and list indexes must stay in step. The "mode" intent extra decides whether a tap returns a date
 * to the caller or opens a day screen.
 */
package pl.quanenex.uwielbiam.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.MonthDisplayHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import pl.renvivo.android.model.DatabaseRow;
import pl.quanenex.uwielbiam.R;
import pl.quanenex.uwielbiam.common.AddOns;
import pl.quanenex.uwielbiam.common.Menu;
import pl.quanenex.uwielbiam.model.DayMealTable;
import pl.quanenex.uwielbiam.model.DaysRecipesTable;
import pl.quanenex.uwielbiam.model.EventTable;

public class CalendarActivity extends UwielbiamActivity{
	/**
	 * Value of the "mode" extra for browsing; it is also the default when the extra is absent.
	 */
	public static final int MODE_VIEW = 0;
	/**
	 * Picker mode: tapping a day finishes with a date string as the result instead of opening a
	 * screen.
	 */
	public static final int MODE_PICKER = 1;
	GridView calendar;
	View left;
	View right;
	TextView monthHeader;
	Resources res;
	MonthDisplayHelper mHelper;
	CalendarAdapter adapter;
	/**
	 * One entry per grid cell in display order, rebuilt by init and read by both the adapter and
	 * the click listener.
	 */
	List<Day> days;
	DaysRecipesTable drt;
	EventTable et;
	/**
	 * Set once in onCreate and used only to mark today; later resumes do not refresh it.
	 */
	private Calendar mRightNow = null;
	private int mode;
	
	public CalendarActivity() {
		mRightNow = null;
		drt = DaysRecipesTable.getInstance();
		et = EventTable.getInstance();
		days = new ArrayList<Day>();
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.calendar);
		super.onCreate(savedInstanceState);

		// Mode is read before the menu is set up because it chooses between the main-page and the
		// sub-page menu.
		mode = getIntent().getIntExtra("mode", MODE_VIEW);
		if (mode == MODE_VIEW)
			Menu.init(this, Menu.CALENDAR, Menu.MAIN_PAGE);
		else
			Menu.init(this, Menu.MAIN, Menu.SUB_PAGE);
		
		res = getResources();
		mRightNow = Calendar.getInstance();
		// Each grid row runs Monday to Sunday.
		mHelper = new MonthDisplayHelper(
				mRightNow.get(Calendar.YEAR),
				mRightNow.get(Calendar.MONTH),
				Calendar.MONDAY
		);

		monthHeader = (TextView) findViewById(R.id.calendar_month);
		monthHeader.setTypeface(AddOns.getTypeFace(this, AddOns.BOLD));
		calendar = (GridView) findViewById(R.id.calendar_grid);
		left = findViewById(R.id.left);
		right = findViewById(R.id.right);
		
		left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				prevMonth();
			}
		});
		right.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				nextMonth();
			}
		});
		
		adapter = new CalendarAdapter(this);
		calendar.setAdapter(adapter);
		calendar.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position indexes days directly because getCount returns days.size().
				Day day = days.get(position);
				
				// Taps on leading or trailing days of neighbouring months are ignored.
				if (day.mode != Day.DAY_OTHER_MONTH)
				{
					if (mode == MODE_PICKER)
						addRecipeToDay(position);
					else if (mode == MODE_VIEW)
					{
						// Day meals do not make a cell DAY_EVENT in init, so they are checked
						// separately here; a day with neither opens the add-event screen instead.
						if (day.mode == Day.DAY_EVENT || hasDayMeal(day.number))
							displayDay(day.number);
						else
							addEventToDay(day.number);
					}
				}
			}
		});
		
		
		// Needs every view and the adapter assigned above, since init writes the header and
		// notifies the adapter. onResume calls init again right after, so the first start builds
		// the grid twice.
		init();
	}
	
	@Override
	protected String getPageId() {
		return "dxgseHRg";
	}
	
	/**
	 * Looks up a DayMealTable row for the shown month and the given day number; any match counts.
	 */
	protected boolean hasDayMeal(int number) {
		DayMealTable dmt = DayMealTable.getInstance();
		DatabaseRow row = dmt.findOne("date = ?", new String[] { AddOns.makeDateString(mHelper, number) }, null);
		
		if (row != null)
			return true;
		else 
			return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		init();
	}
	
	protected void displayDay(int number) {
		Intent i = new Intent(this, CalendarDay.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Passes year, zero-based month and day as an int array, the shape CalendarDay reads back.
		i.putExtra("date", new int[] { mHelper.getYear(), mHelper.getMonth(), number });
		startActivity(i);
	}

	protected void addEventToDay(int number) {
		Intent i = new Intent(this, CalendarEvent.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("mode", CalendarEvent.MODE_FIRST);
		i.putExtra("date", new int[] { mHelper.getYear(), mHelper.getMonth(), number });
		// No-history keeps the add-event screen off the back stack once it is left.
		i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(i);
	}

	protected void addRecipeToDay(int position) {
		Intent i = new Intent();
		// The result carries the formatted date string, not the int array the other screens get.
		i.putExtra("date", AddOns.makeDateString(mHelper, days.get(position).number));
		setResult(RESULT_OK, i);
		finish();
	}

	protected void nextMonth() {
		mHelper.nextMonth();
		init();
	}

	protected void prevMonth() {
		mHelper.previousMonth();
		init();		
	}

	/**
	 * Rebuilds days from scratch for the month held by mHelper and redraws the grid.
	 */
	private void init() {
		days.clear();
		
		String month = getResources().getStringArray(R.array.months)[mHelper.getMonth()] + " " + mHelper.getYear();
		monthHeader.setText(month);
		int today = mRightNow.get(Calendar.DAY_OF_MONTH);

		// Only the 6x7 shape is used, as the row bound; cells go into days, never into this array.
		Day[][] tmp = new Day[6][7];
		
		for (int i=0; i<tmp.length; i++)
		{
			int n[] = mHelper.getDigitsForRow(i);
			
			// The sixth row is dropped when its first cell already belongs to the next month, so
			// the grid has 35 or 42 cells; the fifth row is always kept.
			if (i == tmp.length-1 && !mHelper.isWithinCurrentMonth(i, 0))
				break;
			
			for (int d=0; d<n.length; d++)
			{
				if (mHelper.isWithinCurrentMonth(i, d))
				{
					String date = AddOns.makeDateString(mHelper, n[d]);
					// Two queries per in-month day, so a 31-day month makes 62 lookups each time
					// init runs.
					DatabaseRow[] dayRecipe = drt.find("date = ?", new String[] {date}, null);
					DatabaseRow[] dayEvent = et.find("date = ?", new String[] {date}, null);

					if ((dayRecipe != null && dayRecipe.length > 0) || (dayEvent != null && dayEvent.length > 0))
					{
						// The day number alone is not enough; month and year must also match
						// today's, or the same number in other months would be highlighted.
						if (n[d] == today && mHelper.getMonth() == mRightNow.get(Calendar.MONTH) && mHelper.getYear() == mRightNow.get(Calendar.YEAR))
							days.add(new Day(n[d], Day.DAY_EVENT, true));
						else
							days.add(new Day(n[d], Day.DAY_EVENT, false));
					}
					else
					{
						if (n[d] == today && mHelper.getMonth() == mRightNow.get(Calendar.MONTH) && mHelper.getYear() == mRightNow.get(Calendar.YEAR))
							days.add(new Day(n[d], Day.DAY_NORMAL, true));
						else
							days.add(new Day(n[d], Day.DAY_NORMAL, false));
					}
				}
				else
					days.add(new Day(n[d], Day.DAY_OTHER_MONTH, false));
			}
		}
		
		adapter.notifyDataSetChanged();
	}
	
	private class CalendarAdapter extends BaseAdapter
	{
		LayoutInflater inflater;
		
		public CalendarAdapter(Context context) 
		{
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return days.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			// Day numbers repeat between current and neighbouring-month cells, so these ids are
			// not unique across the grid.
			return days.get(position).number;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null)
				convertView = inflater.inflate(R.layout.calendar_cell, parent, false);
			
			// Cells are square, one seventh of the grid's width.
			int width = parent.getWidth()/7;
			// Reads the shadow view's measured height from the activity layout; before layout it
			// is zero, which gives plain square cells.
			int shadowHeight = findViewById(R.id.shadow).getHeight();
			RelativeLayout.LayoutParams params;
			
			// first and last rows are taller to make room for the shadow
			if (position < 7)
			{
				// Positions 0 to 6 are the first row; top padding keeps the extra shadow height
				// empty above the number.
				params = new RelativeLayout.LayoutParams(width, width+shadowHeight);
				convertView.setPadding(0, shadowHeight, 0, 0);
			}
			else if (position >= getCount()-7)
			{
				// The last seven positions form the bottom row, padded at the bottom instead; with
				// 35 cells that is positions 28 to 34.
				params = new RelativeLayout.LayoutParams(width, width+shadowHeight);
				convertView.setPadding(0, 0, 0, shadowHeight);
			}
			else
			{
				params = new RelativeLayout.LayoutParams(width, width);
				convertView.setPadding(0, 0, 0, 0);
			}
			
			convertView.setLayoutParams(new GridView.LayoutParams(params));
			
			Day day = days.get(position);
			
			TextView number = (TextView) convertView.findViewById(R.id.day_number);
			number.setText(""+day.number);
			
			switch (day.mode)
			{
				case Day.DAY_NORMAL:
					number.setBackgroundResource(R.drawable.this_month_cell);
					number.setTextColor(res.getColor(R.color.white));
					break;
				case Day.DAY_OTHER_MONTH:
					number.setBackgroundResource(R.drawable.other_month_cell);
					number.setTextColor(res.getColor(R.color.black_overlay));
					break;
				case Day.DAY_EVENT:
					number.setBackgroundResource(R.drawable.event_day_cell);
					number.setTextColor(res.getColor(R.color.white));
					break;
			}
			
			// Applied after the mode switch so the today style overrides normal or event styling.
			if (day.today)
			{
				number.setBackgroundResource(R.drawable.today_cell);
				number.setTextColor(res.getColor(R.color.white));
			}
			
			return convertView;
		}
	}
	
	/**
	 * Display data for one grid cell: its day number, which style it gets, and whether it is
	 * today.
	 */
	private class Day
	{
		public static final int DAY_NORMAL = 0;
		public static final int DAY_OTHER_MONTH = 1;
		public static final int DAY_EVENT = 2;
		
		public int number;
		public int mode;
		public boolean today;
		
		public Day(int number, int mode, boolean today)
		{
			this.number = number;
			this.mode = mode;
			this.today = today;
		}
	}
}
