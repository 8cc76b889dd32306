package com.bravano.vvportal.startup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stands in for the push service (Tencent XG, see AppFeatureHelper.hasXgCredentials): the service
 * sends its message to the app as a broadcast with the JSON payload ({"title", "content"}) in the
 * "payload" extra, and this hands it on to PushNotifier.
 */
public class PushReceiver extends BroadcastReceiver {
    public static final String ACTION_MESSAGE = "com.bravano.vvportal.push.message";

    @Override
    public void onReceive(Context context, Intent intent) {
        String payload = intent.getStringExtra("payload");
        if (payload != null) {
            PushNotifier.showFromPayload(payload);
        }
    }
}
