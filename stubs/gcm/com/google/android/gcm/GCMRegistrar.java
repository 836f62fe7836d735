/*
 * Stand-in for the push client library (com.google.android.gcm), which no registry serves.
 *
 * It reaches no push server: register() mints a random registration id, keeps it for
 * getRegistrationId(), and hands it to the app the way the push service does, as a registration
 * broadcast (com.google.android.c2dm.intent.REGISTRATION, extra "registration_id") to the app's
 * own package.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Log;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public final class GCMRegistrar {

    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String TAG = "GCMRegistrar";

    private GCMRegistrar() {
    }

    /**
     * Checks that the device can use push messages: the platform must be at least API level 8.
     *
     * @throws UnsupportedOperationException if it cannot.
     */
    public static void checkDevice(Context context) {
        int version = Build.VERSION.SDK_INT;
        if (version < Build.VERSION_CODES.FROYO) {
            throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + version + ")");
        }
    }

    /**
     * Checks that the app's manifest declares a receiver, in the app's own package and with the
     * package as category, for the registration and for the message broadcasts.
     *
     * @throws IllegalStateException if one of them has no receiver.
     */
    public static void checkManifest(Context context) {
        checkReceiver(context, ACTION_REGISTRATION);
        checkReceiver(context, ACTION_RECEIVE);
    }

    /**
     * @return the registration id kept by register, or "" when there is none.
     */
    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    /**
     * Mints a registration id, keeps it and sends it to the app as a registration broadcast.
     *
     * @param senderIds the project ids allowed to send messages to the app.
     */
    public static void register(Context context, String... senderIds) {
        String regId = UUID.randomUUID().toString();
        Log.v(TAG, "Registering app " + context.getPackageName() + " of senders " + Arrays.toString(senderIds));

        getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();

        Intent intent = newAppIntent(context, ACTION_REGISTRATION);
        intent.putExtra(EXTRA_REGISTRATION_ID, regId);
        context.sendBroadcast(intent);
    }

    private static void checkReceiver(Context context, String action) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> receivers = packageManager.queryBroadcastReceivers(newAppIntent(context, action), 0);
        if (receivers.isEmpty()) {
            throw new IllegalStateException("No receiver for action " + action + " in package " + context.getPackageName());
        }
    }

    private static Intent newAppIntent(Context context, String action) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        intent.addCategory(context.getPackageName());
        return intent;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
