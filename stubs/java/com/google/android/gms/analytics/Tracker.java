// Stand-in for Google Analytics v4's Tracker, which no registry serves as a plain jar: keeps its
// two switches and sends nothing.
package com.google.android.gms.analytics;

public class Tracker {
    private final String trackingId;
    private boolean advertisingIdCollection;
    private boolean autoActivityTracking;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        advertisingIdCollection = enabled;
    }

    public void enableAutoActivityTracking(boolean enabled) {
        autoActivityTracking = enabled;
    }
}
