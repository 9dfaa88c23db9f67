package com.renleren.common.utils;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.text.DecimalFormat;

/**
 * A location that knows its distance from a reference location and its index in a line of
 * points; sorting orders by that distance, closest first.
 */
public class CFLocation extends Location implements Comparable<CFLocation> {
    /** For printing coordinates and distances. */
    public static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.######");
    /**
     * Provider name of the locations made from bare coordinates.
     */
    private static final String PROVIDER = "CFLocation";

    /** Metres from the reference location, or -1 when there was none. */
    public final float distance;
    /** Position in the line of points it came from, or -1. */
    public final int index;

    public CFLocation(Location l, float distance, int index) {
        // Copies coordinates, time and the rest from l; distance and index are taken as given, not
        // measured.
        super(l);
        this.distance = distance;
        this.index = index;
    }

    public CFLocation(double lat, double lng, @Nullable Location distanceFrom, int index) {
        super(PROVIDER);
        setLatitude(lat);
        setLongitude(lng);
        // Metres by Location.distanceTo, worked out once from the coordinates just set.
        this.distance = distanceFrom == null ? -1 : distanceTo(distanceFrom);
        this.index = index;
    }

    public CFLocation(double lat, double lng, @Nullable Location distanceFrom) {
        this(lat, lng, distanceFrom, -1);
    }

    public CFLocation(double lat, double lng) {
        this(lat, lng, null, -1);
    }

    @Override
    public int compareTo(@NonNull CFLocation o) {
        // Those without a reference, at -1, sort before every measured one.
        return Float.compare(distance, o.distance);
    }
}
