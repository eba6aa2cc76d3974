// Stand-in for the Flurry analytics SDK, which no registry serves: the session and timed-event
// calls RecipeViewer makes are only logged (tag "FlurryAgent(stand-in)").
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent(stand-in)";

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.d(TAG, "start session");
    }

    public static void logEvent(String eventId, boolean timed) {
        Log.d(TAG, "event " + eventId + (timed ? " (timed)" : ""));
    }

    public static void endTimedEvent(String eventId) {
        Log.d(TAG, "end event " + eventId);
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "end session");
    }
}
