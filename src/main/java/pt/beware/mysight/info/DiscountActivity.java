/*
 * Shows one discount point in description and map tabs and answers the map and route fragments'
 * questions about what to draw. makeIntent stores the point in a static weak reference and the
 * sibling flag in a static field before it builds the intent. onCreate reuses that cached point
 * when its original id matches the requested one, otherwise loads the point by original id, and
 * finishes if the id is missing or unknown. getPoints returns either this point alone or, when
 * siblings are shown, every point on the valid routes that shares its original id; that list is
 * queried once and then kept.
 */
package pt.beware.mysight.info;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ListUtils;
import com.renleren.common.utils.Log;
import com.google.android.gms.maps.model.Marker;
import com.j256.ormlite.stmt.QueryBuilder;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.EnumSet;
import java.util.List;

import pt.beware.RouteCore.DatabaseHelper;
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
import pt.beware.mysight.routes.MySightMapFragment;
import pt.beware.mysight.routes.PointDescriptionFragment;

public class DiscountActivity extends MySightFlatTabActivity implements BaseRouteCoreGoogleMapBridge.MapContentHandler, BaseRouteFragment.RouteDisplayInterface {

    private static final String TAG = CodeUtils.getTag(DiscountActivity.class);
    public static final String POINT_ID = "point_id";
    public static final String CHROME_COLOR = "chrome_color";
    private static final String SIBLINGS = "siblings";
    private Point point;
    /**
     * Held weakly, so this static does not by itself keep a point in memory; if the point has been
     * collected, onCreate falls back to the RouteCore lookup.
     */
    private static WeakReference<Point> cachedPoint;

    /**
     * Shared by all instances: makeIntent sets it, and onCreate overwrites it from the intent
     * extra.
     */
    private static boolean displaySiblings;
    /**
     * Stays null until getPoints runs with siblings enabled.
     */
    private List<Point> _list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 marks an intent without POINT_ID.
        int point_id = getIntent().getIntExtra(POINT_ID, -1);
        if (point_id == -1) {
            Log.e(TAG, "No point id specified. Finishing.");
            finish();
            return;
        }

        if (cachedPoint != null) point = cachedPoint.get();
        // The cached point is used only when its original id matches the requested one; otherwise
        // the point is fetched from RouteCore by original id.
        if (point == null || !Integer.valueOf(point_id).equals(point.getOriginalId())) point = RouteCore.getInstance().getPoiByOriginalId(point_id);

        if (point == null) {
            Log.e(TAG, "Point id " + point_id + " not found. Finishing.");
            finish();
            return;
        }

        // Without the extra, the current static value is kept. An intent that carries only
        // POINT_ID therefore reuses whatever makeIntent stored last.
        displaySiblings = getIntent().getBooleanExtra(SIBLINGS, displaySiblings);

        setChromeColor(MySightApp.MAIN_COLOR);

        setContentView(R.layout.route_info_screen);

        navBar.setTitle(point.getName());

        // Tabs
        setupTabs();
    }

    private void setupTabs() {
        initialiseTabHost(R.id.realtabcontent);

        String descTabName = Localization.t("description");
        setupTab(descTabName, R.drawable.description_tab_icon, PointDescriptionFragment.class);
        setupTab(Localization.t("map"), R.drawable.map_button, MySightMapFragment.class);
        // Selects the first tab by name, so it must match the name passed to setupTab; the shared
        // variable guarantees that.
        onTabChanged(descTabName);
    }

    @Override
    public BaseRouteCoreGoogleMapBridge.MapContentType getMapMode() {
        return BaseRouteCoreGoogleMapBridge.MapContentType.DISPLAY_POIS;
    }

    @Nullable
    @Override
    public Route getRoute() {
        return null;
    }

    @Override
    public boolean shouldTrackUser() {
        return true;
    }

    @Nullable
    @Override
    public RoutePoint getRoutePoint() {
        return null;
    }

    @Override
    public Point getPoint() {
        return point;
    }

    @Override
    public List<Point> getPoints() {
        // With siblings off, the result is a one-element list holding this point.
        if (!displaySiblings) return ListUtils.list(point);

        if (_list == null) {
            // Called before the DAO is used; its return value is not needed here.
            RouteCore.getHelperOrFail();
            QueryBuilder<Point, Integer> pointsQueryBuilder = DatabaseHelper.getPointRuntimeDao().queryBuilder();
            try {
                // Selects points with this original id whose route is among the valid routes, so a
                // place that appears on three routes gives three rows.
                pointsQueryBuilder.where().eq("originalId", getPoint().getOriginalId()).and().in("id_route", RouteCore.getCore().getValidRoutes());
                _list = pointsQueryBuilder.query();
            } catch (SQLException e) {
                // When the query fails, _list stays null. This call then returns null, and the
                // next call runs the query again.
                Log.e(TAG, "" + e.getMessage(), e);
            }
        }
        return _list;
    }

    @Override
    public void routePointClicked(Point point) {

    }

    @Override
    public void markerClicked(Marker marker) {

    }

    @Nullable
    @Override
    public EnumSet<Point.PointType> getPoiTypes() {
        return null;
    }

    // --- static

    public static Intent makeIntent(Context context, Point point, boolean displaySiblings) {
        // The point must be cached before the intent is started, because onCreate of the new
        // activity reads it from here.
        DiscountActivity.cachedPoint = new WeakReference<>(point);
        DiscountActivity.displaySiblings = displaySiblings;

        // Sends the original id, which onCreate compares and looks up by, as DiscountsActivity does.
        Integer pointId = point.getOriginalId();
        final Intent intent = new Intent(context, DiscountActivity.class);
        intent.putExtra(POINT_ID, pointId);
        intent.putExtra(SIBLINGS, displaySiblings);
        // The calling activity's chrome colour is added only when the caller is a
        // MySightFlatTabActivity; other contexts leave the extra unset.
        if (context instanceof MySightFlatTabActivity)
            intent.putExtra(CHROME_COLOR, ((MySightFlatTabActivity) context).getChromeColor());
        return intent;
    }

}
