package com.zenbetra.augmented_reality.data;

import android.location.Location;

import com.zenbetra.augmented_reality.ui.Marker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The markers and the user's location, shared by every AR view in the process. Each marker's
 * distance and bearing are kept measured from the current location.
 */
public final class ARData {

    /**
     * Guarded by the class lock; every method that reads or changes it is synchronized.
     */
    private static final List<Marker> markers = new ArrayList<>();
    /**
     * Stands for the user until the first fix arrives, so the location is never null.
     */
    private static final Location FALLBACK = new Location("ARData");
    /**
     * Replaced only by a non-null fix in setCurrentLocation, so it is never null.
     */
    private static Location currentLocation = FALLBACK;

    private ARData() {
    }

    public static synchronized void clearMarkers() {
        markers.clear();
    }

    /**
     * Adds the markers not held yet (the same object is held once) and measures them from the
     * current location.
     */
    public static synchronized void addMarkers(Collection<Marker> list) {
        for (Marker marker : list) {
            // A marker already held is neither measured again nor added a second time.
            if (markers.contains(marker)) continue;
            marker.calcRelativePosition(currentLocation);
            markers.add(marker);
        }
    }

    /**
     * A copy of the markers, nearest first.
     */
    public static synchronized List<Marker> getMarkers() {
        // Sorting a copy keeps the stored order as added and lets callers iterate without holding
        // the lock.
        List<Marker> copy = new ArrayList<>(markers);
        Collections.sort(copy, new Comparator<Marker>() {
            @Override
            public int compare(Marker a, Marker b) {
                // Distances are as of the last measurement; markers added before any fix were
                // measured from the fallback.
                return Double.compare(a.getDistance(), b.getDistance());
            }
        });
        return copy;
    }

    public static synchronized Location getCurrentLocation() {
        return currentLocation;
    }

    /**
     * Stores the fix and measures every marker again from it; null is ignored.
     */
    public static synchronized void setCurrentLocation(Location location) {
        // A null fix leaves the location and every marker's distance and bearing unchanged.
        if (location == null) return;
        currentLocation = location;
        for (Marker marker : markers) {
            marker.calcRelativePosition(location);
        }
    }
}
