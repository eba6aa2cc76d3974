/*
 * Checks the pure helpers in AddOns against tables of inputs: Polish plural form picking, the
 * Polish time label set on a TextView, hh:mm:ss duration text and Roman numerals. It runs under
 * Robolectric only for the Context and TextView the time label needs, without the StubServer base
 * class.
 */
package pl.quanenex.uwielbiam;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.quanenex.uwielbiam.common.AddOns;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AddOnsTest {

	/** Polish plural forms: singular only for 1, nominative for endings 2-4 outside 12-14. */
	@Test
	public void pluralForms() {
		// Each pair is a count and its expected form: 22 ends in 2 outside 12-14 so it is
		// nominative, 112 ends in 12 so it is genitive, and 21 is genitive because only exactly 1
		// is singular.
		int[][] cases = {{1, AddOns.SINGULAR}, {2, AddOns.PLURAL_NOMINATIVE}, {4, AddOns.PLURAL_NOMINATIVE},
				{5, AddOns.PLURAL_GENITIVE}, {0, AddOns.PLURAL_GENITIVE}, {12, AddOns.PLURAL_GENITIVE},
				{14, AddOns.PLURAL_GENITIVE}, {21, AddOns.PLURAL_GENITIVE}, {22, AddOns.PLURAL_NOMINATIVE},
				{101, AddOns.PLURAL_GENITIVE}, {112, AddOns.PLURAL_GENITIVE}, {124, AddOns.PLURAL_NOMINATIVE}};
		for (int[] c : cases) {
			assertEquals("n=" + c[0], c[1], AddOns.getPluralDeclention(c[0]));
		}
	}

	/** Time label: minutes below 360, whole hours below 2880, whole days from there. */
	@Test
	public void timeLabel() {
		TextView tv = new TextView(RuntimeEnvironment.getApplication());
		int[] times = {359, 360, 400, 2879, 2880, 3000};
		// Hours and days are floored: 400 minutes is 6.67 hours and shows 6, 2879 is 47.98 and
		// shows 47, and 3000 minutes is 2.08 days and shows 2.
		String[] labels = {"359 min", "6 godz.", "6 godz.", "47 godz.", "2 dni", "2 dni"};
		for (int i = 0; i < times.length; i++) {
			// The same TextView is reused, so each call must overwrite the label rather than
			// append to it.
			AddOns.setTimeLabel(RuntimeEnvironment.getApplication(), tv, times[i]);
			assertEquals(labels[i], tv.getText().toString());
		}
	}

	/** Duration: hh:mm:ss with two-digit parts and hours beyond 99 kept whole. */
	@Test
	public void durationString() {
		assertEquals("00:00:00", AddOns.getDurationString(0));
		assertEquals("00:00:59", AddOns.getDurationString(59));
		// 3725 seconds is 1 hour, 2 minutes and 5 seconds, and 360000 is 100 whole hours.
		assertEquals("01:02:05", AddOns.getDurationString(3725));
		assertEquals("10:00:10", AddOns.getDurationString(36010));
		assertEquals("100:00:00", AddOns.getDurationString(360000));
	}

	/** Roman numerals within 1-3999 with subtractive pairs; plain decimal outside. */
	@Test
	public void romanNumerals() {
		assertEquals("I", AddOns.IntegerToRomanNumeral(1));
		assertEquals("IV", AddOns.IntegerToRomanNumeral(4));
		assertEquals("IX", AddOns.IntegerToRomanNumeral(9));
		assertEquals("XIV", AddOns.IntegerToRomanNumeral(14));
		assertEquals("XLIX", AddOns.IntegerToRomanNumeral(49));
		// 1994 splits as M, CM, XC and IV.
		assertEquals("MCMXCIV", AddOns.IntegerToRomanNumeral(1994));
		assertEquals("CDXLIV", AddOns.IntegerToRomanNumeral(444));
		assertEquals("MMMCMXCIX", AddOns.IntegerToRomanNumeral(3999));
		assertEquals("0", AddOns.IntegerToRomanNumeral(0));
		assertEquals("-3", AddOns.IntegerToRomanNumeral(-3));
		assertEquals("4000", AddOns.IntegerToRomanNumeral(4000));
	}
}
