/*
 * Pairs a location with an optional route stop, a distance and an index in the full line, on top
 * of CFLocation. Most constructors funnel into the four-argument one, which hands location,
 * distance and index to the parent and stores the stop; -1 marks an unset distance or index.
 * toString switches to a tagged form once a stop or distance is set, and a static helper finds the
 * centre of a set of points.
 */
package pt.beware.RouteCore;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renleren.common.utils.CFLocation;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;

import java.util.Collection;

@SuppressWarnings({"unused", "WeakerAccess"})
public class RCLocation extends CFLocation {
    private static final String TAG = CodeUtils.getTag(RCLocation.class);

    // Null for the coordinate-only constructors; toString shows a stop number only when the stop
    // is a RoutePoint.
    @Nullable public final Point stop;

    public RCLocation(@NonNull Location location, @NonNull Point stop, float distance) {
        this(location, stop, distance, -1);
    }

    public RCLocation(Location location, @Nullable Point stop) {
        this(location, stop, -1, -1);
    }

    // The distance is measured from location to other, so both must be non-null.
    public RCLocation(@NonNull Location location, @Nullable Point stop, @NonNull Location other) {
        this(location, stop, location.distanceTo(other), -1);
    }

    public RCLocation(@NonNull Location location, @Nullable Point stop, float distance, int indexInFullLine) {
        super(location, distance, indexInFullLine);
        this.stop = stop;
    }

    // The index comes from the first entry of the stop's line, or -1 when that line is empty.
    public RCLocation(@NonNull RoutePoint stop, @NonNull Location location) {
        this(stop, location, !stop.getLine().isEmpty() ? stop.getLine().get(0).index : -1);
    }

    public RCLocation(@NonNull Point stop, @NonNull Location location) {
        this(stop, location, -1);
    }

    // The stop's own location becomes this location, and the distance runs from the stop to the
    // given location.
    public RCLocation(@NonNull Point stop, @NonNull Location location, int indexInFullLine) {
        this(stop.getLocation(), stop, stop.getLocation().distanceTo(location), indexInFullLine);
    }

    public RCLocation(double latitude, double longitude, @Nullable Location locationToGetDistanceFrom, int indexInFullLine) {
        super(latitude, longitude, locationToGetDistanceFrom, indexInFullLine);
        stop = null;
    }

    public RCLocation(@NonNull Double latitude, @NonNull Double longitude, @Nullable RoutePoint stop) {
        super(latitude, longitude);
        this.stop = stop;
    }

    public RCLocation(Location location) {
        this(location, null);
    }

    public RCLocation(final double latitude, final double longitude, final Location loc) {
        super(latitude, longitude, loc);
        stop = null;
    }

    public RCLocation(final Double latitude, final Double longitude) {
        super(latitude, longitude);
        stop = null;
    }

    @Override
    public String toString() {
        // A distance of -1 is the unset marker; with no stop and no distance only the bare
        // coordinates are printed.
        if (stop != null || distance != -1) {
            return "[RCLoc " + DECIMAL_FORMAT.format(getLatitude()) + "," + DECIMAL_FORMAT.format(getLongitude()) +
                    (stop instanceof RoutePoint ? "  S " + ((RoutePoint) stop).getStopNumber() : "") +
                    (distance > -1 ? "  D " + DECIMAL_FORMAT.format(distance) : "") +
                    "]";
        } else {
            return DECIMAL_FORMAT.format(getLatitude()) + "," + DECIMAL_FORMAT.format(getLongitude());
        }
    }

    // Returns the midpoint of the bounding box, not the mean: points (10,20), (12,26) and (11,21)
    // give (11,23). An empty collection leaves the extremes at plus and minus Double.MAX_VALUE,
    // which sum to 0, so the result is (0,0).
    public static Location getCenterOfPoints(Collection<Point> locations) {
        double maxLat = -Double.MAX_VALUE;
        double minLat = Double.MAX_VALUE;
        double maxLng = -Double.MAX_VALUE;
        double minLng = Double.MAX_VALUE;

        for (Point point : locations) {
            Log.d(TAG, point.lat + "," + point.lng);
            maxLat = Math.max(maxLat, point.lat);
            minLat = Math.min(minLat, point.lat);
            maxLng = Math.max(maxLng, point.lng);
            minLng = Math.min(minLng, point.lng);
        }
        Log.d(TAG, (maxLat + minLat) / 2 + "," + (maxLng + minLng) / 2);

        return new CFLocation((maxLat + minLat) / 2, (maxLng + minLng) / 2);
    }
}
