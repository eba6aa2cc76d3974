/*
 * Lets the user choose a diet (meat or vegetarian), a gender and the tastes they like (hot, mild),
 * posts those choices to a settings API, and stores them locally only when the server echoes them
 * back. onCreate reads the stored ints, where -1 means never saved, and setView marks the matching
 * text views as selected and routes every click to onClick. onClick updates the fields and the
 * selection state, and the save click runs vaildate and then SavePrefsTask. The task posts in the
 * background, then in onPostExecute writes shared preferences or shows a failure toast and closes
 * the screen, opening RecipeMenu first in first-use mode.
 */
package pl.quanenex.uwielbiam.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONObject;

import pl.renvivo.extended_library.json.BasicJsonReader;
import pl.quanenex.uwielbiam.AppClass;
import pl.quanenex.uwielbiam.R;
import pl.quanenex.uwielbiam.common.AddOns;

public class Prefs extends UwielbiamActivity implements View.OnClickListener
{

	/**
	 * First use relabels the save button and opens RecipeMenu after saving; change-settings mode
	 * only closes the screen.
	 */
	public static final int MODE_FIRST_USE = 1;

	public static final int MODE_CHANGE_SETTINGS = 2;

	/**
	 * Sent to the server as the "woman" parameter, so 1 stands for female there.
	 */
	public static final int GENDER_MALE = 0;

	public static final int GENDER_FEMALE = 1;

	int mode;

	TextView veggie;

	TextView carnivour;

	TextView male;

	TextView female;

	TextView spicy;

	TextView mildButton;

	View save;

	/**
	 * -1 when never saved, 0 for meat, 1 for vegetarian; set only by onCreate and onClick.
	 */
	private int vegetarian;

	/**
	 * 0 or 1 once toggled, or -1 when never saved; a first toggle from -1 gives 1.
	 */
	private int hot;

	private int mild;

	private int gender;

	/**
	 * Read once in onCreate and written only by SavePrefsTask.onPostExecute after the server
	 * confirms.
	 */
	SharedPreferences prefs;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.prefs);
		// With no "mode" extra the screen behaves as a settings change.
		this.mode = this.getIntent().getIntExtra("mode", Prefs.MODE_CHANGE_SETTINGS);
		this.prefs = this.getSharedPreferences(this.getString(R.string.shared_prefs), MODE_PRIVATE);
		// The -1 defaults let vaildate refuse to save until the user has made each choice.
		this.vegetarian = this.prefs.getInt("vegetarian", -1);
		this.hot = this.prefs.getInt("hot", -1);
		this.mild = this.prefs.getInt("mild", -1);
		this.gender = this.prefs.getInt("gender", -1);
		this.setView(this.mode);
	}

	private void setView(final int mode)
	{
		this.carnivour = (TextView) this.findViewById(R.id.carnivour);
		this.veggie = (TextView) this.findViewById(R.id.veggie);
		this.save = this.findViewById(R.id.save_button);
		this.male = (TextView) this.findViewById(R.id.gender_male);
		this.female = (TextView) this.findViewById(R.id.gender_female);
		this.spicy = (TextView) this.findViewById(R.id.taste_spicy);
		this.mildButton = (TextView) this.findViewById(R.id.taste_mild);

		((TextView) this.findViewById(R.id.main_title)).setTypeface(AddOns.getTypeFace(this, AddOns.BOLD));
		this.carnivour.setTypeface(AddOns.getTypeFace(this, AddOns.BOLD));
		this.veggie.setTypeface(AddOns.getTypeFace(this, AddOns.BOLD));
		this.male.setTypeface(AddOns.getTypeFace(this, AddOns.BOLD));
		this.female.setTypeface(AddOns.getTypeFace(this, AddOns.BOLD));
		this.mildButton.setTypeface(AddOns.getTypeFace(this, AddOns.BOLD));
		this.spicy.setTypeface(AddOns.getTypeFace(this, AddOns.BOLD));
		final TextView saveText = (TextView) this.findViewById(R.id.save_button_text);
		saveText.setTypeface(AddOns.getTypeFace(this, AddOns.BOLD));

		// In any other mode the save button keeps the text from the layout.
		if (mode == Prefs.MODE_FIRST_USE)
		{
			saveText.setText(R.string.proceed_to_app);
		}
		// With vegetarian still -1 neither diet view is selected.
		if (this.vegetarian == 1)
		{
			this.veggie.setSelected(true);
		}
		else
		{
			if (this.vegetarian == 0)
			{
				this.carnivour.setSelected(true);
			}
		}

		if (this.gender == Prefs.GENDER_FEMALE)
		{
			this.female.setSelected(true);
		}
		else
		{
			if (this.gender == Prefs.GENDER_MALE)
			{
				this.male.setSelected(true);
			}
		}

		this.spicy.setSelected(this.hot == 1);

		this.mildButton.setSelected(this.mild == 1);

		// All seven views share this listener, so onClick tells them apart by identity.
		this.carnivour.setOnClickListener(this);
		this.veggie.setOnClickListener(this);
		this.save.setOnClickListener(this);
		this.male.setOnClickListener(this);
		this.female.setOnClickListener(this);
		this.mildButton.setOnClickListener(this);
		this.spicy.setOnClickListener(this);
	}

	public void onClick(final View v)
	{
		// Diet and gender are exclusive pairs: selecting one view deselects its partner.
		if (v == this.carnivour)
		{
			this.vegetarian = 0;
			v.setSelected(true);
			this.veggie.setSelected(false);
		}
		else if (v == this.veggie)
			{
				this.vegetarian = 1;
				v.setSelected(true);
				this.carnivour.setSelected(false);
			}
			else if (v == this.male)
				{
					this.gender = Prefs.GENDER_MALE;
					v.setSelected(true);
					this.female.setSelected(false);
				}
				else if (v == this.female)
					{
						this.gender = Prefs.GENDER_FEMALE;
						v.setSelected(true);
						this.male.setSelected(false);
					}
					else if (v == this.spicy)
						{
							// Toggles -1 or 0 to 1 and 1 to 0; for example, hot = -1 becomes 1 on
							// the first tap and 0 on the second.
							this.hot = this.hot == 1 ? 0 : 1;
							v.setSelected(this.hot == 1);
						}
						else if (v == this.mildButton)
							{
								this.mild = this.mild == 1 ? 0 : 1;
								v.setSelected(this.mild == 1);
							}
							else
							{
								// Any other clicked view is the save button, the only other view
								// with this listener.
								if (!this.vaildate())
								{
									Toast.makeText(this, R.string.prefs_invalid_data, Toast.LENGTH_SHORT).show();
								}
								else
								{
									new SavePrefsTask().execute();
								}

							}
	}

	private boolean vaildate()
	{
		// Needs a diet, a gender and at least one liked taste; for example, hot = 0 and mild = -1
		// fails.
		return (this.vegetarian != -1 && this.gender != -1 && (this.hot == 1 || this.mild == 1));
	}

	private class SavePrefsTask extends AsyncTask<Void, Void, Void>
	{

		/**
		 * Push flags come from the server reply and are stored with the other settings.
		 */
		private boolean bundlePushJson;

		private boolean dayMealJson;

		/**
		 * Stays false when the request or parsing throws, which leads to the failure toast.
		 */
		private boolean success = false;

		@Override
		protected Void doInBackground(final Void... params)
		{
			final HashMap<String, String> postParams = new HashMap<String, String>();
			// Values go out as decimal strings such as "1"; vaildate has already ruled out -1 for
			// diet and gender.
			postParams.put("vegetarian", "" + Prefs.this.vegetarian);
			postParams.put("woman", "" + Prefs.this.gender);
			postParams.put("likeHot", "" + Prefs.this.hot);
			postParams.put("likeMild", "" + Prefs.this.mild);
			// If setToken has not run in this process, the token is read from shared preferences.
			final String token = AppClass.readToken(Prefs.this);
			final String url = Prefs.this.getString(R.string.api_settings) + "?token="
					+ token;
			try
			{
				final JSONObject json = BasicJsonReader.getJSONFromUrlWithPost(url, postParams);
				Log.i("json", json.toString());
				final String veg = json.getString("vegetarian");
				final String woman = json.getString("woman");
				final String likeHot = json.getString("likeHot");
				// Only the string "1" counts as enabled; any other value turns the push off.
				this.dayMealJson = json.getString("dayMealPush") == null ? false : (json.getString("dayMealPush")
						.equals("1") ? true : false);
				this.bundlePushJson = json.getString("bundlePush") == null ? false : (json.getString("bundlePush")
						.equals("1") ? true : false);
				// Success means the server returned the same diet, gender and hot values that were
				// sent; mild is not compared.
				this.success = !(veg == null || woman == null || likeHot == null) && veg.equals("" + Prefs.this.vegetarian)
						&& woman.equals("" + Prefs.this.gender) && likeHot.equals("" + Prefs.this.hot);
			}
			catch (final Exception e)
			{
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public void onPostExecute(final Void result)
		{
			if (this.success)
			{
				// Writing only after confirmation means a failed save leaves the previously stored
				// choices unchanged.
				final SharedPreferences.Editor editor = Prefs.this.prefs.edit();
				editor.putInt("vegetarian", Prefs.this.vegetarian);
				editor.putInt("hot", Prefs.this.hot);
				editor.putInt("mild", Prefs.this.mild);
				editor.putInt("gender", Prefs.this.gender);
				editor.putBoolean("push_enabled", this.dayMealJson);
				editor.putBoolean("bundle_push_enabled", this.bundlePushJson);
				editor.commit();
			}
			else
			{
				final String s = (Prefs.this.mode == Prefs.MODE_FIRST_USE ? Prefs.this
						.getString(R.string.prefs_first_connection_fail)
						: Prefs.this.getString(R.string.prefs_connection_fail));

				Toast.makeText(Prefs.this, s, Toast.LENGTH_LONG).show();
			}

			// The screen closes whether or not the save succeeded.
			if (Prefs.this.mode == MODE_FIRST_USE)
			{
				final Intent intent = new Intent(Prefs.this, RecipeMenu.class);
				Prefs.this.startActivity(intent);
				Prefs.this.finish();
			}
			else
			{
				Prefs.this.finish();
			}

		}
	}

}
