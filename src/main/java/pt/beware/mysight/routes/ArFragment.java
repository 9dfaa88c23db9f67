/*
 * Augmented-reality fragment whose behaviour is chosen by the host activity, which must implement
 * ARDataSourceDelegate. In CURRENT_STOP and CLOSEST_POINTS it listens to RoutePositioning. On
 * location updates, throttled to one every 30 seconds, it rebuilds markers from the route's POI
 * and user points sorted by sortAndFilter. CURRENT_STOP also adds the closest original stops.
 * SPECIFIC_POINTS shows the delegate's fixed points and takes location from
 * MySightLocationManager. Publicity points entered along the way collect in otherPointsMarkers and
 * are re-added on each rebuild until a stop is entered.
 */
package pt.beware.mysight.routes;

import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.renleren.common.CFApp;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ListUtils;
import com.google.android.gms.maps.LocationSource;
import com.zenbetra.augmented_reality.activity.TargetedAugmentedReality;
import com.zenbetra.augmented_reality.data.ARData;
import com.zenbetra.augmented_reality.ui.Marker;
import com.zenbetra.augmented_reality.ui.Radar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.mutable.MutableInt;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.RCLocation;
import pt.beware.RouteCore.RouteCoreHelper;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.RouteCore.RoutePositioning;
import pt.beware.RouteCore.RoutePositioningListener;
import pt.beware.RouteCore.UI.MySightLocationManager;
import pt.beware.mysight.R;

public class ArFragment extends TargetedAugmentedReality implements RoutePositioningListener,
        LocationSource.OnLocationChangedListener {

    private static final String TAG = CodeUtils.getTag(ArFragment.class);
    /**
     * 200,000,000 metres; used as the furthest distance when there are no points, and it still
     * fits in an int when cast.
     */
    public static final long MAX_DISTANCE_METERS = 200000 * 1000;
    public static final int UPDATE_INTERVAL_IN_MILLIS = 30 * 1000;
    /**
     * A value of -1 or 0 disables the cap in sortAndFilter, which trims only when the value is
     * positive.
     */
    public static int MAX_POINTS = -1;

    /**
     * Publicity markers collected by onEnteringPoint; null after entering a stop.
     */
    private List<Marker> otherPointsMarkers;
    private RoutePositioning routePositioning;
    /**
     * Epoch time in ms before which location updates do not rebuild markers; 0 lets the next fix
     * rebuild at once.
     */
    private long nextUpdate;
    @NonNull private ARDataSourceDelegate delegate;

    public enum ARMode {CURRENT_STOP, CLOSEST_POINTS, SPECIFIC_POINTS}

    @Override public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        Radar.circleImage = BitmapFactory.decodeResource(getResources(), R.drawable.radar_view);

        useCollisionDetection = true;
        super.onCreate(savedInstanceState);
        setUsingBuiltInLocation(false);
        setMaxZoom(2);

        Radar.icon = BitmapFactory.decodeResource(getResources(), R.drawable.star);


        // The host activity must implement the delegate, because the switch below dereferences it
        // immediately.
        if (getActivity() instanceof ARDataSourceDelegate) {
            delegate = (ARDataSourceDelegate) getActivity();
        }

        // CURRENT_STOP and CLOSEST_POINTS register the same way here; they differ only in
        // update(), where CURRENT_STOP also adds the closest stops.
        switch (delegate.getArMode()) {
            case CURRENT_STOP:
                routePositioning = RoutePositioning.getOrFail();
                routePositioning.addListener(this);
                break;
            case CLOSEST_POINTS:
                routePositioning = RoutePositioning.getOrFail();
                routePositioning.addListener(this);
                break;
            case SPECIFIC_POINTS:
                if (delegate.getPoints() != null) {
                    setPoints(delegate.getPoints());
                }
                break;
        }

    }

    @Override
    public void onStart() {
        super.onStart();

        // Reset so the first location after each start rebuilds the markers immediately.
        nextUpdate = 0;

        if (delegate.getArMode() == ARMode.SPECIFIC_POINTS) {
            MySightLocationManager.getManager().activate(this);
        } else if (routePositioning != null) {
            routePositioning.addListener(this);
            // Pushes the current location at once instead of waiting for the next fix; a null
            // location is ignored by onLocationChanged.
            onLocationChanged(routePositioning.getCurrentLocation());
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        if (delegate.getArMode() == ARMode.SPECIFIC_POINTS) {
            MySightLocationManager.getManager().deactivate();
        } else if (routePositioning != null) {
            RoutePositioning.removeListener(this);
        }
    }


    public void setPoints(List<Point> points) {
        // Clearing first makes the new set replace any earlier markers instead of adding to them.
        ARData.clearMarkers();
        MutableInt further = new MutableInt(-1);
        ArDataSource localData = new ArDataSource(getResources(), sortAndFilter(points, further));
        // further is in metres, so dividing by 1000 gives the zoom in kilometres, rounded up so
        // the furthest point stays in range; 3500 m gives 4.
        setMaxZoom((float) Math.ceil(further.getValue() / 1000f));
        ARData.addMarkers(localData.getMarkers());
    }

    /**
     * sorts and filters an list of points
     *
     * @param points      list of points of any kind
     * @param furtherOut  set the furthest point
     * @return sorted and filtered points
     */
    private static List<Point> sortAndFilter(Collection<Point> points, @Nullable MutableInt furtherOut) {
        // Distances are measured from the location ARData holds when this runs.
        Location currentLocation = ARData.getCurrentLocation();

        List<RCLocation> list = new ArrayList<>();
        for (Point point : points) {
            list.add(new RCLocation(point, currentLocation));
        }
        Collections.sort(list);

        // For example, with MAX_POINTS 10 and 25 points, the first 10 after sorting are kept.
        if (MAX_POINTS > 0 && list.size()> MAX_POINTS) {
            list = list.subList(0,MAX_POINTS);
        }

        int further;
        // further is taken from the last element after sorting and cutting, so the reported
        // distance covers exactly the points that are returned.
        if (list.isEmpty()) further = (int) MAX_DISTANCE_METERS; else further = (int) list.get(list.size() - 1).distance;

        ArrayList<Point> newPoints = new ArrayList<>();
        for (RCLocation location : list) {
            newPoints.add(location.stop);
        }
        list.clear();

        Log.i(TAG, "New Points: " + points + " further: " + further);

        // The MutableInt acts as an out-parameter, since the method already returns the point
        // list.
        if (furtherOut != null) furtherOut.setValue(further);
        return newPoints;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            // Marker rebuilds happen at most once per UPDATE_INTERVAL_IN_MILLIS, while
            // super.onLocationChanged still receives every non-null fix.
            if (System.currentTimeMillis() >= nextUpdate) {
                Log.v(TAG, "onLocationChanged - updating markers");

                // SPECIFIC_POINTS never rebuilds on movement, but nextUpdate still advances.
                if (delegate.getArMode() == ARMode.CURRENT_STOP || delegate.getArMode() == ARMode.CLOSEST_POINTS) {
                    ARData.setCurrentLocation(location);
                    update(location);
                }

                nextUpdate = System.currentTimeMillis() + UPDATE_INTERVAL_IN_MILLIS;
            }

            super.onLocationChanged(location);
        }
    }

    @Override
    public void onEnteringStop(RoutePoint stop) {
        // The accumulated publicity markers are not re-added at the next update().
        otherPointsMarkers = null;
    }

    private void update(Location location) {
        ARData.clearMarkers();

        MutableInt further = new MutableInt(-1);
        // Relies on routePositioning being set, which only the two modes that reach this call do.
        List<Point> pois = sortAndFilter(routePositioning.getRoute().getPoisOfType(Point.PointType.POI, Point.PointType.user), further);
        List<Marker> markers = new ArDataSource(getResources(), pois).getMarkers();

        if (delegate.getArMode() == ARMode.CURRENT_STOP) {
            List<RouteCoreHelper.OriginalStop> closestStops = RouteCoreHelper.getClosestStops(location);
            if (closestStops != null) {
                // The closest stops are capped at MAX_POINTS before being drawn as striped
                // markers.
                ArDataSource2 ards = new ArDataSource2(getResources(), ListUtils.firsts(closestStops, MAX_POINTS));
                markers.addAll(ards.getMarkers());
            }
        }

        // Publicity markers survive each rebuild until a stop is entered.
        if (otherPointsMarkers != null) markers.addAll(otherPointsMarkers);

        // The zoom is 1.5 times the furthest distance in km, so 4000 m gives 6. An empty list uses
        // MAX_DISTANCE_METERS and gives 300000.
        setMaxZoom((float) (further.getValue() / 1000f * 1.5));
        Log.i(TAG, "Update. Markers: " + markers.size());
        ARData.addMarkers(markers);
    }


    @Override
    public void onExitingStop(RoutePoint stop) {
    }

    @Override
    public void onEnteringPoint(Point point) {
        if (point.getType() == Point.PointType.publicity) {
            // The toast is shown only on test devices.
            if (CFApp.isTestDevice()) Toast.makeText(getActivity(), "PUBLICITY!!!", Toast.LENGTH_SHORT).show();
            if (otherPointsMarkers == null) otherPointsMarkers = new ArrayList<>();

            // Appends the new point's markers to the accumulated list. The whole list, including
            // markers from earlier entries, is then passed to addMarkers.
            otherPointsMarkers.addAll(new ArDataSource(getResources(), ListUtils.list(point)).getMarkers());
            ARData.addMarkers(otherPointsMarkers);
        }
    }

    @Override
    public void onExitingPoint(RoutePoint point) {
    }

    @Override
    public void onSection(RoutePoint stopBefore, RoutePoint stopAfter, double percentage) {
    }


    @Override
    protected void markerTouched(Marker marker) {
    }


    public void setOriginalPoints(List<RouteCoreHelper.OriginalStop> points) {
        ARData.clearMarkers();
        // This furthest distance only feeds the log line; the zoom is left unchanged here.
        int further = 0;
        for (RouteCoreHelper.OriginalStop point : points) {
            further = (int) Math.max(further, point.distance);
        }
        Log.i(TAG, "New Points: " + points.size() + " further: " + further);
        ArDataSource2 localData = new ArDataSource2(getResources(), points);
        ARData.addMarkers(localData.getMarkers());
    }

    /**
     * Implemented by the host activity; getPoints is read only in SPECIFIC_POINTS mode.
     */
    public interface ARDataSourceDelegate {
        List<Point> getPoints();
        ARMode getArMode();
    }
}
