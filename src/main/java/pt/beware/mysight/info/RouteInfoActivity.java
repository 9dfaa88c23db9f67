/*
 * Shows a tab screen for one route, chosen by an int id passed in the intent under ROUTE_KEY.
 * onCreate looks up the route in RouteCore before inflating anything and finishes if it cannot, so
 * every later step can rely on a non-null route. It then tints the chrome and nav bar with the
 * route colour and registers the description, route and map tabs, selecting description first. The
 * activity also serves the interfaces its fragments use: it supplies the route and a route-only
 * map mode, opens PointActivity when a route point is tapped, does not track the user and supplies
 * no extra points or POI types.
 */
package pt.beware.mysight.info;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;

import com.renleren.common.utils.CodeUtils;
import com.google.android.gms.maps.model.Marker;

import java.util.EnumSet;
import java.util.List;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.RouteCore.UI.BaseRouteCoreGoogleMapBridge;
import pt.beware.RouteCore.UI.BaseRouteFragment;
import pt.beware.common.Localization;
import pt.beware.mysight.MySightFlatTabActivity;
import pt.beware.mysight.R;
import pt.beware.mysight.routes.MySightMapFragment;
import pt.beware.mysight.routes.PointActivity;
import pt.beware.mysight.routes.RouteFragment;

/**
 * Displays the three tabs for a selected route:
 *  {@link pt.beware.mysight.info.RouteDescriptionFragment}
 *  {@link pt.beware.mysight.routes.RouteFragment}
 *  {@link pt.beware.mysight.routes.MySightMapFragment}
 */
public class RouteInfoActivity extends MySightFlatTabActivity implements BaseRouteFragment.RouteDisplayInterface, BaseRouteCoreGoogleMapBridge.MapContentHandler {

    private static final String TAG = CodeUtils.getTag(RouteInfoActivity.class);
    /**
     * Callers must store the route id as an int extra under this key.
     */
    public static final String ROUTE_KEY = "route";

    Route route;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returns right after finish, before any view or tab is built, so nothing below runs with
        // a null route.
        if (!getSelectedRoute()) {
            finish();
            return;
        }

        setContentView(R.layout.route_info_screen);

        setViewBasedOnRoute();

        setupTabs();
    }

    private boolean getSelectedRoute() {
        try {
            // -1 marks a missing extra, so a route whose id is -1 could not be opened.
            int routeId = getIntent().getIntExtra(ROUTE_KEY, -1);

            if (routeId == -1) {
                Log.e(TAG, "No Route Selected.");
                return false;
            }

            route = RouteCore.getCore().getRoute(routeId);

            if (route == null) {
                Log.e(TAG, "Route " + routeId + " not found.");
                return false;
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage(), e);
            return false;
        }
    }

    private void setViewBasedOnRoute() {
        setChromeColor(route.getColor());

        // Setup App bar
        navBar.setTitle(route.getName()).setColor(route.getColor());
    }

    private void setupTabs() {
        // The tab host must be initialised before any setupTab call.
        initialiseTabHost(R.id.realtabcontent);
        String descTab = Localization.t("description");
        setupTab(descTab, R.drawable.description_tab_icon, RouteDescriptionFragment.class);
        setupTab(Localization.t("route"), R.drawable.route_button, RouteFragment.class);
        setupTab(Localization.t("map"), R.drawable.map_button, MySightMapFragment.class);
        // Selects the tab by the same localized label used to register it, so these two strings
        // must match.
        onTabChanged(descTab);
    }


    /* Interface: RouteDisplayInterface */

    @Override
    public BaseRouteCoreGoogleMapBridge.MapContentType getMapMode() {
        return BaseRouteCoreGoogleMapBridge.MapContentType.DISPLAY_ROUTE;
    }

    @Override
    public Route getRoute() {
        return route;
    }

    @Nullable
    @Override
    public RoutePoint getRoutePoint() {
        // Returns null because this screen shows the whole route, not a single point.
        return null;
    }

    @Nullable
    @Override
    public Point getPoint() {
        return null;
    }


    /* Interface: MapContentHandler */

    @Override
    public void routePointClicked(Point p) {
        // Only RoutePoint taps open a screen; any other kind of Point is ignored.
        if (p instanceof RoutePoint) {
            startActivity(PointActivity.getIntent(this, route, (RoutePoint) p, false));
        }
    }

    @Override
    public void markerClicked(Marker m) {}

    @Override
    public boolean shouldTrackUser() {return false;}

    @Nullable
    @Override
    public List<Point> getPoints() {return null;}

    @Nullable
    @Override
    public EnumSet<Point.PointType> getPoiTypes() {return null;}

}
