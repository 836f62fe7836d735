package com.vellator.sdks.refs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.vellator.sdks.refs.util.Utilities;

/**
 * Receives the push service's broadcasts: the registration id, which is sent to the Refs server,
 * and the messages, which make Refs fetch its elements again and may carry a notification.
 */
public class PushReceiver extends BroadcastReceiver {

    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";

    private static final String TAG = "REFS_PUSH";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (ACTION_REGISTRATION.equals(action)) {
            String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
            Log.v(TAG, "Registration id: " + registrationId);
            if (registrationId != null) {
                Refs.registerForNotifications(registrationId);
            }
        } else if (ACTION_RECEIVE.equals(action)) {
            Log.v(TAG, "Push message received");
            Refs.onMessage();

            // The tap opens the app with this notifId, for Refs.lookForNotifications.
            String notifId = intent.getStringExtra("notifId");
            if (notifId != null) {
                Utilities.mostrarNotificacion(intent.getStringExtra("title"), intent.getStringExtra("msg"), context, Integer.parseInt(notifId));
            }
        }
    }
}
