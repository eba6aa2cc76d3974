/*
 * Shows the bundles stored on the device as a grid that opens their recipes, or a download prompt
 * when there are none. Each onResume reloads the rows from BundleTable into items; prepareData
 * sets skipLoadingPackage, which decides between setDownloadBundleMode and prepareView. setBundle,
 * makeRow and goToRecipes all look bundles up by their position in items. onCreate also registers
 * with GCM when no registration id is stored, and may ask the user to rate the app based on
 * counters in shared preferences.
 */
package pl.quanenex.uwielbiam.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import pl.renvivo.android.model.DatabaseRow;
import pl.quanenex.uwielbiam.R;
import pl.quanenex.uwielbiam.common.AddOns;
import pl.quanenex.uwielbiam.common.Menu;
import pl.quanenex.uwielbiam.model.Bundle;
import pl.quanenex.uwielbiam.model.BundleTable;
import pl.quanenex.uwielbiam.view.LoadingImage;

public class RecipeMenu extends UwielbiamActivity {

	/**
	 * Local bundles in display order, newest start first; index 0 fills the large leading view and
	 * each later pair fills one row.
	 */
	List<Bundle> items = new ArrayList<Bundle>();
	/**
	 * Time in milliseconds of the last back press that only showed the toast; it starts at 0, so
	 * the first press always shows the toast.
	 */
	long backTimeStamp;
	private boolean skipLoadingPackage;
	private int lastPackageCount;

	LinearLayout container;
	LinearLayout first;
	View downloadOfflineContainer;

	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		setContentView(R.layout.recipe_main);
		super.onCreate(savedInstanceState);
		Menu.init(this, Menu.MAIN, Menu.MAIN_PAGE);

		// GCM Registration
		try {
			// An empty id means the device is not registered yet; any exception is only printed,
			// so promptRate still runs.
			final String regId = GCMRegistrar.getRegistrationId(this);
			if (regId.equals("")) {
				GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
			} else {
				Log.v("GCM", "Already registered" + GCMRegistrar.getRegistrationId(this));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		promptRate();
	}
	

	



	@Override
	protected void onResume() {
		super.onResume();
		checkIfNeedToShowDownloadCointainer();

	}




	private void checkIfNeedToShowDownloadCointainer() {

		// The views are looked up again on each resume, so they are always set before prepareData
		// and prepareView use them.
		container = (LinearLayout) findViewById(R.id.bundle_container);
		first = (LinearLayout) findViewById(R.id.bundle_bcg);
		downloadOfflineContainer = findViewById(R.id.bundle_download_offline_container);
		
		prepareData();
		if(skipLoadingPackage){
			setDownloadBundleMode();
			first.setVisibility(View.GONE);
			// When nothing is stored locally, every row after the first child is dropped; with
			// only that child left, zero views are removed.
			container.removeViews(1, container.getChildCount() - 1);
		}else{
			prepareView();
		}
				
	}




	private void setDownloadBundleMode() {
		downloadOfflineContainer.setVisibility(View.VISIBLE);
		findViewById(R.id.bundle_dowload_button).setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showBundleList();
				
			}
		});
		
	}




	private void showBundleList() {
		Intent intent = new Intent(this, Bundles.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		
	}




	private void promptRate(){
		final android.content.SharedPreferences prefs = getSharedPreferences(getString(R.string.shared_prefs), MODE_PRIVATE);
		// The prompt only shows when the stored counter is exactly 4; a missing key reads as -1
		// and shows nothing.
		final int count = prefs.getInt("openCount", -1);;

		
		if(count == 4){
			Handler h = new Handler();
			// The dialog is posted to the message queue, so it is built after onCreate has
			// returned.
			h.post(new Runnable() {
				
				@Override
				public void run() {
					final int note = prefs.getInt("note", -1);;
					// A note of -1 means the user has not answered yet; both rate and "no thanks"
					// store 1, which keeps the dialog from showing again.
					if(note == -1){
						AlertDialog.Builder builder = new AlertDialog.Builder(RecipeMenu.this);
						builder.setCancelable(true);
						builder.setTitle("Oceń Uwielbiam.pl");
						builder.setInverseBackgroundForced(true);
						builder.setPositiveButton("Oceń", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String str = "market://details?id="
					 					+ getPackageName();
					 			Intent rateIntent;
								try {
									rateIntent = Intent.parseUri(str, 0);
									startActivity(rateIntent);
									// note is written only after the store intent starts; if the
									// URI fails to parse or no app opens it, the prompt stays eligible.
									SharedPreferences.Editor edit = prefs.edit();
									edit.putInt("note", 1);
									edit.commit();
								} catch (URISyntaxException | ActivityNotFoundException e) {
									e.printStackTrace();
								}
							}
						});
						builder.setNegativeButton("Nie dziękuję", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								SharedPreferences.Editor edit = prefs.edit();
								edit.putInt("note", 1);
								edit.commit();
								dialog.dismiss();
							}
						});
						builder.setNeutralButton("Później", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								SharedPreferences.Editor edit = prefs.edit();
								edit.putInt("note", -1);
								// Answering "later" with count 4 stores (4 + 1) % 5 = 0, so the
								// prompt waits until the counter reaches 4 again.
								edit.putInt("openCount", (count + 1) % 5);
								
								edit.commit();
								dialog.dismiss();
							}
						});
						
						builder.setMessage("Czy podoba Ci się Uwielbiam.pl? Jeżeli tak to oceń aplikację w Google Play!");
						AlertDialog alert = builder.create();
						try{
							alert.show();
						}catch (Exception e) {
						}
					}
				}
			});
			
		}
	}


	@Override
	protected String getPageId() {
		return "gyzhXSpk";		
	}
	
	private void prepareData() {
		
		if (!items.isEmpty()) {
			items.clear();
		}

		// Only bundles whose isLocal() is true are kept; the count that decides the empty mode
		// covers only those.
		DatabaseRow[] rows = BundleTable.getInstance().findAll("start desc");
		int count = 0;
		for (DatabaseRow r : rows) {
			Log.d("prepareData", r.getValueString(Bundle.id) + " name: " + r.getValueString(Bundle.name));
			if (((Bundle) r).isLocal()){
				count++;
				items.add((Bundle) r);
			}
		}
		skipLoadingPackage = count <= 0;
		lastPackageCount = count;

	}

	
	private void prepareView() {
		downloadOfflineContainer.setVisibility(View.GONE);
		
		
		first.setVisibility(View.VISIBLE);
		// The leading view always shows items[0]; prepareView runs only when prepareData found at
		// least one local bundle.
		setBundle(first, 0);
		first.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToRecipes(0);
			}
		});
		

		int childCount = container.getChildCount();

		// keep only the first child (the leading bundle), drop previously added rows
		for (int i = 1; i < childCount; i++) {
			container.removeViewAt(1);
		}

		// Rows start at odd indexes and take two bundles each: with 5 items, rows hold (1,2) and
		// (3,4); with 4 items, the second row holds only 3.
		for (int i = 1; i < items.size(); i = i + 2) {
			container.addView(makeRow(i));
		}

	}

	private View makeRow(final int index) {
		LinearLayout row = (LinearLayout) getLayoutInflater().inflate(R.layout.bundle_row, null);
		LinearLayout left = (LinearLayout) row.findViewById(R.id.left);
		LinearLayout right = (LinearLayout) row.findViewById(R.id.right);

		setBundle(left, index);
		left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToRecipes(index);
			}
		});

		// A missing partner happens only on the last row when items has an even size; INVISIBLE
		// keeps the empty cell's space in the row.
		if (index + 1 < items.size()) {
			setBundle(right, index + 1);
			right.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goToRecipes(index + 1);
				}
			});
		} else {
			right.setVisibility(View.INVISIBLE);
		}

		return row;
	}

	private void setBundle(LinearLayout bundleView, int index) {
		TextView title = (TextView) bundleView.findViewById(R.id.bundle_name);
		title.setTypeface(AddOns.getTypeFace(this, AddOns.BOLD));
		// The name is shown upper-cased between dashes, for example "soups" becomes "-SOUPS-".
		title.setText("-" + items.get(index).getname().toUpperCase() + "-");

		LoadingImage image = (LoadingImage) bundleView.findViewById(R.id.bundle_image);
		// The image file sits under the app's root directory returned by AddOns.getRoot, named by
		// the bundle's image file name.
		image.loadImageFromFile(new File(AddOns.getRoot(this), items.get(index).getImageFileName()), true);
	}

	protected void goToRecipes(int index) {

		Intent intent = new Intent(this, RecipeList.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Passes online=false, together with the id and name of the bundle that was tapped.
		intent.putExtra("online", false);
		intent.putExtra("bundleId", items.get(index).getId());
		intent.putExtra("bundleName", items.get(index).getname());
		Log.i("extra", "id:" + items.get(index).getId() + " name:" + items.get(index).getname());
		startActivity(intent);
	}
	
	@Override
	public void onBackPressed() {
		long tStamp = System.currentTimeMillis();
		// require a second back press within 2 seconds to leave
		if (tStamp - backTimeStamp > 2000L) {
			backTimeStamp = tStamp;
			Toast.makeText(this, R.string.back_press_promp, Toast.LENGTH_SHORT).show();
		} else {
			super.onBackPressed();
		}
	}

}
