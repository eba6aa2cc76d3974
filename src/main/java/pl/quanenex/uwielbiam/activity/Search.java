/*
 * Builds a search screen with three looping wheels (ingredient, preparation time, category) and a
 * free-text phrase field, then starts RecipeList with a query string built from them. On creation
 * it loads each wheel's rows from their tables and starts one background task per row to decode
 * that row's image into the shared images map. Wheel setup is posted so it runs after onCreate.
 * The three adapters report a very large count and map each position back with modulo, so each
 * wheel appears endless. A non-empty phrase overrides the wheels on the search button, while the
 * keyboard search action always uses the phrase.
 */
package pl.quanenex.uwielbiam.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import pl.renvivo.android.model.DatabaseRow;
import pl.quanenex.uwielbiam.R;
import pl.quanenex.uwielbiam.common.AddOns;
import pl.quanenex.uwielbiam.common.Menu;
import pl.quanenex.uwielbiam.model.SearchCategory;
import pl.quanenex.uwielbiam.model.SearchCategoryTable;
import pl.quanenex.uwielbiam.model.SearchIngredient;
import pl.quanenex.uwielbiam.model.SearchIngredientTable;
import pl.quanenex.uwielbiam.model.SearchPrepTime;
import pl.quanenex.uwielbiam.model.SearchPrepTimeTable;
import pl.quanenex.uwielbiam.view.Wheel;

public class Search extends UwielbiamActivity implements View.OnClickListener, TextView.OnEditorActionListener{

	Wheel ingredientWheel;
	Wheel categoryWheel;
	Wheel timeWheel;
	EditText phrase;
	View searchButton;
	/**
	 * Filled once by initArrays. The adapters and makeQuery share these same list instances, and
	 * their sizes are the modulo divisors used throughout.
	 */
	List<SearchIngredient> ingredients = new ArrayList<SearchIngredient>();
	List<SearchCategory> categories = new ArrayList<SearchCategory>();
	List<SearchPrepTime> times = new ArrayList<SearchPrepTime>();
	/**
	 * Maps an image file name to its decoded drawable. It is filled asynchronously, so a lookup
	 * before that task finishes returns null and the row shows no image until it is bound again.
	 */
	Map<String, Drawable> images = new HashMap<String, Drawable>();
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);
        showBanner(getApplicationContext());
        Menu.init(this, Menu.SEARCH, Menu.MAIN_PAGE);
        // initArrays must run before initDrawables, which iterates the lists it fills, and before
        // initWheels, which reads their sizes.
        initArrays();
        initDrawables();
        // Posted to the view's message queue, so wheel setup runs after onCreate returns. The
        // adapters size rows from wheel heights and skip sizing while a height is still zero.
        findViewById(R.id.category_wheel).post(new Runnable() {			
			public void run() {
				initWheels();
			}
		});       
        searchButton = findViewById(R.id.search_action_button);
        ((TextView) findViewById(R.id.search_action_button_text)).setTypeface(AddOns.getTypeFace(this, Typeface.BOLD));
        searchButton.setOnClickListener(this);
        ((TextView) findViewById(R.id.search_label_1)).setTypeface(AddOns.getTypeFace(this, Typeface.BOLD));
        ((TextView) findViewById(R.id.search_label_2)).setTypeface(AddOns.getTypeFace(this, Typeface.BOLD));
        ((TextView) findViewById(R.id.search_label_3)).setTypeface(AddOns.getTypeFace(this, Typeface.BOLD));
        phrase = (EditText) findViewById(R.id.search_phrase);
        phrase.setTypeface(AddOns.getTypeFace(this, Typeface.NORMAL));
        phrase.setOnEditorActionListener(this);
    }
    
    private void initDrawables(){
    	// Starts one task per row of each list. Tasks finish in any order, and each writes only
    	// its own key.
    	Iterator<SearchCategory> i = categories.iterator();
    	while(i.hasNext()){
    		SearchCategory sc = i.next();
    		new ImageDownloader(sc.getImageFileName()).execute();
    	}
    	Iterator<SearchIngredient> i2 = ingredients.iterator();
    	while(i2.hasNext()){
    		SearchIngredient si = i2.next();
    		new ImageDownloader(si.getImageFileName()).execute();
    	}
    	Iterator<SearchPrepTime> i3 = times.iterator();
    	while(i3.hasNext()){
    		SearchPrepTime spt = i3.next();
    		new ImageDownloader(spt.getImageFileName()).execute();
    	}
    }
    
    private class ImageDownloader extends AsyncTask<Void, Void, Drawable>{
    	
    	private String url;
    	
    	public ImageDownloader(String url) {
			this.url = url;
		}

		@Override
    	protected Drawable doInBackground(Void... params) {
			// url is a file name relative to AddOns.getRoot, not a network address.
			// Drawable.createFromPath returns null when the file is missing or cannot be decoded,
			// and that null is stored as well.
			String path = AddOns.getRoot(Search.this).getAbsolutePath() + "/" + url;
			return Drawable.createFromPath(path);
    	}
    	
    	@Override
    	protected void onPostExecute(Drawable result) {
    		// onPostExecute runs on the UI thread, so the map is written on the same thread the
    		// adapters read it from.
    		images.put(url, result);
    		super.onPostExecute(result);
    	}
    }
    
    @Override
    protected String getPageId() {
    	return "zo9sECzR";
    }
    
    private void initArrays(){
    	// Each row is cast to the list's model type, and the order returned here becomes the order
    	// of items on the wheel.
    	for (DatabaseRow r: SearchCategoryTable.getInstance().findAll("position")){
    		categories.add((SearchCategory) r);
    	}
    	for (DatabaseRow r: SearchIngredientTable.getInstance().findAll("position")){
    		ingredients.add((SearchIngredient) r);
    	}
    	for (DatabaseRow r: SearchPrepTimeTable.getInstance().findAll("position")){
    		times.add((SearchPrepTime) r);
    	}
    }
    
    private void initWheels() {
        categoryWheel = initList(R.id.category_wheel);
        categoryWheel.setAdapter(new SearchCategoryAdapter(this, R.layout.search_wheel_item, categories));
        // Starts near the middle of the 32767-position range so the wheel can scroll both ways.
        // With 5 categories, 16383 % 5 = 3, so the selection is 16383 - 3 - 1 = 16379. Since 16379
        // % 5 = 4, that is the last category, and the next position maps to item 0. An empty list
        // makes the modulo throw ArithmeticException.
        categoryWheel.setSelection(16383 - 16383 % categories.size() - 1);
        ingredientWheel = initList(R.id.ingredient_wheel);
        ingredientWheel.setAdapter(new SearchIngredientAdapter(this, R.layout.search_wheel_item, ingredients));
        ingredientWheel.setSelection(16383 - 16383 % ingredients.size() - 1);
        timeWheel = initList(R.id.time_wheel);
        timeWheel.setAdapter(new SearchPrepTimeAdapter(this, R.layout.search_wheel_item, times));
        timeWheel.setSelection(16383 - 16383 % times.size() - 1);
    }
    
	private Wheel initList(int resId) {
        return (Wheel) findViewById(resId);
    }
    
	public void onClick(View v) {
		if (v == searchButton)
			performSearch(makeQuery());
	}
	
	private void performSearch(String query){
		Intent i = new Intent(this, RecipeList.class);
		i.putExtra("query", query);
		// RecipeList reads the query and online extras. FLAG_ACTIVITY_CLEAR_TOP closes activities
		// above an existing RecipeList in the task instead of stacking another one.
		i.putExtra("online", true);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}
	
	/**
	 * The result always begins with "&" so the receiver can append it to a URL. Wheel choices come
	 * from the wheel's current center position modulo the list size; for example, center 16380
	 * with 5 times picks times[0].
	 */
	private String makeQuery(){
		String query = "";
		// Only an exactly empty phrase uses the wheels. Any text, even a single space, sends only
		// the phrase.
		if (phrase.getText().toString() == null || phrase.getText().toString().equals("")){
			query += "&search_ingredient_category_id=" + ingredients.get(ingredientWheel.getCurrentCenter() % ingredients.size()).getId();
			query += "&search_preptime_id=" + times.get(timeWheel.getCurrentCenter() % times.size()).getId();
			query += "&search_category_id=" + categories.get(categoryWheel.getCurrentCenter() % categories.size()).getId();
			Log.i("query", query);
		} else {
			query += "&query=" + encodeQuery(phrase.getText().toString());
		}
		return query;
	}
	
	private String encodeQuery(String string){
		// Encodes the phrase as UTF-8 for the query string, e.g. "zupa pomidorowa" becomes
		// "zupa%20pomidorowa" and "&" becomes "%26".
		return Uri.encode(string);
	}
	
	private void searchByQueryString(){
		// Unlike makeQuery, this path always sends the phrase, even when it is empty, and ignores
		// the wheels.
		String query = "&query=" + encodeQuery(phrase.getText().toString());
		performSearch(query);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Returning true consumes the search action. Other actions return false so the default
		// editor handling still runs.
		if (actionId == EditorInfo.IME_ACTION_SEARCH){
			searchByQueryString();
			return true;
		} else {
			return false; 
		}
	}
	
	/**
	 * Holds the same list the activity filled, and replaces ArrayAdapter's count with a fixed
	 * large one so positions wrap through the list.
	 */
	private class SearchIngredientAdapter extends ArrayAdapter<SearchIngredient>{
		List<SearchIngredient> items;
		LayoutInflater inflater;

		public SearchIngredientAdapter(Context context, int textViewResourceId, List<SearchIngredient> objects) {
			super(context, textViewResourceId, objects);
			this.items = objects;
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// A fixed count equal to Short.MAX_VALUE. Because getView wraps by modulo, the wheel
			// reads as an endless loop of items.
			return 32767;
		}

		@Override
		public View getView(int index, View v, ViewGroup parent) {
			// Maps a virtual position back into the list; with 4 ingredients, position 10 shows
			// ingredient 2.
			int i = index % items.size();
			Log.i("adapter", "getItem()");
			if (v == null) {
				v = inflater.inflate(R.layout.search_wheel_item, parent, false);
			}
			// Each row gets the wheel height divided by the number of rows the wheel displays, so
			// that many rows fill it exactly. A height of 0 means layout has not happened yet, and
			// the inflated size is kept.
			int h = timeWheel.getHeight();
			if (h != 0)
				v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, h / categoryWheel.getItemsDisplayed()));
			String s = items.get(i).getName();
			ImageView li = (ImageView) v.findViewById(R.id.wheel_img);
			// Looks up the image by the row's file name. The result is null if its decoding task
			// has not finished.
			li.setImageDrawable(images.get(items.get(i).getImageFileName()));
			TextView tv = (TextView) v.findViewById(R.id.wheel_text);
			tv.setTypeface(AddOns.getTypeFace(Search.this, Typeface.BOLD));
			tv.setText(s);
			return v;
		}
	}
	
	private class SearchCategoryAdapter extends ArrayAdapter<SearchCategory>{
		List<SearchCategory> items;
		LayoutInflater inflater;

		public SearchCategoryAdapter(Context context, int textViewResourceId, List<SearchCategory> objects) {
			super(context, textViewResourceId, objects);
			this.items = objects;
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return 32767;
		}

		@Override
		public View getView(int index, View v, ViewGroup parent) {
			// Wraps the virtual position into the category list, the same way the ingredient
			// adapter does.
			int i = index % items.size();
			if (v == null) {
				v = inflater.inflate(R.layout.search_wheel_item, parent, false);
			}
			int h = categoryWheel.getHeight();
			// Rows are sized only once the wheel has a positive height, keeping the default size
			// before layout.
			if (h > 0)
				v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, h / categoryWheel.getItemsDisplayed()));
			String s = items.get(i).getName();
			ImageView li = (ImageView) v.findViewById(R.id.wheel_img);
			li.setImageDrawable(images.get(items.get(i).getImageFileName()));
			TextView tv = (TextView) v.findViewById(R.id.wheel_text);
			tv.setTypeface(AddOns.getTypeFace(Search.this, Typeface.BOLD));
			tv.setText(s);
			return v;
		}
	}
	
	private class SearchPrepTimeAdapter extends ArrayAdapter<SearchPrepTime>{
		Context context;
		List<SearchPrepTime> items;
		LayoutInflater inflater;

		public SearchPrepTimeAdapter(Context context, int textViewResourceId, List<SearchPrepTime> objects) {
			super(context, textViewResourceId, objects);
			this.items = objects;
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return 32767;
		}

		@Override
		public View getView(int index, View v, ViewGroup parent) {
			// Wraps the virtual position into the preparation time list.
			int i = index % items.size();
			Log.i("adapter", "getItem()");
			if (v == null) {
				v = inflater.inflate(R.layout.search_wheel_item, parent, false);
			}
			int h = categoryWheel.getHeight();
			if (h != 0)
				v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, h / categoryWheel.getItemsDisplayed()));
			String s = items.get(i).getName();
			ImageView li = (ImageView) v.findViewById(R.id.wheel_img);
			li.setImageDrawable(images.get(items.get(i).getImageFileName()));
			TextView tv = (TextView) v.findViewById(R.id.wheel_text);
			tv.setTypeface(AddOns.getTypeFace(Search.this, Typeface.BOLD));
			tv.setText(s);
			return v;
		}
	}
}
