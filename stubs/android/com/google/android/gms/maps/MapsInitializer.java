// Stand-in for Google Play services (com.google.android.gms.maps.MapsInitializer), which the
// registries here don't serve: written from the app's callers.
package com.google.android.gms.maps;

import android.content.Context;

/** Readies the maps API; the stand-in needs nothing. */
public final class MapsInitializer {

    private MapsInitializer() {
    }

    /** @return 0, Play services' code for success */
    public static int initialize(Context context) {
        // Always 0 here; Play services gives an error code when it cannot ready the maps API.
        return 0;
    }
}
