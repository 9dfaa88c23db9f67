// Stand-in for Google Play services (com.google.android.gms.maps.OnMapReadyCallback), which the
// registries here don't serve: the interface as the app's callers use it.
package com.google.android.gms.maps;

/** Told once when a map can be used. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
