// Stand-in for Google Analytics v4 (Play services), which no registry serves as a plain jar:
// keeps the settings AppClass makes and hands out Trackers that send nothing.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private int localDispatchPeriod;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setLocalDispatchPeriod(int seconds) {
        localDispatchPeriod = seconds;
        Log.d("GoogleAnalytics(stand-in)", "dispatch period " + seconds + " s");
    }

    public Tracker newTracker(String trackingId) {
        Log.d("GoogleAnalytics(stand-in)", "tracker " + trackingId);
        return new Tracker(trackingId);
    }
}
