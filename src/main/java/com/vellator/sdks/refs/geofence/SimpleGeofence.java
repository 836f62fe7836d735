package com.vellator.sdks.refs.geofence;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.maps.model.LatLng;

/**
 * A circular region, entered as its only transition, that never expires.
 */
public class SimpleGeofence {

    private final String id;
    private final double latitude;
    private final double longitude;
    private final float radius;

    /**
     * @param geofenceId the request id, which is read back as the region id when the fence is entered
     * @param latLng     centre of the circle
     * @param radius     in meters
     */
    public SimpleGeofence(String geofenceId, LatLng latLng, int radius) {
        this.id = geofenceId;
        this.latitude = latLng.latitude;
        this.longitude = latLng.longitude;
        this.radius = radius;
    }

    /**
     * @return the location API's geofence for this region
     */
    public Geofence toGeofence() {
        return new Geofence.Builder()
                .setRequestId(id)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                .setCircularRegion(latitude, longitude, radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build();
    }
}
