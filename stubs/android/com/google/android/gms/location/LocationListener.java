// Stand-in for Google Play services (com.google.android.gms.location.LocationListener), which the
// registries here don't serve: the interface as the app's callers use it.
package com.google.android.gms.location;

import android.location.Location;

/** Told of each new location fix. */
public interface LocationListener {
    void onLocationChanged(Location location);
}
