/*
 * The kitchen-timer screen binds to TimerService each time it comes to the front and registers its
 * own Messenger, so the service can push ticks and its current ticket back here. Start hands the
 * ticket and the dial's seconds to the service through startService and locks the dial; Stop sends
 * a stop message and unlocks it. The launching intent's mode picks the ticket prefix and, for
 * products, a preset time. onPause unregisters before unbinding, and onResume binds again.
 */
package pl.quanenex.uwielbiam.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.widget.TextView;

import pl.quanenex.uwielbiam.R;
import pl.quanenex.uwielbiam.common.AddOns;
import pl.quanenex.uwielbiam.common.Menu;
import pl.quanenex.uwielbiam.service.TimerService;
import pl.quanenex.uwielbiam.view.TimerView;

/**
 * The kitchen timer. The dial sets the time, and TimerService counts it down; this screen shows
 * the countdown of the service while it runs, whoever started it.
 */
public class Timer extends UwielbiamActivity implements View.OnClickListener, TimerView.TimerListener {

	public static final int MODE_FREE = 0;
	public static final int MODE_PRODUCT = 1;
	public static final int MODE_RECIPE = 2;

	TimerView dial;
	TextView time;
	/**
	 * Names this countdown to the service: "r_" plus the recipe id is the one RecipeViewer shows.
	 */
	String ticket;
	private Messenger timerService;
	boolean isServiceBound;
	/**
	 * The service replies through this Messenger, because every outgoing message carries it as
	 * replyTo; IncomingHandler then handles those replies on the main thread.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	private ServiceConnection myConnection = new ServiceConnection() {

		public void onServiceDisconnected(ComponentName name) {
			timerService = null;
			isServiceBound = false;
		}

		public void onServiceConnected(ComponentName name, IBinder binder) {
			timerService = new Messenger(binder);
			// Registration needs only timerService to be set, so it can run before the bound flag
			// is raised.
			sendToService(TimerService.MSG_REGISTER_CLIENT);
			isServiceBound = true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.timer);
		super.onCreate(savedInstanceState);
		Menu.init(this, Menu.ACCESSORIES, Menu.SUB_PAGE);
		dial = (TimerView) findViewById(R.id.timer_dial);
		dial.addObserver(this);
		time = (TextView) findViewById(R.id.timer_clock);
		time.setTypeface(AddOns.getTypeFace(this, AddOns.BOLD));
		time.setText(AddOns.getDurationString(0));
		findViewById(R.id.timer_start).setOnClickListener(this);
		findViewById(R.id.timer_stop).setOnClickListener(this);

		Intent intent = getIntent();
		String id = intent.getStringExtra("id");
		switch (intent.getIntExtra("mode", MODE_FREE)) {
			// For example, a time extra of 5 presets the dial to 300 seconds; without the extra,
			// the dial starts at 0.
			case MODE_PRODUCT:
				// Product times are given in minutes.
				ticket = "p_" + id;
				dial.setTime(intent.getIntExtra("time", 0) * 60);
				((TextView) findViewById(R.id.timer_product)).setText(intent.getStringExtra("product"));
				break;
			case MODE_RECIPE:
				ticket = "r_" + id;
				break;
			// An absent or unknown mode gives the single ticket "t_free", which every free
			// countdown shares.
			default:
				ticket = "t_free";
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		bindService(new Intent(this, TimerService.class), myConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The flag is cleared by hand because onServiceDisconnected is not called after a
		// deliberate unbindService.
		if (isServiceBound) {
			sendToService(TimerService.MSG_UNREGISTER_CLIENT);
			unbindService(myConnection);
			isServiceBound = false;
		}
	}

	@Override
	public void onClick(View v) {
		// Start acts only while the dial is unlocked, so a second tap during a countdown starts
		// nothing new.
		if (v.getId() == R.id.timer_start && dial.isSetupEnabled()) {
			Intent intent = new Intent(this, TimerService.class);
			intent.putExtra("ticket", ticket);
			intent.putExtra("time", dial.getTime());
			startService(intent);
			dial.setSetupEnabled(false);
		} else if (v.getId() == R.id.timer_stop) {
			sendToService(TimerService.MSG_STOP_TIMER);
			dial.setSetupEnabled(true);
		}
	}

	@Override
	public void onTimeChanged(int seconds) {
		time.setText(AddOns.getDurationString(seconds));
	}

	/**
	 * Sends nothing before the connection is made or after it drops; a RemoteException is only
	 * logged.
	 */
	private void sendToService(int what) {
		if (timerService != null) {
			try {
				Message msg = Message.obtain(null, what);
				msg.replyTo = mMessenger;
				timerService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shows each tick on the dial; a ticket means a countdown runs, so the dial is locked.
	 */
	private class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case TimerService.MSG_SEND_VALUE:
					dial.setTime(msg.arg1);
					// The countdown is over at zero.
					dial.setSetupEnabled(msg.arg1 == 0);
					break;
				case TimerService.MSG_SEND_TICKET:
					// An empty ticket means no countdown is running, so the dial unlocks; any
					// other ticket, even one from another screen, keeps it locked.
					dial.setSetupEnabled(msg.getData().getString("ticket").equals(""));
					break;
				default:
					super.handleMessage(msg);
			}
		}
	}
}
