package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' fused location provider, a service of the device that isn't
 * here: it hands on to Android's LocationManager and its GPS provider.
 */
public class FusedLocationProviderClient {

    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Registers the callback, replacing an earlier request of the same callback, and reports at
     * once whether the provider is on.
     */
    public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(new LocationResult(location));
            }

            @Override
            public void onProviderEnabled(String provider) {
                callback.onLocationAvailability(new LocationAvailability(true));
            }

            @Override
            public void onProviderDisabled(String provider) {
                callback.onLocationAvailability(new LocationAvailability(false));
            }
        };
        listeners.put(callback, listener);
        // Only GPS and only the interval and smallest displacement are used; the real fused
        // provider blends several sources and honours priority and fastest interval.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval,
                request.smallestDisplacement, listener, looper);
        callback.onLocationAvailability(
                new LocationAvailability(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)));
    }

    /**
     * This and requestLocationUpdates return void; the real client returns a Task for each.
     */
    public void removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
    }

    /** A successful task holding the last known GPS location, or null where there is none. */
    public Task<Location> getLastLocation() {
        // Reads GPS at once, where the real client looks up the location asynchronously.
        return new Task<>(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
    }
}
