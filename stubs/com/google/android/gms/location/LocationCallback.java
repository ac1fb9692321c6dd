package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' LocationCallback.
 */
public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }

    public void onLocationAvailability(LocationAvailability availability) {
    }
}
