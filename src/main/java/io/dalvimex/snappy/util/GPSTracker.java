/*
 * Gives the freshest cached position from the enabled location providers without asking for new
 * updates. getLocation checks the permissions first, then reads each enabled provider's last fix
 * and keeps the newest one.
 */
package io.dalvimex.snappy.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

/**
 * The device's last known position, from whichever location provider has the newest fix.
 */
public class GPSTracker {
    @NonNull private final Context context;

    public GPSTracker(@NonNull Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Null without the location permission, with location off, or when no provider has a fix yet.
     */
    @Nullable
    public Location getLocation() {
        // Either permission is enough, and it returns null only when both are denied. This also
        // means getLastKnownLocation is never called without a permission.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return null;
        }
        Location best = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            // Strict greater-than keeps the earlier of two fixes with equal times. For example, a
            // GPS fix at 1000 ms and a network fix at 1500 ms give the network fix.
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }
}
