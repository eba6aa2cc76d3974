/*
 * Shows one recipe on a three-page ViewPager (info, ingredients, steps) and lets the user add it
 * to a day, attach photos and follow a timer. onCreate looks the recipe up in the local table
 * first; only when it is absent and the intent asks for online mode does FetchRecipeTask load the
 * recipe, ingredients and steps from the API, and prepareView then waits for that task. Otherwise
 * the database path fills the shared ingredients and steps lists before prepareView builds the
 * pager. The activity binds to TimerService in onCreate and onResume, unbinds in onPause, and
 * receives timer messages through mMessenger. Results from the date picker, list saving and the
 * photo chooser come back through onActivityResult, which works on the fragment last passed to
 * showFragment.
 */
package pl.quanenex.uwielbiam.activity;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

import pl.renvivo.android.model.DatabaseRow;
import pl.quanenex.uwielbiam.R;
import pl.quanenex.uwielbiam.common.AddOns;
import pl.quanenex.uwielbiam.common.ImageManager;
import pl.quanenex.uwielbiam.common.Menu;
import pl.quanenex.uwielbiam.fragment.RecipeInfo;
import pl.quanenex.uwielbiam.fragment.RecipeIngredients;
import pl.quanenex.uwielbiam.fragment.RecipePhoto;
import pl.quanenex.uwielbiam.fragment.RecipeSteps;
import pl.quanenex.uwielbiam.model.DaysRecipes;
import pl.quanenex.uwielbiam.model.PrepareStep;
import pl.quanenex.uwielbiam.model.PrepareStepTable;
import pl.quanenex.uwielbiam.model.Recipe;
import pl.quanenex.uwielbiam.model.RecipeTable;
import pl.quanenex.uwielbiam.model.UserIngredient;
import pl.quanenex.uwielbiam.model.UserIngredientTable;
import pl.quanenex.uwielbiam.service.TimerService;

/**
 * Activity with a ViewPager of recipe fragments, handles adding the recipe
 * to a day, recipe photos and downloading an online recipe.
 */
public class RecipeViewer extends FragmentActivity implements View.OnClickListener {
	/**
	 * Request code of the photo chooser; onActivityResult casts popup to RecipePhoto for this
	 * code, so the photo fragment must be the one last shown.
	 */
	public static final int PHOTO_REQUEST_CODE = 24562;
	/**
	 * Must match the three cases of RecipePagerAdapter.getItem; positions 0 to 2 also index the
	 * children of page_selector.
	 */
	private static final int NUM_PAGES = 3;
	public static final int SAVE_LIST_IN_LISTONIC_REQUEST = 7346;
	/**
	 * Flurry timed event name, begun in onStart and ended in onStop.
	 */
	private String event_id = getClass().getName();
	/**
	 * True only while the recipe comes from the API and has no local row; downloadIfOnline
	 * persists data only in that case.
	 */
	public boolean online;
	public boolean isFragmentShown;
	/**
	 * Gates whether setTime writes to the timer view; set by controlTicket and by a zero time in
	 * setTime.
	 */
	public boolean isTimerAvailable;
	/**
	 * Index of the selected page, kept up to date by the page listener so onClick can skip a move
	 * to the page already shown.
	 */
	int currentPage = 0;
	public List<Recipe> relatedList = new ArrayList<Recipe>();
	/**
	 * Filled by fetchRecipeFromDB or FetchRecipeTask and saved by downloadIfOnline.
	 */
	public List<UserIngredient> ingredients = new ArrayList<UserIngredient>();
	public List<PrepareStep> steps = new ArrayList<PrepareStep>();
	FragmentTransaction fTransaction;
	FragmentManager fManager = getSupportFragmentManager();
	/**
	 * Fragment last added by showFragment; onBackPressed removes it and the photo result handling
	 * casts it.
	 */
	Fragment popup;
	ViewPager vp;
	ImageView search;
	ImageView back;
	String root;
	TextView descriptionTab;
	TextView ingredientsTab;
	TextView stepsTab;
	private boolean isTimerRunning;
	private Recipe recipe;
	/**
	 * Messenger to the service; null until onServiceConnected and again after a disconnect.
	 */
	private Messenger timerService;
	boolean isServiceBound;
	/**
	 * Passed as replyTo so the service's messages reach IncomingHandler.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());
	/**
	 * Identifies this recipe to the timer service, for example recipe id 15 gives "r_15"; compared
	 * in controlTicket.
	 */
	String ticket;

	private ServiceConnection myConnection = new ServiceConnection() {

		public void onServiceDisconnected(ComponentName name) {
			Log.d("ServiceConnection", "disconnected");
			timerService = null;
			isServiceBound = false;
		}

		// Wraps the binder in a Messenger and registers this activity as a client so the service
		// can send times and tickets back.
		public void onServiceConnected(ComponentName name, IBinder binder) {
			timerService = new Messenger(binder);
			try {
				// register this activity as a client of the timer service
				Message msg = Message.obtain(null, TimerService.MSG_REGISTER_CLIENT);
				msg.replyTo = mMessenger;
				timerService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			// Marked bound even when registration threw, so doUnbindService still unbinds.
			isServiceBound = true;
			Log.i("ServiceConnection", "connected");
		}
	};

	/**
	 * @return {@link #recipe}
	 */
	public Recipe getRecipe() {
		return recipe;
	}

	@Override
	protected void onStart() {
		// Starts the analytics session and a timed event named after this class; both are ended in
		// onStop.
		FlurryAgent.onStartSession(this, getResources().getString(R.string.FLURRY_API_KEY));
		FlurryAgent.logEvent(event_id, true);
		super.onStart();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recipe);
		// The keep_screen_on preference defaults to false, so the screen may sleep unless the user
		// turned it on.
		SharedPreferences prefs = getSharedPreferences(getString(R.string.shared_prefs), Context.MODE_PRIVATE);
		boolean keepScreenOn = prefs.getBoolean("keep_screen_on", false);
		if (keepScreenOn) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		// Menu initialisation
		Menu.init(this, Menu.MAIN, Menu.SUB_PAGE);
		((ImageView) findViewById(R.id.search_button)).setImageDrawable(getResources().getDrawable(R.drawable.selector_search_button_yellow));
		((ImageView) findViewById(R.id.back_button)).setImageDrawable(getResources().getDrawable(R.drawable.back_yellow));
		// Get data passed in the intent
		Intent intent = getIntent();

		// Check whether the recipe should be fetched online
		online = intent.getBooleanExtra("online", false);
		String recipeId = intent.getStringExtra("RecipeId");
		// Built before the recipe is resolved; it only needs the id from the intent.
		ticket = "r_" + recipeId;

		// Bind to the timer service
		doBindService();
		// Folder where DownloadImageTask stores the recipe image.
		root = Environment.getExternalStorageDirectory().getAbsolutePath() + getString(R.string.sd_path);
		// A locally stored recipe overrides the online flag, so the API is never called for a
		// recipe already saved.
		recipe = (Recipe) RecipeTable.getInstance().findOne("id = ?", new String[] { recipeId }, null);
		if (recipe != null) {
			online = false;
		}
		// In online mode prepareView runs later from FetchRecipeTask.onPostExecute; the offline
		// branch relies on the lookup above having found the recipe.
		if (online) {
			fetchRecipeFromAPI(recipeId);
		} else {
			fetchRecipeFromDB(recipeId);
			prepareView();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregisters from the timer service while the activity is not in front; onResume binds
		// again.
		doUnbindService();
	}

	@Override
	protected void onStop() {
		FlurryAgent.endTimedEvent(event_id);
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		doBindService();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("result", "requestCode" + requestCode);
		// The recipe is saved first when online, so the stored DaysRecipes entry points at a
		// recipe id that exists locally.
		if (requestCode == RecipeInfo.REQUEST_DATE) {
			if (resultCode == RESULT_OK) {
				downloadIfOnline();
				DaysRecipes dr = new DaysRecipes();
				String date = data.getStringExtra("date");
				dr.setDate(date);
				dr.setRecipeId(getRecipe().getId());
				dr.save();
				Toast.makeText(this, "Przepis dodany do dnia " + date, Toast.LENGTH_SHORT).show();
				View calendarIcon = findViewById(R.id.icon_calendar);
				if (calendarIcon != null) {
					calendarIcon.setSelected(true);
				}
			}
		}
		// Only a toast is shown; the result intent is not read.
		if (requestCode == SAVE_LIST_IN_LISTONIC_REQUEST) {
			if (resultCode == RESULT_OK) {
				Toast.makeText(this, R.string.listonic_save_ok, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, R.string.listonic_save_error, Toast.LENGTH_SHORT).show();
			}
		}
		// The platform makes the camera's file as the chooser starts; left empty, no photo went into it.
		if (requestCode == PHOTO_REQUEST_CODE && new File(((RecipePhoto) popup).newPicture.getPath()).length() == 0) {
			new File(((RecipePhoto) popup).newPicture.getPath()).delete();
		}
		// No intent means the camera wrote into the prepared file; an intent whose action is
		// ACTION_IMAGE_CAPTURE is also the camera; any other result is a gallery pick.
		if (requestCode == PHOTO_REQUEST_CODE && resultCode == RESULT_OK) {

			Log.i("result", "jestem tu");
			final boolean isCamera;
			if (data == null) {
				isCamera = true;
			} else {
				final String action = data.getAction();
				if (action == null) {
					isCamera = false;
				} else {
					isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
				}
			}

			// The camera already wrote the picture into the album file, so nothing is copied.
			if (isCamera) {
				Uri newPicture = ((RecipePhoto) popup).newPicture;
			} else {
				// A gallery image is copied into the album as uwielbiam_img plus a yyyyMMdd_HHmmss
				// stamp plus .jpg; any failure in resolving or copying is swallowed and the album
				// is reloaded anyway.
				Uri selectedImageUri;
				if (data == null) {
					selectedImageUri = null;
				} else {
					selectedImageUri = data.getData();
				}
				try {
					File src = new File(getRealPathFromURI(selectedImageUri));
					String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
					String filename = "uwielbiam_img" + timeStamp + ".jpg";
					ImageManager.getInstance().mkDirIfNotExists(((RecipePhoto) popup).recipeAlbum);
					File dst = new File(((RecipePhoto) popup).recipeAlbum, filename);
					copy(src, dst);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
				}
			}
			((RecipePhoto) popup).getDataFromSD(((RecipePhoto) popup).recipeAlbum);
			((RecipePhoto) popup).myPagerAdapter.notifyDataSetChanged();
			((RecipePhoto) popup).vp.setCurrentItem(((RecipePhoto) popup).myPagerAdapter.getCount() - 1, true);

			// Runs after the album was reloaded and the photo pager moved to its last image, so a
			// newly added photo is the one shown.
			findViewById(R.id.icon_photo).setSelected(true);
			((RecipePhoto) popup).setButtonsState();
		}
	}

	/**
	 * Initialize view with elements.
	 */
	private void prepareView() {
		// Builds the pager, title and tab listeners; needs recipe, ingredients and steps to be
		// ready.
		vp = (ViewPager) findViewById(R.id.recipe_tabs);
		PagerAdapter vpAdapter = new RecipePagerAdapter(getSupportFragmentManager());
		vp.setAdapter(vpAdapter);
		TextView title = (TextView) findViewById(R.id.recipe_name);
		title.setText(recipe.getName());
		title.setTypeface(AddOns.getTypeFace(this, AddOns.BOLD));
		vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Moves the selected state among page_selector's children by index, from the
				// previous page to the new one.
				LinearLayout selector = (LinearLayout) findViewById(R.id.page_selector);
				selector.getChildAt(currentPage).setSelected(false);
				currentPage = position;
				selector.getChildAt(currentPage).setSelected(true);
			}

			@Override
			public void onPageScrolled(int position, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// Must come before the next line, which uses descriptionTab that activateButtons assigns;
		// page 0 is selected at start.
		activateButtons();
		descriptionTab.setSelected(true);

	}

	/**
	 * Fetch recipe params from sqlite database.
	 * 
	 * @param recipeId
	 */
	private void fetchRecipeFromDB(String recipeId) {
		DatabaseRow[] rows;
		UserIngredientTable ingredientTable = UserIngredientTable.getInstance();
		// Queries by the loaded recipe's id, not the recipeId parameter.
		rows = ingredientTable.find("recipe_id = ?", new String[] { recipe.getId() }, null);
		for (DatabaseRow r : rows) {
			UserIngredient ing = (UserIngredient) r;
			ing.getQuantity();
			ing.resetPortionQuantity();
			ingredients.add(ing);
		}
		PrepareStepTable psTable = PrepareStepTable.getInstance();
		// Steps come back by their order value as a number, with id as the tie breaker.
		rows = psTable.find("recipe_id = ?", new String[] { recipe.getId() }, "CAST(\"order\" AS INTEGER) ASC, \"id\"");
		insertSteps(rows);
	}

	/**
	 * Fetch recipe params from API.
	 * 
	 * @param recipeId
	 */
	private void fetchRecipeFromAPI(String recipeId) {
		new FetchRecipeTask().execute(recipeId);
	}

	/**
	 * Prepare recipe's steps.
	 * 
	 * @param rows
	 *            stored/downloaded steps
	 */
	private void insertSteps(DatabaseRow[] rows) {
		// Trims leading and trailing whitespace one character at a time using
		// Character.isWhitespace.
		String instruction = recipe.getInstruction();
		if (instruction != null) {
			while (instruction.length() > 0 && Character.isWhitespace(instruction.charAt(0)))
				instruction = instruction.substring(1);
			while (instruction.length() > 0 && Character.isWhitespace(instruction.charAt(instruction.length() - 1)))
				instruction = instruction.substring(0, instruction.length() - 1);
		}

		// With no stored or downloaded steps, the instruction text is split on newlines, each line
		// a step with order 0, 1, 2 and so on; for example "Boil\nServe" gives two steps. An empty
		// trimmed text still yields one empty step, since split returns one element.
		if (rows == null || rows.length == 0) {
			String[] instructions = new String[0];

			// Checks the untrimmed value, which is null exactly when the trimmed one is.
			if (recipe.getInstruction() != null)
				instructions = instruction.split("\n");

			for (int i = 0; i < instructions.length; i++) {
				String instr = instructions[i];
				PrepareStep step = new PrepareStep();
				step.setDescription(instr);
				step.setOrder(i);
				step.setRecipeId(getRecipe().getId());
				steps.add(step);
			}
		} else {
			// Rows keep the order given by the query or API sort.
			for (DatabaseRow row : rows) {
				steps.add((PrepareStep) row);
			}
		}
	}

	/**
	 * Sets the typeface and click listeners of the tabs.
	 */
	private void activateButtons() {
		// Assigns the tab fields; prepareView and onClick depend on them.
		descriptionTab = (TextView) findViewById(R.id.recipe_description);
		ingredientsTab = (TextView) findViewById(R.id.recipe_ingredients);
		stepsTab = (TextView) findViewById(R.id.recipe_steps);
		descriptionTab.setTypeface(AddOns.getTypeFace(this, AddOns.BOLD));
		descriptionTab.setOnClickListener(this);
		ingredientsTab.setTypeface(AddOns.getTypeFace(this, AddOns.BOLD));
		ingredientsTab.setOnClickListener(this);
		stepsTab.setTypeface(AddOns.getTypeFace(this, AddOns.BOLD));
		stepsTab.setOnClickListener(this);

	}

	/**
	 * Handle tabs' click events.
	 * 
	 * @param v
	 *            clicked tab
	 */
	@Override
	public void onClick(View v) {
		// Maps the tab to its pager position; any other view falls back to page 0.
		int page = 0;
		if (v == descriptionTab) {
			page = 0;
		}
		if (v == ingredientsTab) {
			page = 1;
		}
		if (v == stepsTab) {
			page = 2;
		}
		if (page != currentPage) {
			vp.setCurrentItem(page, true);
		}
	}

	/**
	 * Set one of fragments as popup above other fragment
	 * 
	 * @param fragment
	 *            fragment to be shown
	 */
	public void showFragment(Fragment fragment) {
		// Adds the fragment over fragment_container and remembers only this one as popup, so a
		// later call replaces the reference.
		fTransaction = fManager.beginTransaction();
		fTransaction.add(R.id.fragment_container, fragment);
		popup = fragment;
		fTransaction.commit();
		isFragmentShown = true;
	}

	/**
	 * Handling onBackPressed. Checks isFragmentShown flag to close the shown
	 * popup fragment
	 */
	@Override
	public void onBackPressed() {
		// Back first closes the popup fragment and only leaves the activity when none is shown.
		if (isFragmentShown) {
			fTransaction = fManager.beginTransaction();
			fTransaction.remove(popup);
			fTransaction.commit();
			isFragmentShown = false;
		} else
			super.onBackPressed();
	}

	/**
	 * If online recipe viewing mode is activated, save the recipe with its
	 * ingredients and steps and download its image
	 */
	public void downloadIfOnline() {
		// Saves the recipe, then each ingredient and step, and downloads the image in the
		// background into root.
		if (online) {
			recipe.save();
			for (UserIngredient ui : ingredients) {
				ui.save();
			}
			for (PrepareStep ps : steps) {
				ps.save();
			}
			new DownloadImageTask().execute(recipe);
		}
	}

	/**
	 * Handler responsible for communication with TimerService
	 * 
	 */
	private class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// MSG_SEND_VALUE carries seconds in arg1; MSG_SEND_TICKET has no break, so after
			// controlTicket it also reaches super.handleMessage, which does nothing in Handler.
			switch (msg.what) {
				case TimerService.MSG_SEND_VALUE:
					setTime(msg.arg1);
					break;
				case TimerService.MSG_SEND_TICKET:
					controlTicket(msg.getData().getString("ticket"));
				default:
					super.handleMessage(msg);
			}
		}
	}

	/***
	 * Communicates with TimerService using messages. In order to receive time
	 * it attaches Activity to working instance of TimerService. Starts
	 * service if it is not working.
	 */
	public void doBindService() {
		Intent intent = new Intent(this, TimerService.class);
		Log.i("activity", "bind Service");
		// BIND_AUTO_CREATE creates the service if it is not running.
		bindService(intent, myConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Called by TimerService to display formatted time. The time is shown only
	 * when isTimerAvailable is true.
	 * 
	 * @param time
	 *            current time in seconds
	 */
	public void setTime(int time) {
		TextView timerView = (TextView) findViewById(R.id.timer_time);
		// Times are shown only while this recipe may use the timer; a zero time then makes it
		// available for the values that follow.
		if (isTimerAvailable) {
			if (timerView != null)
				timerView.setText(AddOns.getDurationString(time));
		}
		if (time == 0) {
			isTimerAvailable = true;
		}
	}

	/**
	 * isTimerAvailable is changed depending on ownership of ticket
	 */
	public void controlTicket(String receivedTicket) {
		// Available when the service's ticket is this recipe's ticket or is empty.
		isTimerAvailable = (receivedTicket.equals(ticket) || receivedTicket.equals(""));
	}

	/**
	 * Communicates with TimerService using messages. Before unbinding it
	 * removes Activity from handled clients.
	 */
	public void doUnbindService() {
		// Before unbinding, the service is sent MSG_UNREGISTER_CLIENT with this messenger so it
		// stops sending updates here.
		if (isServiceBound) {
			// Unregisters with the same messenger used at registration so the service stops
			// sending to it.
			if (timerService != null) {
				try {
					Message msg = Message.obtain(null, TimerService.MSG_UNREGISTER_CLIENT);
					msg.replyTo = mMessenger;
					timerService.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			unbindService(myConnection);
		}
	}

	private class RecipePagerAdapter extends FragmentPagerAdapter {

		public RecipePagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public Fragment getItem(int position) {
			// Each position builds a new fragment; positions outside 0 to 2 would give null, which
			// NUM_PAGES prevents.
			Fragment fragment = null;
			switch (position) {
				case 0:
					fragment = new RecipeInfo();
					break;
				case 1:
					fragment = new RecipeIngredients();
					break;
				case 2:
					fragment = new RecipeSteps();
					break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return RecipeViewer.NUM_PAGES;
		}

	}

	/**
	 * Copy image from external file src to dst.
	 * 
	 * @param src
	 *            source file
	 * @param dst
	 *            destination file
	 * @throws IOException
	 */
	public void copy(File src, File dst) throws IOException {
		// The input is opened before the try, so if that fails nothing needs closing; the output
		// is closed only if it was opened.
		InputStream in = new FileInputStream(src);
		OutputStream out = null;
		try {
			out = new FileOutputStream(dst);
			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			// Copies in 1024-byte chunks until read returns -1 at end of file.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} finally {
			in.close();
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * Resolve the file path of an image given by a content URI.
	 * 
	 * @param contentUri
	 * @return String path to external image
	 * @throws Exception
	 */
	public String getRealPathFromURI(Uri contentUri) throws Exception {
		String[] proj = { MediaStore.Images.Media.DATA };
		// Reads the DATA column of the first row; the caller catches any exception from a null uri
		// or cursor.
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	private class DownloadImageTask extends AsyncTask<Recipe, Void, Void> {

		@Override
		protected Void doInBackground(Recipe... params) {
			Recipe recipe = params[0];
			String filename = recipe.getImageFileName();
			// Fetches the image bytes from the recipe's image address and writes them under root
			// with the recipe's image file name.
			ImageManager.getInstance().saveFileToPath(root, filename, ImageManager.downloadByteArray(recipe.getImage()));
			return null;
		}
	}

	private class FetchRecipeTask extends AsyncTask<String, Void, Void> {
		ProgressDialog pd;
		/**
		 * Set only after recipe, ingredients and steps all loaded; any failure leaves it false.
		 */
		boolean success = false;

		@Override
		protected void onPreExecute() {
			// Tabs are hidden while loading; onPostExecute shows them again whether or not loading
			// succeeded.
			findViewById(R.id.page_selector).setVisibility(View.INVISIBLE);
			pd = ProgressDialog.show(RecipeViewer.this, "", getString(R.string.progress_dialog_message));
		}

		@Override
		protected Void doInBackground(String... id) {
			DatabaseRow[] rows;
			try {
				// Only the first row of the API result is used as the recipe; an empty result fails.
				recipe = (Recipe) RecipeTable.getInstance().getRowsFromApi(RecipeViewer.this, "&id=" + id[0])[0];
			} catch (JSONException | ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
				return null;
			}

			try {
				// Ingredients are added to the shared list from this background thread before
				// prepareView runs.
				rows = UserIngredientTable.getInstance().getRowsFromApi(RecipeViewer.this, "&recipe_id=" + id[0]);
				for (DatabaseRow r : rows) {
					UserIngredient ing = (UserIngredient) r;
					ing.getQuantity();
					ing.resetPortionQuantity();
					ingredients.add(ing);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}

			try {
				// The API sort matches the database path's order, by order then id.
				rows = PrepareStepTable.getInstance().getRowsFromApi(RecipeViewer.this, "&recipe_id=" + id[0] + "&sort=order-asc,id-asc");
				insertSteps(rows);
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
			success = true;
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// On failure the pager is never built, but the dialog is still dismissed.
			if (success) {
				prepareView();
			}
			findViewById(R.id.page_selector).setVisibility(View.VISIBLE);
			pd.dismiss();
		}

	}
}
