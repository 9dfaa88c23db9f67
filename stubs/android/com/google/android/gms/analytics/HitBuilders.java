// Stand-in for Google Play services (com.google.android.gms.analytics.HitBuilders), which the
// registries here don't serve: written from the app's callers.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/** Builds the field maps of hits. */
public class HitBuilders {

    /** A screen view hit ("&t" = "screenview"). */
    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put("&t", "screenview");
            return hit;
        }
    }
}
