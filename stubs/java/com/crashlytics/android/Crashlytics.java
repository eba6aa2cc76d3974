// Stand-in for the Crashlytics SDK (crash reporting), which no registry serves: it only lets
// AppClass build the kit it hands to Fabric.with; nothing is reported anywhere.
package com.crashlytics.android;

public class Crashlytics {
    public Crashlytics() {
    }
}
