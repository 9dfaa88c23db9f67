/*
 * Tracks a device's progress along a route from Android location fixes, turning each fix into stop
 * and point enter/exit events and a progress ratio for the current section, which are pushed to
 * registered listeners. One shared instance is created by initWithRoute and read through
 * getInstance or getOrFail. Each fix goes from onLocationChanged to calculateChanges, which picks
 * the nearest allowed stop, checks conflicts and the extra GPS points, and then calls the perform
 * helpers. Per-point status is kept in memory and mirrored into a string map, read from the
 * session entry when a session is given. Events beyond onLocationChanged flow only after
 * startCircle sets started, and every status change empties the per-stop conflict cache.
 */
package pt.beware.RouteCore;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import bolts.Task;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import junit.framework.Assert;

import pt.beware.RouteCore.Sync.MySightApi2;
import pt.beware.common.Localization;

@SuppressWarnings("UnusedDeclaration")
public class RoutePositioning implements LocationListener {

    /**
     * Key of the session entry holding the status map; the same map also holds the "started" flag.
     */
    public static final String POINT_STATUS_KEY = "ROUTE_POSITIONING_POINT_STATUS";
    /**
     * Turns on the verbose location logging used by calculateChanges and its helpers.
     */
    public static boolean DEBUG_LOCATION;
    protected static final String TAG = CodeUtils.getTag(RoutePositioning.class);
    private static final boolean DEBUG_CONFLICTS = false;
    /**
     * Replaced by each initWithRoute call and set to null by clear.
     */
    private static RoutePositioning instance;
    /**
     * Most notification loops synchronize on this list itself.
     */
    private final ArrayList<RoutePositioningListener> handlers = new ArrayList<RoutePositioningListener>();
    private Route.RouteType routeType;
    private final SparseArray<RoutePoint> allStopsByStopNumber;
    private final SparseArray<RoutePoint> allPointsByOrder;
    private Route route;
    private RoutePoint nextStop;
    private RoutePoint currentStop;
    /**
     * Length of the section from currentStop to nextStop as reported by the stop; a value of zero
     * or less turns section updates off.
     */
    private double sectionDistance;
    /**
     * Fraction of the current section already traveled, as last sent through onSection.
     */
    private double ratio;
    private RCLocation currentIntermediatePoint;
    private double distanceToNextStop;
    /**
     * Compared with distanceToNextStop at the end of each fix to tell approaching from moving
     * away.
     */
    private double previousDistanceToNextStop;
    private boolean isInsideNextStop;
    private RCLocation currentLocation;
    private Session session;
    private boolean onlyNotifyOfFirstInside = true;
    /**
     * Points outside the stop sequence; each one is removed once entered, so it fires
     * onEnteringPoint at most once.
     */
    private ArrayList<Point> otherGPSPoints;
    private SparseArray<PointStatus> pointStatus = new SparseArray<PointStatus>();
    /**
     * Indexed by stop number and sized to the number of stops; a null entry means not yet
     * computed.
     */
    private Boolean[] conflictCache;
    /**
     * Keys are point ids as decimal strings plus "started"; values are PointStatus names.
     */
    private Map<String, String> pointStatusStorage;
    private boolean started;

    public static RoutePositioning initWithRoute(@NonNull Route r) {
        // Empties the old instance's listener list so the listeners it still holds get no more
        // events from it.
        if (instance != null) instance.handlers.clear();
        instance = new RoutePositioning(r);
        return instance;
    }

    public static RoutePositioning initWithRoute(Session session) {
        Log.i(TAG, "Initializing with Session: " + session);
        // Takes the route from the session so that point status is read from and written into the
        // session entry.
        instance = new RoutePositioning(session.getRoute(), session);
        return instance;
    }

    @Nullable
    public static RoutePositioning getInstance() {
        if (instance == null) Log.w(TAG, "Route Positioning wasn't initialized.");
        return instance;
    }

    @Nullable
    public static RoutePositioning getInstance(boolean allowWarn) {
        if (instance == null && allowWarn) Log.w(TAG, "Route Positioning wasn't initialized.");
        return instance;
    }

    @NonNull
    public static RoutePositioning getOrFail() {
        // Throws instead of returning null, for callers that cannot go on without an instance.
        if (instance == null) throw new IllegalStateException("Route Positioning wasn't initialized.");
        return instance;
    }

    public static void clear() {
        instance = null;
    }

    @Override
    public String toString() {
        return "RP " + route.getId() + ":" + route.getName() + " " + (session != null ? session.getName() : "");
    }

    @Nullable
    public static RoutePoint getRouteStop(Integer number) {
        // Returns null when there is no instance or route, and otherwise asks the route for the
        // stop with that number.
        return (instance == null || instance.route == null) ? null : instance.route.getStop(number);
    }

    private RoutePositioning(@NonNull Route route, @Nullable Session session) {
        Assert.assertNotNull(route);

        this.session = session;

        Localization.fillCache();

        this.route = route;
        this.routeType = this.route.getType();
        allStopsByStopNumber = this.route.getAllStops();
        allPointsByOrder = this.route.getAllPointsOrdered();
        otherGPSPoints = new ArrayList<Point>();

        // Must run after allStopsByStopNumber is assigned, since the cache is sized from it.
        clearConflictCache();

        if (session != null) {
            // Fetches the status entry, creating it when missing, and reads it as a string map
            // that later setStatus calls write into.
            SessionEntry entry = session.getEntry(POINT_STATUS_KEY);
            if (entry == null) entry = session.getOrCreateEntry(POINT_STATUS_KEY);
            pointStatusStorage = entry.getAsMap(new TypeToken<HashMap<String, String>>() {});
        } else {
            pointStatusStorage = new HashMap<String, String>();
        }

        // Re-enters stops stored as INSIDE so the last one becomes currentStop; the listener list
        // is still empty here, so only state changes.
        for (int i = 0; i < allStopsByStopNumber.size(); i++) {
            if (getStatus(allStopsByStopNumber.valueAt(i)).equals(PointStatus.INSIDE))
                performInsideStop(allStopsByStopNumber.valueAt(i));
        }

        // Publicity POIs are tracked only when the app id is 4; fake POIs and non-stop points are
        // always added.
        if (MySightApi2.Get().getAppId() == 4) otherGPSPoints.addAll(this.route.getPoisOfType(Point.PointType.publicity));
        otherGPSPoints.addAll(this.route.getPoisOfType(Point.PointType.fake));
        otherGPSPoints.addAll(this.route.getNonStops());

        String storedStarted = pointStatusStorage.get("started");
        // A missing "started" key means tracking has not started.
        started = (storedStarted != null) && Boolean.parseBoolean(storedStarted);
    }

    public RoutePositioning(@NonNull Route route) {
        this(route, null);
    }

    /**
     * Default: true
     */
    public boolean isOnlyNotifyOfFirstInside() {
        return onlyNotifyOfFirstInside;
    }

    /**
     * Default: true
     */
    public void setOnlyNotifyOfFirstInside(boolean onlyNotifyOfFirstInside) {
        this.onlyNotifyOfFirstInside = onlyNotifyOfFirstInside;
    }

    // %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%
    //region Listener Configuration
    // %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%

    public void addListener(final RoutePositioningListener listener) {

        // Replays the last known location to the new listener.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                listener.onLocationChanged(currentLocation);
            }
        };

        // Matches by concrete class name, so a second listener of the same class replaces the
        // first at its position and only that class's newest instance is kept.
        for (int i = 0; i < handlers.size(); i++) {
            RoutePositioningListener l = handlers.get(i);
            if (listener.getClass().getName().equals(l.getClass().getName())) {
                handlers.set(i, listener);
                // new Handler() posts to the calling thread's Looper, so the replay runs after
                // addListener returns and the thread needs a Looper.
                if (started && currentLocation != null) new Handler().post(runnable);
                return;
            }
        }

        synchronized (handlers) {
            handlers.add(listener);
        }

        if (started && currentLocation != null) new Handler().post(runnable);
    }

    public static void removeListener(final RoutePositioningListener listener) {
        if (instance == null) {
            return;
        }

        // Removal runs on a background task, so the listener can still get events shortly after
        // this call returns.
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                synchronized (instance.handlers) {
                    instance.handlers.remove(listener);
                }
                return null;
            }
        });
    }

    //endregion

    // %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%
    //region Tracking
    // %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%

    /** Doesn't ask for current status. */
    public void startCircle() {
        startCircle(false);
    }

    /**
     * @param requestCurrent Should ask for the current status;
     */
    public void startCircle(boolean requestCurrent) {
        started = true;
        // Persisted so a new instance built from the same storage starts already tracking.
        pointStatusStorage.put("started", "true");
        // With requestCurrent, the stop the device is already inside is announced again to every
        // listener.
        if (requestCurrent && currentStop != null && currentStop.isInside()) {
            for (RoutePositioningListener handler : handlers) {
                handler.onEnteringStop(currentStop);
            }
        }
    }

    public void stopTracking() {
        // Clears only the in-memory flag; the stored "started" value is left as it was.
        this.started = false;
    }

    public Route getRoute() {
        return route;
    }

    public void setCurrentStop(RoutePoint stop) {
        // The next stop and the section length both come from the stop, so stop must be non-null.
        this.currentStop = stop;
        nextStop = stop.getNextStop();
        sectionDistance = stop.getSectionDistance();
    }

    public RoutePoint getCurrentStop() {
        return currentStop;
    }

    public RCLocation getCurrentIntermediatePoint() {
        return this.currentIntermediatePoint;
    }

    /**
     * This is where the grunt of the work is ❤
     */
    private void calculateChanges(Location location) {
        if(DEBUG_LOCATION) Log.v(TAG, "————————————————");
        if(DEBUG_LOCATION) Log.v(TAG, "calculateChanges");

        // Stored before the started check, so getCurrentLocation and the addListener replay work
        // before tracking starts.
        currentLocation = new RCLocation(location);

        synchronized (handlers) {
            for (RoutePositioningListener handler : handlers) {
                handler.onLocationChanged(location);
            }
        }

        if (!started) return;

        // First fix after starting: the nearest-stop search picks a current stop, and the other
        // points are checked too.
        if (currentStop == null) {
            // initial situation - set nearest stop as current

            getNearestPointAndFigureOutSections(location);
            checkOtherPoints(location);

            return;
        }

        // Kept for the approach test at the end; when nextStop is null, both values stay equal and
        // the method falls through to a new nearest-stop search.
        previousDistanceToNextStop = distanceToNextStop;

        if (nextStop != null) {
            distanceToNextStop = nextStop.distanceTo(location);
            isInsideNextStop = distanceToNextStop <= nextStop.radius;

            // Entering the next stop wins over every other check, but only when it is unvisited
            // and conflict-free; return ends work for this fix.
            if (!nextStop.isVisited() && isInsideNextStop && isConflictFree(nextStop)) {
                performInsideStop(nextStop);
                return;
            }
        }

        // While inside the current stop nothing else happens; leaving it fires the exit and then
        // searches for the nearest point again.
        if (currentStop.isInside()) {
            if (currentStop.isInside(location)) {
                return;
            } else {
                performExitStop(currentStop);
                getNearestPointAndFigureOutSections(location);
            }
        }

        // is currentStop not visited and inside?
        if (hasNotVisitedPoint(currentStop) && currentStop.isInside(location) && isConflictFree(currentStop)) {
            performInsideStop(currentStop);
            return;
        }

        // check all point intersections with currentStop, as currentStop might be inside the radius, but use currentStop as original stop for this
        for (RoutePoint routePoint : currentStop.getNonStops()) {
            if (routePoint.isNotVisited() && routePoint.isInside(location)) {
                performInsidePoint(routePoint);
                return;
            }
            if (routePoint.isInside() && !routePoint.isInside(location)) {
                performExitPoint(routePoint);
            }
        }


        // check all points close by
        checkOtherPoints(location);

        // Example: 120 m to the next stop before and 100 m now means approaching, so only the
        // section ratio is updated; 130 m now triggers a new nearest-stop search.
        if (distanceToNextStop < previousDistanceToNextStop) {
            // updating section status
            performSectionUpdate(location);
        } else {
            getNearestPointAndFigureOutSections(location);
        }
    }

    /**
     * Enters at most one point per fix, the first in list order that contains the location;
     * returning right after remove also stops iterating the list just changed.
     */
    private void checkOtherPoints(Location location) {
        for (Point gpsPoint : otherGPSPoints) {
            if (gpsPoint instanceof RoutePoint) {
                if (isConflictFree((RoutePoint) gpsPoint) && gpsPoint.isInside(location)) {
                    otherGPSPoints.remove(gpsPoint);
                    performInsidePoint(gpsPoint);
                    return;
                }
            } else {
                if (gpsPoint.isInside(location)) {
                    otherGPSPoints.remove(gpsPoint);
                    performInsidePoint(gpsPoint);
                    return;
                }
            }
        }
    }

    public void addOtherPoint(RoutePoint point) {
        // Keeps the list free of duplicates.
        if (!otherGPSPoints.contains(point)) otherGPSPoints.add(point);
    }

    private boolean routeTypeAllowsPointJumpingTo(RoutePoint stop) {
        // Only invisible_sequence restricts jumping: there the search may move only to stops
        // already inside or visited; other route types allow any stop.
        boolean result = true;

        switch (routeType) {
            case invisible_sequence:
                result = hasVisited(stop);
                break;
        }

        return result;
    }

    boolean routeTypeAllowsEnteringStop(RoutePoint stop) {
        // For invisible_sequence, stop n may be entered only once stop n-1 is inside or visited,
        // e.g. stop 3 waits for stop 2; stop 0 and other route types are never blocked.
        int previous = stop.getStopNumber() - 1;


        if (previous >= 0) {
            switch (routeType) {
                case invisible_sequence:
                    return hasVisited(allStopsByStopNumber.get(previous));
            }
        }

        return true;
    }

    private void getNearestPointAndFigureOutSections(Location location) {
        RCLocation newNearestPoint = getNearestKnownLocationInTheRoute(location);

        if (newNearestPoint != null) {
            Point point = newNearestPoint.stop;

            if (point != null) {
                // Still nearest to the current stop: move the intermediate point if it changed,
                // then update the ratio.
                if (currentStop != null && currentStop.equals(point)) {
                    if (currentIntermediatePoint != null && !newNearestPoint.equals(currentIntermediatePoint)) {
                        newIntermediatePoint(newNearestPoint);
                    }
                    performSectionUpdate(location);
                } else {
                    if (point instanceof RoutePoint) {
                        RoutePoint stop = (RoutePoint) point;
                        // With onlyNotifyOfFirstInside the stop must still be NOT_VISITED;
                        // otherwise any status passes. The location must also be within the stop.
                        if (((onlyNotifyOfFirstInside && hasNotVisitedPoint(stop)) || !onlyNotifyOfFirstInside)
                                && point.isInside(location)) {
                            if (isConflictFree(stop)) {
                                performInsideStop(stop);
                            } else {
                                // Inside but blocked by conflicts: progress is reported without
                                // entering the stop.
                                performSectionUpdate(location);
                            }
                        } else {
                            // Not inside yet: the stop becomes current with the nearest location
                            // as the intermediate point, and no enter event is sent.
                            setCurrentStop(stop);
                            currentIntermediatePoint = newNearestPoint;
                            performSectionUpdate(location);
                        }
                    }
                }
            } else {
                Log.wtf(TAG, "NO CURRENT STOP!");
            }
        } else {
            if(DEBUG_LOCATION) Log.v(TAG, "No Closest Point found! Falling back to plain current section update.");
            // A null result, including the next-stop case in getNearestKnownLocationInTheRoute,
            // leaves state alone and only recomputes the ratio.
            performSectionUpdate(location);
        }
    }

    private void performInsideStop(RoutePoint stop) {
        // Exits an inside current stop first, so entering through this path leaves only one stop
        // INSIDE.
        if (currentStop != null && getStatus(currentStop) == PointStatus.INSIDE) {
            performExitStop(currentStop);
        }

        setInside(stop);
        if(DEBUG_LOCATION) Log.v(TAG, "INSIDE STOP: " + stop + " Distance to Next: " + stop.getSectionDistance());
        setCurrentStop(stop);
        List<RCLocation> line = stop.getLine();
        // Progress in the new section restarts at the first line point.
        if (line != null && !line.isEmpty()) currentIntermediatePoint = line.get(0);

        synchronized (handlers) {
            for (RoutePositioningListener handler : handlers) {
                handler.onEnteringStop(stop);
            }
        }
    }

    private void performExitStop(RoutePoint stop) {
        setVisited(stop);
        if(DEBUG_LOCATION) Log.v(TAG, "EXITING STOP: " + stop);
        // Re-setting the stop refreshes nextStop and sectionDistance from it.
        setCurrentStop(stop);
        synchronized (handlers) {
            for (RoutePositioningListener handler : handlers) {
                handler.onExitingStop(stop);
            }
        }
    }

    /**
     * Accepts any Point; status is stored under its id like that of a stop.
     */
    private void performInsidePoint(Point point) {
        Log.v(TAG, "POINT: " + point);

        setInside(point);

        synchronized (handlers) {
            for (RoutePositioningListener handler : handlers) {
                handler.onEnteringPoint(point);
            }
        }
    }

    private void performExitPoint(RoutePoint routePoint) {
        setVisited(routePoint);
        synchronized (handlers) {
            for (RoutePositioningListener handler : handlers) {
                handler.onExitingPoint(routePoint);
            }
        }
    }

    private void performSectionUpdate(Location l) {
        // Sections of zero length are skipped, which also avoids dividing by zero in the line
        // branch.
        if (sectionDistance > 0) {
            // With fewer than two line points the ratio is a straight-line estimate: 30 m from the
            // current stop and 90 m from the next gives 30 / 120 = 0.25; this branch needs a next
            // stop.
            if (currentStop.getLine().size() < 2) {
                double distanceToCurrent = l.distanceTo(currentStop.getLocation());
                double distanceToNext = l.distanceTo(currentStop.getNextStop().getLocation());
                ratio = 1.0 * distanceToCurrent / (distanceToCurrent + distanceToNext);
                Log.v(TAG, "Section update - ratio:" + (int) (ratio * 100.0) + " (" + (int) distanceToCurrent + " / " + (int) (distanceToCurrent + distanceToNext) + ")");
            } else {
                // Otherwise the distance along the line up to the current intermediate point is
                // divided by the section length, e.g. 250 / 1000 = 0.25.
                double traveledDistance = currentStop.getSectionDistanceToLinePoint(currentIntermediatePoint.index);
                ratio = traveledDistance / sectionDistance;
                Log.v(TAG, "Section update: #Line:" + currentIntermediatePoint.index + " ratio:" + (int) (ratio * 100.0) + " (" + (int) (traveledDistance) + " / " + (int) sectionDistance + ")");
            }
            synchronized (handlers) {
                for (RoutePositioningListener handler : handlers) {
                    handler.onSection(currentStop, nextStop, ratio);
                }
            }
        }
    }

    //endregion

    // %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%
    //region Status
    // %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%

    public enum PointStatus {
        /**
         * Written by the perform helpers: entering sets INSIDE and exiting sets VISITED.
         */
        NOT_VISITED, INSIDE, VISITED
    }

    public void setStatus(Point point, PointStatus status) {
        setStatus(point.id, status);
    }

    private void setStatus(int id, PointStatus status) {
        pointStatus.put(id, status);
        // Conflict results depend on statuses, so every write empties the cache.
        clearConflictCache();

        if (pointStatusStorage != null) {
            pointStatusStorage.put("" + id, status.toString());
        }
    }

    public PointStatus getStatus(RoutePoint point) {
        PointStatus status;

        // Memory first; if the id is absent, the stored name is parsed and returned without being
        // cached in memory.
        if (pointStatus.indexOfKey(point.id) < 0) {
            try {
                String statusStr = pointStatusStorage.get(String.valueOf(point.id));
                if (statusStr != null) {
                    status = PointStatus.valueOf(statusStr);
                    return status;
                }
            } catch (Exception e) {
                // An unknown stored name makes valueOf throw; it is logged and the point falls
                // back to NOT_VISITED, which is then stored.
                Log.w(TAG, "" + e.getMessage(), e);
            }
            setStatus(point, PointStatus.NOT_VISITED);
            status = PointStatus.NOT_VISITED;
        } else {
            status = pointStatus.get(point.id);
        }


        return status;
    }

    PointStatus getStatusByStopNumber(int number) {
        return getStatus(allStopsByStopNumber.get(number));
    }

    public PointStatus getStatusByID(int id) {
        PointStatus status;

        // Same lookup as getStatus but with no catch, so a stored name that is not a PointStatus
        // throws to the caller.
        if (pointStatus.indexOfKey(id) < 0) {
            String statusStr = pointStatusStorage.get("" + id);
            if (statusStr != null) {
                status = PointStatus.valueOf(statusStr);
            } else {
                setStatus(id, PointStatus.NOT_VISITED);
                status = PointStatus.NOT_VISITED;
            }
        } else {
            status = pointStatus.get(id);
        }

        return status;
    }

    public PointStatus getStatusByOrder(int order) {
        return getStatus(allPointsByOrder.get(order));
    }

    private void setVisited(RoutePoint p) {
        setStatus(p, PointStatus.VISITED);
    }

    private void setInside(Point p) {
        setStatus(p, PointStatus.INSIDE);
    }

    //endregion

    public void changeToStop(RoutePoint stop) {
        // Manual jump: an inside current stop becomes VISITED without an exit event, and the new
        // stop becomes INSIDE and current, firing onEnteringStop. This needs a current stop and a
        // non-empty line on the target.
        if (currentStop.isInside()) {
            setVisited(currentStop);
        }

        setInside(stop);
        newCurrentStop(stop);
        newIntermediatePoint(new RCLocation(stop.getLine().get(0), stop, 0));
    }

    private void newCurrentStop(RoutePoint stop) {
        currentStop = stop;
        if(DEBUG_LOCATION) Log.v(TAG, "new current stop: " + stop.getCodeName());
        if (currentStop != null) {
            synchronized (handlers) {
                for (RoutePositioningListener handler : handlers) {
                    handler.onEnteringStop(currentStop);
                }
            }
        }
    }

    private void newIntermediatePoint(RCLocation location) {
        if (location != null) {
            currentIntermediatePoint = location;
            if(DEBUG_LOCATION) Log.v(TAG, "CM: New Intermediate Point: " + currentStop.getStopNumber() + ":" + currentIntermediatePoint.index + " (" + location.distance + "m)");
        }
    }

    public boolean hasStarted() {
        return route != null && started;
    }

    @Nullable
    public Location getCurrentLocation() {
        return currentLocation;
    }

    @Nullable
    public RCLocation getNearestKnownLocationInTheRoute(Location location) {
        // Returns a location inside a stop at once; otherwise it takes the closest allowed stop
        // and compares it with nearby intermediate points.
        final boolean DEBUG = false;
        String TAG = RoutePositioning.TAG + ".getNearestKnownLocation";

        if (allStopsByStopNumber.size() == 0) {
            Log.e(TAG, new RuntimeException("No Stops!?"));
            return null;
        }

        RCLocation newClosest = null;

        for (int i = 0; i < allStopsByStopNumber.size(); i++) {
            if (DEBUG) Log.v(TAG, "Checking Stop " + i);
            RoutePoint stop = allStopsByStopNumber.valueAt(i);

            // With onlyNotifyOfFirstInside, stops the stop itself reports as visited are left out
            // of the search.
            if (onlyNotifyOfFirstInside && stop.isVisited()) continue;

            if (!isConflictFree(stop)) {
                if (DEBUG) Log.v(TAG, "Failed on conflicts " + i);
            } else {
                RCLocation rcLocation = new RCLocation(stop, location);

                // The first stop, in key order, whose radius contains the fix is returned as is,
                // before any intermediate point is checked.
                if (rcLocation.distance <= stop.radius) {
                    if (DEBUG) Log.v(TAG, "Is Inside " + i);
                    return rcLocation;
                } else if (!routeTypeAllowsPointJumpingTo(stop)) {
                    if (DEBUG) Log.v(TAG, "Cant Point Jump to " + i);
                } else if (newClosest == null) {
                    newClosest = rcLocation;
                } else if (rcLocation.distance < newClosest.distance) {
                    newClosest = rcLocation;
                    if (DEBUG) Log.v(TAG, "Closer to " + rcLocation);
                }

            }
        }

        if (newClosest == null) {
            Log.wtf(TAG, "Nearest location NOT Found! wtf?");
            return null;
        }

        if (DEBUG) Log.v(TAG, "Closest Stop " + newClosest);

        RCLocation closestStop = newClosest;
        boolean intermediatePointWasChosen = false;

        // Example: the closest stop is 3 at 80 m, and an intermediate point on the entry at index
        // 2 is 20 m away; that point wins.
        int stopNumber = ((RoutePoint) newClosest.stop).getStopNumber();
        if (stopNumber > 0) {
            RCLocation closestIntermediate = allStopsByStopNumber.valueAt(stopNumber - 1).getClosestIntermediatePoint(location);
            if (DEBUG) Log.v(TAG, "closest ipoint  " + closestIntermediate);
            if (closestIntermediate.distance < newClosest.distance) {
                newClosest = closestIntermediate;
                intermediatePointWasChosen = true;
                if (DEBUG) Log.v(TAG, "found");
            }
        }

        // The nearest thing is the unvisited next stop itself, so null is returned and the caller
        // only updates the section instead of jumping ahead.
        if (newClosest == closestStop && ((RoutePoint) closestStop.stop).equals(nextStop) && nextStop.isNotVisited()) {
            Log.v(TAG, "Closest to the next stop than to anything else, but isn't quite there yet…");
            return null;
        }

        // Otherwise the chosen stop's own line points are tried, and one closer than the stop
        // replaces it.
        if (!intermediatePointWasChosen) {
            RCLocation closestIntermediate = ((RoutePoint) newClosest.stop).getClosestIntermediatePoint(location);
            if (DEBUG) Log.v(TAG, "closest ipoint  2 " + closestIntermediate);
            if (closestIntermediate.distance < newClosest.distance) newClosest = closestIntermediate;
        }

        Log.v(TAG, "----> " + newClosest);

        return newClosest;
    }

    public boolean isConflictFree(RoutePoint s) {
        int stopNumber = s.getStopNumber();

        // Cached per stop number, so the number must be below the number of stops.
        Boolean cached = conflictCache[stopNumber];
        if (cached != null) return cached;

        if (!routeTypeAllowsEnteringStop(s)) {
            conflictCache[stopNumber] = false;
            return false;
        }

        // Any conflict point still NOT_VISITED blocks the stop; e.g. stop 5 listing stop 4 stays
        // blocked until stop 4 is entered.
        ArrayList<RoutePoint> pointsInConflict = s.getConflicts();

        if (pointsInConflict != null && pointsInConflict.size() != 0) {
            for (RoutePoint p : pointsInConflict) {
                if (p != null && hasNotVisitedPoint(p)) {
                    conflictCache[stopNumber] = false;
                    return false;
                }
            }
        }

        conflictCache[stopNumber] = true;
        return true;
    }

    private void clearConflictCache() {
        conflictCache = new Boolean[allStopsByStopNumber.size()];
    }

    private boolean hasNotVisitedPoint(RoutePoint p) {
        return getStatus(p).equals(PointStatus.NOT_VISITED);
    }

    public boolean hasVisited(RoutePoint p) {
        // INSIDE counts as visited here.
        return !getStatus(p).equals(PointStatus.NOT_VISITED);
    }

    @SuppressWarnings("UnusedParameters")
    private void logDependencies(RoutePoint p, boolean valid) {
    }

    @Override
    public void onLocationChanged(Location location) {
        // Every fix from the location provider goes through calculateChanges.
        calculateChanges(location);
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

}
