/*
 * Shows a recipe's details inside RecipeViewer: prep time, difficulty, lead text, main photo,
 * action icons and a horizontal strip of related recipes. onCreateView builds the views.
 * setButtonState then checks the note, photo folder, favourite and calendar data to mark icons as
 * selected; it needs the icon fields that initializeView assigns, so that order must hold. Related
 * recipes live in the activity's relatedList. onResume either shows them or, when the list is
 * empty and the device is online, starts FetchRelatedTask, which fills the list and shows it if
 * the fragment is still resumed. onPause empties the strip so the next resume does not add
 * thumbnails twice.
 */
package pl.quanenex.uwielbiam.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

import org.json.JSONException;

import pl.renvivo.android.model.DatabaseRow;
import pl.quanenex.uwielbiam.R;
import pl.quanenex.uwielbiam.activity.CalendarActivity;
import pl.quanenex.uwielbiam.activity.RecipeViewer;
import pl.quanenex.uwielbiam.common.AddOns;
import pl.quanenex.uwielbiam.model.DaysRecipesTable;
import pl.quanenex.uwielbiam.model.Favourite;
import pl.quanenex.uwielbiam.model.FavouriteTable;
import pl.quanenex.uwielbiam.model.Note;
import pl.quanenex.uwielbiam.model.NoteTable;
import pl.quanenex.uwielbiam.model.Recipe;
import pl.quanenex.uwielbiam.model.RecipeTable;
import pl.quanenex.uwielbiam.view.LoadingImage;

public class RecipeInfo extends Fragment {
	RecipeViewer activity;
	/**
	 * Base folder on external storage; offline recipe images are read from files under it.
	 */
	String root;
	File rootSdCard;
	View newView;
	TextView description;
	TextView prepTime;
	
	/**
	 * Same list object as the activity's, so fetched recipes outlive this fragment's views for as
	 * long as the activity lives.
	 */
	List<Recipe> relatedList;
	LinearLayout relatedListLayout;
	/**
	 * Set while FetchRelatedTask runs and cleared in onPostExecute; it stops a second fetch from
	 * starting on another resume.
	 */
	boolean fetchingRelated;
	
	ImageView favsIcon, photoIcon, noteIcon, calendarIcon, shareIcon;
	
	/**
	 * Request code for the calendar picker; the picker is started from the activity, so the result
	 * reaches RecipeViewer, not this fragment.
	 */
	public static int REQUEST_DATE = 508;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		newView = inflater.inflate(R.layout.recipe_info, container, false);
		activity = (RecipeViewer)getActivity();
		root = Environment.getExternalStorageDirectory().getAbsolutePath() + getString(R.string.sd_path);
		relatedList = activity.relatedList;
		initializeView(newView);
		setButtonState();
		return newView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// showRelated adds a thumbnail for every recipe in the list, so the strip must be empty
		// before the next onResume calls it again.
		if (relatedListLayout != null) {
			relatedListLayout.removeAllViews();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		setRelated(newView);
	}
	
	private void setRelated(View view) {
		// An empty list either starts a fetch or, offline, hides the section. A fetch that returns
		// no rows leaves the list empty, so the next online resume fetches again.
		if (relatedList.size() <= 0) {
			if (isOnline()) {
				// A fetch still running from an earlier resume is not started again.
				if (!fetchingRelated) {
					fetchingRelated = true;
					new FetchRelatedTask().execute();
				}
			} else {
				view.findViewById(R.id.related).setVisibility(View.GONE);
			}
		} else {
			showRelated();
		}
	}
	
	private void showRelated() {
		Log.i("related", "count = " + relatedList.size());
		if (relatedList.size() == 0) {
			newView.findViewById(R.id.related).setVisibility(View.GONE);
		} else {
			Display display = activity.getWindowManager().getDefaultDisplay(); 
			// Each thumbnail is a width/3 square, so three fill the screen and one arrow tap
			// scrolls by a full screen of three. For example, a 720 px wide screen gives 240 px
			// thumbnails and 720 px scroll steps.
			final int width = display.getWidth();  
			
			final ImageView left = (ImageView) newView.findViewById(R.id.arrow_left);
			final ImageView right = (ImageView) newView.findViewById(R.id.arrow_right);
			final HorizontalScrollView hsv = (HorizontalScrollView) newView.findViewById(R.id.related_scroll);
			
			relatedListLayout = (LinearLayout)newView.findViewById(R.id.related_list);

			for (final Recipe r : relatedList) {
				LoadingImage li = new LoadingImage(activity);
				Log.d("relatedRecipe", String.format("recipe: %s, image: %s", r.getName(), r.getImage()));
				li.loadImageFrom(r.getImage(), true);
				li.setLayoutParams(new ViewGroup.LayoutParams(width/3,width/3));
				li.getImageComponent().setScaleType(ImageView.ScaleType.FIT_XY);
				li.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity, RecipeViewer.class);
						intent.putExtra("online", true);
						intent.putExtra("RecipeId", r.getId());
						startActivity(intent);
					}
				});
				relatedListLayout.addView(li);
			}
			// Arrows appear only when there are more than three recipes. A selected arrow marks
			// the end it points to: left starts selected because the strip begins at offset 0.
			if(relatedList.size() > 3) {
				left.setVisibility(View.VISIBLE);
				left.setSelected(true);
				left.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						hsv.scrollBy(-width, 0);
						if (hsv.getScrollX() == 0) {
							left.setSelected(true);
						}
						// Page index is scrollX/width in integer division; the last page index is
						// size/3-1. For example, 9 recipes give last page 2, so right is
						// unselected once the left tap lands below page 2.
						if (hsv.getScrollX()/width < relatedList.size()/3-1) {
							right.setSelected(false);
						}
					}
				});
				right.setVisibility(View.VISIBLE);
				right.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						hsv.scrollBy(width, 0);
						Log.i("related", "offset = " + hsv.getScrollX()*1.0/width);
						if (hsv.getScrollX() != 0) {
							left.setSelected(false);
						}
						// The page offset is rounded here, not truncated as in the left handler.
						// With 9 recipes, two right taps reach offset 2 >= 9/3-1 = 2 and mark the
						// end. With 7 recipes the bound is 7/3-1 = 1, so right is marked after the
						// first tap.
						if (Math.round(hsv.getScrollX()*1.0/width) >= relatedList.size()/3-1) {
							right.setSelected(true);
						}
					}
				});
			}
		}
	}
	
	/**
	 * Needs the icon fields from initializeView, so it must run after that method.
	 */
	private void setButtonState() {
		NoteTable noteTable = NoteTable.getInstance();
		Note note =(Note)noteTable.findOne("recipe_id = ?", new String[]{activity.getRecipe().getId()}, null);
		if (note != null) {		
			// Only non-empty text marks the icon, matching NoteView, which deletes rows whose text
			// is cleared.
			if (!note.getNote().equals("")) {
				noteIcon.setSelected(true);
			}
		}
		
		// Gallery folder for this recipe is sd_path plus the gallery folder name plus the recipe
		// id; the photo icon is marked only when that folder exists and contains at least one
		// entry.
		File album = new File(Environment.getExternalStorageDirectory() + getString(R.string.sd_path) + getString(R.string.recipe_gallery_folder)+activity.getRecipe().getId()+"/");
		if (album != null) {
			if(album.isDirectory() && album.listFiles().length != 0) {
				photoIcon.setSelected(true);
			}
		}
		
		final FavouriteTable ft = FavouriteTable.getInstance();
		Favourite f = (Favourite)ft.findOne("recipe_id = ?", new String[]{activity.getRecipe().getId()}, null);
		if (f != null) {
			favsIcon.setSelected(true);
		} 
		
		// The icon's selected state stands for whether a favourite row exists. Adding first calls
		// downloadIfOnline, then saves a row stamped by setDate. Removing deletes every row with
		// this recipe id.
		favsIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
            	if (!v.isSelected()) {
            		activity.downloadIfOnline();
            		Favourite fav = (Favourite)ft.doMakeRow();
            		fav.setDate();
            		fav.setRecipeId(activity.getRecipe().getId());
            		fav.save();
                	Toast.makeText(activity, R.string.fav_add_success, Toast.LENGTH_SHORT).show();
                	favsIcon.setSelected(true);
            	} else {
            		ft.delete("recipe_id = ?", new String[]{activity.getRecipe().getId()});
            		favsIcon.setSelected(false);
                	Toast.makeText(activity, R.string.favs_del_success, Toast.LENGTH_SHORT).show();
            	}
			}
		});
		// The calendar icon is marked when the recipe is assigned to at least one day.
		DaysRecipesTable drt = DaysRecipesTable.getInstance();
		DatabaseRow[] rows = drt.find("recipe_id = ?", new String[]{activity.getRecipe().getId()}, null);
		if (rows != null && rows.length > 0) {
			calendarIcon.setSelected(true);
		}
	}
	private void initializeView(View newView) {
		prepTime = (TextView)newView.findViewById(R.id.recipe_time);
		prepTime.setTypeface(AddOns.getTypeFace(activity, AddOns.BOLD));
		int mins = activity.getRecipe().getPrepareTime();
		AddOns.setTimeLabel(activity, prepTime, mins);

		TextView prepTimeLabel = (TextView)newView.findViewById(R.id.recipe_time_label);
		prepTimeLabel.setTypeface(AddOns.getTypeFace(activity, AddOns.BOLD));

		TextView difficultyLabel = (TextView)newView.findViewById(R.id.recipe_difficulty_label);
		difficultyLabel.setTypeface(AddOns.getTypeFace(activity, AddOns.BOLD));

		RatingBar difficulty = (RatingBar)newView.findViewById(R.id.recipe_difficulty);
		difficulty.setProgress(activity.getRecipe().getDifficultyLevel());
		
		TextView description = (TextView)newView.findViewById(R.id.recipe_description);
		description.setTypeface(AddOns.getTypeFace(activity, AddOns.NORMAL));
		description.setText(activity.getRecipe().getLead());
		
		TextView relatedTitle = (TextView)newView.findViewById(R.id.related_title);
		relatedTitle.setTypeface(AddOns.getTypeFace(activity, AddOns.BOLD));
		
		LoadingImage li = (LoadingImage)newView.findViewById(R.id.recipe_main_photo);
		// In online mode the photo is loaded from the recipe's image address. Offline it comes
		// from the local file named by getImageFileName under root, and only when the recipe has
		// an image at all.
		if(activity.online) {
			li.loadImageFrom(activity.getRecipe().getImage(), true);
		} else {
			if (activity.getRecipe().getImage() != null) {
				File file = new File(root, activity.getRecipe().getImageFileName());
				li.loadImageFromFile(file, true);
			}
		}
		
		favsIcon = (ImageView)newView.findViewById(R.id.icon_favs);
		shareIcon = (ImageView)newView.findViewById(R.id.icon_share);
		noteIcon = (ImageView)newView.findViewById(R.id.icon_note);
		photoIcon = (ImageView)newView.findViewById(R.id.icon_photo);
		calendarIcon = (ImageView)newView.findViewById(R.id.icon_calendar);
		
        // Note and photo views open as fragments through the activity's showFragment, on top of
        // this one.
        noteIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NoteView noteFragment = new NoteView();
				activity.showFragment(noteFragment);
			}
		});
        photoIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RecipePhoto photoFragment = new RecipePhoto();
				activity.showFragment(photoFragment);
			}
		});
        
        // Shares the recipe's URL as plain text through the system chooser.
        shareIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				String shareBody = activity.getRecipe().getUrl();
				intent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
				startActivity(Intent.createChooser(intent, "Wybierz aplikacj\u0119"));
			}
		});
        
        // Opens the calendar in picker mode; the chosen date comes back to the activity under
        // REQUEST_DATE.
        calendarIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, CalendarActivity.class);
				intent.putExtra("mode", CalendarActivity.MODE_PICKER);
				activity.startActivityForResult(intent, REQUEST_DATE);
			}
		});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    }
	
	/**
	 * A missing active network counts as offline; a connection still being set up counts as
	 * online.
	 */
	public boolean isOnline() {
	    ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	        return true;
	    }
	    return false;
	}
	
    /**
     * Fetches related recipes off the main thread, then adds them to the list on the main thread.
     * They are shown at once only while resumed; otherwise the next onResume shows them.
     */
    private class FetchRelatedTask extends AsyncTask<Void, Void, DatabaseRow[]> {
        
		@Override
		protected DatabaseRow[] doInBackground(Void... params) {
			Log.i("related", "started download");
			RecipeTable table = RecipeTable.getInstance();
			// Asks the API for at most nine recipes related to this one, which is three screens of
			// three thumbnails.
			String query = "&related_to=" + activity.getRecipe().getId()+"&limit=9";
			// Starts as an empty array so that a JSON failure still hands onPostExecute something
			// it can loop over, adding nothing.
			DatabaseRow[] relatedRows = new DatabaseRow[0];
			try {
				relatedRows = table.getRowsFromApi(activity, query);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return relatedRows;
		}   
		@Override  
		protected void onPostExecute(DatabaseRow[] relatedRows) {
			// Cleared first so that a later resume can start a new fetch even when this one
			// returned no rows.
			fetchingRelated = false;
			for (DatabaseRow r : relatedRows){
				relatedList.add((Recipe) r);
			}
			// Only shows the strip while resumed, because onPause may have emptied it; otherwise
			// onResume shows the recipes from the now non-empty list.
			if (isResumed()) {
				showRelated();
			}
		}
    }
}
