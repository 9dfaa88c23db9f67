/*
 * Robolectric tests that drive the app from Home through the route list into the Blue Line's route
 * screen, then feed it simulated GPS fixes through the shadow LocationManager while moving the
 * main looper's clock forward. Each test checks what the fixes change: which stop the diagram
 * selects, where the location ball sits, which markers the map shows, and when tracking ends
 * itself. MySightLocationManager and RoutePositioning keep their state across tests in one
 * process, so they are reset after each test. All time passes through idle(), and every fix goes
 * through fix(), which spaces fixes apart and waits for the diagram's animation.
 */
package pt.beware.mysight.routes;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import pt.beware.RouteCore.RoutePositioning;
import pt.beware.RouteCore.UI.BaseRouteFragment;
import pt.beware.RouteCore.UI.MySightLocationManager;
import pt.beware.common.Localization;
import pt.beware.mysight.R;
import pt.beware.mysight.StartApp;
import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The routes job: pick a route from Home, follow it by GPS on the diagram and the map; tracking stops itself. */
@RunWith(RobolectricTestRunner.class)
public class RouteJobTest {

    /** Tracking lives as long as the process; each test starts the app as a fresh one would. */
    @After
    public void stopTracking() {
        // Tracking is stopped before its state is cleared, so no running tracking is left holding
        // the state that the next test starts from.
        MySightLocationManager.getManager().stop();
        MySightLocationManager.getManager().clear();
        RoutePositioning.clear();
    }

    @Test
    public void diagramFollowsFixesAndTrackingStopsAfterTheAutoStopTime() throws Exception {
        StubServer.start();
        Activity home = StartApp.launchToHome(false);
        home.findViewById(R.id.start_img).performClick();
        Activity list = StartApp.next(home);
        assertTrue(String.valueOf(list), list instanceof RouteListActivity);
        StartApp.row((ListView) list.findViewById(R.id.list), "Blue Line").performClick();
        RouteActivity route = (RouteActivity) StartApp.next(list);
        // Opening a route is enough to start tracking, with no fix yet.
        assertTrue(MySightLocationManager.getManager().hasStarted());

        BaseRouteFragment diagram = (BaseRouteFragment) route.getSupportFragmentManager().findFragmentByTag(Localization.t("route"));
        ViewGroup stops = (ViewGroup) diagram.getView().findViewById(R.id.points_layout);
        assertEquals(4, stops.getChildCount());
        View ball = diagram.getView().findViewById(BaseRouteFragment.LOCATION_VIEW_ID);
        // The ball's top margin before any fix is the baseline for the positions compared below.
        int first = top(ball);

        // At the Sea Square, half way to the Lighthouse, then at the Lighthouse.
        fix(38.96, -9.41);
        assertTrue(stops.getChildAt(0).isSelected());
        assertEquals(first, top(ball));
        fix(38.9615, -9.414);
        int between = top(ball);
        assertTrue(between + " after " + first, between > first);
        fix(38.9642, -9.4185);
        assertTrue(stops.getChildAt(1).isSelected());
        assertFalse(stops.getChildAt(2).isSelected());
        // step is the ball's travel from stop 0 to stop 1. With first = 0 and step = 100, between
        // must fall strictly between 0 and 100, so the half-way fix put the ball part way along
        // the line.
        int step = top(ball) - first;
        assertTrue(between < first + step);

        // The map tab shows the route's stops and the user where the last fix was.
        StartApp.tab(route, 1);
        MySightMapFragment mapFragment = (MySightMapFragment) route.getSupportFragmentManager().findFragmentByTag(Localization.t("map"));
        GoogleMap map = StartApp.all(mapFragment.getView(), MapView.class).get(0).getMap();
        List<LatLng> at = new ArrayList<>();
        for (Marker m : map.getMarkers()) at.add(m.getPosition());
        // The second position is where the last fix was, which is how the user's marker is
        // recognised.
        assertTrue(at.toString(), at.contains(new LatLng(38.9695, -9.416)));
        assertTrue(at.toString(), at.contains(new LatLng(38.9642, -9.4185)));
        StartApp.tab(route, 2);
        // The third tab is the one that adds the fragment tagged "ar_hi".
        assertTrue(route.getSupportFragmentManager().findFragmentByTag(Localization.t("ar_hi")).isAdded());
        StartApp.tab(route, 0);

        // Each stop entered restarts the auto-stop countdown (30 minutes by default).
        idle(Duration.ofMinutes(29));
        fix(38.9695, -9.416);
        assertTrue(stops.getChildAt(2).isSelected());
        idle(Duration.ofMinutes(29));
        assertTrue(MySightLocationManager.getManager().hasStarted());
        idle(Duration.ofMinutes(2));
        assertFalse(MySightLocationManager.getManager().hasStarted());
        // Stopping also removes every listener from the system location manager, not just the
        // manager's own started flag.
        assertTrue(locationManager().getLocationUpdateListeners().isEmpty());
        // A fix at stop 3 after the stop selects nothing.
        fix(38.9658, -9.4072);
        assertFalse(stops.getChildAt(3).isSelected());
    }

    /**
     * Leaving the route screen while tracking asks whether to stop; "No" keeps tracking, and
     * Home's Start then goes straight back to the same route where the user was.
     */
    @Test
    public void leavingWithoutStoppingLetsHomeResumeTheRoute() throws Exception {
        StubServer.start();
        Activity home = StartApp.launchToHome(false);
        home.findViewById(R.id.start_img).performClick();
        Activity list = StartApp.next(home);
        StartApp.row((ListView) list.findViewById(R.id.list), "Blue Line").performClick();
        RouteActivity route = (RouteActivity) StartApp.next(list);
        // This fix selects stop 0 before leaving, so the resumed screen can be checked against it.
        fix(38.96, -9.41);

        // The back key asks whether to stop tracking; the negative button answers "No".
        route.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(Duration.ofSeconds(1));
        assertTrue(route.isFinishing());
        // Robolectric does not pass activity results along by itself, so the route's result goes
        // to the list by hand, and the list's result then goes to Home.
        shadowOf(list).receiveResult(route.getIntent(), shadowOf(route).getResultCode(), shadowOf(route).getResultIntent());
        assertTrue(list.isFinishing());
        shadowOf(home).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertTrue(MySightLocationManager.getManager().hasStarted());

        home.findViewById(R.id.start_img).performClick();
        // Start reaches the route screen through one activity in between, so there are two hops.
        Activity again = StartApp.next(StartApp.next(home));
        assertTrue(String.valueOf(again), again instanceof RouteActivity);
        assertEquals(route.getRoute().getId(), ((RouteActivity) again).getRoute().getId());
        BaseRouteFragment diagram = (BaseRouteFragment) ((RouteActivity) again).getSupportFragmentManager().findFragmentByTag(Localization.t("route"));
        ViewGroup stops = (ViewGroup) diagram.getView().findViewById(R.id.points_layout);
        // Stop 0 is still selected because tracking and positioning kept running while the user
        // was away.
        assertTrue(stops.getChildAt(0).isSelected());
        fix(38.9642, -9.4185);
        assertTrue(stops.getChildAt(1).isSelected());
    }

    /**
     * The map tab, shown again after another tab, still switches the map's type; after the screen
     * comes back from behind another, the map still follows the user.
     */
    @Test
    public void mapTabSwitchesTypeWhenShownAgainAndFollowsTheUserAfterTheScreenReturns() throws Exception {
        StubServer.start();
        Activity home = StartApp.launchToHome(false);
        home.findViewById(R.id.start_img).performClick();
        Activity list = StartApp.next(home);
        StartApp.row((ListView) list.findViewById(R.id.list), "Blue Line").performClick();
        // The list starts the route on its own here. The intent it sent is then replayed into an
        // ActivityController, so the test can later pause, stop and resume the screen.
        StartApp.run(300);
        Intent intent = shadowOf(list.getApplication()).getNextStartedActivity();
        ActivityController<RouteActivity> screen = Robolectric.buildActivity(RouteActivity.class, intent).setup();
        RouteActivity route = screen.get();
        fix(38.96, -9.41);

        // Switching to the map tab, away from it and back again makes it the map tab's second
        // showing.
        StartApp.tab(route, 1);
        StartApp.tab(route, 0);
        StartApp.tab(route, 1);
        MySightMapFragment mapFragment = (MySightMapFragment) route.getSupportFragmentManager().findFragmentByTag(Localization.t("map"));
        GoogleMap map = StartApp.all(mapFragment.getView(), MapView.class).get(0).getMap();
        mapFragment.getView().findViewById(R.id.switch_to_satellite).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());

        // Pausing and stopping, then starting and resuming, stands for the screen going behind
        // another one and coming back.
        screen.pause().stop();
        screen.start().resume();
        fix(38.9615, -9.414);
        List<LatLng> at = new ArrayList<>();
        for (Marker m : map.getMarkers()) at.add(m.getPosition());
        // A marker at the fix sent after the screen resumed shows the map still follows the user.
        assertTrue(at.toString(), at.contains(new LatLng(38.9615, -9.414)));
    }

    private static int top(View ball) {
        // The ball's vertical place on the diagram is its FrameLayout top margin, which is why its
        // parent's layout params are cast.
        return ((FrameLayout.LayoutParams) ball.getLayoutParams()).topMargin;
    }

    private static org.robolectric.shadows.ShadowLocationManager locationManager() {
        // The shadow both injects the fixes and lists the registered location listeners.
        return shadowOf((LocationManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    /** A GPS fix, past the one-second interval the app asks for; then the diagram's animation ends. */
    private static void fix(double lat, double lng) {
        // Two seconds first, so each fix comes more than one second after the previous one.
        idle(Duration.ofSeconds(2));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // A fix with a small accuracy and current wall and elapsed times, so it reads as a fresh
        // GPS fix.
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locationManager().simulateLocation(l);
        // The second after the fix lets the diagram's animation run to its end before any
        // assertion.
        idle(Duration.ofSeconds(1));
    }

    private static void idle(Duration d) {
        // Moves the main looper's clock forward by d and runs every task that falls due within it.
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }
}
