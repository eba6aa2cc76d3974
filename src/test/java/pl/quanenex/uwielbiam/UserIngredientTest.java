/*
 * Tests UserIngredient's quantity parsing and its portion-string formatting. parsed() sets the
 * text, calls getQuantity (discarding its return) and then resetPortionQuantity, and every case
 * below starts from that setup. Numbers, fractions and the Polish word for a half must parse as
 * numeric. Other text counts as one piece and stays non-numeric.
 */
package pl.quanenex.uwielbiam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.quanenex.uwielbiam.model.UserIngredient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserIngredientTest {

	private static UserIngredient parsed(String quantity) {
		UserIngredient ing = new UserIngredient();
		ing.setQuantity(quantity);
		ing.getQuantity();
		ing.resetPortionQuantity();
		return ing;
	}

	/** Quantity parsing: numbers, the listed fractions and halves, and text counted as one piece. */
	@Test
	public void parsesQuantities() {
		// Each text pairs with the value at the same index. "0,5" with a comma and "1/2" both give
		// 0.5.
		String[] texts = {"2", "0.5", "pół", "pol", "1/2", "0,5", "1,5", "3/4", "1/4"};
		float[] values = {2f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 1.5f, 0.75f, 0.25f};
		for (int i = 0; i < texts.length; i++) {
			UserIngredient ing = parsed(texts[i]);
			assertTrue(texts[i], ing.isNumeric());
			assertEquals(texts[i], values[i], ing.getNumericQuantity(), 0f);
		}
		UserIngredient pinch = parsed("szczypta");
		assertFalse(pinch.isNumeric());
		// Text that is not a number reads back with "1.0x" in front.
		assertEquals("1.0xszczypta", pinch.getQuantity());
		UserIngredient stored = new UserIngredient();
		// The float setter stores 1.5f, which reads back as "1.5".
		stored.setQuantity(1.5f);
		assertEquals("1.5", stored.getQuantity());
	}

	/** Portion quantities: scaled from the parsed base and shown with at most two decimals. */
	@Test
	public void scalesPortions() {
		UserIngredient flour = parsed("200");
		assertEquals("200", flour.getPortionQuantityString());
		// 200 × 6 / 4 = 300, shown without decimals.
		flour.setPortionQuantity(flour.getNumericQuantity() * 6 / 4);
		assertEquals("300", flour.getPortionQuantityString());
		UserIngredient butter = parsed("3/4");
		butter.setPortionQuantity(butter.getNumericQuantity() * 3);
		// 0.75 × 3 = 2.25.
		assertEquals("2.25", butter.getPortionQuantityString());
		UserIngredient egg = parsed("1");
		egg.setPortionQuantity(egg.getNumericQuantity() / 3);
		// 1 / 3 = 0.333…, shown as "0.33".
		assertEquals("0.33", egg.getPortionQuantityString());
		UserIngredient salt = parsed("szczypta");
		salt.setPortionQuantity(salt.getNumericQuantity() * 2);
		// The piece counts as 1, so × 2 gives "2xszczypta", while getQuantity would show "1.0x".
		assertEquals("2xszczypta", salt.getPortionQuantityString());
	}
}
