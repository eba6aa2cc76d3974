/*
 * Bound and started service that counts a timer down once per second and reports to registered
 * clients over Messenger. onStartCommand takes the "time" and "ticket" extras and, when not
 * already running, replaces the Timer with one that ticks every 1000 ms. Each tick sends the
 * remaining seconds to every client and decrements them; at zero it stops, clears the ticket and
 * posts a notification. Clients register through IncomingHandler, which also takes stop requests,
 * overrides of the remaining time and requests for the ticket. The remain, ticket and isRunning
 * fields are read and written both by the handler and by the Timer thread.
 */
package pl.quanenex.uwielbiam.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import pl.quanenex.uwielbiam.R;

public class TimerService extends Service {

    /**
     * Codes in msg.what; MSG_SEND_VALUE and MSG_SEND_TICKET go both ways, as requests from clients
     * and as replies to them.
     */
    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_UNREGISTER_CLIENT = 2;
    public static final int MSG_START_TIMER = 3;
    public static final int MSG_STOP_TIMER = 4;
    public static final int MSG_SEND_VALUE = 5;
    public static final int MSG_SEND_TICKET = 6;

    Timer timer;
    /**
     * Seconds left; decremented by the Timer thread and overwritten by MSG_SEND_VALUE.
     */
    int remain;

    private boolean isRunning;
    /**
     * Empty means no ticket, and only an empty ticket is replaced on the next start.
     */
    private String ticket = "";

    public boolean isRunning() {
        return isRunning;
    }

    public String getTicket() {
        return ticket;
    }

    public TimerService() {
        // Created here so that onStartCommand and MSG_STOP_TIMER can cancel it before any
        // countdown has started.
        timer = new Timer();
    }

    // Changed on the main thread while the timer's thread goes through it.
    List<Messenger> mClients = new CopyOnWriteArrayList<Messenger>();
    /**
     * onBind returns this Messenger's binder; IncomingHandler uses the looper of the thread that
     * builds the service.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    private class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    // A new client gets the current ticket at once.
                    mClients.add(msg.replyTo);
                    sendTicketToUI();
                    break;

                case MSG_UNREGISTER_CLIENT:
                    mClients.remove(msg.replyTo);
                    break;
                case MSG_STOP_TIMER:
                    // A stopped countdown frees the service, so the next start runs a new one.
                    timer.cancel();
                    ticket = "";
                    isRunning = false;
                    break;
                case MSG_SEND_VALUE:
                    // Replaces the remaining seconds of a running countdown; the next tick sends
                    // this value.
                    remain = msg.arg1;
                    break;
                case MSG_SEND_TICKET:
                    sendTicketToUI();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("service", "onBind");

        return mMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A sticky restart after the system killed the service brings no intent, so no time to
        // count; the service waits for the next start.
        if (intent == null) {
            return START_STICKY;
        }

        // A ticket that is already set is kept, so a second start during a countdown leaves it
        // unchanged.
        if (ticket.equals("")) {
            ticket = intent.getStringExtra("ticket");
        }
        Log.i("service", "ticket: " + ticket);

        if (!isRunning()) {
            // A missing "time" extra gives 0, so the first tick sends 0 and ends at once with the
            // notification.
            remain = intent.getIntExtra("time", 0);

            // A cancelled java.util.Timer cannot schedule again, so a fresh one replaces it.
            timer.cancel();
            timer = new Timer();
            // The first tick runs with no delay, so a time of 3 sends 3, 2, 1 and then 0 after
            // about three seconds, which finishes the countdown.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    onTimerTick();
                }
            }, 0, 1000);

            isRunning = true;
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        ticket = "";
        if (timer != null) {
            timer.cancel();
        }

        isRunning = false;
    }

    protected void onTimerTick() {
        if (remain > 0) {
            // Sends the current value, then decrements it.
            sendTimeToUI(remain--);
        } else {
            sendTimeToUI(remain);
            timer.cancel();
            ticket = "";
            isRunning = false;
            sendNotification();
        }
    }

    private void sendNotification() {
        Context context = getApplicationContext();

        Intent intent = new Intent(context, pl.quanenex.uwielbiam.activity.Timer.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction("pl.quanenex.whatever");
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setSmallIcon(R.drawable.uwielbiam_icon);
        mBuilder.setContentTitle(context.getString(R.string.timer_notification_title));
        mBuilder.setContentText(getString(R.string.timer_notification_text));
        mBuilder.setContentIntent(pi);
        mBuilder.setAutoCancel(true);

        Uri u = Uri.parse("android.resource://pl.quanenex.uwielbiam/raw/alarm1");

        mBuilder.setSound(u);
        mBuilder.setVibrate(new long[]{10, 2000, 200, 2000});

        // A fixed id, so a new finish notification replaces the previous one.
        notificationManager.notify(524347, mBuilder.getNotification());
    }

    private void sendTimeToUI(int seconds) {
        for (Messenger m : mClients) {
            try {
                // arg1 carries the seconds; a RemoteException from one client is printed and the
                // loop moves on to the others.
                m.send(Message.obtain(null, MSG_SEND_VALUE, seconds, 0));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void sendTicketToUI() {
        for (Messenger m : mClients) {
            try {
                Bundle b = new Bundle();
                b.putString("ticket", getTicket());

                Message msg = Message.obtain(null, MSG_SEND_TICKET);
                msg.setData(b);

                m.send(msg);

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
