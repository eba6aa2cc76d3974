/*
 * Tests the recipe viewer's actions: related recipes, the favourite heart, notes, sharing and
 * planning the recipe for a day. The open helper starts RecipeViewer with an id and the online
 * flag. The openStored helper first saves the recipe rows queried by that id, then opens the
 * recipe offline. The writeNote helper clicks the note icon, waits for the note field, types and
 * confirms, then waits for the field to disappear, so each call ends with the note dialog gone.
 */
package pl.quanenex.uwielbiam;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import pl.quanenex.uwielbiam.activity.CalendarActivity;
import pl.quanenex.uwielbiam.activity.RecipeViewer;
import pl.quanenex.uwielbiam.model.DaysRecipes;
import pl.quanenex.uwielbiam.model.DaysRecipesTable;
import pl.quanenex.uwielbiam.model.FavouriteTable;
import pl.quanenex.uwielbiam.model.Note;
import pl.quanenex.uwielbiam.model.NoteTable;
import pl.quanenex.uwielbiam.model.RecipeTable;
import pl.quanenex.uwielbiam.model.UserIngredientTable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecipeInfoTest extends AppTestSupport {

	private static RecipeViewer open(String id, boolean online) {
		return start(RecipeViewer.class, new Intent(app(), RecipeViewer.class).putExtra("online", online).putExtra("RecipeId", id));
	}

	private static RecipeViewer openStored(String id) throws JSONException {
		RecipeTable.getInstance().saveRowsToDB(app(), "&id=" + id);
		return open(id, false);
	}

	/** Related recipes show as thumbnails; a tap opens that recipe online. */
	@Test
	public void browsesRelated() throws JSONException {
		RecipeViewer viewer = openStored("102");
		ViewGroup related = (ViewGroup) viewer.findViewById(R.id.related_list);
		// The viewer loads five related thumbnails for recipe 102.
		waitFor(() -> related.getChildCount() == 5);
		related.getChildAt(0).performClick();
		Intent next = nextStarted();
		assertEquals(RecipeViewer.class.getName(), next.getComponent().getClassName());
		// The first thumbnail is recipe 104, and it opens online.
		assertEquals("104", next.getStringExtra("RecipeId"));
		assertTrue(next.getBooleanExtra("online", false));
	}

	/** Leaving and coming back while related recipes still load fetches them once and shows them once. */
	@Test
	public void showsRelatedOnce() throws JSONException, InterruptedException {
		RecipeTable.getInstance().saveRowsToDB(app(), "&id=102");
		CountDownLatch hold = new CountDownLatch(1), done = new CountDownLatch(1);
		// Occupies AsyncTask's serial executor until hold is released, so any task the viewer
		// starts during the lifecycle below queues behind it instead of finishing early.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { hold.await(); } catch (InterruptedException e) { } });
		// Runs setup, then pause, resume and pause again, so the screen is left and returned to
		// while the related fetch is still queued.
		ActivityController<RecipeViewer> screen = Robolectric.buildActivity(RecipeViewer.class, new Intent(app(), RecipeViewer.class).putExtra("RecipeId", "102")).setup().pause().resume().pause();
		// This task is queued after everything the viewer queued, so once done counts down every
		// earlier task on the serial executor has run.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		hold.countDown();
		// The wait is bounded at 10 seconds, so a stuck executor fails the test instead of hanging
		// it.
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// Runs the results the finished tasks posted to the main thread, before the screen
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
		screen.resume();
		shadowOf(Looper.getMainLooper()).idle();
		// Five children, not ten, shows that the related recipes were fetched and added only once
		// across the pause and resume.
		assertEquals(5, ((ViewGroup) screen.get().findViewById(R.id.related_list)).getChildCount());
	}

	/** The heart saves an online recipe locally as a favourite, a second tap removes the favourite. */
	@Test
	public void togglesFavourite() {
		// Recipe 102 is opened online, so saving the favourite also has to store the recipe
		// locally.
		RecipeViewer viewer = open("102", true);
		waitFor(() -> viewer.findViewById(R.id.icon_favs) != null);
		viewer.findViewById(R.id.icon_favs).performClick();
		assertEquals(viewer.getString(R.string.fav_add_success), ShadowToast.getTextOfLatestToast());
		assertNotNull(FavouriteTable.getInstance().findOne("recipe_id = ?", new String[] {"102"}, null));
		assertNotNull(RecipeTable.getInstance().findOne("id = ?", new String[] {"102"}, null));
		// The four ingredient rows of recipe 102 are stored along with the recipe.
		assertEquals(4, UserIngredientTable.getInstance().find("recipe_id = ?", new String[] {"102"}, null).length);
		viewer.findViewById(R.id.icon_favs).performClick();
		assertEquals(viewer.getString(R.string.favs_del_success), ShadowToast.getTextOfLatestToast());
		assertNull(FavouriteTable.getInstance().findOne("recipe_id = ?", new String[] {"102"}, null));
		// After the second tap removes the favourite, the heart is no longer shown as selected.
		assertFalse(viewer.findViewById(R.id.icon_favs).isSelected());
	}

	/** A typed note is saved and lights the icon; emptied, it is deleted and the icon goes off. */
	@Test
	public void keepsNote() throws JSONException {
		RecipeViewer viewer = openStored("101");
		writeNote(viewer, "Więcej chrzanu");
		assertEquals("Więcej chrzanu", ((Note) NoteTable.getInstance().findOne("recipe_id = ?", new String[] {"101"}, null)).getNote());
		// A saved note lights the note icon.
		assertTrue(viewer.findViewById(R.id.icon_note).isSelected());
		// An empty note deletes the stored row instead of saving empty text.
		writeNote(viewer, "");
		assertNull(NoteTable.getInstance().findOne("recipe_id = ?", new String[] {"101"}, null));
		assertFalse(viewer.findViewById(R.id.icon_note).isSelected());
	}

	private static void writeNote(RecipeViewer viewer, String text) {
		viewer.findViewById(R.id.icon_note).performClick();
		waitFor(() -> viewer.findViewById(R.id.note_text) != null);
		((EditText) viewer.findViewById(R.id.note_text)).setText(text);
		viewer.findViewById(R.id.add_note_button).performClick();
		// The note field becoming null shows that the note input closed after confirming.
		waitFor(() -> viewer.findViewById(R.id.note_text) == null);
	}

	/** The share icon offers the recipe url through the system chooser. */
	@Test
	public void sharesRecipe() throws JSONException {
		openStored("103").findViewById(R.id.icon_share).performClick();
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared text is the recipe's web address, which ends in its id, 103.
		assertEquals("http://localhost:8765/przepis/103", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** The calendar icon opens the day picker; the picked day gets the recipe. */
	@Test
	public void plansRecipeForDay() throws JSONException {
		RecipeViewer viewer = openStored("101");
		viewer.findViewById(R.id.icon_calendar).performClick();
		Intent picker = nextStarted();
		// The calendar icon opens CalendarActivity in picker mode.
		assertEquals(CalendarActivity.MODE_PICKER, picker.getIntExtra("mode", 0));
		CalendarActivity calendar = start(CalendarActivity.class, picker);
		GridView grid = (GridView) calendar.findViewById(R.id.calendar_grid);
		// Clicks grid position 10; the test does not rely on which day that is, only on the date
		// format it returns.
		grid.performItemClick(grid.getAdapter().getView(10, null, grid), 10, 0);
		String date = shadowOf(calendar).getResultIntent().getStringExtra("date");
		// The date is passed as the failure message so a bad format shows its value.
		assertTrue(date, date.matches("\\d{4}-\\d{2}-\\d{2}"));
		// Passes the picker's result back to the viewer as RESULT_OK, as when the calendar
		// returns.
		shadowOf(viewer).receiveResult(picker, Activity.RESULT_OK, shadowOf(calendar).getResultIntent());
		assertEquals("Przepis dodany do dnia " + date, ShadowToast.getTextOfLatestToast());
		// The days_recipes row for recipe 101 holds exactly the date the picker returned.
		assertEquals(date, ((DaysRecipes) DaysRecipesTable.getInstance().findOne("recipe_id = ?", new String[] {"101"}, null)).getDate());
		assertTrue(viewer.findViewById(R.id.icon_calendar).isSelected());
	}
}
