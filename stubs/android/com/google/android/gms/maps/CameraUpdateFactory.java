// Stand-in for Google Play services (com.google.android.gms.maps.CameraUpdateFactory), which the
// registries here don't serve: written from the app's callers.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** Makes camera moves. */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(bounds, padding, null, Float.NaN);
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(null, 0, latLng, Float.NaN);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(null, 0, latLng, zoom);
    }
}
