/*
 * Stand-in for Google Play services' fused location result
 * (com.google.android.gms.location.LocationResult), not served here: the locations travel in an
 * intent extra.
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a list of locations from an intent's parcelable list extra; extractResult gives null when
 * the intent is null or lacks that extra.
 */
public class LocationResult {
    private static final String EXTRA_LOCATIONS = "com.google.android.gms.location.EXTRA_LOCATION_RESULT";

    private final List<Location> locations;

    private LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_LOCATIONS);
    }

    public static LocationResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        ArrayList<Location> locations = intent.getParcelableArrayListExtra(EXTRA_LOCATIONS);
        return new LocationResult(locations);
    }

    @Override
    public String toString() {
        return "LocationResult[locations: " + locations + "]";
    }
}
