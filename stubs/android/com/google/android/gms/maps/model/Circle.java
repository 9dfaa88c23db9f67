// Stand-in for Google Play services (com.google.android.gms.maps.model.Circle), which the
// registries here don't serve: written from the app's callers. It draws nothing and keeps state.
package com.google.android.gms.maps.model;

/** A circle on a map. */
public final class Circle {

    private final LatLng center;
    private final double radius;

    /** Stand-in only: made by the map. */
    public Circle(CircleOptions options) {
        center = options.getCenter();
        radius = options.getRadius();
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }
}
