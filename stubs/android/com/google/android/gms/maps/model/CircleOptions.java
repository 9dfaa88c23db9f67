// Stand-in for Google Play services (com.google.android.gms.maps.model.CircleOptions), which the
// registries here don't serve: written from the app's callers.
package com.google.android.gms.maps.model;

/** What a circle is made from; each setter returns the options for chaining. */
public final class CircleOptions {

    private LatLng center;
    private double radius;
    private int strokeColor = 0xff000000;
    private float strokeWidth = 10;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    /** @param radius in metres */
    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        strokeWidth = width;
        return this;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }
}
