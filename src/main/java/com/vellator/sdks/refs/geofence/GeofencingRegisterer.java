package com.vellator.sdks.refs.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.List;

/**
 * Registers geofences with the location service. Their transitions are delivered to
 * GeofenceReceiver.
 */
public class GeofencingRegisterer {

    private static final String TAG = "REFS_GEOFENCE";

    private Context mContext;
    private PendingIntent mGeofencePendingIntent;

    public GeofencingRegisterer(Context context) {
        mContext = context;
    }

    /**
     * @param geofences to be registered. The location service refuses a request without any, so
     *                  an empty list registers nothing.
     */
    public void registerGeofences(List<Geofence> geofences) {
        if (geofences.isEmpty()) {
            Log.v(TAG, "No geofences to register");
            return;
        }

        GeofencingRequest request = new GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofences(geofences)
                .build();

        LocationServices.getGeofencingClient(mContext)
                .addGeofences(request, getGeofencePendingIntent())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        Log.v(TAG, "Geofences registered: " + geofences.size());
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e(TAG, "Geofences not registered: " + e.getMessage());
                    }
                });
    }

    /**
     * The same PendingIntent is reused, so a new registration replaces the fences of the same ids.
     * Geofencing fills in the intent's extras, so it must be mutable.
     */
    private PendingIntent getGeofencePendingIntent() {
        if (mGeofencePendingIntent == null) {
            Intent intent = new Intent(mContext, GeofenceReceiver.class);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flags |= PendingIntent.FLAG_MUTABLE;
            }
            mGeofencePendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, flags);
        }
        return mGeofencePendingIntent;
    }
}
