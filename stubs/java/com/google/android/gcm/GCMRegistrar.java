// Stand-in for the GCM client library (com.google.android.gcm), which no registry serves. It also
// plays the push service's part: register() makes a random registration id, keeps it in the
// stand-in's own SharedPreferences and delivers it to <package>.GCMIntentService the way the
// service would, as a com.google.android.c2dm.intent.REGISTRATION intent.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
    static final String PREFS = "com.google.android.gcm";
    static final String PROPERTY_REG_ID = "regId";
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";

    private GCMRegistrar() {
    }

    /** The stored registration id, or "" when there is none. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(PROPERTY_REG_ID, "");
    }

    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent(ACTION_REGISTRATION);
        if (senderIds == null || senderIds.length == 0) {
            intent.putExtra(EXTRA_ERROR, "MISSING_SENDER_ID");
        } else {
            String regId = "stub-" + UUID.randomUUID().toString().replace("-", "");
            prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
            intent.putExtra(EXTRA_REGISTRATION_ID, regId);
        }
        context.startService(toAppService(context, intent));
    }

    /** Aims the intent at the class <context package>.GCMIntentService. */
    static Intent toAppService(Context context, Intent intent) {
        String pkg = context.getPackageName();
        intent.setClassName(pkg, pkg + ".GCMIntentService");
        return intent;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
