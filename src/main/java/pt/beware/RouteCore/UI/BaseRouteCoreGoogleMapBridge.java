/*
 * Draws a route, a single route point with its nearby POIs, or a list of points on a Google Map,
 * using markers, a polyline and optional radius circles. Content comes either from a
 * MapContentHandler or from an RCMapOptions builder; both copy it into fields and call setup().
 * setup() clears the map, cancels any pending POI task and places route points and the route line
 * at once. It then installs the info-window handlers and adds supplied markers before handing POIs
 * to an AsyncTask that adds their markers on the UI thread and calls initialState() when it
 * finishes. Subclasses supply every bitmap, and a two-way marker/point map plus a title lookup
 * link map clicks back to points.
 */
package pt.beware.RouteCore.UI;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.DualHashBidiMap;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.ListUtils;
import com.renleren.common.utils.MapHelper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

import junit.framework.Assert;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.RCLocation;
import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RoutePoint;

/**
 * Implements Route.PointUpdateListener, so a route registered in setup() pushes new POIs through
 * poiAdded until the listener is removed.
 */
public abstract class BaseRouteCoreGoogleMapBridge extends MapHelper implements Route.PointUpdateListener {

    public static final boolean SHOW_POINT_RADIUS = false;
    private static final String TAG = CodeUtils.getTag(BaseRouteCoreGoogleMapBridge.class);
    /**
     * Static and mutable, so a change affects the info windows of every bridge built afterwards,
     * since getInfoContents reads it each time.
     */
    public static Typeface MARKER_INFO_TYPEFACE = Typeface.DEFAULT_BOLD;
    /**
     * Given to the map only in setContentHandler; setOptions leaves the map's location source
     * untouched.
     */
    public static LocationSource customLocationSource = null;

    private MapContentType mapMode;
    private MapContentHandler contentProvider;
    /**
     * Rebuilt in setup() before anything is drawn; placeRouteLineOnMap reads it, so it must be set
     * first.
     */
    protected EnumSet<Route.MapOptions> mapOptions;
    /**
     * setup() only ORs DISPLAY_RADIUS into this flag, so once it turns true it stays true for
     * later content.
     */
    boolean showPointRadius = SHOW_POINT_RADIUS;
    @Nullable protected Route route;
    private boolean replaceStopsWithActivities = false;
    @Nullable private RoutePoint point;

    @Nullable private Collection<? extends Point> points;
    @Nullable private Collection<MarkerOptions> markers2Draw;
    /**
     * Kept so that the next setup() can cancel a POI load that is still running.
     */
    private AsyncTask<Void, Pair<MarkerOptions, Point>, Void> mAsyncTask;
    /**
     * Created once and reused, so the deactivate call in onStop removes the same instance that
     * activateLocationTracking registered.
     */
    private LocationSource.OnLocationChangedListener onLocationChangedListener;
    protected int defaultColor = Color.BLACK;
    /**
     * Two-way map, so focusOnPoint can find a point's marker and marker events can find their
     * point.
     */
    protected DualHashBidiMap<Marker, Point> markers = new DualHashBidiMap<>();
    /**
     * Keyed by String.valueOf(point id), the same string used as the marker title; two points with
     * the same id share one key and the later one wins.
     */
    protected HashMap<String, Point> pointsByTitle = new HashMap<>();
    protected int margin;
    public String iconOverride = null;
    /**
     * Used only in DISPLAY_POINT_AND_POIS mode; route mode always asks for POI and user types.
     */
    @NonNull private EnumSet<Point.PointType> poiTypesToDisplay = EnumSet.of(Point.PointType.POI, Point.PointType.user);
    private RCMapOptions options;

    /**
     * Runs setup() at once, so the handler must already hold its content.
     */
    public BaseRouteCoreGoogleMapBridge(View view, GoogleMap mMap, MapContentHandler contentProvider) {
        super(view, mMap);
        setContentHandler(contentProvider);
    }

    /**
     * Draws nothing until setContentHandler or setOptions is called.
     */
    public BaseRouteCoreGoogleMapBridge(View view, GoogleMap mMap) {
        super(view, mMap);
    }

    public BaseRouteCoreGoogleMapBridge(View view, GoogleMap mMap, RCMapOptions options) {
        super(view, mMap);
        setOptions(options);
    }

    /**
     * Detaches from the route so it stops calling poiAdded after the map is gone.
     */
    public void onDestroy() {
        if (route != null) route.removeListener(this);
    }

    @Override
    public void poiAdded(Point newPoi) {
        placePoiOnMap(newPoi);
    }

    /**
     * Chained builder: each setter marks the options dirty and setOptions clears the flag.
     * displayRoute and displayPointAndPois clear each other's target; displayPoints sets the mode
     * but leaves route and point; displayMarkers leaves the mode unchanged.
     */
    public static class RCMapOptions {
        private MapContentType mode;
        private Route route;
        public RoutePoint point;
        public List<? extends Point> points;
        private RCMapListener listener;
        private Collection<MarkerOptions> markers;
        /**
         * Copied into the inherited userZoom when the options are applied.
         */
        private int userZoom = 18;
        private boolean mDirty;

        public RCMapOptions displayRoute(Route r) {
            route = r;
            point = null;
            mode = MapContentType.DISPLAY_ROUTE;
            mDirty = true;
            return this;
        }

        public RCMapOptions displayPointAndPois(RoutePoint p) {
            route = null;
            point = p;
            mode = MapContentType.DISPLAY_POINT_AND_POIS;
            mDirty = true;
            return this;
        }

        public RCMapOptions clickListener(RCMapListener listener) {
            this.listener = listener;
            mDirty = true;
            return this;
        }

        public <T extends Point> RCMapOptions displayPoints(List<T> points) {
            this.points = points;
            mode = MapContentType.DISPLAY_POIS;
            mDirty = true;
            return this;
        }

        public RCMapOptions displayMarkers(Collection<MarkerOptions> markers) {
            this.markers = markers;
            mDirty = true;
            return this;
        }

        public int getUserZoom() {
            return userZoom;
        }

        public RCMapOptions userZoom(int userZoom) {
            this.userZoom = userZoom;
            mDirty = true;
            return this;
        }

        public boolean isDirty() {
            return mDirty;
        }

        public void setDirty(boolean dirty) {
            mDirty = dirty;
        }
    }

    public interface RCMapOptionsProvider {
        RCMapOptions getMapOptions();
    }

    /**
     * Removes this listener from the previous route before replacing it, so an old route cannot
     * keep pushing POIs. A null poi-type set keeps the previous set, and markers2Draw keeps its
     * last value.
     */
    public void setContentHandler(MapContentHandler contentProvider) {
        this.contentProvider = contentProvider;
        mapMode = contentProvider.getMapMode();
        if (route != null) route.removeListener(this);
        route = contentProvider.getRoute();
        point = contentProvider.getRoutePoint();
        points = contentProvider.getPoints();
        poiTypesToDisplay = contentProvider.getPoiTypes() != null ? contentProvider.getPoiTypes() : poiTypesToDisplay;
        if (gMap != null) {
            gMap.setLocationSource(customLocationSource);
        }
        setup();
    }

    /**
     * Applies the builder's content and marks it clean, so a caller can compare isDirty() later to
     * see whether options changed again.
     */
    public void setOptions(RCMapOptions options) {
        this.options = options;
        mapMode = options.mode;
        if (route != null) route.removeListener(this);
        route = options.route;
        point = options.point;
        points = options.points;
        markers2Draw = options.markers;
        userZoom = options.userZoom;
        options.setDirty(false);
        setup();
    }

    protected void setup() {

        // Returns before clearMarkers, so with no content the previous markers stay on the map.
        if (route == null && point == null && points == null && markers2Draw == null) {
            Log.i(TAG, "Nothing to display on Map.");
            return;
        }

        clearMarkers();

        // cancel(true) stops the loop at its next isCancelled() check; a cancelled AsyncTask skips
        // onPostExecute, so its initialState() never runs.
        if (mAsyncTask != null && mAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            mAsyncTask.cancel(true);
        }

        if (route != null) mapOptions = route.mapOptions();
        else mapOptions = EnumSet.of(Route.MapOptions.DISPLAY_MAP);

        // A route's DISPLAY_RADIUS turns radius circles on for every marker placed from here on.
        showPointRadius = showPointRadius || mapOptions.contains(Route.MapOptions.DISPLAY_RADIUS);

        // Bails out after the map was cleared, so a route without DISPLAY_MAP leaves an empty map.
        if (!mapOptions.contains(Route.MapOptions.DISPLAY_MAP)) {
            Log.w(TAG, "mapOptions doesn't contain DISPLAY_MAP. Bailing out...");
            return;
        }

        // A fresh builder each time keeps the bounds limited to the current content.
        latLngBoundsBuilder = new LatLngBounds.Builder();

        List<Point> pois = null;
        if (mapMode == MapContentType.DISPLAY_ROUTE && route != null) {
            route.addListener(this);
            placeRoutePointsOnMap(route.getRoutePoints());
            // These POIs are loaded asynchronously, unlike the route's points and line, which are
            // drawn on this thread.
            pois = route.getPoisOfType(EnumSet.of(Point.PointType.POI, Point.PointType.user));
            placeRouteLineOnMap(route);
        } else if (mapMode == MapContentType.DISPLAY_POINT_AND_POIS && point != null) {
            placeRoutePointOnMap(point);
            pois = point.getClosestPoisOfType(poiTypesToDisplay);
        }

        if (gMap != null) {
            if (contentProvider != null) {
                gMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        // Marker titles hold String.valueOf(point id), so the title maps back to
                        // the Point through pointsByTitle. Markers given through displayMarkers carry
                        // their own titles and fall through to markerClicked.
                        Point p = pointsByTitle.get(marker.getTitle());
                        if (p != null) contentProvider.routePointClicked(p);
                        else contentProvider.markerClicked(marker);
                    }
                });
            } else if (options.listener != null) {
                gMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        Point p = pointsByTitle.get(marker.getTitle());
                        if (p != null) options.listener.routePointClicked(p);
                        else options.listener.markerClicked(marker);
                    }
                });
            }

            // Installed on every setup, so info contents always read the current pointsByTitle.
            setupMarkerInfos(gMap);

            // Place provided markers
            if (markers2Draw != null) {
                // These markers go into neither markers nor pointsByTitle, so clicks on them reach
                // markerClicked and they show the map's default info window.
                for (MarkerOptions mo : markers2Draw) {
                    latLngBoundsBuilder.include(mo.getPosition());
                    gMap.addMarker(mo);
                }
            }

        }

        // The custom marker is added after clearMarkers, so it is not removed by this setup's
        // clearing.
        useCustomUserLocationMarker();
        activateLocationTracking();

        // The mode's POIs and the given points go to one task, so initialState() runs once, after
        // the last marker, and the next setup() can cancel it through mAsyncTask.
        if (pois != null && points != null) pois.addAll(points);
        // With no mode POIs the plain points are loaded; if both are null, placePOISOnMapAsync
        // calls initialState() straight away.
        placePOISOnMapAsync(pois != null ? pois : points);
        Log.d(TAG, "Setup completed!");
    }

    /**
     * getInfoWindow returns null, so the map keeps its default frame and fills it with
     * getInfoContents.
     */
    protected void setupMarkerInfos(GoogleMap gMap) {
        gMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Nullable
            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Nullable
            @Override
            public View getInfoContents(Marker marker) {
                // Returning null for markers not in pointsByTitle makes the map use its default info
                // window for those markers.
                Point point = pointsByTitle.get(marker.getTitle());
                final TextView textView;
                if (point != null) {
                    textView = new TextView(getContext());
                    textView.setTypeface(MARKER_INFO_TYPEFACE);
                    textView.setText(point.getName());
                } else {
                    textView = null;
                }
                return textView;
            }
        });
    }

    /**
     * Turns off the built-in location dot and adds a marker centred on the subclass bitmap, placed
     * at (0,0) until a location update moves it.
     */
    public void useCustomUserLocationMarker() {
        if (gMap != null) {
            gMap.setMyLocationEnabled(false);
            Bitmap locationBitmap = getLocationBitmap();
            myLocationMarker = gMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(locationBitmap)).position(new LatLng(0, 0)).anchor(0.5f, 0.5f));
        }
    }

    public void activateLocationTracking() {
        if (onLocationChangedListener == null) {
            onLocationChangedListener = new LocationSource.OnLocationChangedListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (location != null) updateMyLocation(location);
                }
            };
        }
        // Called on every setup and on onStart; the lazily created listener keeps the registration
        // to a single instance.
        MySightLocationManager.getManager().activate(onLocationChangedListener);
    }

    private void placePOISOnMapAsync(final Collection<? extends Point> points) {

        if (points != null && gMap != null) {
            if (markers == null) Log.e(TAG + ".placePOISOnMapAsync", "markers == null");
            if (gMap == null) Log.e(TAG + ".placePOISOnMapAsync", "gMap == null");

            mAsyncTask = new AsyncTask<Void, Pair<MarkerOptions, Point>, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    // Iterated on the background thread, so the collection must not change while
                    // the task runs.
                    for (Point poi : points) {
                        if (isCancelled()) break;
                        // Points without a location get no marker and no title entry, so
                        // focusOnPoint can zoom to them but shows no info window.
                        if (poi.hasLocation()) {
                            // One pair per call, so onProgressUpdate normally receives a single
                            // value.
                            publishProgress(new Pair<MarkerOptions, Point>(makeMarkerOptions(poi), poi));
                        }
                    }
                    return null;
                }

                @Override
                protected void onProgressUpdate(Pair<MarkerOptions, Point>... values) {
                    try {
                        if (gMap != null)
                            for (Pair<MarkerOptions, Point> value : values) {
                                if (value.first == null)
                                    Log.w(TAG + ".placePOISOnMapAsync", "value.first == null");
                                if (value.second == null)
                                    Log.w(TAG + ".placePOISOnMapAsync", "value.second == null");
                                Marker mMarker = gMap.addMarker(value.first);
                                // The bounds are widened here, on the UI thread that also places
                                // the route's markers and line.
                                latLngBoundsBuilder.include(value.first.getPosition());
                                // Clearing the cached bounds and camera update makes them be
                                // rebuilt with this marker included.
                                latLngBounds = null; // Invalidate LatLngBounds
                                cameraUpdateWithAllPoints = null; // Invalidate CameraUpdate
                                markers.put(mMarker, value.second);
                                // Registers the title so info windows and click handlers can
                                // resolve this marker.
                                pointsByTitle.put(String.valueOf(value.second.getId()), value.second);
                                mMarker.getId();
                            }
                        else Log.e(TAG + ".placePOISOnMapAsync", "gMap == null!!!");
                    } catch (Exception e) {
                        // Caught for the whole batch, so a failing marker is logged instead of
                        // crashing the UI thread.
                        Log.e(TAG, "" + e.getMessage(), e);
                    }
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    Log.d(TAG, "placePOISOnMapAsync completed!");
                    // Runs only after a task that was not cancelled, once every published marker
                    // is on the map.
                    initialState();
                }
            }.execute();

        } else {
            // With nothing to load, the initial camera state is applied at once.
            initialState();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-registers the same listener that onStop removed.
        activateLocationTracking();
    }

    @Override
    public void onStop() {
        super.onStop();
        MySightLocationManager.getManager().deactivate(onLocationChangedListener);
    }

    /**
     * Gives each publicity point a plain untitled marker and a red circle of the point's radius;
     * these are not entered in the lookups.
     */
    private void placePubOnMap(Route route) {
        if (gMap != null) {
            for (Point pub : route.getPoisOfType(Point.PointType.publicity)) {
                LatLng latLng = new LatLng(pub.getLat(), pub.getLng());
                final MarkerOptions markerOptions = new MarkerOptions().position(latLng);
                gMap.addMarker(markerOptions);
                CircleOptions circleOptions = new CircleOptions().center(latLng).radius(pub.getRadius()).strokeColor(Color.RED).strokeWidth(2);
                gMap.addCircle(circleOptions);
            }
        }
    }

    @Nullable
    protected Polyline placeRouteLineOnMap(Route route) {

        // Draws nothing unless the route's options include DISPLAY_ROUTE; each line vertex widens
        // the camera bounds.
        if (gMap == null || !mapOptions.contains(Route.MapOptions.DISPLAY_ROUTE)) return null;

        List<RCLocation> line = route.getLine();
        PolylineOptions options = new PolylineOptions();

        for (RCLocation p : line) {
            LatLng latLng = new LatLng(p.getLatitude(), p.getLongitude());
            options.add(latLng);
            latLngBoundsBuilder.include(latLng);
        }

        // Width is 4dp converted to pixels, coloured with the route's own colour.
        return gMap.addPolyline(options.width(ImageUtils.dp2px(4)).color(route.getColor()));
    }

    /**
     * Collects only the markers actually placed, so types that return null are left out of the
     * list.
     */
    protected ArrayList<Marker> placeRoutePointsOnMap(List<RoutePoint> routePoints) {
        ArrayList<Marker> markers = new ArrayList<>();
        for (RoutePoint routePoint : routePoints) {
            Marker marker = placeRoutePointOnMap(routePoint);
            if (marker != null) markers.add(marker);
        }
        return markers;
    }

    @Nullable
    Marker placeRoutePointOnMap(RoutePoint routePoint) {
        Marker m = null;
        if (routePoint != null) {
            // Place markers
            switch (routePoint.getType()) {
                case Stop:
                    m = placeMarker(routePoint);
                    break;
                case POI:
                    throw new RuntimeException("POIs em Route Points????");
            }
        }
        return m;
    }

    private void placePoiOnMap(Point poi) {
        // Java assert statements take effect only when assertions are enabled, so these checks may
        // not run.
        assert (parentView != null);
        assert (parentView.getContext() != null);
        placeMarker(poi);
    }

    /**
     * Builds one SparseArray of points to show: stops first when stops or points-and-activities
     * are enabled, then every ordered point with activities, keyed by its position. append
     * replaces an entry with the same key, so a stop keyed 2 is overwritten by the point at
     * position 2 if it has activities. Hidden points get no marker.
     */
    void placeRoutePointsOnMap() {
        if (route != null) {
            EnumSet<Route.MapOptions> mapOptions = route.mapOptions();
            SparseArray<RoutePoint> markers = new SparseArray<>();
            if (mapOptions.contains(Route.MapOptions.DISPLAY_STOPS) || mapOptions.contains(Route.MapOptions.DISPLAY_POINTS_AND_ACTIVITIES)) {
                markers = ListUtils.copySparseArray(route.getAllStops());
            }

            if (mapOptions.contains(Route.MapOptions.DISPLAY_ACTIVITIES) || mapOptions.contains(Route.MapOptions.DISPLAY_POINTS_AND_ACTIVITIES)) {
                SparseArray<RoutePoint> allPointsOrdered = route.getAllPointsOrdered();
                for (int i = 0; i < allPointsOrdered.size(); i++) {
                    RoutePoint stop = allPointsOrdered.valueAt(i);
                    if (!stop.getActivities().isEmpty()) {
                        markers.append(i, stop);
                    }
                }
            }

            for (int i = 0; i < markers.size(); i++) {
                RoutePoint stop = markers.valueAt(i);

                if (!stop.isHidden()) {
                    placeMarker(stop);
                }
            }

            if (mapOptions.contains(Route.MapOptions.DISPLAY_ACTIVITIES)) {
            }

        }
    }

    public Marker placeMarker(Point rcPoint) {
        // Uses the shared radius flag, so circles follow the mode set up in setup().
        return placeMarker(rcPoint, showPointRadius);
    }

    @Nullable
    public Marker placeMarker(Point rcPoint, boolean drawRadius) {
        if (gMap != null) {
            LatLng latLng = new LatLng(rcPoint.getLat(), rcPoint.getLng());
            Marker mMarker;

            latLngBoundsBuilder.include(latLng);
            this.latLngBounds = null; // Invalidate LatLngBounds
            this.cameraUpdateWithAllPoints = null; // Invalidate CameraUpdate

            // Get Bitmap
            AnchoredBitmap anchBmp = getPointImage(rcPoint);

            String name = String.valueOf(rcPoint.getId());
            mMarker = gMap.addMarker(anchBmp.set(new MarkerOptions().position(latLng).title(name)));

            markers.put(mMarker, rcPoint);
            pointsByTitle.put(name, rcPoint);

            if (drawRadius) {
                // CircleOptions radius is in metres, so the circle shows the point's radius at
                // true map scale.
                CircleOptions circleOptions = new CircleOptions().center(latLng).radius(rcPoint.getRadius()).strokeColor(defaultColor).strokeWidth(2);
                gMap.addCircle(circleOptions);
            }

            return mMarker;
        }
        return null;
    }

    /**
     * Runs on the AsyncTask's worker thread and only builds options; adding the marker and
     * updating the lookups happen in onProgressUpdate.
     */
    public MarkerOptions makeMarkerOptions(Point rcPoint) {
        LatLng latLng = new LatLng(rcPoint.getLat(), rcPoint.getLng());
        // This runs on the AsyncTask's background thread, so the bounds are left to
        // onProgressUpdate.
        AnchoredBitmap anchBmp = getPointImage(rcPoint);
        String name = String.valueOf(rcPoint.getId());
        return anchBmp.set(new MarkerOptions().position(latLng).title(name));
    }

    private AnchoredBitmap getPointImage(Point rcPoint) {
        // Points use the POI image in DISPLAY_POIS mode or when they are not RoutePoints; for
        // example, a RoutePoint in DISPLAY_ROUTE mode gets the route-point image.
        return mapMode == MapContentType.DISPLAY_POIS || !(rcPoint instanceof RoutePoint)
                ? getPoiImage(rcPoint)
                : getRoutePointImage(((RoutePoint) rcPoint));
    }

    /**
     * Wraps text to the canvas width minus 4.5 margins; with a 300px canvas and margin 10 the
     * width is 255px.
     */
    protected StaticLayout createDescriptionLayout(String description, Canvas c, TextPaint mTextPaint) {
        return new StaticLayout(description,
                mTextPaint, (int) (c.getWidth() - margin * 4.5), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false
        );
    }

    /**
     * Titles leave seven margins, so the same 300px canvas and margin 10 give 230px.
     */
    protected StaticLayout createTitleLayout(String text, Canvas c, TextPaint mTextPaint) {
        return new StaticLayout(text,
                mTextPaint, (int) (c.getWidth() - margin * 7), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false
        );
    }

    protected abstract AnchoredBitmap getPoiImage(Point point);

    protected abstract AnchoredBitmap getRoutePointImage(RoutePoint routePoint);

    /**
     * The bitmap for the custom user-location marker, anchored at its centre.
     */
    protected abstract Bitmap getLocationBitmap();

    /**
     * Zooms first, then opens the info window only if the point already has a marker; an async POI
     * not yet added has none.
     */
    public void focusOnPoint(Point p) {
        zoomOnLocation(new LatLng(p.getLat(), p.getLng()));
        Marker marker = markers.getKey(p);
        if (marker != null) marker.showInfoWindow();
    }

    public void focusOnPointAndUser(@NonNull Point p) {
        // junit Assert throws regardless of whether Java assertions are enabled, so a null point
        // fails here before any map call.
        Assert.assertNotNull(p);
        setFollowingUserAndPoint(LL(p.getLocation()));
    }


    public enum MapContentType {
        DISPLAY_ROUTE,
        DISPLAY_POIS,
        DISPLAY_POINT_AND_POIS
    }

    /**
     * Supplies content to setContentHandler and receives clicks; getPoint is not read in
     * setContentHandler.
     */
    public interface MapContentHandler {
        MapContentType getMapMode();

        @Nullable
        Point getPoint();

        Route getRoute();

        @Nullable
        List<Point> getPoints();

        @Nullable
        RoutePoint getRoutePoint();

        EnumSet<Point.PointType> getPoiTypes();

        void markerClicked(Marker marker);

        /**
         * Receives clicks on markers whose title resolves through pointsByTitle; other markers go
         * to markerClicked.
         */
        void routePointClicked(Point routePoint);

    }

    public interface RCMapListener {
        void routePointClicked(Point routePoint);

        void markerClicked(Marker marker);
    }

    /**
     * Empty RCMapListener; a subclass overrides only the callback it needs.
     */
    public static class OnPointClick implements RCMapListener {
        @Override
        public void routePointClicked(Point routePoint) {

        }

        @Override
        public void markerClicked(Marker marker) {

        }
    }

}
