/*
 * Checks the AR view's markers in Robolectric with native graphics, using two hosts built here and
 * the real find-a-stop screen. setUp syncs the routes from the stub server into a pre-populated
 * database and registers a fake accelerometer and magnetometer before any activity is built. Each
 * test gives a location fix, turns the simulated device toward a bearing with face, and draws the
 * view into a bitmap. It then reads distance, bearing and screen position from ARData's shared
 * marker list. Taps are sent to the AugmentedView overlay, and RouteHost records them through
 * markerTouched.
 */
package pt.beware.mysight.routes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.renleren.common.CFApp;
import com.zenbetra.augmented_reality.data.ARData;
import com.zenbetra.augmented_reality.ui.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.ArrayList;
import java.util.List;

import bolts.Task;
import pt.beware.RouteCore.DatabaseHelper;
import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.RoutePositioning;
import pt.beware.RouteCore.UI.MySightLocationManager;
import pt.beware.mysight.R;
import pt.beware.mysight.RouteCoreSetupHelper;
import pt.beware.mysight.info.FindStopActivity;
import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The AR view: places shown by their distance and bearing from a fix and the camera's heading. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArFragmentTest {

    /**
     * Size of the measured and drawn screen; the expected screen positions are W / 2 and H / 2.
     */
    private static final int W = 480;
    private static final int H = 800;

    private Sensor accelerometer;
    private Sensor magnetometer;

    /** The route screen's AR tab: follows the route and reports taps. */
    public static class RouteHost extends FragmentActivity implements ArFragment.ARDataSourceDelegate {
        /**
         * Filled by the anonymous ArFragment's markerTouched; the tests compare it by identity
         * with the markers in ARData.
         */
        final List<Marker> touched = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout frame = new FrameLayout(this);
            // The same id is the fragment's container and the key that the tests use with
            // findFragmentById.
            frame.setId(android.R.id.custom);
            setContentView(frame);
            getSupportFragmentManager().beginTransaction().add(android.R.id.custom, new ArFragment() {
                @Override
                protected void markerTouched(Marker marker) {
                    touched.add(marker);
                }
            }).commit();
        }

        @Override
        public List<Point> getPoints() {
            // Gives no places of its own; in this host the route comes from
            // RoutePositioning.initWithRoute, which the route test calls before building the host.
            return null;
        }

        @Override
        public ArFragment.ARMode getArMode() {
            return ArFragment.ARMode.CLOSEST_POINTS;
        }
    }

    /** A screen that gives the AR view its places, as the discounts' AR tab does: here the fort. */
    public static class PointsHost extends RouteHost {
        @Override
        public List<Point> getPoints() {
            List<Point> fort = new ArrayList<>();
            // Keeps only the fort from route 11's POIs, so the AR view gets exactly one given
            // place.
            for (Point p : RouteCore.getInstance().getRoute(11).getPoisOfType(Point.PointType.POI)) {
                if (p.getName().equals("Forte de São Brás")) fort.add(p);
            }
            return fort;
        }

        @Override
        public ArFragment.ARMode getArMode() {
            return ArFragment.ARMode.SPECIFIC_POINTS;
        }
    }

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        RouteCoreSetupHelper.setupWithPrePopulatedDB();
        // fullRouteSync runs in the background; the loop idles the main looper every 20 ms so that
        // work posted there can run, and gives up after 60 s, when the assertion fails.
        Task<Void> sync = RouteCore.getCore().fullRouteSync();
        long end = System.currentTimeMillis() + 60000;
        while (!sync.isCompleted() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("synced", sync.isCompleted());

        // The sensors are added before any activity exists, so the fragment finds both when it
        // registers its listeners.
        ShadowSensorManager sensors = shadowOf((SensorManager) CFApp.getContext().getSystemService(Context.SENSOR_SERVICE));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetometer);
    }

    @Test
    public void routePoisStandAtTheirDistanceAndDirectionFromTheFix() throws Exception {
        // Route 11 must be set before the host is built, since RouteHost supplies no points
        // itself.
        RoutePositioning.initWithRoute(DatabaseHelper.getRouteDao().queryForId(11));
        RouteHost host = Robolectric.buildActivity(RouteHost.class).setup().get();
        View view = host.findViewById(android.R.id.custom);
        ArFragment ar = (ArFragment) host.getSupportFragmentManager().findFragmentById(android.R.id.custom);

        // At the Sea Square stop, the camera facing the fort.
        ar.onLocationChanged(location(38.96, -9.41));
        Marker fort = marker("Forte de São Brás");
        float[] results = new float[2];
        // distanceBetween writes metres into results[0] and the initial bearing, in degrees from
        // -180 to 180, into results[1]; adding 360 and taking the remainder maps that to 0 to 360,
        // so -30 becomes 330.
        Location.distanceBetween(38.96, -9.41, 38.9648, -9.419, results);
        assertEquals(results[0], fort.getDistance(), 1);
        assertEquals((results[1] + 360) % 360, fort.getBearing(), 0.5);
        face(fort.getBearing());
        render(view, "ar-route.png");

        float[] at = new float[3];
        fort.getScreenPosition().get(at);
        // Facing the fort's bearing puts it at the horizontal centre, 240 px, within 2 px; the
        // third coordinate carries the distance.
        assertEquals(W / 2f, at[0], 2);
        assertEquals(fort.getDistance(), at[2], 1);
        Marker tavern = marker("Tasca do Pescador");
        tavern.getScreenPosition().get(at);
        assertTrue("the tavern, to the east, is off screen", at[0] > W || at[0] < 0);

        View overlay = overlay(view);
        fort.getScreenPosition().get(at);
        // A down followed by an up at the marker's screen position makes one tap.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at[0], at[1], 0));
        assertEquals(1, host.touched.size());
        assertSame(fort, host.touched.get(0));

        // Held sideways the horizon runs along the screen's height: the fort is mid-height.
        face(fort.getBearing(), true);
        render(view, "ar-route-sideways.png");
        fort.getScreenPosition().get(at);
        // Sideways, the marker must sit at mid-height, 400 px, within 2 px.
        assertEquals(H / 2f, at[1], 2);

        // A fix within the refresh interval keeps the markers but measures them anew.
        ar.onLocationChanged(location(38.9615, -9.414));
        // assertSame shows the marker objects were kept, while the distance matches the new fix.
        assertSame(fort, marker("Forte de São Brás"));
        assertEquals(distance(location(38.9615, -9.414), 38.9648, -9.419), fort.getDistance(), 1);

        // Out of a 0.5 km range the fort is neither drawn nor tappable.
        face(fort.getBearing(), false);
        // The fort, about 900 m off, lies beyond 0.5 so it is not drawn, and the tap below leaves
        // touched at one entry.
        ar.setMaxZoom(0.5f);
        render(view, "ar-route-zoomed.png");
        fort.getScreenPosition().get(at);
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at[0], at[1], 0));
        assertEquals(1, host.touched.size());
    }

    @Test
    public void findAStopShowsTheTwoNearestStopsInTheirRoutesColours() throws Exception {
        FindStopActivity activity = Robolectric.buildActivity(FindStopActivity.class).setup().get();
        View view = activity.findViewById(R.id.fragment);

        // Near the Botanic Garden; the Sea Square, on the blue and green lines, comes next.
        Location fix = location(38.9575, -9.4055);
        // Two seconds of looper time pass before the fix; its wall time and elapsed-realtime nanos
        // are then set to now so that it counts as current.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Unlike the route test, this fix goes through the shadow LocationManager, the path a real
        // GPS update takes.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        List<Marker> shown = ARData.getMarkers();
        assertEquals(2, shown.size());
        assertEquals("Jardim Botânico", shown.get(0).getName());
        assertEquals(distance(fix, 38.956, -9.404), shown.get(0).getDistance(), 1);
        Marker square = shown.get(1);
        assertEquals("Largo do Mar", square.getName());
        assertEquals(distance(fix, 38.96, -9.41), square.getDistance(), 1);

        face(square.getBearing());
        Bitmap screen = render(view, "ar-find-stop.png");
        float[] at = new float[3];
        square.getScreenPosition().get(at);
        // The pin stands on the position; its picture holds one band per route, left to right.
        int y = (int) (at[1] - 40);
        Set<Integer> colours = new HashSet<>();
        colours.add(screen.getPixel((int) at[0] - 8, y));
        colours.add(screen.getPixel((int) at[0] + 8, y));
        assertEquals(new HashSet<>(Arrays.asList(Color.rgb(0, 119, 190), Color.rgb(46, 139, 87))), colours);
    }

    @Test
    public void givenPlacesUnderAKilometreAwayAreInRange() throws Exception {
        // At the Sea Square, the fort some 900 m off.
        ARData.setCurrentLocation(location(38.96, -9.41));
        PointsHost host = Robolectric.buildActivity(PointsHost.class).setup().get();
        View view = host.findViewById(android.R.id.custom);
        ArFragment ar = (ArFragment) host.getSupportFragmentManager().findFragmentById(android.R.id.custom);
        ar.onLocationChanged(location(38.96, -9.41));
        Marker fort = marker("Forte de São Brás");
        face(fort.getBearing());
        render(view, "ar-points.png");

        float[] at = new float[3];
        fort.getScreenPosition().get(at);
        View overlay = overlay(view);
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at[0], at[1], 0));
        assertEquals(1, host.touched.size());
        assertSame(fort, host.touched.get(0));
        MySightLocationManager.getManager().stop(); // tracking lives as long as the process
    }

    /**
     * Gives the distance in metres from the fix, the figure the markers' getDistance is compared
     * with.
     */
    private static float distance(Location from, double lat, double lng) {
        float[] results = new float[1];
        Location.distanceBetween(from.getLatitude(), from.getLongitude(), lat, lng, results);
        return results[0];
    }

    private static Location location(double lat, double lng) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    private static Marker marker(String name) {
        for (Marker marker : ARData.getMarkers()) {
            if (marker.getName().equals(name)) return marker;
        }
        List<String> names = new ArrayList<>();
        for (Marker marker : ARData.getMarkers()) names.add(marker.getName());
        // The failure message lists all marker names, which shows what the AR view did load.
        throw new AssertionError(name + " not among " + names);
    }

    private void face(double bearing) {
        face(bearing, false);
    }

    /**
     * Holds the device upright, or sideways with its top to the right, its camera facing the
     * bearing, until the heading settles.
     */
    private void face(double bearing, boolean sideways) {
        ShadowSensorManager sensors = shadowOf((SensorManager) CFApp.getContext().getSystemService(Context.SENSOR_SERVICE));
        // The horizontal field splits into an across part, -20 sin h, and a part along z, -20 cos
        // h: bearing 0 gives across 0 and z -20, while bearing 90 gives across -20 and z near 0.
        double h = Math.toRadians(bearing);
        float across = (float) (-20 * Math.sin(h));
        float[] field = sideways ? new float[]{40, across, (float) (-20 * Math.cos(h))} : new float[]{across, -40, (float) (-20 * Math.cos(h))};
        // Upright, gravity lies along +y; sideways, it lies along -x, and the field's vertical
        // part moves from y to x to match.
        float[] gravity = sideways ? new float[]{-9.81f, 0, 0} : new float[]{0, 9.81f, 0};
        // Sixty pairs of readings give the heading time to settle on the steady values.
        for (int i = 0; i < 60; i++) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(gravity).build());
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer).setValues(field).build());
        }
    }

    /** Lays the screen out and draws it twice (the second frame places labels apart). */
    private static Bitmap render(View view, String name) throws Exception {
        // The size is forced to exactly W by H so that screen positions are stable; the first
        // draw, erased, only prepares the second.
        view.measure(View.MeasureSpec.makeMeasureSpec(W, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(H, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, W, H);
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        bitmap.eraseColor(0);
        view.draw(new Canvas(bitmap));
        // The PNG goes into the buildDir system property's folder, or target, under the working
        // directory.
        File dir = new File(System.getProperty("user.dir"), System.getProperty("buildDir", "target"));
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return bitmap;
    }

    private static View overlay(View view) {
        // Matched by class name, since the overlay's class is not imported; the search is
        // depth-first and returns null when there is none.
        if (view.getClass().getName().endsWith("AugmentedView")) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = overlay(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
