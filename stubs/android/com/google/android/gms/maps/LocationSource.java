// Stand-in for Google Play services (com.google.android.gms.maps.LocationSource), which the
// registries here don't serve: the interface as the app's callers use it.
package com.google.android.gms.maps;

import android.location.Location;

/** A source of location fixes for a map. */
public interface LocationSource {

    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
