/*
 * Shows discount points from all valid routes in list, map and AR tabs, and serves as the data
 * source those fragments query. getPoints keeps a full static list that holds every discount point
 * of every valid route, including the same place repeated across routes. points() keeps a static
 * list with duplicates removed by original id, which the list tab shows, and hasPoints records
 * whether that list is empty. Both lists are built lazily from RouteCore and outlive the activity
 * instance. Tapping a point opens DiscountActivity with that point's original id.
 */
package pt.beware.mysight.info;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.renleren.common.utils.CodeUtils;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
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
import pt.beware.mysight.app.MySightApp;
import pt.beware.mysight.routes.ArFragment;
import pt.beware.mysight.routes.MySightMapFragment;

public class DiscountsActivity extends MySightFlatTabActivity implements BaseRouteFragment.RouteDisplayInterface, BaseRouteCoreGoogleMapBridge.MapContentHandler, DiscountsListFragment.DiscountsDataSource, ArFragment.ARDataSourceDelegate {
    private static final String TAG = CodeUtils.getTag(DiscountsActivity.class);

    /**
     * The list without duplicates. onStop drops it when the activity finishes, so the next
     * points() call rebuilds it.
     */
    private static ArrayList<Point> _list;
    /**
     * Only getPoints assigns this, so once built it lasts for the life of the process.
     */
    private static ArrayList<Point> _fullList;
    /**
     * A Boolean rather than a boolean, so null can mean "not computed yet"; hasPoints() relies on
     * that.
     */
    private static Boolean hasPoints;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setChromeColor(MySightApp.MAIN_COLOR);
        setContentView(R.layout.route_info_screen);

        navBar.setTitle(Localization.t("discounts"));

        setupTabs();
    }


    private void setupTabs() {
        initialiseTabHost(R.id.realtabcontent);

        String list = Localization.tf("List", "List");
        setupTab(list, R.drawable.icon_bilhetes_w, DiscountsListFragment.class);
        setupTab(Localization.t("map"), R.drawable.map_button, MySightMapFragment.class);
        setupTab(Localization.t("ar_hi"), R.drawable.ar_button, ArFragment.class);

        // Opens on the list tab, selected by the same name string given to setupTab.
        onTabChanged(list);
        // MAX_POINTS is static and shared with FindStopActivity, which sets it to 2, so this
        // screen sets -1 again for its own AR tab.
        ArFragment.MAX_POINTS = -1;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list is dropped only when the activity is finishing, not on a plain stop such as
        // moving to the background; _fullList and hasPoints keep their values.
        if (isFinishing()) _list = null;
    }

    @Override
    public List<Point> getPoints() {
        if (_fullList == null) {
            _fullList = new ArrayList<>();
            for (Route route : RouteCore.getCore().getValidRoutes()) {
                for (Point pos : route.getPoisOfType(Point.PointType.discount))
                    _fullList.add(pos);
            }
        }
        return _fullList;
    }

    public static ArrayList<Point> points() {
        if (_list == null) {
            ArrayList<Integer> _ids = new ArrayList<>();
            _list = new ArrayList<>();
            for (Route route : RouteCore.getCore().getValidRoutes()) {
                for (Point pos : route.getPoisOfType(Point.PointType.discount)) {
                    // The first point seen for each original id is kept. For example, if routes A
                    // and B both contain id 7 and A comes first from getValidRoutes, only A's copy
                    // is added.
                    if (!_ids.contains(pos.getOriginalId())) {
                        _list.add(pos);
                        _ids.add(pos.getOriginalId());
                    }
                }
            }
        }
        // Recomputed on every call, including calls that return the cached list.
        hasPoints = !_list.isEmpty();
        return _list;
    }

    @Nullable
    @Override
    public BaseRouteCoreGoogleMapBridge.MapContentType getMapMode() {
        return null;
    }

    @Nullable
    @Override
    public RoutePoint getRoutePoint() {
        return null;
    }

    @Nullable
    @Override
    public Point getPoint() {
        return null;
    }

    @Override
    public void routePointClicked(Point point) {
        if (point != null) {
            final Intent intent = new Intent(DiscountsActivity.this, DiscountActivity.class);
            // Only the id is sent, so DiscountActivity takes the sibling flag from its static
            // field and loads the point by this original id.
            intent.putExtra(DiscountActivity.POINT_ID, point.getOriginalId());
            startActivity(intent);
        }
    }

    @Override
    public void markerClicked(Marker marker) {

    }

    @Nullable
    @Override
    public Route getRoute() {
        return null;
    }

    @Override
    public boolean shouldTrackUser() {
        return false;
    }

    @Override
    public List<Point> getDiscountPoints() {
        return points();
    }

    @Override
    public boolean displaySiblings() {
        // Tells the list fragment to open DiscountActivity with siblings shown.
        return true;
    }

    public static boolean hasPoints() {
        // The first call builds the list through points(), which sets hasPoints as a side effect.
        if (hasPoints == null) points();
        return hasPoints;
    }

    @Nullable
    @Override
    public EnumSet<Point.PointType> getPoiTypes() {
        return null;
    }

    @Override
    public ArFragment.ARMode getArMode() {
        return ArFragment.ARMode.SPECIFIC_POINTS;
    }
}
