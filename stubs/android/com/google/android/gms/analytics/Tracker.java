// Stand-in for Google Play services (com.google.android.gms.analytics.Tracker), which the
// registries here don't serve: written from the app's callers. Hits are recorded, never sent.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Sends hits for one tracking id; here it keeps them in a list. */
public class Tracker {

    private final String trackingId;
    private String screenName;
    private final List<Map<String, String>> hits = new ArrayList<>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /** Records the hit with the tracker's own fields (tracking id "&tid", screen name "&cd"). */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>();
        hit.put("&tid", trackingId);
        if (screenName != null) hit.put("&cd", screenName);
        hit.putAll(params);
        hits.add(hit);
    }

    /** Stand-in only: the hits sent so far, oldest first. */
    public List<Map<String, String>> getHits() {
        return hits;
    }
}
