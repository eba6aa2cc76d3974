/*
 * Checks the viewer's steps page for recipes from the stub API. openSteps() stores a recipe and
 * its steps, opens the viewer and switches to the steps tab. step() reads one freshly bound row as
 * its number and description joined by a space. One test starts the timer service for the recipe
 * and checks the time on the page and the Timer request; the other mixes locally saved steps with
 * fetched ones to check ordering.
 */
package pl.quanenex.uwielbiam;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import pl.quanenex.uwielbiam.activity.RecipeViewer;
import pl.quanenex.uwielbiam.activity.Timer;
import pl.quanenex.uwielbiam.model.PrepareStep;
import pl.quanenex.uwielbiam.model.PrepareStepTable;
import pl.quanenex.uwielbiam.model.RecipeTable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class RecipeStepsTest extends AppTestSupport {

	private static RecipeViewer openSteps(String id) throws JSONException {
		RecipeTable.getInstance().saveRowsToDB(app(), "&id=" + id);
		PrepareStepTable.getInstance().saveRowsToDB(app(), "&recipe_id=" + id);
		RecipeViewer viewer = start(RecipeViewer.class, new Intent(app(), RecipeViewer.class).putExtra("RecipeId", id));
		viewer.findViewById(R.id.recipe_steps).performClick();
		return viewer;
	}

	private static String step(RecipeViewer viewer, int row) {
		ListView list = (ListView) viewer.findViewById(R.id.step_list);
		View view = list.getAdapter().getView(row, null, list);
		return ((TextView) view.findViewById(R.id.step_number)).getText() + " " + ((TextView) view.findViewById(R.id.step_description)).getText();
	}

	/** Steps are numbered in Roman numerals, the timer button opens the recipe timer, its running time shows. */
	@Test
	public void showsStepsAndTimer() throws JSONException {
		// A ticket r_101 with 3600 seconds shows as 01:00:00 right at the start, so the pattern
		// accepts that value and the seconds just below it.
		timerService.onStartCommand(new Intent().putExtra("ticket", "r_101").putExtra("time", 3600), 0, 1);
		RecipeViewer viewer = openSteps("101");
		assertEquals("Krok I Zakwas rozcieńcz wodą i zagotuj.", step(viewer, 0));
		assertEquals("Krok III Podawaj z połówką jajka.", step(viewer, 2));
		waitFor(() -> ((TextView) viewer.findViewById(R.id.timer_time)).getText().toString().matches("00:59:5\\d|01:00:00"));
		viewer.findViewById(R.id.timer_button).performClick();
		timerService.onDestroy();
		IntentForResult timer = shadowOf(viewer).getNextStartedActivityForResult();
		// Only the low 16 bits of the request code are compared, so any bits set above them do not
		// matter.
		assertEquals(543, timer.requestCode & 0xffff);
		assertEquals(Timer.class.getName(), timer.intent.getComponent().getClassName());
		assertEquals(Timer.MODE_RECIPE, timer.intent.getIntExtra("mode", 0));
		assertEquals("101", timer.intent.getStringExtra("id"));
	}

	/** Stored steps kept out of step order are shown by their order, 10 and up too. */
	@Test
	public void ordersStoredSteps() throws JSONException {
		// Orders 11 down to 4 are saved in reverse, with ids 2011 down to 204, so the page must
		// sort by order. Sorted as text, 10 and 11 would land before 4.
		for (int order = 11; order > 3; order--) {
			PrepareStep step = new PrepareStep();
			step.setId("20" + order);
			step.setRecipeId("104");
			step.setOrder(order);
			step.setDescription("Krok " + order + ".");
			step.save();
		}
		RecipeViewer viewer = openSteps("104");
		// Rows 0 and 1 come from the fetched steps; row 3 is order 4 and row 10 is order 11.
		assertEquals("Krok I Kapustę poszatkuj i podduś.", step(viewer, 0));
		assertEquals("Krok II Dodaj mięso i grzyby.", step(viewer, 1));
		assertEquals("Krok IV Krok 4.", step(viewer, 3));
		assertEquals("Krok XI Krok 11.", step(viewer, 10));
	}
}
