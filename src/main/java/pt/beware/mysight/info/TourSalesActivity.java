/*
 * Shows the map layout and supplies it with a list of tour points. The list is built lazily into a
 * static cache from every valid route's points of type pos, with duplicates removed by original
 * id. It lasts across instances until an activity that is finishing stops. The static hasPoints
 * method builds the list on demand to answer whether any point exists. The other interface
 * callbacks return null or do nothing, and shouldTrackUser always returns true.
 */
package pt.beware.mysight.info;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;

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
import pt.beware.mysight.MySightActivity;
import pt.beware.mysight.R;
import pt.beware.mysight.routes.MySightMapFragment;

/**
 * Activity para mostrar os pontos na RouteCore para tours
 */
public class TourSalesActivity extends MySightActivity implements BaseRouteFragment.RouteDisplayInterface,
        BaseRouteCoreGoogleMapBridge.MapContentHandler {

    /**
     * Static cache shared by every instance and by the static helpers; null means it is not built
     * yet.
     */
    private static ArrayList<Point> _list;
    /**
     * Boxed so that null can mean "not computed yet"; points() sets it on every call.
     */
    private static Boolean hasPoints;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_activity);
        MySightMapFragment fragment = (MySightMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_for_map);
    }

    @Nullable @Override public BaseRouteCoreGoogleMapBridge.MapContentType getMapMode() {
        return null;
    }

    @Nullable @Override public Route getRoute() {
        return null;
    }

    @Nullable @Override public RoutePoint getRoutePoint() {
        return null;
    }

    @Nullable @Override public Point getPoint() {
        return null;
    }

    @Override public void routePointClicked(Point routePoint) {

    }

    @Override public void markerClicked(Marker marker) {

    }

    @Override public boolean shouldTrackUser() {
        return true;
    }

    @Override protected void onStop() {
        super.onStop();
        // The cache is dropped only when the activity is finishing, so a later points() call
        // rebuilds it from the routes valid at that time.
        if (isFinishing()) _list = null;
    }

    @SuppressLint("UseSparseArrays")
    @Override
    public List<Point> getPoints() {
        return points();
    }

    public static List<Point> points() {
        // The list is built only once; later calls return the same list even if the valid routes
        // have changed since.
        if (_list == null) {
            _list = new ArrayList<>();
            ArrayList<Integer> _ids = new ArrayList<>();
            for (Route route : RouteCore.getCore().getValidRoutes()) {
                for (Point pos : route.getPoisOfType(Point.PointType.pos)) {
                    // De-duplication is by original id, and the first occurrence wins: a pos
                    // shared by two routes is kept once, as the instance from the earlier route.
                    if (!_ids.contains(pos.getOriginalId())) {
                        _list.add(pos);
                        _ids.add(pos.getOriginalId());
                    }
                }
            }
        }
        // Recomputed on every call, so it matches the cached list at the time of the last call.
        hasPoints = !_list.isEmpty();
        return _list;
    }

    public static boolean hasPoints() {
        // Called before points() has ever run, this triggers the build so the flag is never
        // returned as null.
        if (hasPoints == null) {
            points();
        }
        return hasPoints;
    }

    @Nullable
    @Override
    public EnumSet<Point.PointType> getPoiTypes() {
        return null;
    }
}
