// Stand-in for Google Play services (com.google.android.gms.maps.CameraUpdate), which the
// registries here don't serve: written from the app's callers. It records where the camera goes.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** A camera move: either bounds to fit with padding, or a target with an optional zoom. */
public final class CameraUpdate {

    private final LatLngBounds bounds;
    private final int padding;
    private final LatLng target;
    private final float zoom;

    CameraUpdate(LatLngBounds bounds, int padding, LatLng target, float zoom) {
        this.bounds = bounds;
        this.padding = padding;
        this.target = target;
        this.zoom = zoom;
    }

    /** Stand-in only: the bounds to fit, or null for a move to a target. */
    public LatLngBounds getBounds() {
        return bounds;
    }

    /** Stand-in only: the padding in pixels around the bounds. */
    public int getPadding() {
        return padding;
    }

    /** Stand-in only: the point to centre on, or null for bounds. */
    public LatLng getTarget() {
        return target;
    }

    /** Stand-in only: the zoom level, or NaN to keep the current one. */
    public float getZoom() {
        return zoom;
    }
}
