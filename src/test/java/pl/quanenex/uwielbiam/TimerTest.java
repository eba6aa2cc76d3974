/*
 * Covers Timer from its three entry points: a product, a recipe's steps page and the free timer in
 * Accessories. It checks the countdown clock, the service ticket and the end notification.
 * timerService is not declared here. press() hands any service intent a button starts to its
 * onStartCommand directly, and stopCountdown destroys it after each test so no countdown carries
 * into the next one.
 */
package pl.quanenex.uwielbiam;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONException;
import org.junit.After;
import org.junit.Test;

import pl.quanenex.uwielbiam.activity.Accessories;
import pl.quanenex.uwielbiam.activity.Products;
import pl.quanenex.uwielbiam.activity.RecipeViewer;
import pl.quanenex.uwielbiam.activity.Timer;
import pl.quanenex.uwielbiam.model.ProductTable;
import pl.quanenex.uwielbiam.model.RecipeTable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TimerTest extends AppTestSupport {

	@After
	public void stopCountdown() {
		// Ends any countdown a test left running.
		timerService.onDestroy();
	}

	/** A product timer (Products, mode 1) counts down on the Timer screen; stop, then start, runs a new countdown. */
	@Test
	public void productTimerCountsDownStopsAndRestarts() throws JSONException {
		ProductTable.getInstance().refreshDataFromAPI(app());
		// Product "1" is the one whose al dente time shows as 00:07:00.
		Intent product = new Intent(app(), Products.class).putExtra("mode", Products.MODE_SINGLE).putExtra("id", "1");
		start(Products.class, product).findViewById(R.id.timer_aldente_button).performClick();
		Timer timer = start(Timer.class, nextStarted());
		TextView clock = timer.findViewById(R.id.timer_clock);
		assertTrue(texts(timer).contains("Makaron spaghetti\n00:07:00"));
		press(timer, R.id.timer_start);
		// Two ticks from 00:07:00.
		waitFor(() -> clock.getText().toString().equals("00:06:58"));
		press(timer, R.id.timer_stop);
		assertFalse(timerService.isRunning());
		// After stopping, the clock keeps its last value. Any later change shows a countdown is
		// running again.
		String stopped = clock.getText().toString();
		press(timer, R.id.timer_start);
		waitFor(() -> !clock.getText().toString().equals(stopped));
		// The ticket is "p_" followed by the product id.
		assertEquals("p_1", timerService.getTicket());
	}

	/** A recipe timer (RecipeSteps, mode 2) runs under the ticket "r_<id>", ticking on the Timer screen and the steps page. */
	@Test
	public void recipeTimerRunsUnderRecipeTicket() throws JSONException {
		// Stores recipe 101 locally so the viewer can open it with "online" false.
		RecipeTable.getInstance().saveRowsToDB(app(), "&id=101");
		RecipeViewer recipe = start(RecipeViewer.class, new Intent(app(), RecipeViewer.class)
				.putExtra("online", false).putExtra("RecipeId", "101"));
		recipe.findViewById(R.id.recipe_steps).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		recipe.findViewById(R.id.timer_button).performClick();
		Timer timer = start(Timer.class, nextStarted());
		View dial = timer.findViewById(R.id.timer_dial);
		// A drag from (centre, 100) to (centre+100, 0) on the dial sets the clock to 00:15:00.
		float x = dial.getWidth() / 2f;
		dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 100, 0));
		dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x + 100, 0, 0));
		dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x + 100, 0, 0));
		TextView clock = timer.findViewById(R.id.timer_clock);
		assertEquals("00:15:00", clock.getText().toString());
		press(timer, R.id.timer_start);
		TextView stepsTime = recipe.findViewById(R.id.timer_time);
		// Both the Timer screen and the steps page must show the same first tick.
		waitFor(() -> clock.getText().toString().equals("00:14:59")
				&& stepsTime.getText().toString().equals("00:14:59"));
		assertEquals("r_101", timerService.getTicket());
	}

	/** The free timer from Accessories (mode 0) runs to its end, which posts notification 524347 opening Timer. */
	@Test
	public void freeTimerEndNotifies() {
		start(Accessories.class).findViewById(R.id.timer_button).performClick();
		Intent free = nextStarted();
		assertEquals(Timer.MODE_FREE, free.getIntExtra("mode", -1));
		Timer timer = start(Timer.class, free);
		press(timer, R.id.timer_start);
		NotificationManager manager = app().getSystemService(NotificationManager.class);
		// Polls until the app's notification with this id is posted.
		waitFor(() -> shadowOf(manager).getNotification(524347) != null);
		Notification end = shadowOf(manager).getNotification(524347);
		assertEquals(Timer.class.getName(),
				shadowOf(end.contentIntent).getSavedIntent().getComponent().getClassName());
		// When the countdown ends, the service no longer reports itself running.
		assertFalse(timerService.isRunning());
	}

	/** The system's restart of the sticky service brings no intent; the service waits for a start. */
	@Test
	public void stickyRestartWaitsForStart() {
		// A null intent is what the system passes when it restarts a sticky service. The service
		// stays sticky and does not start counting.
		assertEquals(Service.START_STICKY, timerService.onStartCommand(null, 0, 1));
		assertFalse(timerService.isRunning());
	}

	private void press(Timer timer, int button) {
		// Clearing first makes getNextStartedService return only what this click started. It
		// returns null when the button starts no service.
		shadowOf(app()).clearStartedServices();
		timer.findViewById(button).performClick();
		Intent started = shadowOf(app()).getNextStartedService();
		if (started != null) {
			// The service intent is delivered by hand rather than left to the framework.
			timerService.onStartCommand(started, 0, 1);
		}
		// Runs the UI updates the click and the service posted.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
