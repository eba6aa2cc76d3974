// Stand-in for the Fabric SDK (starts the Crashlytics kit), which no registry serves: with()
// only logs the kits it was given.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static Fabric instance;

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Object... kits) {
        if (instance == null) {
            instance = new Fabric();
        }
        Log.d("Fabric(stand-in)", "with " + kits.length + " kit(s)");
        return instance;
    }
}
