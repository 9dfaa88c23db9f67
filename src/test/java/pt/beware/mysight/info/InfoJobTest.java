/*
 * Walks the app from Home's Info button through each Info screen, in Robolectric against the stub
 * server that openInfo starts. Each test moves between screens with row, tapPlace and
 * StartApp.next, then checks what the user would see: visible texts, list adapters, background
 * colours and map marker titles. The helpers find views by a depth-first walk of visible views,
 * feed GPS fixes straight into the app's shared location manager, and drain the main looper so
 * that posted work runs before the next assertion.
 */
package pt.beware.mysight.info;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.UI.MySightLocationManager;
import pt.beware.mysight.R;
import pt.beware.mysight.StartApp;
import pt.beware.mysight.routes.RouteListActivity;
import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The info job: from Home's Info button, each row of the Info menu opens its screen with the synced content. */
@RunWith(RobolectricTestRunner.class)
public class InfoJobTest {

    @Test
    public void infoRowsOpenRouteInfoSchedulesPricesSalePointsAndDiscounts() throws Exception {
        Activity info = openInfo();

        // Routes → the route list in info mode → the route's info, not the route itself.
        Activity routes = StartApp.next(row(info, R.id.routes_tv));
        // In info mode the route list opens RouteInfoActivity instead of the route screen, which
        // the next lines check after tapping the first row.
        assertTrue(routes instanceof RouteListActivity);
        ListView list = routes.findViewById(R.id.list);
        list.getAdapter().getView(0, null, list).performClick();
        Activity routeInfo = StartApp.next(routes);
        assertTrue(String.valueOf(routeInfo), routeInfo instanceof RouteInfoActivity);
        assertTrue(StartApp.texts(routeInfo).toString(), StartApp.texts(routeInfo).containsAll(Arrays.asList("Blue Line", "Sea Square", "Description", "Route", "Map")));

        Activity schedules = StartApp.next(row(info, R.id.schedules_tv));
        assertTrue(schedules instanceof SchedulesActivity);
        assertTrue(StartApp.texts(schedules).toString(), StartApp.texts(schedules).containsAll(Arrays.asList("Blue Line", "High season", "09:00 - 20:00", "Every 20 min", "Low season", "10:00 - 17:00", "Every 40 min")));

        Activity prices = StartApp.next(row(info, R.id.prices_tv));
        assertTrue(prices instanceof PricesActivity);
        List<String> priceTexts = new ArrayList<>();
        // Locale formatting may put a no-break space or a narrow no-break space between an amount
        // and the euro sign, so both become plain spaces and the expected strings below can use
        // ordinary spaces.
        for (String text : StartApp.texts(prices)) priceTexts.add(text.replace('\u00a0', ' ').replace('\u202f', ' '));
        assertTrue(priceTexts.toString(), priceTexts.containsAll(Arrays.asList("24-hour pass", "15 €", "Adult", "7,5 €", "Child", "48-hour pass", "55 €", "Family", "Beach shuttle", "2,5 €", "Single trip")));

        // The ticket kiosk, on two routes, is one sale point.
        Activity sales = StartApp.next(row(info, R.id.toursales_tv));
        assertTrue(sales instanceof TourSalesActivity);
        // The map needs the main looper to run before its markers exist; reading them at once
        // would give an empty list.
        StartApp.run(500);
        assertEquals(Arrays.asList("1154"), pointMarkers(map(sales)));

        // Discounts: the list of places; a tap opens that place.
        DiscountsActivity discounts = (DiscountsActivity) StartApp.next(row(info, R.id.discounts_tv));
        StartApp.run(500);
        assertTrue(StartApp.texts(discounts).toString(), StartApp.texts(discounts).containsAll(Arrays.asList("Onda Surf School: 10% off", "Salt Museum: half-price entry", "List", "Map", "AR")));
        // tapPlace returns the discounts screen so that StartApp.next picks up the activity the
        // tap started.
        Activity place = StartApp.next(tapPlace(discounts, "Salt Museum: half-price entry"));
        assertTrue(String.valueOf(place), place instanceof DiscountActivity);
        assertFalse(place.isFinishing());
        assertTrue(StartApp.texts(place).toString(), StartApp.texts(place).contains("Salt Museum: half-price entry"));
        assertTrue(StartApp.texts(place).contains("With your pass, entry costs half."));

        // ... and on the map tab, a marker's info window opens its place.
        ((TabHost) discounts.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        // Tab 1 is the map; switching to it makes the MapView visible, which find needs, because
        // it skips hidden subtrees.
        StartApp.run(500);
        GoogleMap map = map(discounts);
        assertEquals(Arrays.asList("1155", "1254"), pointMarkers(map));
        // Clicking marker 1155's info window should start the discount screen for the surf school,
        // checked below.
        map.clickInfoWindow(marker(map, "1155"));
        place = StartApp.next(discounts);
        assertFalse(place.isFinishing());
        assertTrue(StartApp.texts(place).toString(), StartApp.texts(place).contains("Onda Surf School: 10% off"));
    }

    /**
     * The place asked for travels in the intent; the point handed over in memory is only a
     * shortcut. When the screen is rebuilt from its intent alone (the process was killed while it
     * showed), it must still show the place tapped.
     */
    @Test
    public void aDiscountReopenedFromItsIntentAloneShowsThePlaceTapped() throws Exception {
        Activity info = openInfo();
        DiscountsActivity discounts = (DiscountsActivity) StartApp.next(row(info, R.id.discounts_tv));
        StartApp.run(500);
        tapPlace(discounts, "Salt Museum: half-price entry");
        // Takes the intent the tap would have started, so the test can build the screen from that
        // intent alone.
        Intent intent = shadowOf(discounts.getApplication()).getNextStartedActivity();

        // cachedPoint is a static field, hence the null target in set; clearing it takes away the
        // in-memory shortcut, so DiscountActivity must find the place from its intent.
        Field cached = DiscountActivity.class.getDeclaredField("cachedPoint");
        cached.setAccessible(true);
        cached.set(null, null);
        Activity place = Robolectric.buildActivity(DiscountActivity.class, intent).setup().get();

        // The check on isFinishing shows that the screen did not close itself for want of a place.
        assertFalse("the screen found its place", place.isFinishing());
        assertTrue(StartApp.texts(place).toString(), StartApp.texts(place).contains("Salt Museum: half-price entry"));
    }

    /**
     * Each route keeps its own colour in the route list and the schedules; the route's photos wear
     * the info mark; the discounts list sorts again on a fix more than a minute after the last.
     */
    @Test
    public void routesKeepTheirColoursPhotosWearTheMarkAndDiscountsSortOnALateFix() throws Exception {
        Activity info = openInfo();
        Activity routes = StartApp.next(row(info, R.id.routes_tv));
        ListView list = routes.findViewById(R.id.list);
        View first = list.getAdapter().getView(0, null, list);
        View second = list.getAdapter().getView(1, null, list);
        // Each row's banner must carry the fill colour of the Route that the adapter holds at the
        // same position.
        assertEquals(((Route) list.getAdapter().getItem(0)).getColor(), colour(first.findViewById(R.id.top_banner)));
        assertEquals(((Route) list.getAdapter().getItem(1)).getColor(), colour(second.findViewById(R.id.top_banner)));
        first.performClick();
        Activity routeInfo = StartApp.next(routes);
        StartApp.run(300);
        ViewGroup pages = routeInfo.findViewById(R.id.internal_gallery);
        // The first gallery page holds two children: the photo and the info mark laid over it.
        assertEquals("the photo and the info mark", 2, ((ViewGroup) pages.getChildAt(0)).getChildCount());

        Activity schedules = StartApp.next(row(info, R.id.schedules_tv));
        // find returns the first visible ListView in depth-first order, which is the schedules
        // list here.
        ListView rows = find(schedules.getWindow().getDecorView(), ListView.class);
        View blue = rows.getAdapter().getView(0, null, rows).findViewById(R.id.routeName);
        View green = rows.getAdapter().getView(1, null, rows).findViewById(R.id.routeName);
        assertNotEquals(colour(blue), colour(green));

        DiscountsActivity discounts = (DiscountsActivity) StartApp.next(row(info, R.id.discounts_tv));
        ListView places = find(discounts.getWindow().getDecorView(), ListView.class);
        // Both fixes are built from one base time so that their gap is exact: 61000 ms is one
        // second past a minute, so the second fix must re-sort the list and the order flips.
        long now = System.currentTimeMillis();
        fix(38.9692, -9.415, now);
        assertEquals(Arrays.asList("Onda Surf School: 10% off", "Salt Museum: half-price entry"), names(places));
        fix(38.9517, -9.41, now + 61000);
        assertEquals(Arrays.asList("Salt Museum: half-price entry", "Onda Surf School: 10% off"), names(places));
    }

    private static int colour(View view) {
        // The banner's background is a GradientDrawable; its ColorStateList's default colour is
        // the solid fill that was set.
        return ((GradientDrawable) view.getBackground()).getColor().getDefaultColor();
    }

    private static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        // The discounts adapter's items are Points, so their names give the list order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(((Point) list.getAdapter().getItem(i)).getName());
        return out;
    }

    /** A GPS fix of the given time, as the system hands it to the app's location manager. */
    private static void fix(double lat, double lng, long time) {
        // Accuracy 5 m and the given time are set so the fix looks like a real GPS reading; the
        // time decides whether the list sorts again.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5);
        l.setTime(time);
        // Goes straight to the app's location manager singleton instead of through the system
        // LocationManager, then idles the main looper so the listeners' posted updates run.
        MySightLocationManager.getManager().onLocationChanged(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Activity openInfo() throws Exception {
        StubServer.start();
        Activity home = StartApp.launchToHome(false);
        home.findViewById(R.id.info_img).performClick();
        Activity info = StartApp.next(home);
        assertTrue(String.valueOf(info), info instanceof InfoActivity);
        return info;
    }

    /** Taps the Info row that holds the given label and returns the Info screen. */
    private static Activity row(Activity info, int label) {
        ((View) info.findViewById(label).getParent()).performClick();
        return info;
    }

    /** Taps the row of the discounts list that shows the given name; returns the discounts screen. */
    private static Activity tapPlace(Activity discounts, String name) {
        ListView list = find(discounts.getWindow().getDecorView(), ListView.class);
        // Only rows that are laid out are children, so a place scrolled out of view is not found
        // and the method throws; the position passed on adds the first visible position to the
        // child index.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((android.widget.TextView) row.findViewById(R.id.name)).getText().toString())) {
                list.performItemClick(row, list.getFirstVisiblePosition() + i, list.getItemIdAtPosition(list.getFirstVisiblePosition() + i));
                return discounts;
            }
        }
        throw new AssertionError(name + " not in the list");
    }

    private static GoogleMap map(Activity activity) {
        return find(activity.getWindow().getDecorView(), MapView.class).getMap();
    }

    private static <T extends View> T find(View v, Class<T> type) {
        // Returns null for any view that is not visible, including the root, so views of hidden
        // tabs are never found.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The titles of the markers standing for points (their ids), leaving out the user's position. */
    private static List<String> pointMarkers(GoogleMap map) {
        List<String> out = new ArrayList<>();
        for (Marker m : map.getMarkers()) {
            // The user's position marker has no title, so only point markers count; sorting makes
            // the comparison independent of the order markers were added.
            if (m.getTitle() != null) out.add(m.getTitle());
        }
        Collections.sort(out);
        return out;
    }

    private static Marker marker(GoogleMap map, String title) {
        for (Marker m : map.getMarkers()) {
            if (title.equals(m.getTitle())) return m;
        }
        throw new AssertionError(title + " not on the map");
    }
}
