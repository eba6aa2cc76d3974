/*
 * Checks navigation from the shared bar buttons. The helper clicks a button and asserts that the
 * next started activity targets the expected section with FLAG_ACTIVITY_CLEAR_TOP set. On the
 * menu, the main button starts nothing. On a sub-screen, the logo and main buttons lead back to
 * RecipeMenu and the back button finishes the screen.
 */
package pl.quanenex.uwielbiam;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

import pl.quanenex.uwielbiam.activity.Accessories;
import pl.quanenex.uwielbiam.activity.CalendarActivity;
import pl.quanenex.uwielbiam.activity.CustomProduct;
import pl.quanenex.uwielbiam.activity.FavouriteList;
import pl.quanenex.uwielbiam.activity.RecipeMenu;
import pl.quanenex.uwielbiam.activity.Search;
import pl.quanenex.uwielbiam.activity.ShoppingList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MenuTest extends AppTestSupport {

	/** The bar buttons open their sections; logo and main return to the menu, except on the menu itself. */
	@Test
	public void navigates() {
		RecipeMenu menu = start(RecipeMenu.class);
		opens(menu, R.id.calendar_button, CalendarActivity.class);
		opens(menu, R.id.favs_button, FavouriteList.class);
		opens(menu, R.id.shopping_button, ShoppingList.class);
		opens(menu, R.id.accessories_button, Accessories.class);
		opens(menu, R.id.search_button, Search.class);
		menu.findViewById(R.id.main_button).performClick();
		// Null here means that clicking the main button on the menu itself started no activity.
		assertNull(nextStarted());
		CustomProduct sub = start(CustomProduct.class);
		opens(sub, R.id.top_logo, RecipeMenu.class);
		opens(sub, R.id.main_button, RecipeMenu.class);
		sub.findViewById(R.id.back_button).performClick();
		assertTrue(sub.isFinishing());
	}

	/**
	 * Fails unless the click starts the given class with CLEAR_TOP. The flag is tested with a
	 * bitwise AND because other flags may be set alongside it.
	 */
	private static void opens(Activity screen, int button, Class<?> section) {
		screen.findViewById(button).performClick();
		Intent intent = nextStarted();
		assertEquals(section.getName(), intent.getComponent().getClassName());
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}
}
