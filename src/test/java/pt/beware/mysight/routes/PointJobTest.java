package pt.beware.mysight.routes;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pt.beware.RouteCore.UI.BaseRouteFragment;
import pt.beware.RouteCore.Utils;
import pt.beware.common.Localization;
import pt.beware.mysight.R;
import pt.beware.mysight.StartApp;
import pt.beware.mysight.info.DiscountActivity;
import pt.beware.mysight.utils.ZoomGalleryActivity;
import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The stop details job: a stop tapped on the route's diagram shows its description and photo, its POIs, map and discounts. */
@RunWith(RobolectricTestRunner.class)
public class PointJobTest {

    @Test
    public void stopTappedOnTheDiagramShowsDescriptionPoisMapAndDiscounts() throws Exception {
        RouteActivity route = openRoute();
        // Order 2 is the third stop on the diagram, Big Beach.
        PointActivity point = openStop(route, 2);
        List<String> texts = StartApp.texts(point);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Big Beach", "The town's largest beach, with a surf school.",
                "Description", "Points of interest", "Map", "Discounts")));

        // Its one photo shows; tapped, it opens full screen.
        ImageView image = point.findViewById(R.id.image);
        assertNotNull(image.getDrawable());
        image.performClick();
        // zoomed reads the next started activity, so it has to follow the click directly.
        List<File> photos = zoomed(point);
        assertEquals(1, photos.size());
        assertEquals("stop_503.png", photos.get(0).getName());
        assertTrue(photos.get(0).exists());

        // The points of interest near the stop, not those of other stops.
        StartApp.tab(point, 1);
        texts = StartApp.texts(point);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Toilets", "Public toilets.")));
        // This point of interest belongs to another stop.
        assertFalse(texts.contains("São Brás Fort"));

        // The map: the stop, its point of interest and its discount.
        StartApp.tab(point, 2);
        // The map fragment is found by its localized tag, and its map is the first MapView in its
        // view.
        MapView mapView = StartApp.all(point.getSupportFragmentManager().findFragmentByTag(Localization.t("map")).getView(), MapView.class).get(0);
        List<LatLng> at = new ArrayList<>();
        for (Marker m : mapView.getMap().getMarkers()) at.add(m.getPosition());
        // The stop, its toilets and the surf school's discount.
        assertTrue(at.toString(), at.containsAll(Arrays.asList(new LatLng(38.9695, -9.416), new LatLng(38.969, -9.4155), new LatLng(38.9692, -9.415))));
        // A position near another stop, which this stop's map must leave out.
        assertFalse(at.toString(), at.contains(new LatLng(38.9648, -9.419)));

        // The discounts: a row opens the discount's own screen.
        StartApp.tab(point, 3);
        // The discounts list is the first child of the fragment's view.
        ListView discounts = (ListView) ((ViewGroup) point.getSupportFragmentManager().findFragmentByTag(Localization.t("discounts")).getView()).getChildAt(0);
        View surf = StartApp.row(discounts, "Onda Surf School: 10% off");
        discounts.performItemClick(surf, discounts.getPositionForView(surf), 0);
        Activity discount = StartApp.next(point);
        assertTrue(String.valueOf(discount), discount instanceof DiscountActivity);
        assertTrue(StartApp.texts(discount).contains("Show your pass to get 10% off lessons."));

        // A stop with several photos shows them in a gallery that opens them all; with no
        // discount near it, it has no discounts tab.
        point = openStop(route, 0);
        TabHost tabs = point.findViewById(android.R.id.tabhost);
        // Without a discount near the stop, only three tabs are left.
        assertEquals(3, tabs.getTabWidget().getTabCount());
        assertFalse(StartApp.texts(point).contains("Discounts"));
        assertEquals(View.GONE, point.findViewById(R.id.image).getVisibility());
        ViewGroup gallery = point.findViewById(R.id.internal_gallery);
        assertTrue(gallery.isShown());
        gallery.getChildAt(0).performClick();
        List<String> names = new ArrayList<>();
        for (File f : zoomed(point)) names.add(f.getName());
        assertEquals(Arrays.asList("stop_501.png", "stop_501_b.png"), names);
    }

    /** From Home, starts the Blue Line. */
    private static RouteActivity openRoute() throws Exception {
        StubServer.start();
        Activity home = StartApp.launchToHome(false);
        // The photos download in the background once Home shows.
        for (int i = 0; i < 150 && !Utils.getFullPath("stop_503.png").exists(); i++) StartApp.run(200);
        home.findViewById(R.id.start_img).performClick();
        Activity list = StartApp.next(home);
        StartApp.row((ListView) list.findViewById(R.id.list), "Blue Line").performClick();
        return (RouteActivity) StartApp.next(list);
    }

    /** Taps the stop of that order on the route's diagram. */
    private static PointActivity openStop(RouteActivity route, int order) throws Exception {
        BaseRouteFragment diagram = (BaseRouteFragment) route.getSupportFragmentManager().findFragmentByTag(Localization.t("route"));
        ViewGroup stops = (ViewGroup) diagram.getView().findViewById(R.id.points_layout);
        stops.getChildAt(order).performClick();
        Activity point = StartApp.next(route);
        assertTrue(String.valueOf(point), point instanceof PointActivity);
        return (PointActivity) point;
    }

    @SuppressWarnings("unchecked")
    private static List<File> zoomed(Activity from) {
        Intent zoom = shadowOf(from).getNextStartedActivity();
        assertEquals(ZoomGalleryActivity.class.getName(), zoom.getComponent().getClassName());
        // The "paths" extra is a serialized list of File; the cast cannot be checked.
        return (List<File>) zoom.getSerializableExtra("paths");
    }

}
