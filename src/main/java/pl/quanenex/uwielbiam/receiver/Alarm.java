/*
 * Daily alarm receiver that posts a notification when the event table holds a row dated today.
 * SetAlarm registers a repeating RTC_WAKEUP broadcast to this receiver, first at NOTIFICATION_HOUR
 * today and then once per day. CancelAlarm cancels the matching PendingIntent, built from the same
 * intent and request code 0. On each broadcast, checkEvents sets the shared cal field to now and
 * looks up today's date string. notify then reuses that same cal for the activity's date extra and
 * the text, so it has to run after checkEvents.
 */
package pl.quanenex.uwielbiam.receiver;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Random;

import pl.renvivo.android.model.DatabaseRow;
import pl.quanenex.uwielbiam.R;
import pl.quanenex.uwielbiam.activity.CalendarDay;
import pl.quanenex.uwielbiam.common.AddOns;
import pl.quanenex.uwielbiam.model.EventTable;

public class Alarm extends BroadcastReceiver {
    private static final int NOTIFICATION_HOUR = 10;
    /**
     * Shared between checkEvents and notify within one onReceive.
     */
    Calendar cal = new GregorianCalendar();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (checkEvents()) {
            notify(context);
        }
    }

    private void notify(Context context) {
        Log.i("notify", "fired");

        Intent intent = new Intent(context, CalendarDay.class);
        intent.setAction("com.blah.Action");
        // MONTH is zero-based here, unlike in getDateString: March 5 gives month 2 in this array
        // but "03" in the text.
        intent.putExtra("date", new int[]{cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)});

        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setSmallIcon(R.drawable.uwielbiam_icon);
        mBuilder.setContentTitle(context.getString(R.string.calendar_notification_title));
        mBuilder.setContentIntent(pIntent);
        mBuilder.setAutoCancel(true);
        mBuilder.setContentText(context.getString(R.string.calendar_notification_text) + " " + getDateString(cal));
        mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        // A random id below 100000 for each notification, so a later one replaces an earlier
        // unread one only when the ids collide.
        notificationManager.notify(randomizeId(), mBuilder.getNotification());
    }

    private boolean checkEvents() {
        cal.setTimeInMillis(System.currentTimeMillis());

        String dateString = getDateString(cal);

        EventTable events = EventTable.getInstance();
        // The date string has to match the stored column exactly; an empty or null result means no
        // notification.
        DatabaseRow [] rows = events.find("date = ?", new String[] {dateString}, null);

        return (rows != null && rows.length > 0);
    }

    public void SetAlarm(Context context) {

        Calendar curCal = new GregorianCalendar();
        curCal.setTimeInMillis(System.currentTimeMillis());

        Calendar cal = new GregorianCalendar();
        // A new GregorianCalendar starts at now, so the year stays the current one and the trigger
        // is today at 10:00:00.000.
        cal.set(Calendar.HOUR_OF_DAY, NOTIFICATION_HOUR);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.DAY_OF_MONTH, curCal.get(Calendar.DAY_OF_MONTH));
        cal.set(Calendar.MONTH, curCal.get(Calendar.MONTH));

        AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Intent i = new Intent(context, Alarm.class);
        // Same class, request code 0 and flags as in CancelAlarm, so that method finds this
        // PendingIntent.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);

        am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
    }

    public void CancelAlarm(Context context)
    {
        Log.i("alarm","alarm is cancelled");
        Intent intent = new Intent(context, Alarm.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }
    private int randomizeId() {
        return new Random().nextInt(100000);
    }

    private String getDateString(Calendar cal) {
        // The month is made one-based and AddOns.twoDigitString formats month and day; the result
        // is what checkEvents compares with the event table's date column.
        return   cal.get(Calendar.YEAR) + "-" +
                AddOns.twoDigitString(cal.get(Calendar.MONTH) + 1) + "-" +
                AddOns.twoDigitString(cal.get(Calendar.DAY_OF_MONTH));
    }
}
