/*
 * Picks the most recent last-known fix across all enabled providers, without asking for a new fix.
 * The class shares its simple name with the platform's location service, so the platform class
 * must be written out in full.
 */
package com.valvonex.sdk.util;

import android.content.Context;
import android.location.Location;

/**
 * The device's last known location.
 */
public class LocationManager {
    private static final String LOG_TAG = "LocationManager";

    /**
     * The newest last-known location of the providers the app may use, or null.
     */
    public static Location getLastLocation(Context context) {
        android.location.LocationManager locationManager =
                (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return null;
        }
        Location newest = null;
        for (String provider : locationManager.getProviders(true)) {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                // Compares fix times: a fix at time 2000 replaces one at 1500, and on equal times
                // the earlier provider's fix stays.
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            } catch (SecurityException e) {
                Vlog.v(LOG_TAG, "No permission for location provider " + provider);
            }
        }
        return newest;
    }
}
