// Stand-in for the GCM client library's receiver, which no registry serves: a c2dm RECEIVE or
// REGISTRATION broadcast is handed on to <package>.GCMIntentService with its action and extras.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent.getAction());
        if (intent.getExtras() != null) {
            service.putExtras(intent.getExtras());
        }
        context.startService(GCMRegistrar.toAppService(context, service));
    }
}
