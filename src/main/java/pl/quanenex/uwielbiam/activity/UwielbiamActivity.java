package pl.quanenex.uwielbiam.activity;

import android.app.Activity;
import android.content.Context;

import com.dalvavel.tracker.DalvavelAgent;

import pl.quanenex.uwielbiam.R;

/**
 * Base of the app's screens. A screen that has a page id reports it to the usage tracker each
 * time it comes to the front; the tracker sends its reports while a screen is in front.
 */
public class UwielbiamActivity extends Activity {

	/**
	 * Seconds between two reports to the tracker's server.
	 */
	private static final int REPORTS_INTERVAL = 60;

	private DalvavelAgent agent;

	@Override
	protected void onResume() {
		super.onResume();
		// The agent starts sending as it is made, so only a later resume asks for it again.
		if (agent == null) {
			agent = new DalvavelAgent(this, getString(R.string.dalvavel_app_id), REPORTS_INTERVAL);
		} else {
			agent.sendReports();
		}
		if (getPageId() != null) {
			agent.reportPageView(getPageId());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		agent.stopAgent();
	}

	/**
	 * The tracker's name of this screen; null for a screen that is not reported.
	 */
	protected String getPageId() {
		return null;
	}

	/**
	 * Stand-in for the ad banner: ad services are not part of this build, so it shows nothing.
	 */
	protected void showBanner(Context context) {
	}
}
