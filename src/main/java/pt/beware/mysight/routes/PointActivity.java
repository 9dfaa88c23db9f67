/*
 * Displays one point of a route. It resolves the route and the point from intent extras and
 * colours the chrome with the route's colour. It then builds tabs for the description, nearby
 * POIs, the map and discounts; the POI and discount tabs are added only when the point has nearby
 * items of those types. Callers build the intent with the static getIntent, which stores ids and
 * the audio flag and keeps a weak reference to the point so the same object can be reused without
 * a lookup. The hosted fragments pull their data back through the map-content, route-display and
 * discounts interfaces.
 */
package pt.beware.mysight.routes;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.TypeFaceManager;
import com.google.android.gms.maps.model.Marker;

import java.lang.ref.WeakReference;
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
import pt.beware.mysight.info.DiscountsListFragment;
import pt.beware.mysight.services.Pricing;

public class PointActivity extends MySightFlatTabActivity implements BaseRouteCoreGoogleMapBridge.MapContentHandler, BaseRouteFragment.RouteDisplayInterface, DiscountsListFragment.DiscountsDataSource {

	/**
	 * Typeface used for the nav bar title and for the currency glyph on the discounts tab.
	 */
	public static Enum TYPEFACE;
	private static final String AUDIO_KEY = "audio";
	private static final String TAG = CodeUtils.getTag(PointActivity.class);

	private static final String POINT_KEY = "point";
	private static final String ROUTE_KEY = "route";

	private static WeakReference<Route> cachedRoute;
	/**
	 * Filled by getIntent. Being a weak reference, it does not keep the point alive, so
	 * getSelectedPoint must cope with it being empty.
	 */
	private static WeakReference<RoutePoint> cachedPoint;

	/**
	 * Static, so it is shared by every instance and holds the route of the most recently created
	 * one.
	 */
	private static Route route;
	private RoutePoint routePoint;

	private boolean canPlayAudios = false;

	/**
	 * Filled lazily by getDiscountPoints and reused for the rest of the activity's life.
	 */
	private ArrayList<Point> _discount_list;

	// region Lifecycle
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.route_screen);

		// Order matters: getSelectedRoute sets the static route that getSelectedPoint searches.
		// The || short-circuit skips the point lookup when no route was found, and either miss
		// closes the screen before any setup.
		if (getSelectedRoute() == null || getSelectedPoint() == null) {
			finish();
		} else {
			getCanPlayAudios();
			setViewBasedOnRoute();
			setupTabs();
		}
	}
	// endregion [Lifecycle]

	// region Setup
	private void getCanPlayAudios () {
		// Defaults to false when the extra is absent.
		canPlayAudios = getIntent().getBooleanExtra(AUDIO_KEY, false);
	}

	public boolean canPlayAudios () {
		return canPlayAudios;
	}

	private void setViewBasedOnRoute () {
		setChromeColor(route.getColor());

		navBar.setTitle(routePoint.getName());
		navBar.setColor(route.getColor());
		navBar.setTypeface(TypeFaceManager.getTypeFace(TYPEFACE));

		// This screen hides the camera and play/stop buttons that share the nav bar layout.
		navBar.findViewById(R.id.camera_button).setVisibility(View.GONE);
		navBar.findViewById(R.id.play_stop_button).setVisibility(View.GONE);
	}
	// endregion [Setup]

	// region Activity Result
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards results so that a picture started from this screen is handled by InRouteCamera.
		InRouteCamera.onActivityResult(PointActivity.this, requestCode, resultCode, data);
	}
	// endregion [Activity Result]

	// region Selections
	@Nullable
	private Route getSelectedRoute () {
		try {
			// -1 marks a missing extra. Any exception from the lookup is logged and turns into a
			// null return.
			int r = getIntent().getIntExtra(ROUTE_KEY, -1);
			if (r == -1) {
				Log.e(TAG, "No Route Selected.");
			} else {
				route = RouteCore.getCore().getRoute(r);
				if (route == null) {
					Log.e(TAG, "Route " + r + " not found.");
				} else {
					return route;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "" + e.getMessage(), e);
		}
		return null;
	}

	@Nullable
	private RoutePoint getSelectedPoint () {
		RoutePoint point = null;
		int pointId = getIntent().getIntExtra(POINT_KEY, -1);
		if (pointId == -1) {
			Log.e(TAG, "No Point Selected.");
		} else {
			// the cached point is missing when the activity is recreated in a new process
			routePoint = cachedPoint != null ? cachedPoint.get() : null;
			// The cached point is reused only when its id matches the extra; otherwise it is
			// looked up in route, which must already be set.
			if (routePoint == null || routePoint.getId() != pointId) {
				routePoint = route.getPointById(pointId);
			}
			if (routePoint == null) {
				Log.e(TAG, "Route Point " + pointId + " not found.");
			} else {
				point = routePoint;
			}
		}
		return point;
	}
	// endregion [Selections]

	// region Setup Tabs
	private void setupTabs () {
		initialiseTabHost(R.id.realtabcontent);
		// The name is kept so the description tab can be selected once all tabs exist.
		String tab_name = Localization.t("description");
		setupTab(tab_name, R.drawable.description_tab_icon, PointDescriptionFragment.class);

		// Uses the same closest-points query as PoiListFragment, so the tab appears only when that
		// list would be non-empty.
		if (!routePoint.getClosestPoisOfType(Point.PointType.POI, Point.PointType.user).isEmpty()) {
			setupTab(Localization.t("points_of_interest"), R.drawable.pois_tab_icon, PoiListFragment.class);
		}
		setupTab(Localization.t("map"), R.drawable.map_button, MySightMapFragment.class);
		if (!routePoint.getClosestPoisOfType(Point.PointType.discount).isEmpty()) {
			// The discounts tab icon is a generated bitmap rather than a drawable resource.
			setupTab(Localization.t("discounts"), getCurrencyBitmap(), DiscountsListFragment.class);
		}

		// Forcing to start on the desired tab
		onTabChanged(tab_name);
	}

	static private Bitmap getCurrencyBitmap () {
		// Draws the currency symbol in white, filling a 17×25 dp ARGB bitmap with the shared
		// TYPEFACE.
		Bitmap b = Bitmap.createBitmap(ImageUtils.dp2px(17), ImageUtils.dp2px(25), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		ImageUtils.placeTextFillingCanvas(
				c,
				Pricing.getCurrencySymbol(),
				Color.WHITE,
				TypeFaceManager.getTypeFace(TYPEFACE));
		return b;
	}
	// endregion [Setup Tabs]

	// region Delegates
	// region MapDelegate
	@Override
	public BaseRouteCoreGoogleMapBridge.MapContentType getMapMode () {
		// The map shows this point and its surrounding POIs rather than the whole route.
		return BaseRouteCoreGoogleMapBridge.MapContentType.DISPLAY_POINT_AND_POIS;
	}

	@Override
	public Route getRoute () {
		return route;
	}

	@Override
	public boolean shouldTrackUser () {
		// The map does not follow the user's location on this screen.
		return false;
	}

	@Nullable
	@Override
	public List<Point> getPoints () {
		return null;
	}

	@Override
	public RoutePoint getRoutePoint () {
		return routePoint;
	}

	@Override
	public Point getPoint () {
		// Returns the same RoutePoint as getRoutePoint, which is how PointDescriptionFragment
		// reads it through MapContentHandler.
		return routePoint;
	}

	@Override
	public void routePointClicked (Point marker) {
		Log.i(TAG, "CLICKED!!! " + marker);
	}

	@Override
	public void markerClicked (Marker marker) {

	}

	@Override
	public EnumSet<Point.PointType> getPoiTypes () {
		// The map marks POI, discount and user points, unlike the POI list, which omits discounts.
		return EnumSet.of(Point.PointType.POI, Point.PointType.discount, Point.PointType.user);
	}
	// endregion [MapDelegate]

	// region Discount Points
	@Override
	public List<Point> getDiscountPoints () {
		// Queried once on first call; later calls return the same list.
		if (_discount_list == null) _discount_list = routePoint.getClosestDiscounts();
		return _discount_list;
	}

	@Override
	public boolean displaySiblings () {
		return false;
	}
	// endregion [Discount Points]
	// endregion [Delegates]

	public static Intent getIntent (Context context, Route route, RoutePoint routePoint, boolean shouldPlayAudios) {
		// Both route and routePoint must be non-null, since their ids are read. The intent itself
		// carries only the two ids and the audio flag.
		cachedRoute = new WeakReference<Route>(route);
		cachedPoint = new WeakReference<>(routePoint);

		Intent intent = new Intent(context, PointActivity.class);
		intent.putExtra(ROUTE_KEY, route.getId());
		intent.putExtra(POINT_KEY, routePoint.getId());
		intent.putExtra(AUDIO_KEY, shouldPlayAudios);
		return intent;
	}
}
