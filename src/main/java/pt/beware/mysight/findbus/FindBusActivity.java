/*
 * Shows a map with every route drawn and live bus markers, plus a dialog that hides or shows each
 * route together with its buses. onCreate builds the views and the BusTracker and asks for the
 * map. onMapReady then gives the map to the tracker and draws the routes into mRouteMarkers, which
 * the dialog needs. onResume starts polling and onPause stops it. Each poll fetches positions and,
 * on the UI thread, updates the label, moves or creates one marker per bus, and schedules the next
 * fetch.
 */
package pt.beware.mysight.findbus;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.util.LruCache;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.CFArrayAdapter;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.ListUtils;
import com.renleren.common.utils.MSDrawable;
import com.renleren.common.utils.MapHelper;
import com.renleren.common.utils.TaskUtils;
import com.renleren.common.widgets.CFMapView;
import com.renleren.common.widgets.NavBar;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.TypeEvaluator;
import com.nineoldandroids.util.Property;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.UI.BaseRouteCoreGoogleMapBridge;
import pt.beware.RouteCore.Utils;
import pt.beware.common.Localization;
import pt.beware.mysight.MySightActivity;
import pt.beware.mysight.R;
import pt.beware.mysight.RouteCoreGoogleMapBridge;
import pt.beware.mysight.app.AppTranslationKeys;

public class FindBusActivity extends MySightActivity implements OnMapReadyCallback {
    private static final String TAG = CodeUtils.getTag(FindBusActivity.class);

    private CFMapView mMapView;
    private RouteCoreGoogleMapBridge mBridge;
    /**
     * Filled by drawAllRoutes in onMapReady and read by the filter dialog to show or hide each
     * route.
     */
    private HashMap<Route, RouteCoreGoogleMapBridge.RouteMarkers> mRouteMarkers;
    private BusTracker mBusTracker;
    private TextView mLastUpdatedView;

    @Override protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.find_bus_screen);
        final NavBar navBar = (NavBar) findViewById(R.id.navbar);
        navBar.setTitle(Localization.t(AppTranslationKeys.FIND_BUS).toUpperCase());
        mMapView = (CFMapView) findViewById(R.id.mapView);
        // The map arrives later in onMapReady; until then mBridge and mRouteMarkers stay null.
        mMapView.getMapAsync(this);

        final ImageButton filterBtn = (ImageButton) findViewById(R.id.filter);
        filterBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {
                showRouteFilter();
            }
        });

        mLastUpdatedView = (TextView) findViewById(R.id.lastupdated);

        getActivityStateListener().onCreate(savedInstanceState);

        // Built here, before the first onResume, because onResume and onPause call it without a
        // null check.
        mBusTracker = new BusTracker(getResources());
        // This call also creates the time format the fetch callback uses, so it must run before
        // polling starts in onResume.
        mBusTracker.setLastUpdatedView(mLastUpdatedView);
        // If checkForInternet invokes this callback, the screen closes.
        Utils.checkForInternet(new Runnable() {
            @Override public void run() {
                finish();
            }
        });
    }

    private void showRouteFilter() {
        // The filter lists the routes drawn on the map, so it waits until the map is ready.
        if (mRouteMarkers == null) return;
        final CFArrayAdapter<Route> adapter = new CFArrayAdapter<Route>(this,
                android.R.layout.simple_list_item_checked, RouteCore.getValidRoutesForLanguage()) {
            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                // Each row gets a circle in its route colour, and its check mark is set from the
                // route's current marker visibility, so reopening the dialog shows what is hidden
                // now.
                final CheckedTextView view = (CheckedTextView) super.getView(position, convertView, parent);

                final Route route = getItem(position);
                final BitmapDrawable c = ImageUtils.getCircleBitmapDrawable(getResources(), ImageUtils.dp2px(5),
                        route.getColor());
                view.setCompoundDrawablesWithIntrinsicBounds(c, null, null, null);
                view.setCheckMarkDrawable(getCheckmarkDrawable());
                view.setCompoundDrawablePadding(ImageUtils.dp2px(5));

                ((ListView) parent).setItemChecked(position, mRouteMarkers.get(route).isVisible());
                return view;
            }

            @Override protected CharSequence getItemText(final Route item) {
                return item.getName();
            }
        };
        // No click listener is passed here. The list's own listener, set below, handles clicks
        // without dismissing, so several routes can be toggled before touching outside.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this).setAdapter(adapter, null);
        final AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        // In multiple choice mode the list flips an item's checked state before onItemClick runs,
        // so isChecked below is already the new state.
        alertDialog.getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        alertDialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final CheckedTextView checkedTextView = (CheckedTextView) view;
                final Route r = adapter.getItem(position);
                final RouteCoreGoogleMapBridge.RouteMarkers routeMarkers = mRouteMarkers.get(r);
                if (checkedTextView.isChecked()) {
                    routeMarkers.show();
                    // The route's original id is the key a bus uses as LineId, so that line's bus
                    // markers follow the route.
                    mBusTracker.setLineVisibility(r.getOriginalId(), true);
                } else {
                    routeMarkers.hide();
                    mBusTracker.setLineVisibility(r.getOriginalId(), false);
                }
            }
        });
        alertDialog.show();
    }

    private Drawable getCheckmarkDrawable() {
        return new MSDrawable(this).selectedRes(R.drawable.checkmark, getResources().getColor(R.color.DarkerGray)).build();
    }

    @Override protected void onResume() {
        super.onResume();
        // Polling starts on each resume, whether or not the map is ready yet.
        mBusTracker.start();
        if (mBridge != null) mBridge.onStart();
    }

    @Override protected void onPause() {
        super.onPause();
        // Drops any fetch in flight and the pending delayed fetch, so nothing polls while paused.
        mBusTracker.stop();
        if (mBridge != null) mBridge.onStop();
    }

    @Override public void onMapReady(final GoogleMap googleMap) {
        // Maps must be initialized before BitmapDescriptorFactory is used, which the tracker does
        // when it creates a bus marker.
        MapsInitializer.initialize(this);
        // Until this call the tracker keeps polling but draws nothing.
        mBusTracker.setGoogleMap(googleMap);
        mBridge = new RouteCoreGoogleMapBridge(mMapView, googleMap, new BaseRouteCoreGoogleMapBridge.RCMapOptions()
                .displayRoute(null));
        mRouteMarkers = mBridge.drawAllRoutes();
        mBridge.setFollowUserButton(findViewById(R.id.follow_user));
        mBridge.useCustomUserLocationMarker();
        mBridge.activateLocationTracking();
    }

    /**
     * Polls bus positions and draws one marker per AssetId, groups the markers by LineId for the
     * filter, and caches one icon per line. Its state is touched only from the main thread: the
     * handler, the UI-thread continuation and the activity callbacks.
     */
    static class BusTracker {
        private final Resources mResources;
        private GoogleMap mGoogleMap;
        private ArrayList<BusPosition> mBusPositions;
        private int mDefaultColor;
        /**
         * Bound to the looper of the thread that builds the tracker, the main thread in onCreate,
         * so delayed fetches start there.
         */
        private Handler mHandler = new Handler();
        /**
         * A bus keeps its marker across polls and is animated to each new position; entries are
         * only ever added.
         */
        private HashMap<String, Marker> mMarkers = new HashMap<>();
        private MarkerBitmaps mMarkerBitmaps = new MarkerBitmaps();
        private SparseArray<List<Marker>> mMarkersByLine = new SparseArray<>();
        /**
         * True from start until stop; updateMap draws and reschedules only while it is set.
         */
        private boolean isFetching;
        /** Counts stops, so a fetch still in flight from before a stop is dropped on its return. */
        private int mRound;
        @Nullable private TextView mLastUpdatedView;
        private DateFormat mDateFormat;

        BusTracker(Resources resources) {
            mResources = resources;
            mDefaultColor = resources.getColor(R.color.DarkerGray);
        }

        void setGoogleMap(final GoogleMap googleMap) {
            mGoogleMap = googleMap;
        }

        public void start() {
            fetchBusPositions();
        }

        public void stop() {
            stopBusPositions();
        }

        private void stopBusPositions() {
            // A fetch already in flight belongs to the old round: it is dropped when it returns, so
            // a quick resume does not leave two poll loops.
            isFetching = false;
            mRound++;
            // Cancels the delayed fetch posted by fetchBusPositionsDelayed.
            mHandler.removeCallbacksAndMessages(null);
        }

        private void fetchBusPositions() {
            isFetching = true;
            // For example, a fetch starts in round 0 and onPause raises mRound to 1. When the
            // result arrives, 0 != 1, so it is ignored without drawing or rescheduling. The new
            // fetch from onResume carries round 1.
            final int round = mRound;
            // Runs on the UI thread because it updates a TextView and map markers; anything it
            // throws goes on to TaskUtils.LogErrorContinuation.
            BusPosition.fetchPositionsTask().continueWith(
                    new Continuation<ArrayList<BusPosition>, Void>() {
                        @Override public Void then(Task<ArrayList<BusPosition>> task) throws Exception {
                            if (round != mRound) return null;
                            // getResult is null on failure; updateMap then draws nothing, the
                            // label keeps the last update and the next poll is still scheduled.
                            mBusPositions = task.getResult();
                            if (mLastUpdatedView != null && mBusPositions != null) {
                                mLastUpdatedView.setText(Localization.tf(AppTranslationKeys.LAST_UPDATED_AT, "Last updated at") + " "
                                        + mDateFormat.format(new Date()));
                            }
                            updateMap();
                            return null;
                        }
                    }, Task.UI_THREAD_EXECUTOR)
                    .continueWith(TaskUtils.LogErrorContinuation);
        }

        private void fetchBusPositionsDelayed() {
            // The next poll starts five seconds after a result is handled, so polls in one round
            // do not overlap and the request time adds to the gap.
            mHandler.postDelayed(new Runnable() {
                @Override public void run() {
                    fetchBusPositions();
                }
            }, 5000L);
        }

        LatLngInterpolator mLatLngInterpolator = new LatLngInterpolator.Linear();

        /**
         * Animates the marker's position over one second, well inside the five second poll gap. A
         * marker already at the target is left alone.
         */
        static void animateMarkerTo(final Marker marker, final LatLng finalPosition,
                                    final LatLngInterpolator latLngInterpolator) {
            if (!marker.getPosition().equals(finalPosition)) {

                TypeEvaluator<LatLng> typeEvaluator = new TypeEvaluator<LatLng>() {
                    @Override
                    public LatLng evaluate(float fraction, LatLng startValue, LatLng endValue) {
                        // The animator passes a fraction from 0 to 1, and the interpolator turns
                        // it into a position between start and end.
                        return latLngInterpolator.interpolate(fraction, startValue, endValue);
                    }
                };
                // Property.of finds the property by name, so it relies on Marker's getPosition and
                // setPosition.
                Property<Marker, LatLng> property = Property.of(Marker.class, LatLng.class, "position");
                ObjectAnimator animator = ObjectAnimator.ofObject(marker, property, typeEvaluator, finalPosition);
                animator.setDuration(1000);
                animator.start();
            }
        }

        private void updateMap() {
            // Skips drawing while the map is not ready or the last fetch gave no list.
            if (isFetching && mGoogleMap != null && mBusPositions != null) {

                for (BusPosition busPosition : mBusPositions) {
                    Marker marker = getMarker(busPosition);
                    final LatLng latLng = busPosition.getLatLng();
                    animateMarkerTo(marker, latLng, mLatLngInterpolator);
                }
            }
            // Rescheduled while still fetching, also when the map is not ready yet or the fetch
            // failed, which keeps one poll loop alive.
            if (isFetching) fetchBusPositionsDelayed();
        }

        private Marker getMarker(final BusPosition busPosition) {
            Marker m = mMarkers.get(busPosition.AssetId);
            if (m == null) {
                // On a miss the cache builds the line's icon, then reuses it for every bus on that
                // line.
                final BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(mMarkerBitmaps.get(busPosition.LineId));
                m = mGoogleMap.addMarker(
                        new MarkerOptions()
                                .position(MapHelper.LL(busPosition.getLocation()))
                                .title(busPosition.getName())
                                .icon(icon)
                                .anchor(MapHelper.AnchorPlacement.CENTER.u(), MapHelper.AnchorPlacement.CENTER.v()));
                mMarkers.put(busPosition.AssetId, m);
                // Grouped by LineId so setLineVisibility can show or hide all the buses of one
                // route.
                final List<Marker> markers = mMarkersByLine.get(busPosition.LineId);
                if (markers == null) {
                    mMarkersByLine.put(busPosition.LineId, ListUtils.list(m));
                } else {
                    markers.add(m);
                }
            }
            return m;
        }


        /**
         * A line with no markers yet is left as it is.
         */
        public void setLineVisibility(final Integer lineId, final boolean visible) {
            final List<Marker> markers = mMarkersByLine.get(lineId);
            if (markers != null) for (Marker marker : markers) {
                marker.setVisible(visible);
            }
        }

        public void setLastUpdatedView(@Nullable final TextView lastUpdatedView) {
            mLastUpdatedView = lastUpdatedView;
            // Created once, in medium time style, so the label shows only the time of day.
            if (mDateFormat == null) mDateFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
        }

        /**
         * An LRU cache of bus icons keyed by line id. Because sizeOf is not overridden, each icon
         * counts as one, so the capacity equals the number of routes when the tracker is built.
         */
        class MarkerBitmaps extends LruCache<Integer, Bitmap> {
            public MarkerBitmaps() {
                super(RouteCore.getCore().getRoutes().size());
            }

            @Override
            protected Bitmap create(final Integer key) {
                Route route = null;
                // Only positive ids are looked up; zero, negative or unknown ids get the default
                // dark gray.
                if (key > 0) {
                    route = RouteCore.getRouteByOriginalId(key);
                }
                return getBusIcon(route != null ? route.getColor() : mDefaultColor);
            }
        }

        /**
         * Draws a circle in the given colour with the bus icon centred on it. For example, if
         * dp2px gives 22 and 15, the margin is (22 - 15) / 2 = 3 by integer division, so the icon
         * covers 3 to 18 and leaves 4 pixels on the right.
         */
        private Bitmap getBusIcon(final int color) {
            final int size = ImageUtils.dp2px(22);
            final int icon_size = ImageUtils.dp2px(15);
            final int margin = (size - icon_size) / 2;

            Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            // The circle is drawn first so the bus icon lands on top of it.
            ImageUtils.drawCircle(canvas, color, size);

            // Decoded on each call; the cache keeps this to once per line while that line's icon
            // stays cached.
            Bitmap b = BitmapFactory.decodeResource(mResources, R.drawable.ic_bus);

            final Paint paint = new Paint();
            paint.setAntiAlias(true);
            // A null source rectangle scales the whole resource bitmap into the centred square.
            canvas.drawBitmap(b, null, new Rect(margin, margin, margin + icon_size, margin + icon_size), paint);

            return output;
        }

    }
}
