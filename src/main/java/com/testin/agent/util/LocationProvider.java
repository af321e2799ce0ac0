package com.testin.agent.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The device's last known location, the newest fix of any enabled provider; 0 when there is none
 * or the app may not read it.
 */
public class LocationProvider {
    private static LocationProvider instance = null;
    private Context context;

    private LocationProvider(Context context) {
        this.context = context;
    }

    public static synchronized LocationProvider getInstance(Context context) {
        if (instance == null) {
            instance = new LocationProvider(context);
        }
        // The newest context is kept, so a restarted app is not read through a stale one.
        instance.context = context;
        return instance;
    }

    public double longitude() {
        Location location = lastKnown();
        return location == null ? 0 : location.getLongitude();
    }

    public double latitude() {
        Location location = lastKnown();
        return location == null ? 0 : location.getLatitude();
    }

    private Location lastKnown() {
        Location best = null;
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException ex) {
            // Without a location permission there is no location.
        }
        return best;
    }
}
