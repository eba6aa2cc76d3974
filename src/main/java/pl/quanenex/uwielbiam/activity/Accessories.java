package pl.quanenex.uwielbiam.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONObject;

import pl.renvivo.extended_library.json.BasicJsonReader;
import pl.quanenex.uwielbiam.AppClass;
import pl.quanenex.uwielbiam.R;
import pl.quanenex.uwielbiam.common.AddOns;
import pl.quanenex.uwielbiam.common.Menu;
import pl.quanenex.uwielbiam.model.Product;
import pl.quanenex.uwielbiam.model.ProductTable;
import pl.quanenex.uwielbiam.receiver.Alarm;

/**
 * Class reponsible for showing accessories activity prepared not for default
 * menu, but for some special features of application.
 */
public class Accessories extends UwielbiamActivity implements View.OnClickListener {
	/**
	 * Setting button
	 */
	View settings;
	/**
	 * Button to show catalog activity.
	 */
	View products;
	/**
	 * Button to show timer activity.
	 */
	View timer;
	/**
	 * Button that launches the barcode scanner.
	 */
	View scanner;
	/**
	 * Button to toggle notification for day meal.
	 */
	View dayMeal;
	/**
	 * Boolean state of day meal notification setting.
	 */
	boolean pushEnabled;
	/**
	 * Button to toggle the calendar reminder alarm.
	 */
	View alarmButton;
	/**
	 * Boolean state of day meal notification setter
	 */
	boolean alarmEnabled;

	/**
	 * Helper for the calendar reminder; toggleAlarm picks SetAlarm or CancelAlarm based only on
	 * alarmEnabled, which onCreate loads from "calendar_reminder".
	 */
	Alarm alarm = new Alarm();
	/**
	 * Progress dialog object showed while trying to connect by app to the api.
	 */
	ProgressDialog pd;

	/**
	 * Shared preferences object
	 */
	SharedPreferences prefs;
	/**
	 * Button which allow to show bundles activity that allow to manage bundles
	 * that can be downloded or synchronized by coming items.
	 */
	View bundles;

	/**
	 * Boolean status that tells application if the bundle can be pushed or not.
	 */
	boolean bundlePushEnabled;
	/**
	 * Button that is textview allowing to tell by textview status if bundle
	 * pushes are enabled or not.
	 */
	View bundlePush;

	/**
	 * Row that toggles keeping the screen on; its selected state always mirrors screenOnEnabled.
	 */
	View screenOn;

	/**
	 * Mirrors the "keep_screen_on" preference; toggleScreenOn flips the two together.
	 */
	boolean screenOnEnabled;

	/**
	 * Method that take care of initialization needed to show all the elements
	 * in view and their initial state.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.accessories);
		showBanner(getApplicationContext());
		Menu.init(this, Menu.ACCESSORIES, Menu.MAIN_PAGE);
		prefs = getSharedPreferences(
				getString(R.string.shared_prefs), MODE_PRIVATE);
		// Each flag defaults to false when its key was never stored, so on first run every toggle
		// starts unselected.
		pushEnabled = prefs.getBoolean("push_enabled", false);
		alarmEnabled = prefs.getBoolean("calendar_reminder", false);
		bundlePushEnabled = prefs.getBoolean("bundle_push_enabled", false);
		screenOnEnabled = prefs.getBoolean("keep_screen_on", false);
		// Must run after the flags are read, because it sets each toggle's selected state from
		// them.
		buttonInit();
	}

	@Override
	protected String getPageId(){
		return "z4jUEUzR";
	}

	/**
	 * Method that is responsible for reaction to scanned data. After scanning
	 * it try to find by using internal database product details (by bar code).
	 * In case of matching product with code from barcode, its launch products
	 * activity with correct data.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 5423 is the request code used when the scanner is started in onClick; the two values
		// must stay equal, or scan results are ignored.
		if (requestCode == 5423) {
			if (resultCode == RESULT_OK) {
				String contents = data.getStringExtra("SCAN_RESULT");
				// The sound plays on every successful scan before the lookup, so it also plays
				// when no product matches.
				playScannerSound();
				// The scanned text is bound as a query parameter rather than concatenated into the
				// where clause.
				Product p = (Product) ProductTable.getInstance().findOne("barcode = ?",
						new String[] { contents }, null);
				if (p != null) {
					Intent i = new Intent(this, Products.class);
					// Mode 1 plus the product id; the catalog button starts Products with neither
					// extra.
					i.putExtra("mode", Products.MODE_SINGLE);
					i.putExtra("id", p.getId());
					startActivity(i);
				}

				else {
					Toast.makeText(this, "Nie znaleziono produktu",
							Toast.LENGTH_SHORT).show();
				}

			}

		}
	}

	/**
	 * Method that let manage available buttons on activity, and set their
	 * default states.
	 */
	private void buttonInit() {
		settings = findViewById(R.id.settings_button);
		((TextView) findViewById(R.id.accessories_settings))
				.setTypeface(AddOns.getTypeFace(this, Typeface.BOLD));
		settings.setOnClickListener(this);

		timer = findViewById(R.id.timer_button);
		((TextView) findViewById(R.id.accessories_timer))
				.setTypeface(AddOns.getTypeFace(this, Typeface.BOLD));
		timer.setOnClickListener(this);

		products = findViewById(R.id.catalog_button);
		((TextView) findViewById(R.id.accessories_catalog))
				.setTypeface(AddOns.getTypeFace(this, Typeface.BOLD));
		products.setOnClickListener(this);

		scanner = findViewById(R.id.qr_button);
		((TextView) findViewById(R.id.accessories_scanner))
				.setTypeface(AddOns.getTypeFace(this, Typeface.BOLD));
		scanner.setOnClickListener(this);

		dayMeal = findViewById(R.id.day_recipe);
		((TextView) findViewById(R.id.day_recipe_text))
				.setTypeface(AddOns.getTypeFace(this, Typeface.BOLD));
		((TextView) findViewById(R.id.day_recipe_description))
				.setTypeface(AddOns.getTypeFace(this, Typeface.NORMAL));
		dayMeal.setOnClickListener(this);
		dayMeal.setSelected(pushEnabled);

		alarmButton = findViewById(R.id.calendar_setting);
		((TextView) findViewById(R.id.calendar_settings_text))
				.setTypeface(AddOns.getTypeFace(this, Typeface.BOLD));
		((TextView) findViewById(R.id.calendar_setting_description))
				.setTypeface(AddOns.getTypeFace(this, Typeface.NORMAL));
		alarmButton.setOnClickListener(this);
		alarmButton.setSelected(alarmEnabled);

		screenOn = findViewById(R.id.screen_setting);
		((TextView) findViewById(R.id.screen_settings_text))
				.setTypeface(AddOns.getTypeFace(this, Typeface.BOLD));
		((TextView) findViewById(R.id.screen_setting_description))
				.setTypeface(AddOns.getTypeFace(this, Typeface.NORMAL));
		screenOn.setOnClickListener(this);
		screenOn.setSelected(screenOnEnabled);

		bundles = findViewById(R.id.bundle_button);
		((TextView) findViewById(R.id.bundle_button_text))
				.setTypeface(AddOns.getTypeFace(this, Typeface.BOLD));
		((TextView) findViewById(R.id.bundle_button_description))
				.setTypeface(AddOns.getTypeFace(this, Typeface.NORMAL));
		bundles.setOnClickListener(this);

		bundlePush = findViewById(R.id.bundle_setting);
		((TextView) findViewById(R.id.bundle_settings_text))
				.setTypeface(AddOns.getTypeFace(this, Typeface.BOLD));
		((TextView) findViewById(R.id.bundle_setting_description))
				.setTypeface(AddOns.getTypeFace(this, Typeface.NORMAL));
		bundlePush.setOnClickListener(this);
		bundlePush.setSelected(bundlePushEnabled);

	}

	/**
	 * Method responsible for the actions when clicking app's buttons.
	 */
	@Override
	public void onClick(View v) {
		// These are separate ifs rather than else-ifs, but v equals at most one field, so only one
		// branch runs.
		if (v == settings) {
			Intent i = new Intent(this, Prefs.class);
			i.putExtra("mode", Prefs.MODE_CHANGE_SETTINGS);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);

		}

		if (v == timer) {
			Intent i = new Intent(this, Timer.class);
			i.putExtra("mode", Timer.MODE_FREE);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}

		if (v == products) {
			Intent i = new Intent(this, Products.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);

		}
		if (v == scanner) {
			// This is an implicit intent by action name, so an activity declaring this action must
			// exist. Its result comes back in onActivityResult under code 5423.
			Intent intent = new Intent(
					"pl.quanenex.uwielbiam.barcode");
			intent.putExtra("SCAN_MODE", "PRODUCT_MODE");
			startActivityForResult(intent, 5423);
		}
		if (v == dayMeal) {
			togglePushEnable();
		}
		if (v == alarmButton) {
			toggleAlarm();
		}
		if(v== bundles){
			showBundleList();
		}
		if(v== bundlePush){
			toggleBundlePush();
		}
		if(v==screenOn){
			toggleScreenOn();
		}
	}

	private void toggleScreenOn() {
		SharedPreferences.Editor editor = prefs.edit();
		// The preference is written before the field is flipped, so it stores the new value, the
		// negation of the old one.
		editor.putBoolean("keep_screen_on", !screenOnEnabled);
		editor.commit();
		screenOnEnabled = !screenOnEnabled;
		// This changes only this activity's window, and it takes effect at once.
		if(screenOnEnabled){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}else{
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		screenOn.setSelected(screenOnEnabled);
	}

	private void toggleBundlePush() {
		SaveSettingsTask sst = new SaveSettingsTask();
		// Sends the day meal flag unchanged and the bundle flag inverted. The field and the toggle
		// change only when the server answers, in onPostExecute.
		sst.execute(new Boolean[]{pushEnabled,!bundlePushEnabled});
	}

	/**
	 * Method that launch bundles activity when user wants manage his bundles.
	 */
	private void showBundleList() {
		Intent intent = new Intent(this,Bundles.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		
	}

	/**
	 * Enables or disables notification alarm of reccurent time set in calendar
	 * and created for suggesting user possible meals. It saves state to shared
	 * preferences in application.
	 */
	private void toggleAlarm() {
		SharedPreferences.Editor editor = prefs.edit();
		
		// The alarm is set or cancelled first. The preference then stores the inverse of the state
		// before the click.
		if(alarmEnabled){
			alarm.CancelAlarm(this);
		}else{
			alarm.SetAlarm(this);
		}
		editor.putBoolean("calendar_reminder", !alarmEnabled);
		editor.commit();
	
	
		
		// Equivalent to !alarmEnabled.
		alarmEnabled = (alarmEnabled ? false : true);
		alarmButton.setSelected(alarmEnabled); 

	}

	/**
	 * Method responsible for enabling or disabling notification with day meal
	 */
	private void togglePushEnable() {
		SaveSettingsTask sst = new SaveSettingsTask();
		// Counterpart of toggleBundlePush: the day meal flag is inverted and the bundle flag is
		// sent unchanged.
		sst.execute(new Boolean[]{!pushEnabled,bundlePushEnabled});
	}

	/**
	 * Method that call the sound effect in play mode when a barcode is readed.
	 */
	private void playScannerSound() {
		try {
			AssetFileDescriptor afd;
			afd = getAssets().openFd("AudioFile.mp3");
			MediaPlayer player = new MediaPlayer();
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
					afd.getLength());
			afd.close();
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			player.prepare();
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Async task responsible for pushing to server state of notifications
	 * setting of day meal and bundle pushes, and saving the state returned by
	 * the server to shared preferences.
	 */
	private class SaveSettingsTask extends AsyncTask<Boolean, Void, Void> {
		/**
		 * Values parsed from the server reply; they are read only when success is true.
		 */
		boolean dayMealJson;
		boolean bundlePushJson;
		/**
		 * Set only after both values are parsed. Any exception leaves it false, which shows the
		 * failure toast.
		 */
		boolean success;

		/**
		 * Shows progress dialog while the settings are sent.
		 */
		@Override
		public void onPreExecute() {
			// Kept in the activity field so onPostExecute can dismiss it.
			pd = ProgressDialog.show(Accessories.this, "",
					getString(R.string.progress_dialog_message));
		}

		/**
		 * Posts settings to the api with fields "dayMealPush" and "bundlePush"
		 * that describe if day meal and bundle push messages are enabled or not
		 * 
		 * @param params
		 *            - boolean flags for "dayMealPush" and "bundlePush", sent
		 *            as "1" or "0"
		 */
		@Override
		protected Void doInBackground(Boolean... params) {
			HashMap<String, String> postParams = new HashMap<String, String>();
			// params[0] is the day meal flag and params[1] the bundle flag; both callers pass them
			// in that order. With day meal off and bundles on, togglePushEnable posts
			// dayMealPush=1 and bundlePush=1.
			postParams.put("dayMealPush", (params[0] ? "1" : "0"));
			postParams.put("bundlePush", (params[1] ? "1" : "0"));
			String api = getString(R.string.api_settings);
			// If setToken has not run in this process, the token is read from shared preferences.
			String token = AppClass.readToken(Accessories.this);
			// The token goes in the query string, while the flags go in the POST body.
			api += "?" + "token="
					+ token;

			JSONObject json;
			try {
				json = BasicJsonReader.getJSONFromUrlWithPost(api, postParams);
				// Only the string "1" counts as enabled; "0" or any other value gives false.
				// JSONObject.getString throws when a key is absent, which leaves success false.
				dayMealJson = (json.getString("dayMealPush") != null && json
						.getString("dayMealPush").equals("1")) ? true : false;
				bundlePushJson = (json.getString("bundlePush") != null && json
						.getString("bundlePush").equals("1")) ? true : false;
				success = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Saves settings returned by server to preferences for app. It is
		 * possible in other activities to check if this was enabled by user.
		 */
		@Override
		protected void onPostExecute(Void result) {
			// The server's reply is stored, not the requested values, so preferences and toggles
			// follow what the server returned.
			if (success) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("push_enabled", dayMealJson);
				editor.putBoolean("bundle_push_enabled", bundlePushJson);
				editor.commit();
				pushEnabled = dayMealJson;
				dayMeal.setSelected(pushEnabled);
				bundlePushEnabled = bundlePushJson;
				bundlePush.setSelected(bundlePushEnabled);
				
			} else {
				Toast.makeText(Accessories.this,
						R.string.prefs_connection_fail, Toast.LENGTH_SHORT)
						.show();
			}
			// Reached on both branches.
			pd.dismiss();
		}

	}

}
