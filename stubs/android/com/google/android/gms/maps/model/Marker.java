// Stand-in for Google Play services (com.google.android.gms.maps.model.Marker), which the
// registries here don't serve: written from the app's callers. It draws nothing and keeps state.
package com.google.android.gms.maps.model;

import java.util.List;

/** A marker on a map; removing it takes it off the map's marker list. */
public final class Marker {

    private final List<Marker> owner;
    private final String id;
    private final String title;
    private final BitmapDescriptor icon;
    private final float anchorU;
    private final float anchorV;
    private LatLng position;
    private boolean visible = true;
    private boolean infoWindowShown;

    /** Stand-in only: made by the map, which passes its own marker list. */
    public Marker(List<Marker> owner, String id, MarkerOptions options) {
        this.owner = owner;
        this.id = id;
        title = options.getTitle();
        icon = options.getIcon();
        anchorU = options.getAnchorU();
        anchorV = options.getAnchorV();
        position = options.getPosition();
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public LatLng getPosition() {
        return position;
    }

    /** Declared here: the bus animation finds it by reflection as the "position" property. */
    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void showInfoWindow() {
        // Stays true here, while Play services shows one info window at a time, so opening another
        // hides this one.
        infoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        owner.remove(this);
    }

    /** Stand-in only: the image the marker shows. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    /** Stand-in only: the horizontal anchor fraction. */
    public float getAnchorU() {
        return anchorU;
    }

    /** Stand-in only: the vertical anchor fraction. */
    public float getAnchorV() {
        return anchorV;
    }
}
