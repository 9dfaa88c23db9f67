/*
 * Checks how MySightLocationManager hands location fixes to the map listener given to activate and
 * to listeners added with addListener. Fixes are injected through Robolectric's shadow
 * LocationManager. Each test builds its own manager, and tearDown stops it and resets the static
 * useLine flag. The fix helper advances the main-looper clock before each fix and runs the looper
 * afterwards, so delivery has happened by the time the test checks the lists.
 */
package pt.beware.RouteCore.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.maps.LocationSource;
import com.google.gson.Gson;
import com.renleren.common.CFApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import bolts.Task;

import pt.beware.RouteCore.Route;

/** Fixes from Android's LocationManager reaching the app's location listeners. */
@RunWith(RobolectricTestRunner.class)
public class MySightLocationManagerTest {

    private final MySightLocationManager manager = new MySightLocationManager();

    @After
    public void tearDown() {
        manager.stop();
        // useLine is static, so it must be reset here or line playback would carry into later
        // tests.
        MySightLocationManager.useLine = false;
    }

    @Test
    public void fixReachesMapAndAddedListenersAndIsKept() {
        final List<Location> map = new ArrayList<>();
        final List<Location> added = new ArrayList<>();
        final List<Location> once = new ArrayList<>();
        // Added before activate: listeners registered early still receive fixes once updates
        // start.
        manager.addListener(added::add);
        // Like FindStopActivity: takes one fix, then removes itself while being told.
        manager.addListener(new LocationSource.OnLocationChangedListener() {
            @Override
            public void onLocationChanged(Location location) {
                once.add(location);
                // Removing itself during delivery must not disturb the other listeners or the
                // dispatch already under way.
                manager.removeListener(this);
            }
        });
        // Requested before any fix, so the task completes with the first fix, not a later one.
        Task<Location> next = manager.getLastLocationTask();
        manager.activate(map::add);
        assertTrue(manager.hasStarted());

        fix(38.96, -9.41);
        fix(38.9642, -9.4185);

        // The map and the added listener see both fixes and the self-removing one only the first;
        // getLastLocation holds the second fix while the task kept the first.
        assertEquals(2, map.size());
        assertEquals(2, added.size());
        assertEquals(1, once.size());
        assertEquals(-9.4185, added.get(1).getLongitude(), 1e-9);
        assertEquals(38.9642, manager.getLastLocation().getLatitude(), 1e-9);
        assertEquals(38.96, next.getResult().getLatitude(), 1e-9);
    }

    @Test
    public void detachingTheMapWithNoRouteStopsUpdates() {
        List<Location> map = new ArrayList<>();
        List<Location> added = new ArrayList<>();
        LocationSource.OnLocationChangedListener mapListener = map::add;
        manager.addListener(added::add);
        manager.activate(mapListener);

        // With no route set, detaching the only map listener is expected to stop updates even
        // though an added listener remains.
        manager.deactivate(mapListener);

        assertFalse(manager.hasStarted());
        // Nothing should stay registered with the system LocationManager.
        assertTrue(shadow().getLocationUpdateListeners().isEmpty());
        fix(38.96, -9.41);
        assertTrue(map.isEmpty());
        assertTrue(added.isEmpty());
        // The fix sent after stopping reaches no listener and is not kept as the last location.
        assertNull(manager.getLastLocation());
    }

    @Test
    public void linePlaybackGoesOnToTheMapAfterTheRouteIsCleared() {
        Route route = new Gson().fromJson("{id_route: 11}", Route.class);
        // The line is a comma-separated list of "longitude latitude" pairs; here "-9.41 38.96" is
        // the first of two points.
        route.setLine("-9.41 38.96,-9.4185 38.9642");
        List<Location> map = new ArrayList<>();
        MySightLocationManager.useLine = true;
        manager.setRoute(route);
        manager.activate(map::add);

        // Clearing the route is expected not to stop the playback already started, so both points
        // still reach the map.
        manager.clear();
        // Three seconds of looper time lets the timed playback deliver each point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(2, map.size());
    }

    private static ShadowLocationManager shadow() {
        // Robolectric's shadow of the system location service, used to inject fixes and to inspect
        // registered listeners.
        return shadowOf((LocationManager) CFApp.getContext().getSystemService(Context.LOCATION_SERVICE));
    }

    private static void fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // Past the manager's one-second interval, so no fix is held back as too early.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Time stamps are set after the clock advance, so each fix is dated when it is delivered.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadow().simulateLocation(l);
        // Runs the delivery posted to the main looper before the caller checks the lists.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
