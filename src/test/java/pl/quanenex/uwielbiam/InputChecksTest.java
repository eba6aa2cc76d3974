/*
 * Checks that three input screens refuse incomplete data with a toast and stay open:
 * CalendarEvent, Prefs and CustomProduct. ShadowToast counts every toast shown during a test, so
 * each expected count equals the number of refused submissions in that test. Each test also checks
 * that nothing was stored by a refused submission, or, for Prefs, that the final valid save is
 * stored.
 */
package pl.quanenex.uwielbiam;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import pl.quanenex.uwielbiam.activity.CalendarEvent;
import pl.quanenex.uwielbiam.activity.CustomProduct;
import pl.quanenex.uwielbiam.activity.Prefs;
import pl.quanenex.uwielbiam.model.Event;
import pl.quanenex.uwielbiam.model.EventTable;
import pl.quanenex.uwielbiam.model.ShoppingListItemTable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class InputChecksTest extends AppTestSupport {

	/**
	 * Builds the CalendarEvent intent with the date array 2024, 4, 7. A null mode leaves out mode
	 * and eventId, which is the add-from-a-day case; any mode adds both so an existing event is
	 * opened.
	 */
	private static Intent calendarEvent(Integer mode, int eventId) {
		Intent intent = new Intent(app(), CalendarEvent.class).putExtra("date", new int[] {2024, 4, 7});
		return mode == null ? intent : intent.putExtra("mode", mode).putExtra("eventId", eventId);
	}

	/** CalendarEvent: an empty description is refused when adding from a day and when editing. */
	@Test
	public void calendarEventNeedsDescription() {
		// Saved with the description left empty, which gives the first toast.
		CalendarEvent add = start(CalendarEvent.class, calendarEvent(null, 0));
		add.findViewById(R.id.add).performClick();
		assertFalse(add.isFinishing());
		Event event = new Event("Urodziny", 1, "2024-05-07");
		event.save();
		// The stored event is opened in view mode and its description is cleared before saving,
		// which gives the second toast.
		CalendarEvent edit = start(CalendarEvent.class, calendarEvent(CalendarEvent.MODE_VIEW, event.getId()));
		((EditText) edit.findViewById(R.id.event_description)).setText("");
		edit.findViewById(R.id.add).performClick();
		assertFalse(edit.isFinishing());
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(app().getString(R.string.incorrect_event_data), ShadowToast.getTextOfLatestToast());
		// The stored name is unchanged, so the refused edit wrote nothing.
		assertEquals("Urodziny", ((Event) EventTable.getInstance().findOne(null, null, null)).getName());
	}

	/** Prefs: diet, gender and one taste are each required; mild alone is a taste. */
	@Test
	public void prefsNeedEveryChoice() {
		// The first screen has gender and taste but no diet.
		Prefs noDiet = start(Prefs.class);
		noDiet.findViewById(R.id.gender_male).performClick();
		noDiet.findViewById(R.id.taste_spicy).performClick();
		noDiet.findViewById(R.id.save_button).performClick();
		Prefs screen = start(Prefs.class);
		// The second screen starts with a diet and mild but no gender.
		screen.findViewById(R.id.veggie).performClick();
		screen.findViewById(R.id.taste_mild).performClick();
		screen.findViewById(R.id.save_button).performClick();
		screen.findViewById(R.id.gender_female).performClick();
		// This second click clears mild, so the save has diet and gender but no taste and is
		// refused, giving the third toast.
		screen.findViewById(R.id.taste_mild).performClick();
		screen.findViewById(R.id.save_button).performClick();
		assertEquals(3, ShadowToast.shownToastCount());
		assertEquals(app().getString(R.string.prefs_invalid_data), ShadowToast.getTextOfLatestToast());
		assertFalse(noDiet.isFinishing() || screen.isFinishing());
		// A third click sets mild again, so diet, gender and mild alone now pass.
		screen.findViewById(R.id.taste_mild).performClick();
		screen.findViewById(R.id.save_button).performClick();
		// The screen is awaited until it finishes before the stored value is read.
		waitFor(screen::isFinishing);
		// Mild is stored as 1; -1 is the default returned when the key is missing.
		assertEquals(1, app().getSharedPreferences(app().getString(R.string.shared_prefs), Context.MODE_PRIVATE)
				.getInt("mild", -1));
	}

	/** CustomProduct: an unparseable or zero quantity, or an empty name, adds nothing. */
	@Test
	public void customProductNeedsNameAndQuantity() {
		CustomProduct screen = start(CustomProduct.class, new Intent(app(), CustomProduct.class).putExtra("mode", CustomProduct.MODE_NEW));
		EditText name = (EditText) screen.findViewById(R.id.custom_product_name_text);
		EditText quant = (EditText) screen.findViewById(R.id.custom_product_quant_text);
		// Each pair is a name and a quantity: a comma decimal that does not parse, a zero
		// quantity, and an empty name. Each pair is expected to give its own toast.
		String[][] inputs = {{"Mleko", "1,5"}, {"Mleko", "0"}, {"", "2"}};
		for (String[] input : inputs) {
			name.setText(input[0]);
			quant.setText(input[1]);
			screen.findViewById(R.id.add_button).performClick();
		}
		assertEquals(3, ShadowToast.shownToastCount());
		assertEquals(app().getString(R.string.product_info_incorrect), ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		// The shopping list table stays empty, so none of the three clicks added an item.
		assertEquals(0, ShoppingListItemTable.getInstance().getCount());
	}
}
