// Stand-in for Google Play services (com.google.android.gms.analytics.GoogleAnalytics), which the
// registries here don't serve: written from the app's callers. It sends nothing anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

/** The analytics singleton; its trackers record hits locally. */
public final class GoogleAnalytics {

    private static GoogleAnalytics instance;
    private boolean dryRun;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    public boolean isDryRun() {
        return dryRun;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
