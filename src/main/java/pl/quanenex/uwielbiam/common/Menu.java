/*
 * Sets up the shared top bar and bottom menu of the calling activity. It gives the labels a bold
 * typeface, marks the entry for the current screen as selected and attaches click listeners that
 * open the matching activity with FLAG_ACTIVITY_CLEAR_TOP. Views are looked up by id, so init must
 * run after the activity's layout is set, and the context must be an Activity. On a main page, the
 * current entry gets no navigation listener, so tapping it stays on the same screen.
 */
package pl.quanenex.uwielbiam.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import pl.quanenex.uwielbiam.R;
import pl.quanenex.uwielbiam.activity.Accessories;
import pl.quanenex.uwielbiam.activity.CalendarActivity;
import pl.quanenex.uwielbiam.activity.FavouriteList;
import pl.quanenex.uwielbiam.activity.RecipeMenu;
import pl.quanenex.uwielbiam.activity.Search;
import pl.quanenex.uwielbiam.activity.ShoppingList;

public class Menu {
	/*
	 * jak używać: 
	 * init(context, MENU_ITEM (Menu.CALENDAR, Menu.FAVS, itd), PAGE_LEVEL (Menu.MAIN_PAGE, Menu.SUB_PAGE))
	 * 
	 * PAGE_LEVEL jak nie masz czterech ikon menu (z ktorych jedna zaznaczona) to SUB_PAGE
	 */
	public static final int SUB_PAGE = 0;
	/**
	 * Page level: MAIN_PAGE is a root screen whose back button is hidden; SUB_PAGE keeps the back
	 * button and its listener.
	 */
	public static final int MAIN_PAGE = 1;
	
	public static final int DEFAULT = -1;
	
	/**
	 * Position codes for init; DEFAULT and SEARCH match no case in the selection switch, so no
	 * bottom icon is marked for them.
	 */
	public static final int CALENDAR = 0;
	public static final int FAVS = 1;
	public static final int MAIN = 2;
	public static final int ACCESSORIES = 3;
	public static final int SHOPPING = 4;
	public static final int SEARCH = 5;
	
	public static void init(final Context context, int position, int page) {
		// The logo only gets a listener outside the main-screen case, so on the root recipe menu
		// tapping it does nothing.
		View topLogo = ((Activity)context).findViewById(R.id.top_logo);
		TextView mainTitle = ((TextView)((Activity)context).findViewById(R.id.main_title));
		
		// The title view is optional in the layouts, so it is null-checked; the four bottom labels
		// below are not and must exist.
		if (mainTitle != null) {
			mainTitle.setTypeface(AddOns.getTypeFace(context, AddOns.BOLD));
		}
		
		ImageView back = (ImageView)((Activity)context).findViewById(R.id.back_button);
		View main = ((Activity)context).findViewById(R.id.main_button);
		ImageView search = (ImageView)((Activity)context).findViewById(R.id.search_button);
		View accessories = ((Activity)context).findViewById(R.id.accessories_button);
		View calendar = ((Activity)context).findViewById(R.id.calendar_button);
		View favs = ((Activity)context).findViewById(R.id.favs_button);
		View shopping = ((Activity)context).findViewById(R.id.shopping_button);

		((TextView) ((Activity)context).findViewById(R.id.menu_accessories_icon_label)).setTypeface(AddOns.getTypeFace(context, AddOns.BOLD));
		((TextView) ((Activity)context).findViewById(R.id.menu_favs_icon_label)).setTypeface(AddOns.getTypeFace(context, AddOns.BOLD));
		((TextView) ((Activity)context).findViewById(R.id.menu_shopping_icon_label)).setTypeface(AddOns.getTypeFace(context, AddOns.BOLD));
		((TextView) ((Activity)context).findViewById(R.id.menu_calendar_icon_label)).setTypeface(AddOns.getTypeFace(context, AddOns.BOLD));
		
		TextView mainIconLabel = (TextView) ((Activity)context).findViewById(R.id.main_button_text);
		
		if (mainIconLabel != null) {
			mainIconLabel.setTypeface(AddOns.getTypeFace(context, AddOns.BOLD));
		}
		
		// Any main page hides the back button, whatever the position.
		if(page == Menu.MAIN_PAGE) {
			((Activity)context).findViewById(R.id.back_button).setVisibility(View.GONE);
		}
		
		// Only one icon is selected per call; a position outside these cases leaves all icons
		// unselected.
		switch (position) {
			case CALENDAR:
				calendar.setSelected(true);
				break;
			case FAVS:
				favs.setSelected(true);
				break;
			case MAIN:
				main.setSelected(true);
				break;
			case ACCESSORIES:
				accessories.setSelected(true);
				break;
			case SHOPPING:
				shopping.setSelected(true);
				break;
		}
		
		// Only the root recipe menu skips the logo, main and back listeners; every other screen,
		// including other main pages, can return to RecipeMenu, which CLEAR_TOP brings forward by
		// dropping the activities above it.
		if(position == MAIN && page == MAIN_PAGE) {
			back.setVisibility(View.GONE);			
		} else {
			topLogo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(context, RecipeMenu.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(intent);
				}
			});	
			
			main.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(context, RecipeMenu.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(intent);
				}
			});
			
			back.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					((Activity)context).onBackPressed();
				}
			});
		}
		
		// Search and accessories first get listeners that do nothing; the blocks below replace
		// them unless the entry is the current main page. For example, position SEARCH with
		// MAIN_PAGE leaves search with this empty listener.
		search.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});	

		accessories.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});		
		
		// Each navigation listener is skipped only when its own entry is the current main page. On
		// a sub page with the same position, the entry still opens its activity.
		if(!(position == CALENDAR && page == MAIN_PAGE)) {
			calendar.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(context, CalendarActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(intent);
				}
			});		
		}
		
		if(!(position == FAVS && page == MAIN_PAGE)) {
			favs.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(context, FavouriteList.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(intent);
				}
			});		
		}
		
		if(!(position == SHOPPING && page == MAIN_PAGE)) {
			shopping.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(context, ShoppingList.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(intent);
				}
			});		
		}
		
		if(!(position == ACCESSORIES && page == MAIN_PAGE)) {
			accessories.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(context, Accessories.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(intent);
				}
			});		
		}
		
		if(!(position == SEARCH && page == MAIN_PAGE)) {
			search.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(context, Search.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(intent);
				}
			});		
		}
	}
}
