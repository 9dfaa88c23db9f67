// Stand-in for Google Play services (com.google.android.gms.maps.model.Polyline), which the
// registries here don't serve: written from the app's callers. It draws nothing and keeps state.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A line on a map. */
public final class Polyline {

    private final List<LatLng> points;
    private final float width;
    private final int color;
    private boolean visible = true;

    /** Stand-in only: made by the map. */
    public Polyline(PolylineOptions options) {
        points = new ArrayList<>(options.getPoints());
        width = options.getWidth();
        color = options.getColor();
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }
}
