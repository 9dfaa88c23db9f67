// Stand-in for Google Play services (com.google.android.gms.maps.MapView), which the registries
// here don't serve: written from the app's callers. A plain view holding one GoogleMap; it draws
// no tiles.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A view that shows a map; the lifecycle calls the host forwards need no work here. */
public class MapView extends FrameLayout {

    private final GoogleMap map = new GoogleMap();

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, GoogleMapOptions options) {
        super(context);
    }

    /** Returns the map at once; the deprecated synchronous form the app still uses. */
    public GoogleMap getMap() {
        return map;
    }

    /** Hands the map to the callback from the main thread's queue. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    /**
     * Empty here, while Play services' MapView needs these lifecycle calls forwarded to load and
     * draw the map.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}
