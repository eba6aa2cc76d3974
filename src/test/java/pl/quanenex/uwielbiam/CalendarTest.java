/*
 * Exercises the calendar screens: the month grid, the day view and the event form, with bundle 1's
 * recipes fetched before each test and plans, meals and events saved locally. Dates are built from
 * the current time, so helpers pick days that cannot clash with today and find grid cells by
 * locating the cell that reads "1" and counting on from it. Taps read back the intent the app
 * started, and that intent opens the next screen. Results from the event form are handed back to
 * the day view by hand, and deletions go through the confirm dialog and a drained looper.
 */
package pl.quanenex.uwielbiam;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import pl.quanenex.uwielbiam.activity.*;
import pl.quanenex.uwielbiam.model.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class CalendarTest extends AppTestSupport {

	private static final String LEAP = "2016-02-29";
	/**
	 * Captured once per test instance, so every date a test builds is relative to the same moment.
	 */
	private final Calendar now = Calendar.getInstance();
	/**
	 * Indexed by Calendar.MONTH, which starts at 0, to build the month titles the screens show.
	 */
	private final String[] months = app().getResources().getStringArray(R.array.months);

	@Before
	public void recipes() throws JSONException {
		// Loads bundle 1's recipes so planned days and day meals can show names, such as Żurek
		// staropolski for 101 and Pierogi ruskie for 102.
		RecipeTable.getInstance().saveRowsToDB(app(), "&bundle_id=1");
	}

	private static String date(Calendar c) {
		// Calendar.MONTH starts at 0, so 1 is added to get the stored month number.
		return String.format("%d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
	}

	private Calendar day(int monthOffset, int day) {
		Calendar c = (Calendar) now.clone();
		// Moving to the first before adding months keeps the result in the target month whatever
		// today's day is; a day of 0 or less then picks that month's last day, such as 29 for a
		// leap February.
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.add(Calendar.MONTH, monthOffset);
		c.set(Calendar.DAY_OF_MONTH, day > 0 ? day : c.getActualMaximum(Calendar.DAY_OF_MONTH));
		return c;
	}

	private static void plan(String recipeId, String date) {
		DaysRecipes row = new DaysRecipes();
		row.setRecipeId(recipeId);
		row.setDate(date);
		row.save();
	}

	private static void meal(String recipeId, String date) {
		DayMeal row = new DayMeal();
		row.setRecipeId(recipeId);
		row.setDate(date);
		row.save();
	}

	private static TextView number(GridView grid, int pos) {
		return (TextView) grid.getAdapter().getView(pos, null, grid).findViewById(R.id.day_number);
	}

	private static int pos(GridView grid, int day) {
		int pos = 0;
		// Cells before the first of the month may hold other numbers, so the scan skips ahead to
		// the cell reading 1; day d then sits d - 1 cells further on.
		while (!"1".equals(number(grid, pos).getText().toString())) {
			pos++;
		}
		return pos + day - 1;
	}

	private static int look(GridView grid, int day) {
		// A cell's look is the resource id its background drawable was created from.
		return shadowOf(number(grid, pos(grid, day)).getBackground()).getCreatedFromResId();
	}

	private static Intent tap(GridView grid, int day) {
		// The day number is passed as the item id.
		grid.performItemClick(null, pos(grid, day), day);
		return nextStarted();
	}

	private static CalendarDay leapDay() {
		// Calendar months start at 0, so month 1 is February and this opens the day that LEAP
		// names.
		return start(CalendarDay.class, new Intent(app(), CalendarDay.class).putExtra("date", new int[] {2016, 1, 29}));
	}

	private String title(Calendar c) {
		return months[c.get(Calendar.MONTH)] + " " + c.get(Calendar.YEAR);
	}

	private static View row(CalendarDay day, int section) {
		// Each section lists its rows as children, and the tests use only the first.
		return ((ViewGroup) day.findViewById(section)).getChildAt(0);
	}

	private static void delete(CalendarDay day, int section) {
		row(day, section).findViewById(R.id.delete_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The deletion and the redraw of the day run on the main looper after the dialog closes.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Month grid with marked days and today; arrows change month. */
	@Test
	public void browsesMonths() {
		int today = now.get(Calendar.DAY_OF_MONTH);
		// The marked day and the plain day checked below are moved off today, because today's look
		// would hide theirs.
		int marked = today == 15 ? 16 : 15;
		new Event("Urodziny", 0, date(day(0, marked))).save();
		CalendarActivity screen = start(CalendarActivity.class);
		TextView title = (TextView) screen.findViewById(R.id.calendar_month);
		GridView grid = (GridView) screen.findViewById(R.id.calendar_grid);
		assertEquals(title(now), title.getText().toString());
		assertEquals(R.drawable.event_day_cell, look(grid, marked));
		assertEquals(R.drawable.today_cell, look(grid, today));
		assertEquals(R.drawable.this_month_cell, look(grid, today == 20 ? 21 : 20));
		screen.findViewById(R.id.right).performClick();
		assertEquals(title(day(1, 1)), title.getText().toString());
		// The same day number in the next month carries no event, so it has the plain look.
		assertEquals(R.drawable.this_month_cell, look(grid, marked));
		screen.findViewById(R.id.left).performClick();
		// Two steps back from the next month land on the previous one.
		screen.findViewById(R.id.left).performClick();
		assertEquals(title(day(-1, 1)), title.getText().toString());
	}

	/** Empty day → first-event form; empty text refused, else saved and day shown. */
	@Test
	public void createsEventOnEmptyDay() {
		Intent form = tap((GridView) start(CalendarActivity.class).findViewById(R.id.calendar_grid), 10);
		// The date extra holds year, zero-based month and day, as Calendar fields give them.
		assertEquals(CalendarEvent.MODE_FIRST, form.getIntExtra("mode", 0));
		int[] tenth = {now.get(Calendar.YEAR), now.get(Calendar.MONTH), 10};
		assertArrayEquals(tenth, form.getIntArrayExtra("date"));
		CalendarEvent screen = start(CalendarEvent.class, form);
		screen.findViewById(R.id.add).performClick();
		assertEquals(app().getString(R.string.incorrect_event_data), ShadowToast.getTextOfLatestToast());
		((EditText) screen.findViewById(R.id.event_description)).setText("Imieniny Jana");
		// The arrow changes the category: one step right saves category 1 here, and in editsEvent
		// one step left gives 0.
		screen.findViewById(R.id.right).performClick();
		screen.findViewById(R.id.add).performClick();
		Event saved = (Event) EventTable.getInstance().findOne("Date = ?", new String[] {date(day(0, 10))}, null);
		assertEquals("Imieniny Jana", saved.getName());
		assertEquals(1, saved.getCategory());
		// After saving, the form opens the day view for the same date.
		assertArrayEquals(tenth, nextStarted().getIntArrayExtra("date"));
	}

	/** Marked or pushed-meal day → day view; arrows move by day across months. */
	@Test
	public void viewsDays() {
		Calendar last = day(0, 0);
		// The last day of this month gets a planned recipe and a two-line event; day meals are set
		// on the first of this month and of the next.
		plan("101", date(last));
		new Event("Urodziny Ani\nkupić tort", 0, date(last)).save();
		meal("102", date(day(1, 1)));
		meal("103", date(day(0, 1)));
		GridView grid = (GridView) start(CalendarActivity.class).findViewById(R.id.calendar_grid);
		// Day 1 has only a day meal, and that alone makes a tap open the day view.
		assertEquals(CalendarDay.class.getName(), tap(grid, 1).getComponent().getClassName());
		CalendarDay day = start(CalendarDay.class, tap(grid, last.get(Calendar.DAY_OF_MONTH)));
		String header = last.get(Calendar.DAY_OF_MONTH) + " " + title(last) + "\n";
		String texts = texts(day);
		assertTrue(texts.contains(header) && texts.contains("Żurek staropolski\n") && texts.contains("Urodziny Ani\n"));
		// Only the event's first line is listed, and the next month's meal does not show on this
		// day.
		assertFalse(texts.contains("tort") || texts.contains("Pierogi"));
		// The arrow crosses the month end, from the last day to the first of the next month.
		day.findViewById(R.id.right).performClick();
		texts = texts(day);
		assertTrue(texts.contains("1 " + title(day(1, 1)) + "\n") && texts.contains("Pierogi ruskie"));
		assertFalse(texts.contains("Żurek"));
		day.findViewById(R.id.left).performClick();
		assertTrue(texts(day).contains(header));
	}

	/** Add from a day; the form's result is saved and listed. */
	@Test
	public void addsEventFromDay() {
		CalendarDay day = leapDay();
		day.findViewById(R.id.add_event_button).performClick();
		Intent request = nextStarted();
		CalendarEvent form = start(CalendarEvent.class, request);
		form.findViewById(R.id.add).performClick();
		assertEquals(app().getString(R.string.incorrect_event_data), ShadowToast.getTextOfLatestToast());
		((EditText) form.findViewById(R.id.event_description)).setText("Spotkanie z Olą");
		form.findViewById(R.id.right).performClick();
		form.findViewById(R.id.add).performClick();
		// Robolectric does not pass the form's result back by itself, so it is delivered to the
		// day view here with the form's code and intent.
		shadowOf(day).receiveResult(request, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		Event saved = (Event) EventTable.getInstance().findOne("Date = ?", new String[] {LEAP}, null);
		assertEquals("Spotkanie z Olą", saved.getName());
		assertEquals(1, saved.getCategory());
		assertTrue(texts(day).contains("Spotkanie z Olą"));
	}

	/** Tap an event, edit it, save; the day shows the change. */
	@Test
	public void editsEvent() {
		new Event("Imieniny Basi", 1, LEAP).save();
		CalendarDay day = leapDay();
		row(day, R.id.events).performClick();
		Intent request = nextStarted();
		CalendarEvent form = start(CalendarEvent.class, request);
		EditText description = (EditText) form.findViewById(R.id.event_description);
		assertEquals("Imieniny Basi", description.getText().toString());
		description.setText("Imieniny Basi i Kasi");
		form.findViewById(R.id.left).performClick();
		form.findViewById(R.id.add).performClick();
		shadowOf(day).receiveResult(request, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		// Only one event exists, so the first row is the edited one and no new event was added.
		Event saved = (Event) EventTable.getInstance().findAll()[0];
		assertEquals("Imieniny Basi i Kasi", saved.getName());
		assertEquals(0, saved.getCategory());
		assertTrue(texts(day).contains("Imieniny Basi i Kasi"));
	}

	/** Delete a recipe, an event and a day meal from a day. */
	@Test
	public void deletesFromDay() {
		plan("101", LEAP);
		new Event("Urodziny", 0, LEAP).save();
		meal("102", LEAP);
		CalendarDay day = leapDay();
		delete(day, R.id.recipes);
		delete(day, R.id.events);
		delete(day, R.id.day_recipes);
		// The sum is zero only if each of the three rows was deleted.
		assertEquals(0, DaysRecipesTable.getInstance().getCount() + EventTable.getInstance().getCount() + DayMealTable.getInstance().getCount());
		String texts = texts(day);
		assertFalse(texts.contains("Żurek") || texts.contains("Urodziny") || texts.contains("Pierogi"));
	}

	/** Planned recipe or day meal opens the stored recipe. */
	@Test
	public void opensPlannedRecipe() {
		plan("101", LEAP);
		meal("102", LEAP);
		CalendarDay day = leapDay();
		row(day, R.id.day_recipes).performClick();
		// A day meal opens with its recipe id, 102, as an extra.
		assertEquals("102", nextStarted().getStringExtra("RecipeId"));
		row(day, R.id.recipes).performClick();
		Intent opened = nextStarted();
		assertEquals(RecipeViewer.class.getName() + "101", opened.getComponent().getClassName() + opened.getStringExtra("RecipeId"));
		// getBooleanExtra defaults to true here, so this passes only if online was set to false,
		// meaning the recipe is read from the database.
		assertFalse(opened.getBooleanExtra("online", true));
	}
}
