// Stand-in for the GCM client library's base service, which no registry serves: it dispatches the
// REGISTRATION and RECEIVE intents it is started with to the app's callbacks.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService(String name) {
        super(name);
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Context context = getApplicationContext();
        String action = intent.getAction();
        if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
            String regId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
            String unregistered = intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED);
            if (regId != null) {
                onRegistered(context, regId);
            } else if (unregistered != null) {
                onUnregistered(context, unregistered);
            } else {
                String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
                // Unlike the real library, no retry with backoff follows SERVICE_NOT_AVAILABLE
                // here.
                onError(context, error != null ? error : "SERVICE_NOT_AVAILABLE");
            }
        } else if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
            // Every RECEIVE reaches onMessage here; the real library passes deleted-messages
            // notices to onDeletedMessages instead.
            onMessage(context, intent);
        }
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);
}
