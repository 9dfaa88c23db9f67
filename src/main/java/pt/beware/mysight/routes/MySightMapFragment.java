/*
 * Shows a Google map in a fragment, links it to route display through a RouteCoreGoogleMapBridge,
 * and offers radio buttons to switch between normal, satellite and hybrid map types. onCreateView
 * builds the MapView only when Google Play services are available and otherwise shows an installer
 * dialog. Later lifecycle callbacks check servicesAvailable or mapBridge before touching the map.
 * When the activity asks to track the user, the fragment runs the location manager if there is no
 * route, or listens to RoutePositioning if there is one; onStart and onStop start and stop the
 * same one. Of the route events, only entering a publicity point does anything.
 */
package pt.beware.mysight.routes;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.GooglePlay;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.ResourceUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;

import java.util.concurrent.atomic.AtomicBoolean;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.RouteCore.RoutePositioning;
import pt.beware.RouteCore.RoutePositioningListener;
import pt.beware.RouteCore.UI.BaseRouteCoreGoogleMapBridge;
import pt.beware.RouteCore.UI.BaseRouteFragment;
import pt.beware.RouteCore.UI.MySightLocationManager;
import pt.beware.mysight.MySightFlatTabActivity;
import pt.beware.mysight.MySightFragment;
import pt.beware.mysight.R;
import pt.beware.mysight.RouteCoreGoogleMapBridge;

public class MySightMapFragment extends MySightFragment implements RoutePositioningListener {

    private static final String TAG = CodeUtils.getTag(MySightMapFragment.class);
    private MapView mapView;
    private GoogleMap map;
    /**
     * Null when services are unavailable or getMap returned null, so every use is guarded.
     */
    @Nullable
    private RouteCoreGoogleMapBridge mapBridge;
    /**
     * Read once in onCreateView and reused by onStart and onStop.
     */
    private boolean shouldTrackUser;
    /**
     * Makes sure the listener and default selection are set only once per view, even though
     * setChromeColor reruns setup to recolor.
     */
    private AtomicBoolean mapTypeButtonsInitialized = new AtomicBoolean();
    /**
     * MapView exists only when this is true, so the lifecycle forwards below are gated on it.
     */
    private boolean servicesAvailable;
    /**
     * Zero means no color chosen yet, and setupMapTypeButtons replaces it with a default.
     */
    private int chromeColor;
    /**
     * Kept so setChromeColor can recolor the buttons after the view is built.
     */
    private ViewGroup viewGroup;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        viewGroup = (ViewGroup) inflater.inflate(R.layout.layout_map_fragment, container, false);
        assert viewGroup != null;

        ViewGroup mapViewParent = (ViewGroup) viewGroup.findViewById(R.id.placeMapHere);

        // A view made again by the same fragment has new buttons, which need the listener too.
        mapTypeButtonsInitialized.set(false);
        servicesAvailable = GooglePlay.isAvailable(getActivity());
        if (servicesAvailable) {
            createAndAttachMapView(mapViewParent);
            // MapView needs the fragment lifecycle forwarded: onCreate here, and onResume, onPause
            // and onDestroy in the callbacks below.
            mapView.onCreate(savedInstanceState);
            map = mapView.getMap();
            if (map != null) {
                // The host activity must implement MapContentHandler, or this cast throws.
                mapBridge = new RouteCoreGoogleMapBridge(mapView, map, (BaseRouteCoreGoogleMapBridge.MapContentHandler) getActivity());
                mapBridge.setFollowUserButton(viewGroup.findViewById(R.id.follow_user));
            } else {
                Log.e(TAG, "map is null");
            }

            setupMapTypeButtons(viewGroup);

            // The host activity must implement RouteDisplayInterface. The same route check is
            // repeated in onStart and onStop so each starts and stops the same tracking source.
            shouldTrackUser = ((BaseRouteFragment.RouteDisplayInterface) getActivity()).shouldTrackUser();
            if (shouldTrackUser) {
                if (((BaseRouteFragment.RouteDisplayInterface) getActivity()).getRoute() == null) {
                    MySightLocationManager.getManager().start();
                } else {
                    RoutePositioning.getOrFail().addListener(this);
                }
            } else if (mapBridge != null) {
                mapBridge.waitingToFocusOnAll = false;
            }
        } else {
            GooglePlay.displayGooglePlayInstallerDialog(getActivity());
        }
        return viewGroup;
    }

    private void createAndAttachMapView(ViewGroup mapViewParent) {
        mapView = new MapView(getActivity(), new GoogleMapOptions());
        // Inserted at index 0 so it sits beneath the placeholder's other children, such as the
        // follow-user button.
        mapViewParent.addView(mapView, 0);

        // Initializes the Maps API so helper factories used with the map work before the map is
        // fully ready.
        MapsInitializer.initialize(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Starts again what onStop stopped; on the first start, onCreateView has already started
        // them and these calls change nothing.
        if (mapBridge != null) mapBridge.onStart();
        if (servicesAvailable && shouldTrackUser) {
            if (((BaseRouteFragment.RouteDisplayInterface) getActivity()).getRoute() == null) {
                MySightLocationManager.getManager().start();
            } else {
                RoutePositioning.getOrFail().addListener(this);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mapBridge != null) mapBridge.onStop();
        if (servicesAvailable && shouldTrackUser) {
            if (((BaseRouteFragment.RouteDisplayInterface) getActivity()).getRoute() == null) {
                MySightLocationManager.getManager().stop();
            } else {
                RoutePositioning.removeListener(this);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // mapView exists exactly when servicesAvailable is true, so this guard avoids a null map
        // view.
        if (servicesAvailable) mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (servicesAvailable) mapView.onDestroy();
        if (mapBridge != null) mapBridge.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (servicesAvailable) mapView.onResume();
    }

    private void setupMapTypeButtons(ViewGroup view) {
        // A color of 0 counts as unset. It becomes the activity's chrome color for a
        // MySightFlatTabActivity, or darker_gray otherwise.
        if (chromeColor == 0) {
            if (getActivity() instanceof MySightFlatTabActivity) {
                chromeColor = ((MySightFlatTabActivity) getActivity()).getChromeColor();
            } else {
                chromeColor = getResources().getColor(R.color.darker_gray);
            }
        }

        // A 25 percent darker shade of the chrome color, used for a checked button while it is
        // pressed.
        int chromeColorDark = ResourceUtils.computeDarkerColor(chromeColor, 0.25);

        int defaultColor = getResources().getColor(R.color.dark_gray);
        int defaultColorDark = getResources().getColor(R.color.darker_gray);

        // StateListDrawable uses the first state that matches, so checked-and-pressed must come
        // before checked alone, and the wildcard must come last.
        StateListDrawable stateListDrawable = new StateListDrawable();

        stateListDrawable.addState(new int[]{android.R.attr.state_checked, android.R.attr.state_pressed}, new ColorDrawable(chromeColorDark));
        stateListDrawable.addState(new int[]{android.R.attr.state_checked}, new ColorDrawable(chromeColor));
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(defaultColorDark));
        stateListDrawable.addState(StateSet.WILD_CARD, new ColorDrawable(defaultColor));

        RadioButton s2Map = (RadioButton) view.findViewById(R.id.switch_to_map);
        RadioButton s2Sat = (RadioButton) view.findViewById(R.id.switch_to_satellite);
        RadioButton s2Hyb = (RadioButton) view.findViewById(R.id.switch_to_hybrid);

        // Each button gets its own copy from the constant state, so one button's pressed or
        // checked state does not repaint the others.
        ResourceUtils.setBackground(s2Map, stateListDrawable.getConstantState().newDrawable());
        ResourceUtils.setBackground(s2Sat, stateListDrawable.getConstantState().newDrawable());
        ResourceUtils.setBackground(s2Hyb, stateListDrawable.getConstantState().newDrawable());

        // Only the first setup per view adds the listener and the default selection. Recolor calls
        // from setChromeColor only swap backgrounds.
        if (mapTypeButtonsInitialized.compareAndSet(false, true)) {
            t(s2Map, s2Sat, s2Hyb);

            RadioGroup.OnCheckedChangeListener mapTypeChange = new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int id) {
                    // The buttons still show when getMap returned null, so a tap must do nothing.
                    if (map == null) return;

                    switch (id) {
                        case R.id.switch_to_map:
                            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            break;
                        case R.id.switch_to_satellite:
                            map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                            break;
                        case R.id.switch_to_hybrid:
                            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                            break;
                    }
                }
            };
            RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.switchMapTypeGroup);
            radioGroup.setOnCheckedChangeListener(mapTypeChange);
            // Checking the button after the listener is set fires it, which puts the map in normal
            // mode.
            s2Map.setChecked(true);
        }
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onEnteringStop(RoutePoint stop) {

    }

    @Override
    public void onExitingStop(RoutePoint stop) {

    }

    @Override
    public void onEnteringPoint(Point point) {
        if (point.isOfType("publicity") && mapBridge != null) {
            // Publicity points go on the map with 10 · 1000 = 10000 as the second argument; other
            // point types are ignored.
            mapBridge.placePublicityOnMap(point, 10 * 1000);
        }
    }

    @Override
    public void onExitingPoint(RoutePoint point) {

    }

    @Override
    public void onSection(RoutePoint stopBefore, RoutePoint stopAfter, double percentage) {

    }

    public void setChromeColor(int color) {
        chromeColor = color;
        // Before a view with services exists, the color is only stored and is applied on the next
        // setup.
        if (servicesAvailable) setupMapTypeButtons(viewGroup);
    }

}
