/*
 * Feeds location fixes to the RoutePositioning of the active route, either from the superclass's
 * real location service or, when useLine is set, from a simulated walk along the route's line.
 * startNewRoute creates the positioning, announces it on EventBus, arms an inactivity timeout that
 * stops updates, and then starts location. One lazily created manager holds the route, while the
 * positioning is a static field shared with other classes.
 */
package pt.beware.RouteCore.UI;

import android.location.Location;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.renleren.common.utils.CFLocationManager;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.google.android.gms.maps.LocationSource;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import junit.framework.Assert;

import pt.beware.RouteCore.RCLocation;
import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RoutePositioning;

public class MySightLocationManager extends CFLocationManager {

    private static final String TAG = CodeUtils.getTag(MySightLocationManager.class);
    private static MySightLocationManager manager;

    /**
     * When true, start replays the route's line instead of using real fixes, provided a route is
     * set.
     */
    public static boolean useLine = false;

    public static class NewRoutePositioningEvent {}

    @SuppressWarnings("FieldCanBeLocal")
    private Route route;

    public static RoutePositioning routePositioning;

    public static MySightLocationManager getManager() {
        if (manager == null) manager = new MySightLocationManager();
        return manager;
    }

    public static void startNewRoute(Route route) {
        setupNewRoute(route);
        // The route is assigned before start because start takes the simulated path only when a
        // route is present.
        getManager().route = route;
        getManager().start();
    }

    private void startTest() {
        BaseRouteCoreGoogleMapBridge.customLocationSource = this;
        testLine();
    }

    private static void setupNewRoute(@NonNull Route route) {
        Assert.assertNotNull(route);
        routePositioning = RoutePositioning.initWithRoute(route);
        // Posted after routePositioning is assigned so subscribers can attach to the new instance.
        EventBus.getDefault().post(new NewRoutePositioningEvent());
        AutoStopManager.get().setup(onTimeout);
        routePositioning.startCircle();
    }

    static Runnable onTimeout = new Runnable() {
        @Override public void run() {
            Log.i(TAG, "Time out! Stopping");
            MySightLocationManager.getManager().stop();
        }
    };

    @Override
    public void onLocationChanged(Location location) {
        super.onLocationChanged(location);
        // Fixes are forwarded only while positioning exists; clear sets it to null, which stops
        // forwarding.
        if (routePositioning != null) routePositioning.onLocationChanged(location);
    }

    @Override
    public void start() {
        if (useLine && route != null) {
            startTest();
        } else {
            super.start();
        }
    }

    @Override
    public void stop() {
        if (useLine) {
            // In simulation mode stopping only cancels the pending replay steps; the real location
            // service is left alone.
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            testActive = false;
        } else {
            super.stop();
        }
    }

    @Override
    public void clear() {
        route = null;
        routePositioning = null;
    }

    @Override
    public void deactivate() {
        super.deactivate(null);
    }

    @Override
    public void deactivate(LocationSource.OnLocationChangedListener onLocationChangedListener) {
        super.deactivate(onLocationChangedListener);
        // Losing the map listener while no route is set also stops location updates.
        if (route == null) stop();
    }

    private boolean testActive;

    @Override
    public boolean hasStarted() {
        // Reads as (no API client and a simulation running) or the superclass reports started,
        // since && binds before ||.
        return mGoogleApiClient == null && testActive || super.hasStarted();
    }

    private void testLine() {
        if (route.getLine().isEmpty()) {
            Log.t("NO LINE, NO TEST.");
            return;
        }

        List<Location> list = new ArrayList<Location>();
        List<RCLocation> line = route.getLine();
        // Builds the replay list: each vertex, plus points at fractions 0, 0.25, 0.5 and 0.75
        // toward the next vertex when the two are more than 25 metres apart; the last vertex is
        // added after the loop.
        for (int i = 0; i < line.size() - 1; i++) {
            RCLocation l1 = line.get(i);
            list.add(l1);
            float distance = l1.distanceTo(line.get(i + 1));
            if (distance > 25) {
                for (double b = 0; b < 0.9; b+=.25) {
                    list.add(calculateMidLocation(l1, line.get(i + 1), b));
                }
            }
        }
        list.add(line.get(line.size()-1));

        final Iterator<Location> iterator = list.iterator();

        handler = new Handler();

        // Each step delivers one fix to the map listener and to routePositioning, then reschedules
        // itself 1.5 s later; the first step runs after 1 s and testActive clears once the list is
        // used up.
        Runnable runnable = new Runnable() {
            @Override public void run() {
                if (iterator.hasNext()) {
                    Log.v(TAG, "loc");
                    Location next = iterator.next();
                    if (mapLocationChangedListener != null)
                        mapLocationChangedListener.onLocationChanged(next);
                    if (routePositioning != null) routePositioning.onLocationChanged(next);
                    handler.postDelayed(this, 1500);
                } else {
                    testActive = false;
                }
            }
        };
        handler.postDelayed(runnable, 1000);
        testActive = true;
    }

    private static Location calculateMidLocation(RCLocation a, RCLocation b, double fraction) {
        // Copies a so the result keeps its other fields, then moves latitude and longitude
        // linearly; e.g. fraction 0.5 between latitudes 38.0 and 38.2 gives 38.1.
        Location loc = new Location(a);
        double lat = a.getLatitude() + (b.getLatitude() - a.getLatitude()) * fraction;
        double lon = a.getLongitude() + (b.getLongitude() - a.getLongitude()) * fraction;
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        return loc;
    }

    public void setRoute(Route route) {
        this.route = route;
    }

    public Route getRoute() {
        return route;
    }
}
