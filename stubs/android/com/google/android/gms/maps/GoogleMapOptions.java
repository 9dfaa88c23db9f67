// Stand-in for Google Play services (com.google.android.gms.maps.GoogleMapOptions), which the
// registries here don't serve: the app only makes the default options.
package com.google.android.gms.maps;

/** Options for a new MapView; the app uses the defaults. */
public final class GoogleMapOptions {
}
