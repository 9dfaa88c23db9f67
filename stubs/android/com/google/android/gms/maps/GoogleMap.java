// Stand-in for Google Play services (com.google.android.gms.maps.GoogleMap), which the registries
// here don't serve: written from the app's callers. It renders nothing; it keeps what the app gives
// it (markers, lines, circles, camera, map type, listeners) and fires the info-window click
// listener when a caller triggers a click.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/** The map inside a MapView. */
public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 4;

    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private int nextMarkerId;
    private int mapType = MAP_TYPE_NORMAL;
    private CameraUpdate camera;
    private LocationSource locationSource;
    private boolean myLocationEnabled;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, "m" + nextMarkerId++, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        return circle;
    }

    /** Removes every marker, line and circle. */
    public void clear() {
        markers.clear();
        polylines.clear();
        circles.clear();
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
    }

    /**
     * This moves the camera at once; Google Maps animates it over time.
     */
    public void animateCamera(CameraUpdate update) {
        camera = update;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public void setLocationSource(LocationSource source) {
        locationSource = source;
    }

    /**
     * No permission check here, unlike Google Maps, which throws SecurityException without
     * location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /** Stand-in only: the markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return markers;
    }

    /** Stand-in only: the lines on the map. */
    public List<Polyline> getPolylines() {
        return polylines;
    }

    /** Stand-in only: the circles on the map. */
    public List<Circle> getCircles() {
        return circles;
    }

    /** Stand-in only: the last camera move, or null before any. */
    public CameraUpdate getCamera() {
        return camera;
    }

    /** Stand-in only: the source given by setLocationSource. */
    public LocationSource getLocationSource() {
        return locationSource;
    }

    /** Stand-in only: the adapter given by setInfoWindowAdapter. */
    public InfoWindowAdapter getInfoWindowAdapter() {
        return infoWindowAdapter;
    }

    /** Stand-in only: a tap on the marker's info window, as a user would make it. */
    public void clickInfoWindow(Marker marker) {
        if (onInfoWindowClickListener != null) onInfoWindowClickListener.onInfoWindowClick(marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }
}
