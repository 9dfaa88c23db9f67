/*
 * Checks that RouteCoreGoogleMapBridge draws one stored route. setUp resets the static location
 * manager, points BaseDatabase at DatabaseHelper, stores route 11 with a closed four-vertex line
 * and two stops, and reloads the route from its DAO. Each test puts a MapView on its own Activity
 * and builds the bridge with a handler that asks for DISPLAY_ROUTE of that route and records stop
 * clicks. After each step, idle lets the bridge's background POI work and its main-thread posts
 * finish. fix feeds GPS fixes through the shadow LocationManager.
 */
package pt.beware.mysight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.gson.Gson;
import com.renleren.common.BaseDatabase;
import com.renleren.common.CFApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.FutureTask;

import pt.beware.RouteCore.DatabaseHelper;
import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.RouteCore.UI.BaseRouteCoreGoogleMapBridge;
import pt.beware.RouteCore.UI.MySightLocationManager;

/** A route tab's map: the route's line, its stop markers, the camera and the user's fixes. */
@RunWith(RobolectricTestRunner.class)
public class RouteCoreGoogleMapBridgeTest {

    private Route route;
    private final List<Point> clicked = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The app's one location manager would keep the last fix of an earlier test.
        Field manager = MySightLocationManager.class.getDeclaredField("manager");
        manager.setAccessible(true);
        // With the field nulled, getManager builds a new manager, so no fix or running state
        // carries over.
        manager.set(null, null);
        BaseDatabase.clear();
        // Set after clear so the database rebuilt on next use is the app's DatabaseHelper.
        BaseDatabase.DBClass = DatabaseHelper.class;
        // A route as the content server describes it: a loop line and two stops on it.
        route = new Gson().fromJson("{id_route: 11, routeTypeCode: 'sequential', colorValue: -16746562}", Route.class);
        // Each vertex is written "longitude latitude"; the drawn line swaps them, so "-9.41 38.96"
        // becomes LatLng(38.96, -9.41).
        route.setLine("-9.41 38.96,-9.4185 38.9642,-9.4072 38.9658,-9.41 38.96");
        DatabaseHelper.getRouteDao().create(route);
        String[] stops = {
                "{id: 1101, type: 'Stop', lat: 38.96, long: -9.41, stopNumber: 0}",
                "{id: 1102, type: 'Stop', lat: 38.9642, long: -9.4185, stopNumber: 1}"};
        for (int i = 0; i < stops.length; i++) {
            RoutePoint stop = new Gson().fromJson(stops[i], RoutePoint.class);
            stop.setOrder(i);
            stop.setRoute(route);
            DatabaseHelper.getRoutePointDao().create(stop);
        }
        // Reloaded so the route the handler returns is the one read back from the database.
        route = DatabaseHelper.getRouteDao().queryForId(11);
    }

    @After
    public void tearDown() {
        // Turns the shared manager off so it is not left listening into the next test.
        MySightLocationManager.getManager().deactivate();
        MySightLocationManager.getManager().stop();
    }

    @Test
    public void drawsTheRouteFitsItAndFollowsFixes() {
        MapView mapView = mapOnScreen();
        GoogleMap map = mapView.getMap();

        new RouteCoreGoogleMapBridge(mapView, map, handler());
        idle();

        Polyline line = map.getPolylines().get(0);
        assertEquals(Arrays.asList(new LatLng(38.96, -9.41), new LatLng(38.9642, -9.4185),
                new LatLng(38.9658, -9.4072), new LatLng(38.96, -9.41)), line.getPoints());
        assertEquals(route.getColor(), line.getColor());
        Marker first = marker(map, "1101");
        assertEquals(new LatLng(38.96, -9.41), first.getPosition());
        assertEquals(new LatLng(38.9642, -9.4185), marker(map, "1102").getPosition());
        // The camera fits the line's vertices: southwest is the lowest latitude 38.96 and lowest
        // longitude -9.4185, northeast is 38.9658 and -9.4072.
        assertEquals(new LatLngBounds(new LatLng(38.96, -9.4185), new LatLng(38.9658, -9.4072)),
                map.getCamera().getBounds());

        // A tap on a stop's info window reaches the screen as that stop.
        map.clickInfoWindow(first);
        assertEquals(1101, clicked.get(0).getId());

        // The first fix moves the user's marker and brings the user into view with the route.
        fix(38.97, -9.42);
        // The user's marker is the only one without a title.
        Marker user = marker(map, null);
        assertEquals(new LatLng(38.97, -9.42), user.getPosition());
        // The fix at 38.97, -9.42 lies north and west of the line, so it becomes the northeast
        // latitude and the southwest longitude, while the other bounds stay.
        assertEquals(new LatLngBounds(new LatLng(38.96, -9.42), new LatLng(38.97, -9.4072)),
                map.getCamera().getBounds());
    }

    @Test
    public void followUserButtonKeepsTheCameraOnTheUser() {
        MapView mapView = mapOnScreen();
        GoogleMap map = mapView.getMap();
        View follow = new View(mapView.getContext());
        RouteCoreGoogleMapBridge bridge = new RouteCoreGoogleMapBridge(mapView, map, handler());
        bridge.setFollowUserButton(follow);
        idle();
        fix(38.97, -9.42);

        // The first click turns following on: the next fix centres the camera on it and the button
        // shows as selected.
        follow.performClick();
        fix(38.98, -9.43);
        assertTrue(follow.isSelected());
        assertEquals(new LatLng(38.98, -9.43), map.getCamera().getTarget());

        // The second click turns following off, so the fix after it leaves the camera target at
        // the previous fix.
        follow.performClick();
        fix(38.99, -9.44);
        assertFalse(follow.isSelected());
        assertEquals(new LatLng(38.98, -9.43), map.getCamera().getTarget());
    }

    @Test
    public void aFixKnownBeforeTheMapOpensIsInItsFirstView() {
        // The fix reaches the manager before any bridge exists, so the bridge must take it at
        // creation; the expected bounds match the ones after a live fix.
        MySightLocationManager.getManager().start();
        fix(38.97, -9.42);
        MapView mapView = mapOnScreen();
        GoogleMap map = mapView.getMap();

        new RouteCoreGoogleMapBridge(mapView, map, handler());
        idle();
        assertEquals(new LatLngBounds(new LatLng(38.96, -9.42), new LatLng(38.97, -9.4072)),
                map.getCamera().getBounds());
    }

    @Test
    public void aBridgeMovedToAnotherRouteNoLongerDrawsTheFirstOnesNewPois() {
        MapView mapView = mapOnScreen();
        GoogleMap map = mapView.getMap();
        RouteCoreGoogleMapBridge bridge = new RouteCoreGoogleMapBridge(mapView, map, handler());
        idle();
        Route other = new Gson().fromJson("{id_route: 12, routeTypeCode: 'sequential'}", Route.class);
        DatabaseHelper.getRouteDao().create(other);

        // After the bridge is moved to route 12, a POI added to route 11 must not appear as a
        // marker.
        bridge.setOptions(new BaseRouteCoreGoogleMapBridge.RCMapOptions().displayRoute(DatabaseHelper.getRouteDao().queryForId(12)));
        route.addAPoi(new Gson().fromJson("{id: 1201, type: 'pos', lat: 38.962, long: -9.415}", Point.class));
        idle();
        for (Marker m : map.getMarkers()) {
            assertFalse("1201".equals(m.getTitle()));
        }
    }

    /** A map that fills a screen of its own. */
    private static MapView mapOnScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapView mapView = new MapView(activity);
        activity.setContentView(mapView);
        return mapView;
    }

    private static Marker marker(GoogleMap map, String title) {
        for (Marker m : map.getMarkers()) {
            // A null title matches only a marker without a title, which is the user's.
            if (title == null ? m.getTitle() == null : title.equals(m.getTitle())) return m;
        }
        throw new AssertionError("no marker " + title);
    }

    private static void fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        // Each fix carries both the wall-clock time and the elapsed-realtime time of now.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) CFApp.getContext().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(l);
        idle();
    }

    private static void idle() {
        // The map's POI task runs on AsyncTask's serial executor: once it is done, what it posted
        // runs with the rest.
        FutureTask<Void> tasksDone = new FutureTask<>(() -> null);
        // The serial executor runs tasks in order, so this empty task finishes only after every
        // task queued before it, and get blocks until then.
        AsyncTask.SERIAL_EXECUTOR.execute(tasksDone);
        try {
            tasksDone.get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Runs main-looper work posted by those tasks, including work delayed by up to 2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private BaseRouteCoreGoogleMapBridge.MapContentHandler handler() {
        return new BaseRouteCoreGoogleMapBridge.MapContentHandler() {
            @Override public BaseRouteCoreGoogleMapBridge.MapContentType getMapMode() {
                return BaseRouteCoreGoogleMapBridge.MapContentType.DISPLAY_ROUTE;
            }

            @Override public Point getPoint() {
                return null;
            }

            @Override public Route getRoute() {
                // Reads the field on each call, so it returns the route reloaded in setUp.
                return route;
            }

            @Override public List<Point> getPoints() {
                return null;
            }

            @Override public RoutePoint getRoutePoint() {
                return null;
            }

            @Override public EnumSet<Point.PointType> getPoiTypes() {
                return null;
            }

            @Override public void markerClicked(Marker marker) {
            }

            @Override public void routePointClicked(Point routePoint) {
                clicked.add(routePoint);
            }
        };
    }
}
