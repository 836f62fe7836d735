/*
 * Turns location-service broadcasts into Refs region entries: the intent is parsed into a
 * geofencing event, events that fail to parse or report an error are logged and dropped, and only
 * enter transitions reach Refs, with one call per triggering fence.
 */
package com.vellator.sdks.refs.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.vellator.sdks.refs.Refs;

/**
 * Receives the geofence transitions of the fences registered by GeofencingRegisterer. Entering a
 * fence runs Refs.enterGeofenceRegion with the fence's request id as region id.
 */
public class GeofenceReceiver extends BroadcastReceiver {

    private static final String TAG = "REFS_GEOFENCE";

    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent == null) {
            Log.e(TAG, "Not a geofencing event");
            return;
        }

        if (geofencingEvent.hasError()) {
            Log.e(TAG, "Geofencing error: " + GeofenceStatusCodes.getStatusCodeString(geofencingEvent.getErrorCode()));
            return;
        }

        // Exit and dwell transitions are ignored.
        if (geofencingEvent.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER) {
            for (Geofence geofence : geofencingEvent.getTriggeringGeofences()) {
                Log.v(TAG, "Entered geofence: " + geofence.getRequestId());
                // The request id must be a decimal long: id "42" enters region 42, while a
                // non-numeric id makes parseLong throw and skips the remaining fences of this
                // event.
                Refs.enterGeofenceRegion(Long.parseLong(geofence.getRequestId()));
            }
        }
    }
}
