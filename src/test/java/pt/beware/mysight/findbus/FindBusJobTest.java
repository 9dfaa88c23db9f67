/*
 * Exercises the find-bus screen against the stub server: from Home, the find-bus entry opens
 * FindBusActivity, whose map gets one polyline per valid route and one marker per live bus,
 * refreshed by polling the tracking host about every 5 s. StartApp.run is called with the
 * milliseconds each step needs. The first test checks that markers move and that the route filter
 * dialog hides and shows a line with its buses. The second counts polls through a wrapped tracking
 * handler, pauses and resumes the screen, and stops the server to see a failed poll.
 */
package pt.beware.mysight.findbus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.sun.net.httpserver.HttpHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCore;
import pt.beware.mysight.R;
import pt.beware.mysight.StartApp;
import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Find a bus: from Home, live buses on the map of all routes, moving between polls; the route filter hides a line and its buses. */
@RunWith(RobolectricTestRunner.class)
public class FindBusJobTest {

    @Test
    public void busesMoveBetweenPollsAndTheFilterHidesALine() throws Exception {
        StubServer.start();
        Activity home = StartApp.launchToHome(false);
        home.findViewById(R.id.find_bus_img).performClick();
        Activity findBus = StartApp.next(home);
        assertTrue(String.valueOf(findBus), findBus instanceof FindBusActivity);

        StartApp.run(1500);
        GoogleMap map = ((MapView) findBus.findViewById(R.id.mapView)).getMap();
        assertEquals("one line per route", RouteCore.getValidRoutesForLanguage().size(), map.getPolylines().size());
        Marker bus101 = marker(map, "Autocarro 101");
        Marker bus204 = marker(map, "Autocarro 204");
        assertTrue(StartApp.texts(findBus).toString(), StartApp.texts(findBus).toString().contains("Last updated at"));

        // The next poll, 5 s on, moves the buses (the animation lasts 1 s).
        LatLng before = bus101.getPosition();
        // 7 s covers the next poll at 5 s plus the 1 s marker animation.
        StartApp.run(7000);
        assertNotEquals(before, bus101.getPosition());
        // The bus markers are the ones titled "Autocarro…". Still two of them means a poll moves
        // existing markers instead of adding new ones.
        assertEquals("markers are moved, not added again", 2, busMarkers(map).size());

        // Unticking the Blue Line hides its line and its bus; the Green Line's stays.
        findBus.findViewById(R.id.filter).performClick();
        StartApp.run(300);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        ListView list = dialog.getListView();
        // Stays -1 if no row is named Blue Line, which the next assertion catches.
        int blue = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if (name(list, i).equals("Blue Line")) blue = i;
        }
        assertTrue("Blue Line offered", blue >= 0);
        Polyline blueLine = lineOf(map, 0xFF0077BE);
        assertTrue(blueLine.isVisible());
        // A line that is shown is listed as ticked, so the first tap unticks it.
        assertTrue("ticked while shown", list.isItemChecked(blue));
        tap(list, blue);
        assertFalse(blueLine.isVisible());
        assertFalse(bus101.isVisible());
        assertTrue(bus204.isVisible());
        assertTrue(lineOf(map, 0xFF2E8B57).isVisible());

        // Ticking it again shows both.
        tap(list, blue);
        assertTrue(blueLine.isVisible());
        assertTrue(bus101.isVisible());
    }

    /**
     * The filter waits for the map; a pause and resume while a poll is out keeps one poll every
     * 5 s; a failed poll claims no update and polling goes on.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void pollingKeepsOneLoopThroughAPauseAndAFailedPoll() throws Exception {
        StubServer.start();
        Activity home = StartApp.launchToHome(false);
        Map<String, HttpHandler> hosts = (Map<String, HttpHandler>) System.getProperties().get("stubs.hosts");
        HttpHandler tracking = hosts.get("tracking.service.example");
        AtomicInteger polls = new AtomicInteger();
        // Counts each request to the tracking host and then hands it to the original handler, so
        // the answers are unchanged.
        hosts.put("tracking.service.example", exchange -> {
            polls.incrementAndGet();
            tracking.handle(exchange);
        });
        home.findViewById(R.id.find_bus_img).performClick();
        StartApp.run(300);
        Intent intent = shadowOf(home.getApplication()).getNextStartedActivity();
        // Built by hand from the started intent, so the controller can pause and resume the same
        // screen.
        ActivityController<FindBusActivity> screen = Robolectric.buildActivity(FindBusActivity.class, intent).create().start().resume();
        screen.get().findViewById(R.id.filter).performClick();
        assertNull("no filter before the map has loaded", ShadowAlertDialog.getLatestAlertDialog());

        screen.pause().resume();
        StartApp.run(12000);
        // A second polling loop left by the pause and resume would push the count above four
        // within 12 s.
        assertTrue(polls + " polls: the two first, then one every 5 s", polls.get() <= 4);

        TextView label = screen.get().findViewById(R.id.lastupdated);
        String updated = label.getText().toString();
        StubServer.stop();
        StartApp.run(6000);
        // With the server down, the failed poll must leave the last-updated label as it was; after
        // the restart, a later poll changes it.
        assertEquals(updated, label.getText().toString());
        StubServer.start();
        StartApp.run(6000);
        assertNotEquals(updated, label.getText().toString());
    }

    /** Taps a row of the dialog's list as a finger would: the list toggles its tick, then tells the listener. */
    private static void tap(ListView list, int position) {
        // A list that was never laid out has no row views, so it is measured 480 wide and up to
        // 800 high and laid out, letting getChildAt return the tapped row.
        if (list.getChildCount() == 0) {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
            list.layout(0, 0, 480, list.getMeasuredHeight());
        }
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
    }

    private static String name(ListView list, int i) {
        Object item = list.getAdapter().getItem(i);
        // Rows may hold Route objects or other items; anything that is not a Route is named by
        // String.valueOf.
        return item instanceof Route ? ((Route) item).getName() : String.valueOf(item);
    }

    private static List<Marker> busMarkers(GoogleMap map) {
        List<Marker> out = new ArrayList<>();
        for (Marker m : map.getMarkers()) {
            if (m.getTitle() != null && m.getTitle().startsWith("Autocarro")) out.add(m);
        }
        return out;
    }

    private static Marker marker(GoogleMap map, String title) {
        List<String> titles = new ArrayList<>();
        for (Marker m : map.getMarkers()) {
            if (title.equals(m.getTitle())) return m;
            titles.add(m.getTitle());
        }
        // The failure lists every marker title on the map, to show what was drawn instead.
        throw new AssertionError(title + " not among " + titles);
    }

    private static Polyline lineOf(GoogleMap map, int colour) {
        for (Polyline line : map.getPolylines()) {
            if (line.getColor() == colour) return line;
        }
        throw new AssertionError("no line of colour " + Integer.toHexString(colour));
    }
}
