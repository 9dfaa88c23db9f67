/*
 * ORMLite entity for a point on a route, stored in route_points. It adds a position within the
 * route, stop numbering, conflicts, accessible points, a map line segment, activities and nearby
 * POIs. Several values are kept as JSON strings in columns and decoded on demand, mostly into
 * cached fields. Navigation between stops goes through the owning route: the next stop is found by
 * stopNumber + 1, the intermediate points by order, and the line via getSubLine. Visit status is
 * read from the RoutePositioning singleton, which yields null when that singleton is absent.
 */
package pt.beware.RouteCore;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ListUtils;
import com.renleren.common.utils.Log;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;

@DatabaseTable(tableName = RoutePoint.TABLE_NAME)
public class RoutePoint extends Point implements Comparable<RoutePoint> {
    public static final String TABLE_NAME = "route_points";

    private static final String TAG = CodeUtils.getTag(RoutePoint.class);
    static final String COLUMN_NAME_PARENT_STOP = "parent_stop";

    @DatabaseField
    String conflict_method;

    /**
     * JSON array of conflicting point ids, e.g. "[12,0,15]". getConflicts decodes it, and
     * performAfterJSONSerialization fills it from the conflicts list.
     */
    @DatabaseField(columnName = "conflicts")
    private String conflictsStr;
    @DatabaseField
    private String accessiblePoints;

    /**
     * Before listing activities, the collection is refreshed from the database; if that fails, the
     * error is logged and the current contents are still printed.
     */
    public String toString(boolean details) {
        String s = this.toString();
        if (details) {
            s += "\n - Descr: " + code_description;
            s += "\n - Summary: " + code_summary;
            s += "\n - @: " + lat + "," + lng;
            s += "\n - Multimedia: " + getMultimedia();
            s += "\n - Conflitcs: " + getConflicts();
            s += "\n - Conf.Meth: " + conflict_method;
            s += "\n - AccPoints: " + getAccessiblePoints();

            try {
                activities.refreshCollection();
            } catch (SQLException e) {
                Log.e(TAG, "Exception", e);
            }

            s += "\n - Activities: ";
            for (RouteActivity ra : activities) {
                s += "\n      " + ra.toString();
            }

            s += "\n - #mapPoints: " + getLine().size();
            s += "\n";
        }
        return s;
    }

    @Override
    public String toString() {
        return "{P " + id + " (" + route.getName() + ":" + order + ") " + getName() + " (" + point_type + ")}";
    }

    /**
     * Decoded on the first call and cached in conflictsObj, so later changes to conflictsStr are
     * not seen. A null or empty string gives an empty list. For "[12,0,15]", points 12 and 15 are
     * looked up within this point's route.
     */
    public ArrayList<RoutePoint> getConflicts() {
        if (conflictsObj == null) {
            conflictsObj = new ArrayList<>();

            if (conflictsStr != null && !conflictsStr.isEmpty()) {
                Gson gson = new Gson();

                Type listType = new TypeToken<ArrayList<Integer>>() {
                }.getType();
                ArrayList<Integer> conflicts = gson.fromJson(conflictsStr, listType);

                for (Integer conflict : conflicts) {
                    // an id of 0 means no conflicting point
                    if (conflict != 0) {
                        RoutePoint routePoint = route.getPointById(conflict);
                        conflictsObj.add(routePoint);
                    }
                }
            }
        }

        return conflictsObj;
    }

    /**
     * Not cached, so each call parses again. A null column makes Gson return null, which gives an
     * empty list. Ids are resolved through RouteCore across all routes, not only within this
     * point's route.
     */
    public List<RoutePoint> getAccessiblePoints() {
        Gson gson = new Gson();

        Type listType = new TypeToken<List<Integer>>() {
        }.getType();
        List<Integer> pointIds = gson.fromJson(accessiblePoints, listType);

        List<RoutePoint> points;

        if (pointIds == null) {
            points = new ArrayList<>(0);
        } else {
            points = new ArrayList<>(pointIds.size());
            for (int pointId : pointIds) {
                points.add(RouteCore.getRoutePointById(pointId));
            }
        }

        return points;
    }


    /**
     * Case-insensitive, so "STOP" and "Stop" also count.
     */
    public boolean isStop() {
        return "stop".equalsIgnoreCase(point_type);
    }


    public int getOrder() {
        return order;
    }



    public boolean isLast() {
        return isLast;
    }

    public int getStopNumber() {
        return stopNumber;
    }


    public RoutePoint getParentStop() {
        return parent_stop;
    }

    public int getMaxTimeToNext() {
        return max_time_to_next;
    }

    public String getConflictMethod() {
        return conflict_method;
    }

    /**
     * Position within the route; compareTo, getNonStops and getNextStop's ordering depend on it.
     */
    @DatabaseField
    int order;
    @DatabaseField
    boolean hidden;
    @ForeignCollectionField
    ForeignCollection<AccessiblePoint> canBeStartedFrom;
    @ForeignCollectionField
    ForeignCollection<AccessiblePoint> canStartRoute;

    private List<RCLocation> line;
    @DatabaseField
    String mapPoints;
    @DatabaseField
    int max_time_to_next;

    @DatabaseField
    int stopNumber;
    /**
     * Stored as the parent's id in the parent_stop column.
     */
    @DatabaseField(foreign = true, columnName = COLUMN_NAME_PARENT_STOP)
    RoutePoint parent_stop;

    @ForeignCollectionField(eager = true, orderColumnName = "order")
    ForeignCollection<RouteActivity> activities;
    @ForeignCollectionField
    ForeignCollection<Point> closestPois;

    ArrayList<RoutePoint> conflictsObj;
    ArrayList<Integer> conflicts;
    static final short startingStopNumber = 0;
    boolean isLast;

    RoutePoint nextStop;

    private static final boolean DEBUG_CONFLICTS = true;
    private boolean _hasRefreshedActivities;

    RoutePoint() {
        super();
    }

    @Nullable
    public RoutePoint getNextStop() {
        if (nextStop == null) {
            nextStop = route.getStop(stopNumber + 1);
        }
        return nextStop;
    }

    /**
     * Stores the index range of the route's line as JSON; e.g. setLine(4, 9) stores "[4,9]", which
     * getLine later passes to route.getSubLine.
     */
    void setLine(int lineStart, int lineEnd) {
        mapPoints = new JSONArray().put(lineStart).put(lineEnd).toString();
    }

    @Override
    public RCLocation getLocation() {
        if (location == null) {
            location = new RCLocation(lat, lng, this);
        }
        return location;
    }

    /**
     * junit's Assert throws AssertionFailedError if the point has no route. In radius mode, the
     * POIs are computed through StopPoint rather than taken from the stored collection.
     */
    public Collection<Point> getClosestPois() {
        Assert.assertNotNull("Point is not associated with a route.", route);
        return route.isPoisByRadius() ? StopPoint.getPointsForStop(this) : closestPois;
    }

    public ArrayList<Point> getClosestPoisOfType(String type) {
        ArrayList<Point> found = new ArrayList<>();
        for (Point poi : getClosestPois()) if (poi.isOfType(type)) found.add(poi);
        return found;
    }

    public ArrayList<Point> getClosestPoisOfType(PointType poiType) {
        ArrayList<Point> found = new ArrayList<>();
        for (Point poi : getClosestPois()) if (poi.getType() == poiType) found.add(poi);
        return found;
    }

    @NonNull
    public ArrayList<Point> getClosestPoisOfType(EnumSet<PointType> poiTypesToDisplay) {
        ArrayList<Point> found = new ArrayList<>();
        for (Point poi : getClosestPois()) if (poiTypesToDisplay.contains(poi.getType())) found.add(poi);
        return found;
    }

    /**
     * An empty varargs call matches nothing and returns an empty list.
     */
    @NonNull
    public ArrayList<Point> getClosestPoisOfType(PointType... poiTypesToDisplay) {
        List<PointType> pois = Arrays.asList(poiTypesToDisplay);
        ArrayList<Point> found = new ArrayList<>();
        for (Point poi : getClosestPois()) if (pois.contains(poi.getType())) found.add(poi);
        return found;
    }

    /**
     * Cached after the first success. A null mapPoints gives an empty line, and missing array
     * entries default to 0 through optInt. A JSONException is logged, leaves line null, and the
     * parse is retried on the next call.
     */
    public List<RCLocation> getLine() {
        if (line == null) {
            try {
                if (mapPoints == null) line = new ArrayList<>();
                else {
                    JSONArray jsonArray = new JSONArray(mapPoints);
                    Integer start = jsonArray.optInt(0);
                    Integer end = jsonArray.optInt(1);
                    line = new ArrayList<>(route.getSubLine(start, end));
                }
            } catch (JSONException e) {
                Log.e(TAG, "Exception", e);
            }
        }
        return line;
    }

    List<RoutePoint> nonStops;

    /**
     * Cached list of the points strictly between this stop and the next. E.g. with orders
     * 10,20,30,40, this order 10 and the next stop at 40, the result is the points at 20 and 30.
     * Without a next stop, every later point is included.
     */
    public List<RoutePoint> getNonStops() {
        if (nonStops == null) {
            SparseArray<RoutePoint> allPointsOrdered = route.getAllPointsOrdered();
            nonStops = new ArrayList<>();
            int lastIndex = allPointsOrdered.size();
            if (getNextStop() != null)
                lastIndex = allPointsOrdered.indexOfKey(getNextStop().order);
            for (int i = allPointsOrdered.indexOfKey(order) + 1; i < lastIndex; i++) {
                nonStops.add(allPointsOrdered.valueAt(i));
            }
        }
        return nonStops;
    }

    /**
     * Only stops are allowed. The result holds this stop's own activities first, then those of
     * each intermediate point in route order.
     */
    public List<RouteActivity> getActivitiesForSection() {
        if (!isStop()) throw new RuntimeException("Can't perform section stuff from a non stop point.");

        List<RouteActivity> activs = new ArrayList<>();
        activs.addAll(getActivities());
        for (RoutePoint point : getNonStops()) activs.addAll(point.getActivities());
        return activs;
    }

    /**
     * Ascending by order within the route.
     */
    @Override
    public int compareTo(@NonNull RoutePoint routePoint) {
        return order - routePoint.order;
    }

    /**
     * Uses only the point's own location: the distance to l is measured from it and the index is
     * always 0.
     */
    public RCLocation getClosestIntermediatePoint(Location l) {
        Location closest = getLocation();
        float distance = closest.distanceTo(l);
        return new RCLocation(closest, this, distance, 0);
    }

    public double calculateTraveledRatio(Location l) {
        return -1;
    }

    public RCLocation getRCLocation() {
        return new RCLocation(getLocation(), this);
    }

    public Collection<RouteActivity> getActivities() {
        return activities;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    @Nullable
    public RoutePositioning.PointStatus getStatus() {
        RoutePositioning positioning = RoutePositioning.getInstance();
        return positioning != null ? positioning.getStatus(this) : null;
    }

    public boolean isVisited() {
        return getStatus() == RoutePositioning.PointStatus.VISITED;
    }
    public boolean isInside() {
        return getStatus() == RoutePositioning.PointStatus.INSIDE;
    }

    public boolean isNotVisited() {
        return getStatus() == RoutePositioning.PointStatus.NOT_VISITED;
    }

    private double sectionDistance = -1;

    /**
     * Computed once; a negative value marks it as not yet calculated. When the line is empty, the
     * point's own location starts the list. The next stop is appended as an RCLocation built from
     * the last entry. The distance fields of all entries after the first are summed; e.g. entry
     * distances 0,40,60 give 100.
     */
    public double getSectionDistance() {
        if (sectionDistance < 0) {
            sectionDistance = 0;
            List<RCLocation> subline = new ArrayList<>(getLine());
            if (subline.isEmpty()) subline.add(getLocation());
            RoutePoint next = getNextStop();
            if (next != null) subline.add(new RCLocation(next, subline.get(subline.size() - 1)));

            for (int i = 1; i < subline.size(); i++) {
                sectionDistance += subline.get(i).distance;
            }
        }
        return sectionDistance;
    }

    /**
     * Not cached. It sums the distances of entries after the first until an entry's index exceeds
     * the given index; e.g. indexes 3,4,5 with a limit of 4 sum only the entry at index 4. Unlike
     * getSectionDistance, an empty line gets no fallback.
     */
    public double getSectionDistanceToLinePoint(int index) {
        double distance = 0;
        List<RCLocation> subline = new ArrayList<>(getLine());
        RoutePoint next = getNextStop();
        if (next != null) subline.add(next.getRCLocation());

        Log.v(TAG, "getSectionDistanceToLinePoint index:" + index + " line size:" + subline.size());

        try {
            for (int i = 1; i < subline.size(); i++) {
                RCLocation cur = subline.get(i);
                if (cur.index > index) break;
                distance += cur.distance;
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }

        return distance;
    }

    /**
     * Stop numbers are zero-based, so stopNumber 0 gives 1 when oneBasedVersion is true.
     */
    public int getStopNumber(boolean oneBasedVersion) {
        return stopNumber + (oneBasedVersion ? 1 : 0);
    }

    public void setOrder(int newOrder) {
        order = newOrder;
    }

    @Override
    public void performAfterJSONSerialization() {
        super.performAfterJSONSerialization();
        // The id list is written to the conflicts column only when present, so a null list leaves
        // the column unchanged.
        if (conflicts != null) conflictsStr = new Gson().toJson(conflicts);
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses only the id, as Point's hashCode does.
        return o != null && o instanceof RoutePoint && id.equals(((RoutePoint) o).id);
    }

    /**
     * Returns the closest discount points, keeping only the nearest one for each original id.
     *
     * @return List
     */

    public ArrayList<Point> getClosestDiscounts() {
        // Keeps one discount per original id, the one nearest to this point; e.g. two stores
        // sharing an id at 50 m and 20 m leave only the 20 m one.
        ArrayList<Point> closestDiscounts = getClosestPoisOfType(PointType.discount);
        SparseArray<Point> map = new SparseArray<>();
        // filter out repeted stores

        for (Point p : closestDiscounts) {
            Point point = map.get(p.getOriginalId());
            if (point == null || distanceTo(point) > distanceTo(p)) {
                map.put(p.getOriginalId(), p);
            }
        }
        ArrayList<Point> discount_list = new ArrayList<>();
        ListUtils.sparseArrayToList(discount_list, map);   // To array list - remove repeated discounts

        return discount_list;
    }

}
