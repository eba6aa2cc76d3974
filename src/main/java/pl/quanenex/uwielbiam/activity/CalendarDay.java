/*
 * Shows a single date with its planned recipes, events and day meals, and lets the user step day
 * by day, open or delete items, and add events. The date arrives as a {year, zero-based month,
 * day} int array. The MonthDisplayHelper field keeps the year and month, and dayOfMonth keeps the
 * day. Each change goes through init, which clears the three containers, reloads the three shared
 * lists from their tables in prepareData, and then inflates one row per item. Replies from the
 * event screen come back through onActivityResult under two request codes.
 */
package pl.quanenex.uwielbiam.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.MonthDisplayHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pl.renvivo.android.model.DatabaseRow;
import pl.quanenex.uwielbiam.R;
import pl.quanenex.uwielbiam.common.AddOns;
import pl.quanenex.uwielbiam.common.Menu;
import pl.quanenex.uwielbiam.model.DayMeal;
import pl.quanenex.uwielbiam.model.DayMealTable;
import pl.quanenex.uwielbiam.model.DaysRecipes;
import pl.quanenex.uwielbiam.model.DaysRecipesTable;
import pl.quanenex.uwielbiam.model.Event;
import pl.quanenex.uwielbiam.model.EventTable;
import pl.quanenex.uwielbiam.model.Recipe;
import pl.quanenex.uwielbiam.model.RecipeTable;
import pl.quanenex.uwielbiam.view.LoadingImage;

public class CalendarDay extends UwielbiamActivity {
	MonthDisplayHelper mHelper;
	LinearLayout recipes;
	LinearLayout events;
	LinearLayout dayMeals;
	LayoutInflater inflater;
	List<Event> eventList;
	List<Recipe> recipeList;
	/**
	 * Recipes reached through DayMealTable rows, kept apart from recipeList so each can be deleted
	 * from its own table.
	 */
	List<Recipe> dayMealList;
	DaysRecipesTable drt;
	EventTable et;
	DayMealTable dmt;
	TextView monthHeader;
	View left;
	View right;
	/**
	 * Day within the month held by mHelper; nextDay and previousDay keep it between 1 and that
	 * month's length.
	 */
	int dayOfMonth;
	
	private static final int ADD_EVENT_REQUEST = 203;
	private static final int VIEW_EVENT_REQUEST = 207;
	
	/**
	 * Passed to deleteItem to pick which link table loses the row.
	 */
	private static final int RECIPE = 0;
	private static final int DAYMEAL = 1;
	
	public CalendarDay()
	{
		eventList = new ArrayList<Event>();
		recipeList = new ArrayList<Recipe>();
		dayMealList = new ArrayList<Recipe>();
		drt = DaysRecipesTable.getInstance();
		et = EventTable.getInstance();
		dmt = DayMealTable.getInstance();
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar_day);
        
        Menu.init(this, Menu.CALENDAR, Menu.SUB_PAGE);
        
        monthHeader = (TextView) findViewById(R.id.calendar_month);
		monthHeader.setTypeface(AddOns.getTypeFace(this, AddOns.BOLD));
		
		// Tworzenie kalendarza
		Intent i = getIntent();
		// The array order is year, zero-based month, day, matching the one CalendarActivity
		// builds.
		int date[] = i.getExtras().getIntArray("date");
		
		// The week start does not matter here, since only month length and month stepping are
		// used.
		mHelper = new MonthDisplayHelper(date[0], date[1]);
		dayOfMonth = date[2];
		
		events = (LinearLayout)findViewById(R.id.events);
		recipes = (LinearLayout)findViewById(R.id.recipes);
		dayMeals = (LinearLayout) findViewById(R.id.day_recipes);
		inflater = LayoutInflater.from(this);
		left = findViewById(R.id.left);
		right = findViewById(R.id.right);

		View addEvent = (View) findViewById(R.id.add_event_button);
		
		addEvent.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(CalendarDay.this, CalendarEvent.class);
				intent.putExtra("date", new int[] { mHelper.getYear(), mHelper.getMonth(), dayOfMonth });
				// Opened for a result with no "mode" extra; the reply is handled under
				// ADD_EVENT_REQUEST.
				startActivityForResult(intent, ADD_EVENT_REQUEST);
			}
		});
		
		buttonSetup();
		init();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (requestCode == ADD_EVENT_REQUEST && resultCode == RESULT_OK)
		{
			// The event screen returns only a description and a category; this activity builds and
			// saves the row itself, dated with the shown day.
			String name = data.getStringExtra("description");
			int category = data.getIntExtra("category", 0);
			
			Event event = (Event) et.doMakeRow();
			event.setName(name);
			event.setCategory(category);
			event.setDate(AddOns.makeDateString(mHelper, dayOfMonth));
			event.save();
			
			// init clears eventList and reloads it, so the saved event appears through that query.
			eventList.add(event);
			init();
		}
		else if (requestCode == VIEW_EVENT_REQUEST && resultCode == RESULT_OK)
		{
			// The event screen changes the event itself, so a reload is all that is needed here.
			init();
		}
    }
    
    private void buttonSetup() {
    	left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				previousDay();
			}
		});
		
		right.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				nextDay();
			}
		});
    }

	protected void nextDay() {
		// Example: on 31 January, 31 is not below 31, so the helper moves to February and the day
		// resets to 1.
		if (dayOfMonth < mHelper.getNumberOfDaysInMonth())
			dayOfMonth++;
		else
		{
			mHelper.nextMonth();
			dayOfMonth = 1;
		}
		
		init();
	}

	protected void previousDay() {
		if (dayOfMonth > 1)
			dayOfMonth--;
		else
		{
			mHelper.previousMonth();
			// Month length is read after stepping back, so from 1 March this lands on 28 or 29
			// February.
			dayOfMonth = mHelper.getNumberOfDaysInMonth();
		}
		
		init();
	}

	/**
	 * Order matters: old rows are removed first, prepareData then refills the lists, and only then
	 * are rows built, so nothing shows twice.
	 */
	private void init() {
    	// Czyscimy poprzednio wczytane zmienne
    	events.removeAllViews();
    	recipes.removeAllViews();
    	dayMeals.removeAllViews();
    	
    	// Ustawiamy nowa zawartosc pierwszej linii
		monthHeader.setText(
				dayOfMonth + " " + 
    			getResources().getStringArray(R.array.months)[mHelper.getMonth()] + " " +
    			mHelper.getYear()
		);
		// Pobieramy z bazy danych
		prepareData();
		// Zapelniamy listy
		recipeInit();
    	eventInit();
		dayMealInit();
	}


	private void dayMealInit() {
		// The header is hidden when the day has no day meals and shown in bold otherwise.
		if (dayMealList.size() < 1)
			((TextView)findViewById(R.id.day_recipe_header)).setVisibility(View.GONE);
		else
		{
			((TextView)findViewById(R.id.day_recipe_header)).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.day_recipe_header)).setTypeface(AddOns.getTypeFace(this, AddOns.BOLD));
		}
			
		for (final Recipe r : dayMealList)
		{
			// Uses the same row layout as recipeInit; only the source list and the delete type
			// differ.
			View v = inflater.inflate(R.layout.day_recipe, dayMeals, false);
			
			TextView tv = (TextView) v.findViewById(R.id.recipe_name);
			tv.setTypeface(AddOns.getTypeFace(this, AddOns.BOLD));
			tv.setText(r.getName());
			
			LoadingImage li = (LoadingImage) v.findViewById(R.id.recipe_thumbnail);
			// The thumbnail is a file, named by the recipe, under the app's root folder.
			File file = new File(AddOns.getRoot(this), r.getImageFileName());
			li.loadImageFromFile(file, true);
			
			v.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					Intent intent = new Intent(CalendarDay.this, RecipeViewer.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("online", false);
					intent.putExtra("RecipeId", r.getId());
					startActivity(intent);
				}
			});
			
			TextView delete = (TextView)v.findViewById(R.id.delete_button);
			delete.setTypeface(AddOns.getTypeFace(this, AddOns.BOLD));
			// Deleting asks first; the dialog cannot be dismissed with back, so the user must pick
			// yes or no.
			delete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(CalendarDay.this);
					builder.setTitle(getString(R.string.favs_delete_title));
					builder.setMessage(R.string.calendar_recipe_delete_message)
						.setCancelable(false)
						.setPositiveButton(R.string.option_yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Removes only the DayMealTable link for this date, not the recipe
								// itself.
								deleteItem(r, DAYMEAL);
							}
						})
						.setNegativeButton(R.string.option_no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
	
						});
					
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				}});
			
			dayMeals.addView(v);
		}
	}


	private void eventInit() 
	{
		if (eventList.size() < 1)
			((TextView)findViewById(R.id.events_header)).setVisibility(View.GONE);
		else
 		{
			((TextView)findViewById(R.id.events_header)).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.events_header)).setTypeface(AddOns.getTypeFace(this, AddOns.BOLD));
 		}
		
		for (final Event e : eventList)
		{
			View v = inflater.inflate(R.layout.day_event, events, false);
			
			// Ustawiamy nazwe
			TextView tv = (TextView) v.findViewById(R.id.event_name);
			tv.setTypeface(AddOns.getTypeFace(this, AddOns.BOLD));
			// Only the first line of a multi-line event name is shown.
			tv.setText(e.getName().split("\n")[0]);
			
			// Ustawiamy wlasciwy obrazek
			ImageView iv = (ImageView) v.findViewById(R.id.event_thumbnail);
			// The category is an index into the event_category_ids array, whose string names a
			// drawable looked up at runtime.
			String identifier = getResources().getStringArray(R.array.event_category_ids)[e.getCategory()];
			int drawable = getResources().getIdentifier(identifier, "drawable", getPackageName());
			iv.setImageDrawable(getResources().getDrawable(drawable));
			
			v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(CalendarDay.this, CalendarEvent.class);
					intent.putExtra("mode", CalendarEvent.MODE_VIEW);
					// View mode opens the stored event by id; a RESULT_OK reply reloads this day.
					intent.putExtra("eventId", e.getId());
					intent.putExtra("date", new int[] { mHelper.getYear(), mHelper.getMonth(), dayOfMonth });
					startActivityForResult(intent, VIEW_EVENT_REQUEST);
				}
			});
			
			TextView delete = (TextView)v.findViewById(R.id.delete_button);
			delete.setTypeface(AddOns.getTypeFace(this, AddOns.BOLD));
			delete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(CalendarDay.this);
					builder.setTitle(getString(R.string.favs_delete_title));
					builder.setMessage(R.string.calendar_event_delete_message)
						.setCancelable(false)
						.setPositiveButton(R.string.option_yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Deletes the event row itself, by id.
								deleteItem(e);
							}
						})
						.setNegativeButton(R.string.option_no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
	
						});
					
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				}});

			events.addView(v);
		}
	}


	private void recipeInit() {
		if (recipeList.size() < 1)
			((TextView)findViewById(R.id.recipe_header)).setVisibility(View.GONE);
		else
		{
			((TextView)findViewById(R.id.recipe_header)).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.recipe_header)).setTypeface(AddOns.getTypeFace(this, AddOns.BOLD));
		}
			
		for (final Recipe r : recipeList)
		{
			View v = inflater.inflate(R.layout.day_recipe, recipes, false);
			
			TextView tv = (TextView) v.findViewById(R.id.recipe_name);
			tv.setTypeface(AddOns.getTypeFace(this, AddOns.BOLD));
			tv.setText(r.getName());
			
			LoadingImage li = (LoadingImage) v.findViewById(R.id.recipe_thumbnail);
			File file = new File(AddOns.getRoot(this), r.getImageFileName());
			li.loadImageFromFile(file, true);
			
			v.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					Intent intent = new Intent(CalendarDay.this, RecipeViewer.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("online", false);
					intent.putExtra("RecipeId", r.getId());
					startActivity(intent);
				}
			});
			
			TextView delete = (TextView)v.findViewById(R.id.delete_button);
			delete.setTypeface(AddOns.getTypeFace(this, AddOns.BOLD));
			delete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(CalendarDay.this);
					builder.setTitle(getString(R.string.favs_delete_title));
					builder.setMessage(R.string.calendar_recipe_delete_message)
						.setCancelable(false)
						.setPositiveButton(R.string.option_yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Removes the DaysRecipesTable link for this date, so the recipe
								// stays on other days.
								deleteItem(r, RECIPE);
							}
						})
						.setNegativeButton(R.string.option_no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
	
						});
					
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				}});
			
			recipes.addView(v);
		}
	}


	/**
	 * Fills the three lists for the current date. Recipes and day meals are stored as links that
	 * hold a recipe id, so each needs a second query on the recipe table.
	 */
	private void prepareData() {
		eventList.clear();
		recipeList.clear();
		dayMealList.clear();
		
		String dateString = AddOns.makeDateString(mHelper, dayOfMonth);
		
		RecipeTable rt = RecipeTable.getInstance();
		DatabaseRow[] rows;
		String query = "";
		String[] params;
		
		// Get the day's recipes
		rows = drt.find("date = ?", new String[] { dateString }, null);
		query = "";
		// One placeholder parameter per link row, filled in the loop below.
		params = new String[rows.length];
		
		// Skipped when there are no links, since the trim below needs at least one " or " to
		// remove.
		if (rows.length > 0)
		{
			for (int i=0; i<rows.length; i++)
			{
				query += "id = ? or ";
				params[i] = ((DaysRecipes)rows[i]).getRecipeId();
			}
			
			
			// Strips the trailing " or "; for two links the query becomes "id = ? or id = ?" with
			// the two recipe ids as parameters.
			query = query.substring(0, query.length()-4);
			rows = rt.find(query, params, null);
			
			for (DatabaseRow r : rows)
				recipeList.add((Recipe)r);
		}
		
		// Get the day's Events
		rows = et.find("date = ?", new String[] { dateString }, null);
		for (DatabaseRow r : rows)
			eventList.add((Event)r);
		
		// Get the day's Day Meals
		rows = dmt.find("date = ?", new String[] { dateString }, null);
		
		query = "";
		// Same two-step lookup as for recipes, now through DayMeal links.
		params = new String[rows.length];
		
		if (rows.length > 0)
		{
			for (int i=0; i<rows.length; i++)
			{
				Log.i("day meal", ((DayMeal)rows[i]).getRecipeId());
				
				query += "id = ? or ";
				params[i] = ((DayMeal)rows[i]).getRecipeId();
			}
			
			
			query = query.substring(0, query.length()-4);
			Log.i("query", query);
			rows = rt.find(query, params, null);
			
			for (DatabaseRow r : rows)
			{
				Log.i("recipe", ((Recipe)r).getId());
				dayMealList.add((Recipe)r);
			}
		}
		
	}
	
	/**
	 * Both type checks run; any other type value deletes nothing but still reloads.
	 */
	private void deleteItem(Recipe recipe, int type) {
		if (type == RECIPE)
			drt.delete("date = ? and recipe_id = ?", new String[] { AddOns.makeDateString(mHelper, dayOfMonth), recipe.getId() } );
		
		if (type == DAYMEAL)
			dmt.delete("date = ? and recipe_id = ?", new String[] { AddOns.makeDateString(mHelper, dayOfMonth), recipe.getId() } );
		
		init();
	}

	private void deleteItem(Event event) {
		// The id is passed as a string built by concatenation.
		et.delete("id = ?", new String[] { ""+event.getId() });
		init();
	}
}
