/*
 * Runs a route being followed. It resolves the route by id and restarts location tracking when the
 * tracker has not started, follows a different route, or no positioning instance exists. It
 * colours the chrome and sets up the route, map and AR tabs. The nav back button and the hardware
 * back key share one listener, which may ask whether to stop tracking and reports a result code to
 * the caller. The camera button hands off to InRouteCamera, whose results come back through
 * onActivityResult; tapping a route point on the map opens PointActivity.
 */
package pt.beware.mysight.routes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.GooglePlay;
import com.renleren.common.utils.Log;
import com.renleren.common.widgets.NavBar;
import com.google.android.gms.maps.model.Marker;

import java.util.EnumSet;
import java.util.List;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.RouteCore.RoutePositioning;
import pt.beware.RouteCore.UI.BaseRouteCoreGoogleMapBridge;
import pt.beware.RouteCore.UI.BaseRouteFragment;
import pt.beware.RouteCore.UI.MySightAudioPlayer;
import pt.beware.RouteCore.UI.MySightLocationManager;
import pt.beware.common.Localization;
import pt.beware.mysight.MySightFlatTabActivity;
import pt.beware.mysight.R;
import pt.beware.mysight.domain.RoutePhoto;
import pt.beware.mysight.domain.RoutesImages;

public class RouteActivity
		extends MySightFlatTabActivity
		implements
		BaseRouteCoreGoogleMapBridge.MapContentHandler,
		NavBar.CustomChromeColorDelegate,
		BaseRouteFragment.RouteDisplayInterface,
		ArFragment.ARDataSourceDelegate {

	public static final String ROUTE_KEY = "route";
	private static final String TAG = CodeUtils.getTag(RouteActivity.class);

	//region Routes Images Gallery [Extra]
	private RoutesImages images;
	/**
	 * The result code returned by the back listener, either RESULT_CANCELED or
	 * RouteListActivity.CLOSE.
	 */
	private int result;
	private static RoutePhoto routePhoto;
	//endregion [Routes Images Gallery]

	Route route;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getSelectedRoute() == null) {
			finish();

		} else {
			Log.put("Route", route.toString());
			setContentView(R.layout.route_screen);
			GooglePlay.displayGooglePlayInstallerDialog(this);

			// Any one of the three checks starts tracking anew for this route; otherwise tracking
			// already running for it is kept.
			if (!MySightLocationManager.getManager().hasStarted()
					|| !CodeUtils.equals(MySightLocationManager.getManager().getRoute(), route)
					|| RoutePositioning.getInstance(false) == null) {
				MySightLocationManager.startNewRoute(route);
			}

			setViewBasedOnRoute();
			setupTabs();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	// region Selections
	@Nullable
	private Route getSelectedRoute() {
		Route route = null;
		try {
			int r = getIntent().getIntExtra(ROUTE_KEY, -1);
			if (r == -1) {
				Log.w(TAG, "No Route Selected.");
			} else {
				this.route = RouteCore.getCore().getRoute(r);
				if (this.route == null) {
					Log.w(TAG, "Route " + r + " not found.");
				} else {
					route = this.route;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "" + e.getMessage(), e);
		}
		return route;
	}
	// endregion [Selections]

	// region Setup
	private void setViewBasedOnRoute() {
		setChromeColor(route.getColor());

		navBar
				.setTitle(route.getName())
				.setColor(route.getColor())
				.setBackButtonClickListener(backButtonClickListener);

		View cameraButton = findViewById(R.id.camera_button);
		cameraButton.setOnClickListener(cameraClick);
		// Stop Button
		View playStopButton = findViewById(R.id.play_stop_button);
		// Selected means tracking is running, and stopClick toggles it from this state.
		playStopButton.setSelected(MySightLocationManager.getManager().hasStarted());
		playStopButton.setOnClickListener(stopClick);
	}

	private void setupTabs() {
		initialiseTabHost(R.id.realtabcontent);

		// Setup Tabs
		String tab_name = Localization.t("route");
		setupTab(tab_name, R.drawable.route_button, RouteFragment.class);

		setupTab(Localization.t("map"), R.drawable.map_button, MySightMapFragment.class);

		setupTab(Localization.t("ar_hi"), R.drawable.ar_button, ArFragment.class);

		// Forcing to start on the desired tab
		onTabChanged(tab_name);

		// A static cap shared by every ArFragment, limiting the AR view to 5 points.
		ArFragment.MAX_POINTS = 5;
	}

	@Nullable
	public MySightMapFragment getMap() {
		// Tab fragments are tagged by their localized title, so the lookup reuses that string. The
		// result is null until the map tab has been created.
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(Localization.t("map"));
		if (fragment == null) return null;
		return (MySightMapFragment) fragment;
	}
	// endregion [Setup]

	// region Listeners
	View.OnClickListener backButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// CLOSE marks leaving while tracking is still running; cancel means tracking was
			// stopped.
			result = RESULT_CANCELED;
			// While tracking runs, the user chooses. "No" keeps tracking and returns CLOSE with
			// the route id; "yes" stops and clears tracking and positioning and returns
			// RESULT_CANCELED. When tracking is not running, the state is cleared and the activity
			// closes without calling setResult.
			if (MySightLocationManager.getManager().hasStarted()) {
				AlertDialog.Builder newAlert = new AlertDialog.Builder(RouteActivity.this);
				newAlert.setTitle(Localization.tf("warning"));
				newAlert.setMessage(Localization.tf("do_you_want_to_stop"));
				newAlert.setNegativeButton(Localization.tf("no"), new DialogInterface.OnClickListener()

				{
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Assigned before setResult so that CLOSE, not the RESULT_CANCELED set
						// above, is sent.
						RouteActivity.this.result = RouteListActivity.CLOSE;
						Intent result_intent = new Intent();
						result_intent.putExtra(ROUTE_KEY, route.getId());
						setResult(result, result_intent);
						finish();
					}
				});

				newAlert.setPositiveButton(Localization.tf("yes"), new DialogInterface.OnClickListener()

				{
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MySightLocationManager.getManager().stop();
						MySightLocationManager.getManager().clear();
						RoutePositioning.clear();
						setResult(result);
						finish();

					}

				});

				newAlert.show();
			} else {
				MySightLocationManager.getManager().stop();
				MySightLocationManager.getManager().clear();
				RoutePositioning.clear();
				finish();
			}
		}
	};

	/////////////////////// Stop Button ////////////////
	static View.OnClickListener stopClick = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			// Stopping tracking also stops the audio player; starting does not resume it.
			if (v.isSelected()) {
				MySightLocationManager.getManager().stop();
				v.setSelected(false);
				MySightAudioPlayer.stop();
			} else {
				MySightLocationManager.getManager().start();
				v.setSelected(true);
			}
		}
	};

	View.OnClickListener cameraClick = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			Log.v("MySight", "Going to take a beautiful picture");
			InRouteCamera.takeABeautifulPicture(RouteActivity.this);
		}
	};
	// endregion [Listeners]

	// region Callbacks
	// region Map Delegate

	@Override
	public BaseRouteCoreGoogleMapBridge.MapContentType getMapMode() {
		return BaseRouteCoreGoogleMapBridge.MapContentType.DISPLAY_ROUTE;
	}

	@Override
	public Route getRoute() {
		return route;
	}

	@Override
	public boolean shouldTrackUser() {
		// The route map follows the user's location, unlike the point screen.
		return true;
	}

	@Override
	public ArFragment.ARMode getArMode() {
		return ArFragment.ARMode.CLOSEST_POINTS;
	}

	@Nullable
	@Override
	public List<Point> getPoints() {
		return null;
	}

	@Nullable
	@Override
	public RoutePoint getRoutePoint() {
		// The route screen has no single selected point.
		return null;
	}

	@Nullable
	@Override
	public Point getPoint() {
		return null;
	}

	@Override
	public void routePointClicked(Point marker) {
		// Only RoutePoint markers open the point screen, and always with audio disabled.
		if (marker instanceof RoutePoint) {
			startActivity(PointActivity.getIntent(this, route,((RoutePoint) marker), false));
		}
	}

	@Override
	public void markerClicked(Marker marker) {
	}

	//endregion Map Delegate

	// // region Extra Region
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		InRouteCamera.onActivityResult(RouteActivity.this, requestCode, resultCode, intent);
	}
	// endregion Extra Region [Routes Images Gallery]

	// back button
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The listener ignores its view argument, so null is passed. Returning true consumes
			// the key so that the listener alone decides whether to finish.
			backButtonClickListener.onClick(null);
			return true;
		}

		return super.onKeyDown(keyCode, event);

	}
	// endregion [Callbacks]

	@Override
	public int getColor() {
		// Supplies the route colour for the nav bar's custom chrome.
		return route.getColor();
	}

	@Nullable @Override
	public EnumSet<Point.PointType> getPoiTypes () {
		return null;
	}
}
