/*
 * Callbacks through which RoutePositioning reports each location fix, stop and point entries and
 * exits, and section progress ratios.
 */
package pt.beware.RouteCore;

import android.location.Location;

public interface RoutePositioningListener {

    void onEnteringStop(RoutePoint p);

    void onEnteringPoint(Point p);

    void onExitingStop(RoutePoint p);

    void onExitingPoint(RoutePoint p);

    void onLocationChanged(Location l);

    void onSection(RoutePoint currentStop, RoutePoint nextStop, double ratio);

}
