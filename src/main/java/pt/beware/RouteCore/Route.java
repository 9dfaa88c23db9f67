/*
 * Route is a travel route that is read from JSON with Gson, stored in a database table with
 * ORMLite, and linked to its route points, activities and POIs through foreign collections. Most
 * derived views are built on first use and then cached in fields, for example the SparseArray
 * indexes of points, the parsed line geometry, the map bounds and the multimedia file sets.
 * performAfterJSONSerialization must run after Gson fills an instance and before it is saved,
 * because it turns the JSON-only fields into the stored columns. POIs are linked to stops in three
 * ways: to every stop, to stops within poiFenceRadius, or to the nearest stop. splitLine walks the
 * merged line geometry and cuts it into one segment per stop.
 */
package pt.beware.RouteCore;

import android.graphics.Color;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;
import android.util.SparseArray;

import bolts.Task;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import org.json.JSONObject;

import pt.beware.common.BaseSync;
import pt.beware.common.Localization;

@DatabaseTable(tableName = Route.TABLE_NAME)
public class Route extends BaseSync<Route, Integer> implements Comparable<Route>, Multimedia.Contains, Localization.Connection {
    /**
     * Separates the coordinate pairs inside one line string. Within each pair, longitude and
     * latitude are separated by a single space, longitude first.
     */
    public static final String LINE_COORDINATE_LIST_SPLITTER = ",";
    public static final String COLUMN_NAME_ID = "id_route";
    public static final String TABLE_NAME = "routes";
    private static final String TAG = CodeUtils.getTag(Route.class);

    /**
     * Primary key. It drives equals, hashCode, compareTo, the route folder name and the POI query
     * used in radius mode.
     */
    @DatabaseField(columnName = COLUMN_NAME_ID, id = true) Integer id_route;
    @SerializedName("originalRouteId")
    @DatabaseField                                         Integer original_route_id;
    @DatabaseField                                         String code_name;
    @DatabaseField                                         String code_summary;
    @DatabaseField                                         String code_description;
    @Deprecated @DatabaseField                             String code_schedule;
    /**
     * Filled only by Gson and never stored. performAfterJSONSerialization turns it into colorValue
     * when it holds exactly three entries.
     */
    Map<String, Integer>                                         color;
    /**
     * Stays -1 when no usable colour map was deserialized. getColor returns it unchanged.
     */
    @DatabaseField                                         int colorValue = -1;

    /**
     * @see #getType()
     * @see #rType
     */
    @SerializedName("routeTypeCode")
    @DatabaseField                                         String type = RouteType.sequential.toString();

    @DatabaseField                                         int num_order;
    /**
     * Compared by updateToVersion, used by equals and hashCode, and part of the translation
     * connection key.
     */
    @DatabaseField                                         int version;

    /** The date in String format is used in the JSON. But it's converted to Date if used in the DB */
    private String end_date;
    /** The date in String format is used in the JSON. But it's converted to Date if used in the DB */
    private String start_date;
    /**
     * startDate and endDate are derived from the JSON strings start_date and end_date in
     * performAfterJSONSerialization. Only these Date fields are stored.
     */
    @DatabaseField                                        public Date startDate;
    @DatabaseField                                        public Date endDate;

    @SerializedName("multimedia")                          private Multimedia multimediaObj;
    /**
     * Database copy of multimediaObj as JSON text. It uses the JSON key "_m" so that the incoming
     * "multimedia" object goes to multimediaObj instead.
     */
    @SerializedName("_m")
    @DatabaseField                                         private String multimedia;
    /**
     * Absolute path last saved by setMultimediaPath. It is compared before writing, so an
     * unchanged path causes no database update.
     */
    @DatabaseField                                         private String multimediaStr;
    @SerializedName("_valid_days")
    @DatabaseField                                         private String valid_days;
    @SerializedName("valid_days")                           private ArrayList<String> valid_days_list;
    @SerializedName("seasons")                             private ArrayList<String> valid_seasons_list;
    /**
     * Stored JSON-array text of the seasons, kept in step with valid_seasons_list in the same way
     * as valid_days.
     */
    @DatabaseField                                         private String valid_seasons;
    /**
     * Read by getDistance and getDistanceInMeters, which treat zero or negative values as no
     * distance. getDistanceInMeters multiplies the value by 1000.
     */
    @DatabaseField                                         public Double distance;

    /**
     * The comma-separated line coordinates, each in the form "<code>longitude latitude</code>".
     *
     * @see #setLine(String)
     * @see #getLine()
     */
    @DatabaseField                                         private String line;

    /**
     * The base URL for multimedia files.
     *
     * @see pt.beware.RouteCore.Multimedia#createMultimediaObject(String)
     * @see pt.beware.RouteCore.Multimedia
     * @see #getBaseMultimediaUrl()
     * @see #setBaseMultimediaUrl(String)
     */
    @DatabaseField                                         private String baseMultimediaUrl;
    /**
     * Receives the JSON key "type". The route type itself comes from "routeTypeCode" into the type
     * field.
     */
    @SerializedName("type")                                String hackBoostType;

    /**
     * Cached result of getFirstGallery, stored in serialized form so that it survives reloads from
     * the database.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    @Nullable                                              private File firstGalleryCache;
    /**
     * Compared against Location.distanceTo, which returns metres. A positive value enables radius
     * mode in isPoisByRadius, as long as the core flag is also set.
     */
    public @DatabaseField                                  int poiFenceRadius;

    @ForeignCollectionField ForeignCollection<RoutePoint> route_points;
    @ForeignCollectionField ForeignCollection<RouteActivity> activities;

    /**
     * Loaded eagerly with the route. It can still be null on a fresh instance, which is why every
     * POI method calls refresh first when it finds it null.
     */
    @ForeignCollectionField(eager = true) @Nullable ForeignCollection<Point> pois;

    /**
     * Built together by indexRoutePoints, keyed by stop number, point order and point id. Because
     * SparseArray keeps keys sorted, valueAt walks each index in ascending key order.
     */
    SparseArray<RoutePoint> stopsByStopNumber;
    SparseArray<RoutePoint> orderedRoutePoints;
    SparseArray<RoutePoint> indexedRoutePoints;
    private Collection<? extends Point> nonStops;
    /**
     * Both caches are cleared only by setLine. linesObj holds one list per line, and lineObj holds
     * those lists merged.
     */
    private ArrayList<List<RCLocation>> linesObj;
    /**
     * Listeners are held weakly, so registering one here does not keep it alive.
     */
    private List<WeakReference<PointUpdateListener>> pointUpdateListeners;
    private ArrayList<RoutePoint> routePointsList;
    /**
     * A null value means the media has not been downloaded, and isMediaDownloaded tests exactly
     * that.
     */
    @DatabaseField(canBeNull = true) String mediaDownloaded = null;
    @DatabaseField                                         DownloadStatus downloadStatus = DownloadStatus.NOT_DOWNLOADED;
    private List<String> availableLanguages;
    private ArrayList<RCLocation> lineObj;
    private File multimediaPath;
    /**
     * Built once by getAllMultimediaReferences and never rebuilt afterwards.
     */
    private Set<String> files;
    private Set<String> nonExistentFiles;
    private @DatabaseField String exec_time;
    private File fullRoutePath;
    private Location lineCenter;
    private Pair<Integer, Integer> mapSpan;

    /** A cache of activities count */
    private int _activitiesCount = -1;
    /**
     * Set by splitLine when not every stop matched the line. toString prints it on a second line.
     */
    private String warning;


    /**
     * Needed by ORMLite to create instances before it fills their fields.
     */
    @SuppressWarnings("unused") // Used by ORMLite
    public Route() {
    }

    @SuppressWarnings("unused")
    public Route(JSONObject metadata, JSONObject data) {
    }

    /**
     * Builds a new list on every call by concatenating each route point's non-stop points, in the
     * iteration order of route_points.
     */
    public Collection<? extends Point> getNonStops() {
        ArrayList<RoutePoint> arrayList = new ArrayList<>();

        for (RoutePoint route_point : route_points) {
            arrayList.addAll(route_point.getNonStops());
        }

        return arrayList;
    }

    public void setNonStops(Collection<? extends Point> nonStops) {
        this.nonStops = nonStops;
    }

    /**
     * Only the activities count is reset. The point indexes, line caches, map bounds and file sets
     * keep their values.
     */
    public void clearCaches() {
        _activitiesCount = -1;
    }

    @Override
    public String getTranslationConnection() {
        // For example, id 12 at version 3 gives "Route-12-3", so each version of a route has its
        // own translation key.
        return "Route-" + id_route + "-" + version;
    }

    public enum DownloadStatus {
        /** This route has never been downloaded. */
        NOT_DOWNLOADED,
        /** The route was downloaded but its media files haven't. */
        TEXT_DOWNLOADED,
        ALL_DOWNLOADED,
        /** Route download failed. */
        DOWNLOAD_FAILED,
        DOWNLOADING;

        /**
         * Compact labels used by toString.
         */
        public String shortText() {
            switch (this) {
                case NOT_DOWNLOADED:
                    return "¬D";
                case TEXT_DOWNLOADED:
                    return "Txt";
                case ALL_DOWNLOADED:
                    return "D";
                case DOWNLOAD_FAILED:
                    return "¬DX";
                case DOWNLOADING:
                    return "D…";
            }
            // Java still requires a return after a switch over an enum with no default branch.
            // This line is reached only by a constant that has no case above.
            return "¿D?";
        }
    }

    /**
     * The way the route works.
     */
    public enum RouteType {
        sequential,
        invisible_sequence,
        no_sequence,
        sequential_indoor,
        no_sequence_indoor;

        public String toShortString() {
            //noinspection ConstantConditions
            switch (this) {
                case sequential:
                    return "seq";
                case invisible_sequence:
                    return "inv. seq";
                case no_sequence:
                    return "no seq";
                case sequential_indoor:
                    return "seq indoor";
                case no_sequence_indoor:
                    return "no seq indoor";
            }
            return "wtf??";
        }

    }

    /**
     * Reindexes when the index is missing or no stop was found. A route without stops therefore
     * rebuilds its indexes on every call.
     */
    public RoutePoint getPointById(int id) {

        if (indexedRoutePoints == null || stopsByStopNumber.size() == 0)
            indexRoutePoints();
        // all points indexed by their point id
        return indexedRoutePoints.get(id);
    }

    public RoutePoint getPointByPosition(int position) {

        if (orderedRoutePoints == null)
            indexRoutePoints();
        // all points ordered by their point order
        return orderedRoutePoints.get(position);
    }

    /**
     * Fills all three indexes in one pass over route_points, first loading the collection with
     * refresh if needed.
     */
    private void indexRoutePoints() {

        if (route_points == null) {
            refresh();
            if (route_points == null) {
                Log.wtf(TAG, "There are no stops?");
                return;
            }
        }

        indexedRoutePoints = new SparseArray<>(route_points.size());
        orderedRoutePoints = new SparseArray<>(route_points.size());
        stopsByStopNumber = new SparseArray<>();

        for (RoutePoint point : route_points) {
            // SparseArray.put replaces an existing key. If two points share an order, id or stop
            // number, only the one iterated last remains.
            orderedRoutePoints.put(point.order, point);
            indexedRoutePoints.put(point.id, point);
            if (point.isStop())
                stopsByStopNumber.put(point.getStopNumber(), point);
        }

        if (stopsByStopNumber.size() == 0) {
            Log.wtf(TAG, "There are no stops?");
        } else {
            // Mark the last stop so it can be treated differently
            stopsByStopNumber.valueAt(stopsByStopNumber.size() - 1).isLast = true;
        }
    }

    /**
     * Returns matching points in ascending order value, since it walks orderedRoutePoints by
     * position.
     */
    @NonNull
    public List<RoutePoint> getRoutePointsOfType(final String type) {
        List<RoutePoint> rps = new ArrayList<>();
        if (orderedRoutePoints == null) indexRoutePoints();
        for (int i = 0; i < orderedRoutePoints.size(); i++) {
            RoutePoint p = orderedRoutePoints.valueAt(i);
            if (p.isOfType(type)) rps.add(p);
        }
        return rps;
    }

    /**
     * Called by addAPoi with the point just added.
     */
    public interface PointUpdateListener {
        void poiAdded(Point point);
    }

    /**
     * Add a POI directly to all stops.
     *
     * @param point the point to add.
     *
     * @see #addPoi(Point)
     * @see #addPoi(Point, int)
     */
    public void addPoiToAllStops(final Point point) {
        if (point == null) return;
        if (pois == null) refresh();

        // Skips the block only when the route is no_sequence and the core is in ROUTELISTING mode.
        // In that case neither the stop links nor the pois entry are made.
        if (getType() != RouteType.no_sequence || RouteCore.getCore().mode != RouteCore.MODE.ROUTELISTING) {
            final SparseArray<RoutePoint> allStops = getAllStops();

            DatabaseHelper.getStopPointDao().callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (int i = 0; i < allStops.size(); i++) {
                        StopPoint.set(allStops.valueAt(i), point);
                    }
                    return null;
                }
            });

            pois.add(point);
        }
    }

    /**
     * Add POI to all stops that are closer than {@link #poiFenceRadius}
     *
     * @param point the point to add
     *
     * @see #addPoiToAllStops(Point)
     * @see #addPoiToAllStopsInsideRadius(Point)
     * @see #poiFenceRadius
     */
    public void addPoiToAllStopsInsideRadius(final Point point) {
        if (point == null) return;
        if (pois == null) refresh();

        if (getType() != RouteType.no_sequence || RouteCore.getCore().mode != RouteCore.MODE.ROUTELISTING) {

            final SparseArray<RoutePoint> allStops = getAllStops();

            DatabaseHelper.getStopPointDao().callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (int i = 0; i < allStops.size(); i++) {
                        RoutePoint routePoint = allStops.valueAt(i);

                        float d = routePoint.getLocation().distanceTo(point.getLocation());
                        // The comparison is strict. With a radius of 100, a stop 99.5 m away is
                        // linked, but one exactly 100 m away is not.
                        if (d < poiFenceRadius) {
                            StopPoint.set(routePoint, point);
                        }
                    }
                    return null;
                }
            });

            pois.add(point);
        }
    }

    /**
     * Finds the nearest stop by straight-line distance and stores it in closestPoint. Unlike the
     * two methods above, the point is added to pois in every mode.
     */
    public void addPoi(Point poi) {
        if (poi == null) return;
        if (pois == null) refresh();

        // On no sequence routes in route listing mode, the closest stop isn't assigned
        if (getType() != RouteType.no_sequence || RouteCore.getCore().mode != RouteCore.MODE.ROUTELISTING) {

            SparseArray<RoutePoint> allStops = getAllStops();

            float minDistance = Float.MAX_VALUE;
            for (int i = 0; i < allStops.size(); i++) {
                float d = allStops.valueAt(i).getLocation().distanceTo(poi.getLocation());
                // The strict less-than keeps the first stop on a tie, which is the one with the
                // lower stop number.
                if (d < minDistance) {
                    minDistance = d;

                    poi.closestPoint = allStops.valueAt(i);
                }
            }
        }

        pois.add(poi);
    }

    /**
     * Matches closestPointId against each stop's original id, not its local id. If no stop
     * matches, it falls back to the nearest-stop search in addPoi.
     */
    public void addPoi(Point poi, int closestPointId) {
        if (poi == null) return;
        if (pois == null) refresh();

        SparseArray<RoutePoint> allStops = getAllStops();

        for (int i = 0; i < allStops.size(); i++) {

            if (allStops.valueAt(i).getOriginalId() == closestPointId) {
                poi.closestPoint = allStops.valueAt(i);
                break;
            }
        }

        if(poi.closestPoint == null){
            addPoi(poi);
            return;
        }

        pois.add(poi);
    }

    /**
     * Like the two overloads below, this goes through getPois, so in radius mode every call runs a
     * database query.
     */
    public List<Point> getPoisOfType(final Point.PointType type) {
        List<Point> pois = new ArrayList<>();
        for (Point point : getPois()) {
            if (point.getType() == type) pois.add(point);
        }
        return pois;
    }

    public List<Point> getPoisOfType(EnumSet<Point.PointType> types) {
        List<Point> pois = new ArrayList<>();
        for (Point point : getPois()) {
            if (types.contains(point.getType())) pois.add(point);
        }
        return pois;
    }

    /**
     * The break stops after the first matching type, so a point is added once even if its type is
     * listed twice.
     */
    public List<Point> getPoisOfType(Point.PointType... types) {

        List<Point> pois = new ArrayList<>();
        for (Point point : getPois()) {
            for (Point.PointType type : types) {
                if (type == point.getType()) {
                    pois.add(point);
                    break;
                }
            }
        }
        return pois;
    }

    /**
     * Add a <b>new</b> POI to the route.
     * <p/>
     * Add a POI discovered by the user in the route.
     *
     * @param point The reference to the new POI to add. Get it simply by calling:
     *              <code>
     *                  <p/>
     *                  new Point.PointBuilder() ... .build();
     *                  <p/>
     *              </code>
     */
    public void addAPoi(Point point) {
        if (pois == null) refresh();
        try {
            int c = pois.size();
            pois.add(point);
            pois.refreshCollection();
            Log.d(TAG, "Adding a poi. After a refresh, the collection changed by " + (pois.size() - c));

            if (pointUpdateListeners != null) {
                // Listeners that have been garbage-collected are skipped but stay in the list.
                for (WeakReference<PointUpdateListener> reference : pointUpdateListeners) {
                    PointUpdateListener listener = reference.get();
                    if (listener != null) listener.poiAdded(point);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
    }

    /**
     * Nothing prevents duplicates, so a listener added twice is notified twice.
     */
    public void addListener(PointUpdateListener l) {
        if (pointUpdateListeners == null) pointUpdateListeners = new ArrayList<>();
        pointUpdateListeners.add(new WeakReference<>(l));
    }

    @SuppressWarnings("unused")
    public void removeListener(PointUpdateListener l) {
        if (pointUpdateListeners != null) {
            // Listeners are stored wrapped in weak references
            Iterator<WeakReference<PointUpdateListener>> iterator = pointUpdateListeners.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().get() == l) iterator.remove();
            }
        }
    }

    /**
     * Returns the live foreign collection itself, which may be null before the route is refreshed.
     */
    public Collection<RoutePoint> getAllPoints() {
        return route_points;
    }

    public SparseArray<RoutePoint> getAllPointsOrdered() {
        if (orderedRoutePoints == null) indexRoutePoints();
        return orderedRoutePoints;
    }

    /**
     * Does not trigger indexing, so it returns null until another accessor has built the indexes.
     */
    public SparseArray<RoutePoint> getRoutePointsById() {
        return indexedRoutePoints;
    }

    /**
     * Rebuilds the indexes whenever the stop index is missing or empty.
     */
    public SparseArray<RoutePoint> getAllStops() {
        if (stopsByStopNumber == null || stopsByStopNumber.size() == 0) indexRoutePoints();
        return stopsByStopNumber;
    }

    public int getStopCount() {
        return getAllStops().size();
    }

    /**
     * Indexes only when the stop index is missing. It returns null for a stop number that does not
     * exist.
     */
    public @Nullable RoutePoint getStop(int number) {
        if (stopsByStopNumber == null) indexRoutePoints();
        return stopsByStopNumber.get(number);
    }

    /**
     * Copies only the version, the three text codes and the two calendar lists from route.
     * performAfterJSONSerialization then rebuilds the stored text forms of those lists.
     */
    private void updateMetadata(Route route) {
        Log.d(TAG, "updating " + id_route);

        version = route.version;
        code_name = route.code_name;
        code_description = route.code_description;
        code_summary = route.code_summary;
        valid_seasons_list = route.valid_seasons_list;
        valid_days_list = route.valid_days_list;

        performAfterJSONSerialization();
    }

    @Override
    public String toString() {
        // Prints "-" for the points count when route_points is null, and "—" for the activities
        // count when either collection is null.
        return String.format(
                "%s • #%d/%d v%d  %s %s • Pnts:%s Acts:%s %s",
                Localization.anyTranslation(code_name),
                original_route_id, id_route, version,
                getType().toShortString(), downloadStatus != null ? downloadStatus.shortText() : "?",
                route_points != null ? route_points.size() : "-",
                (route_points == null || activities == null) ? "—" : activities.size(),
                warning != null ? "\n" + warning : ""
        );
    }

    /**
     * Returns 0 in ROUTELISTING mode without touching the cache. Otherwise it sums the activities
     * of every route point and keeps the total until clearCaches.
     */
    public int getActivitiesCount() {
        if (RouteCore.getCore().mode == RouteCore.MODE.ROUTELISTING) {
            return 0;
        }
        if (_activitiesCount != -1) return _activitiesCount;
        _activitiesCount = 0;
        SparseArray<RoutePoint> routePoints = getAllPointsOrdered();
        for (int i = 0; i < routePoints.size(); i++) {
            RoutePoint r = routePoints.valueAt(i);
            _activitiesCount += r.getActivities().size();
        }
        return _activitiesCount;
    }

    /**
     * Integer.parseInt throws NumberFormatException on text that is not a number. The search
     * returns the first activity whose original id matches.
     */
    public @Nullable RouteActivity getActivityOriginalId(String id_str) {
        final int id = Integer.parseInt(id_str);

        for (RouteActivity activity : activities)
            if (activity.getOriginalId() == id)
                return activity;

        return null;
    }

    @Override
    public Integer getId() {
        return id_route;
    }

    public Integer getOriginalId() {
        return original_route_id;
    }

    public String getCodeName() {
        return code_name;
    }

    public String getCodeSummary() {
        return code_summary;
    }

    public String getCodeDescription() {
        return code_description;
    }

    public DownloadStatus getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(DownloadStatus downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public void setDownloadStatusAndUpdate(DownloadStatus downloadStatus) {
        this.downloadStatus = downloadStatus;
        updateAndRefresh();
    }

    /**
     * The ROUTE_POINT, point and route object caches are cleared before the write. Later lookups
     * through those DAOs then read rows from the database instead of returning cached instances.
     */
    private void updateAndRefresh() {
        RuntimeExceptionDao<Route, Integer> dao = DatabaseHelper.getRouteDao();
        // Clear caches!
        DatabaseHelper.getRoutePointDao().clearObjectCache();
        DatabaseHelper.getPointRuntimeDao().clearObjectCache();
        DatabaseHelper.getRouteDao().clearObjectCache();
        // Update route
        dao.update(this);
        dao.refresh(this);
    }

    RouteType rType;

    /**
     * The parsed value is cached in rType, so changing type after the first call has no effect
     * here.
     */
    public RouteType getType() {

        if (rType == null)
            if (type != null) {
                rType = RouteType.valueOf(type);
            } else {
                rType = RouteType.sequential;
            }

        return rType;
    }

    public enum MapOptions {
        DISPLAY_ROUTE,
        DISPLAY_ALL_POINTS,
        DISPLAY_STOPS,
        DISPLAY_ACTIVITIES,
        DISPLAY_RADIUS,
        DISPLAY_POINTS_AND_ACTIVITIES,
        DISPLAY_ONLY_NEXT,
        DISPLAY_MAP
    }

    /**
     * Returns a set of MapOptions
     *
     * @return the map options for this route's type
     */
    public EnumSet<MapOptions> mapOptions() {
        switch (getType()) {
            case sequential:
                return EnumSet.of(
                        MapOptions.DISPLAY_MAP,
                        MapOptions.DISPLAY_ROUTE,
                        MapOptions.DISPLAY_POINTS_AND_ACTIVITIES);
            case invisible_sequence:
                return EnumSet.of(MapOptions.DISPLAY_MAP);
            case no_sequence:
                return EnumSet.of(MapOptions.DISPLAY_MAP, MapOptions.DISPLAY_ACTIVITIES);
        }
        return EnumSet.noneOf(MapOptions.class);
    }

    public boolean isActive() {
        return active;
    }

    public boolean isPoisByRadius() {
        // Both the core flag and a positive fence radius are required.
        return RouteCore.CAN_ASSOCIATE_POIS_TO_STOPS_USING_RADIUS && poiFenceRadius > 0;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Parses the stored multimedia JSON text the first time and reuses that object afterwards.
     */
    @Override
    @NonNull
    public Multimedia getMultimedia() {
        if (multimediaObj == null) {
            multimediaObj = Multimedia.createMultimediaObject(multimedia);
        }
        return multimediaObj;
    }

    /**
     * Returns an already-completed task when the object is cached. Otherwise it parses on a
     * background thread and caches the result.
     */
    public @NonNull Task<Multimedia> getMultimediaTask() {
        return multimediaObj != null ? Task.forResult(multimediaObj) : Task.callInBackground(new Callable<Multimedia>() {
            @Override
            public Multimedia call() throws Exception {
                multimediaObj = Multimedia.createMultimediaObject(multimedia);
                return multimediaObj;
            }
        });
    }

    public
    @Nullable
    File getFirstGallery() {
        // A null result is not cached, so a route with no gallery file repeats the lookup on every
        // call.
        if (firstGalleryCache == null) firstGalleryCache = getMultimedia().getFirstFile("gallery");
        return firstGalleryCache;
    }

    public @Nullable String getFirstGalleryString() {
        File gallery = getFirstGallery();
        return gallery != null ? gallery.getName() : null;
    }

    public Set<String> getAllMultimediaReferences() {
        return getAllMultimediaReferences(null);
    }

    /**
     * The set is built on the first call only. Later calls return that same set, whatever filter
     * they pass. It combines the route's own references with the multimedia files for the current
     * language.
     */
    public Set<String> getAllMultimediaReferences(@Nullable Pattern extensionFilter) {
        if (files == null) {
            files = Multimedia.GetAllFiles(extensionFilter, this, getAllPoints(), getPois(), activities);
            files.addAll(RouteCore.getAllMultimediaFilesForCurrentLang(extensionFilter));
        }
        return files;
    }

    /**
     * Get all non-downloaded mutimedia references
     * <p/>
     * The "nonExistentFiles" cache will only be filled by this method if
     * {@link #downloadStatus} isn't {@link Route.DownloadStatus#ALL_DOWNLOADED}.
     */
    public Set<String> getAllNonExistentMultimediaReferences(Pattern extensionFilter) {
        // Keeps its own cache, apart from getAllMultimediaReferences. Language files are added
        // here only when they are missing on disk.
        if (downloadStatus != DownloadStatus.ALL_DOWNLOADED) {
            if (nonExistentFiles == null) {
                nonExistentFiles = Multimedia.GetAllNonExistentFiles(extensionFilter, this, getAllPoints(), getPois(), activities);

                List<String> currentLanguagesInRoute = RouteCore.getAllMultimediaFilesForCurrentLang(extensionFilter);
                if (currentLanguagesInRoute != null) for (String s : currentLanguagesInRoute) {
                    // A language file counts as missing only when its full path does not exist on
                    // disk.
                    if (!Utils.getFullPath(s).exists()) nonExistentFiles.add(s);
                }

                // The status change is made in memory only. Nothing here saves it to the database.
                if (nonExistentFiles.isEmpty()) downloadStatus = DownloadStatus.ALL_DOWNLOADED;
            }
        } else if (nonExistentFiles == null) {
            nonExistentFiles = new HashSet<>();
        }
        return nonExistentFiles;
    }

    public int getOrder() {
        return num_order;
    }

    /**
     * Get the list of route points.
     * <p/>
     * Local cache is populated if this is the first time this method gets called.
     *
     * @return The list of route points of this route.
     */
    public List<RoutePoint> getRoutePoints() {
        if (routePointsList == null) {
            routePointsList = new ArrayList<>(route_points);
            Collections.sort(routePointsList);
        }
        return routePointsList;
    }

    public Collection<Point> getPois() {
        if (isPoisByRadius()) {
            // In radius mode, POIs are fetched by route id with a fresh query on every call,
            // instead of using the foreign collection.
            return DatabaseHelper.getPointRuntimeDao().queryForEq(Route.COLUMN_NAME_ID, id_route);
        }

        if (pois == null) refresh();
        return pois;
    }

    /**
     * Wraps any checked exception from the base refresh in a RuntimeException, so callers do not
     * need to declare it.
     */
    @Override
    public int refresh() {
        try {
            return super.refresh();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public List<Point> getPoisCloserThan(Location myLoc, int meters) {
        List<Point> near = new ArrayList<>();
        for (Point poi : getPois()) {
            // The distance test is inclusive, so a POI exactly meters away is included.
            if (poi.distanceTo(myLoc) <= meters) near.add(poi);
        }
        return near;
    }

    public boolean isDownloaded() {
        return downloadStatus == DownloadStatus.TEXT_DOWNLOADED || downloadStatus == DownloadStatus.ALL_DOWNLOADED;
    }

    public boolean isMediaDownloaded() {
        return mediaDownloaded != null;
    }

    public String getMediaDownloaded() {
        return mediaDownloaded;
    }

    public void setMediaDownloaded(String b) {
        this.mediaDownloaded = b;
    }

    // -------------------------------------------
    // Calendar

    public ArrayList<String> getValidDays() {

        if (valid_days_list == null) {
            if (valid_days == null || "[\"\"]".equals(valid_days))
                valid_days_list = new ArrayList<>();
            else try {
                valid_days_list = new Gson().fromJson(valid_days, new TypeToken<ArrayList<String>>() {
                }.getType());
            } catch (JsonSyntaxException e) {
                // On bad JSON, valid_days is cleared and the list stays null, so this call returns
                // null. The next call then sees a null valid_days and returns an empty list.
                Log.e(TAG, "" + e.getMessage(), e);
                valid_days = null;
            }
        }
        return valid_days_list;

    }

    /**
     * Same as getValidDays, except that a JsonSyntaxException here is not caught and reaches the
     * caller.
     */
    public ArrayList<String> getValidSeasons() {

        if (valid_seasons_list == null) {
            if (valid_seasons == null || "[\"\"]".equals(valid_seasons))
                valid_seasons_list = new ArrayList<>();
            else
                valid_seasons_list = new Gson().fromJson(valid_seasons, new TypeToken<ArrayList<String>>() {
                }.getType());
        }
        return valid_seasons_list;

    }

    // -------------------------------------------
    // Line parsing

    public String calendarToString() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        return new StringBuilder().append(code_name)
                .append(" S:").append(getValidSeasons())
                .append(" D:").append(getValidDays())
                .append(startDate != null ? " [" + df.format(startDate) + " > " + df.format(endDate) + "]" : "")
                .toString();
    }

    /**
     * lineCenter and mapSpan are not reset here, so map bounds computed earlier stay as they were.
     */
    public void setLine(String line) {
        this.line = line;
        // Drops both line caches so getLines and getLine rebuild them.
        linesObj = null;
        lineObj = null;
    }


    /**
     * Get all information about route lines.
     * <p/>
     * If the route has only one line, it will be in a list of just one line.
     *
     * @return A group of lines. Each line needs to be treated separately. Use {@link #getLine()} to get all locations as one continuous line.
     */
    public ArrayList<List<RCLocation>> getLines() {

        if (linesObj == null) {
            linesObj = new ArrayList<>();
            // An empty result is cached too, until a line is set through setLine.
            if (line == null || line.isEmpty()) {
                Log.w(TAG, toString() + "It seems that there is no line. One will be made for you.");
                return linesObj;
            }

            if (this.line.startsWith("[")) {
                Type type = new TypeToken<List<String>>() {
                }.getType();
                List<String> lines = new Gson().fromJson(this.line, type);
                for (String line : lines) {
                    ArrayList<RCLocation> locations = convertSingleLine(line);
                    if (locations != null) linesObj.add(locations);
                }
            } else {
                ArrayList<RCLocation> locations = convertSingleLine(this.line);
                if (locations != null) linesObj.add(locations);
            }
        }

        return linesObj;
    }

    /**
     * Get all information about route lines.
     * <p/>
     * If the route has multiple lines, they will be merged.
     *
     * @return The one line.
     *
     * @see #getLines()
     */
    public ArrayList<RCLocation> getLine() {

        if (lineObj == null) {
            lineObj = new ArrayList<>();

            for (List<RCLocation> l : getLines()) {
                lineObj.addAll(l);
            }
        }

        return lineObj;
    }

    /**
     * For example, "-9.1 38.7,-9.2 38.8" gives two locations, the first at latitude 38.7 and
     * longitude -9.1, each chained to the one before it. A pair with no space, or with a space
     * right after the comma, leaves an empty or missing token, and parsing it throws.
     */
    @Nullable
    private ArrayList<RCLocation> convertSingleLine(String _line) {
        ArrayList<RCLocation> locations;

        if (_line.isEmpty()) {
            return null;
        } else {
            locations = new ArrayList<>();

            String[] to_array = _line.split(Route.LINE_COORDINATE_LIST_SPLITTER);
            // String.split drops trailing empty strings, so only a string made of commas alone,
            // such as ",,", produces an empty array.
            if (to_array.length == 0) {
                Log.w(TAG, toString() + "Can't split the line.");
                return null;
            }

            RCLocation last = null;
            for (int i = 0; i < to_array.length; i++) {

                String c = to_array[i];

                {
                    String[] coordinates = c.split(" ");
                    double lat = Double.parseDouble(coordinates[1]);
                    double lng = Double.parseDouble(coordinates[0]);

                    // Skip coordinates that aren't numbers
                    if (Double.isNaN(lat) || Double.isNaN(lng)) continue;

                    // i is the position in the split array, so a pair skipped as NaN leaves a gap
                    // in the indexes.
                    last = new RCLocation(lat, lng, last, i);
                    locations.add(last);

                }
            }

        }

        return locations;
    }

    /**
     * Walks the merged line, looking for each stop in ascending stop number. With three stops on a
     * line of 100 points: stop 1 breaks at 7, stop 2 at 40, which gives stop 1 the range 0–40;
     * stop 3 breaks at 90, which gives stop 2 40–90 and stop 3 90–99. All stops are then saved if
     * a DAO is given.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void splitLine(RuntimeExceptionDao<RoutePoint, Integer> runtimeExceptionDao) {

        RoutePoint mRoutePoint;
        RCLocation best;
        int next = 0;
        int lineStart = 0;

        ArrayList<RCLocation> line = getLine();

        SparseArray<RoutePoint> allStops = getAllStops();

        if (allStops.size() == 0) return;

        mRoutePoint = allStops.valueAt(0);
        RoutePoint lastStop = null;
        for (int i = 0; i < line.size(); i++) {
            RCLocation c = line.get(i);

            if (mRoutePoint.isInside(c)) {
                best = new RCLocation(mRoutePoint, c, i);

                // try to find a better point to break the line
                for (int k = i + 1; k < (i + 10) && k < line.size(); k++) {
                    RCLocation c2 = new RCLocation(mRoutePoint, line.get(k), k);
                    if (c2.distance > mRoutePoint.radius)
                        break;
                    if (c2.distance < best.distance)
                        best = c2;
                }

                // The for loop's increment then moves one past the break point, so the search for
                // the next stop starts after it. Neighbouring segments share the break index.
                i = best.index;

                if (next > 0) {
                    lastStop.setLine(lineStart, i);
                    lineStart = i;
                }
                next++;


                if (next == allStops.size()) {

                    mRoutePoint.setLine(lineStart, line.size() - 1);
                    if (runtimeExceptionDao != null)
                        for (int j = 0; j < allStops.size(); j++)
                            runtimeExceptionDao.update(allStops.valueAt(j));
                    return;
                }

                lastStop = mRoutePoint;
                mRoutePoint = allStops.valueAt(next);

            }
        }

        for (int i = 0; i < allStops.size(); i++) {
            RoutePoint s = allStops.valueAt(i);

            Log.v(TAG, s.toString() + " " + s.getLine().size());
        }

        // When the line ends before every stop is matched, the segments assigned so far are still
        // saved, and the warning names the first unmatched stop.
        if (runtimeExceptionDao != null)
            for (int j = 0; j < allStops.size(); j++)
                runtimeExceptionDao.update(allStops.valueAt(j));

        Log.e(TAG, "NOT ALL MAP POINTS HAVE BEEN ASSIGNED TO STOPS! COULD NOT MATCH STOP " + mRoutePoint);
        warning = "Line Problem @ Point " + mRoutePoint.getStopNumber(true);
    }

    /**
     * Computed once from getLine and then reused, together with mapSpan.
     */
    public Location getCenter() {
        if (lineCenter == null) {
            computeMapBounds();
        }
        return lineCenter;
    }

    public Pair<Integer, Integer> getMapSpan() {
        if (mapSpan == null) {
            computeMapBounds();
        }
        return mapSpan;
    }

    /**
     * The bounds start at the int extremes, so the first location replaces all four. The span is
     * in millionths of a degree and truncated. For latitudes 38.70 to 38.72, the centre is 38.71
     * and the span is about 20000.
     */
    protected void computeMapBounds() {
        double minLat = Integer.MAX_VALUE;
        double minLon = Integer.MAX_VALUE;
        double maxLat = Integer.MIN_VALUE;
        double maxLon = Integer.MIN_VALUE;

        for (RCLocation c : getLine()) {

            double lat = c.getLatitude();
            double lon = c.getLongitude();

            maxLat = Math.max(lat, maxLat);
            minLat = Math.min(lat, minLat);
            maxLon = Math.max(lon, maxLon);
            minLon = Math.min(lon, minLon);
        }

        lineCenter = new Location("");
        lineCenter.setLatitude((maxLat + minLat) / 2);
        lineCenter.setLongitude((maxLon + minLon) / 2);

        int latSpan = (int) ((maxLat - minLat) * 1E6);
        int lonSpan = (int) ((maxLon - minLon) * 1E6);
        mapSpan = new Pair<>(latSpan, lonSpan);
    }

    @Override
    public int compareTo(@NonNull Route another) {
        // Sorts routes by ascending id_route.
        return id_route - another.id_route;
    }

    public RoutePoint getFirstStop() {
        // Returns the stop with the lowest stop number, because the SparseArray is sorted by key.
        return getAllStops().valueAt(0);
    }

    /**
     * Get the translated name of this route
     *
     * @return A String of the translated name of this route.
     *
     * @see #code_name
     */
    public String getName() {
        // A route without a name code shows as, for example, "R:12".
        if (code_name == null) return "R:" + id_route;
        return Localization.t(code_name);
    }

    public String getSummary() {
        return Localization.t(code_summary);
    }

    public String getDescription() {
        return Localization.t(code_description);
    }

    @SuppressWarnings("DeprecatedIsStillUsed")
    @Deprecated
    public String getSchedule() {
        return Localization.t(code_schedule);
    }

    /**
     * Returns languages translations are available for (if existant)
     *
     * @return List of language codes
     *
     * @see #code_name
     */
    public List<String> getAvailableLanguages() {

        if (availableLanguages == null) {
            // Languages are looked up from the translations of code_name and cached on the first
            // call.
            availableLanguages = Localization.languagesForKey(code_name);
        }
        return availableLanguages;

    }

    private File getFullRoutePath() {
        // For example, id 7 resolves to "route_7/" under the app's external files directory.
        // getRouteFolderName gives the same name without the slash.
        if (fullRoutePath == null)
            fullRoutePath = new File(RouteCore.getInstance().context.getExternalFilesDir(null), getRoutePath());
        return fullRoutePath;
    }

    private String getRoutePath() {
        return "route_" + id_route + "/";
    }

    /**
     * Two Route objects are only equal if their ids and versions are equal.
     *
     * @param o the other route
     *
     * @return true if the routes are the same, false if they are different
     */
    @Override
    public boolean equals(Object o) {
        //noinspection SimplifiableIfStatement
        if (!(o instanceof Route)) return false;
        // hashCode combines the same two fields, which keeps it consistent with this method.
        return id_route.equals(((Route) o).id_route) && version == ((Route) o).version;

    }

    @Override
    public int hashCode() {
        return CodeUtils.hashCode(2, id_route, version);
    }

    /**
     * Update this route with the given route's information.
     * <p/>
     * If the given route has a different id or isn't newer than this one, nothing happens. Otherwise, this route's
     * metadata gets overwritten and saved.
     *
     * @param newRoute the route to update this one to.
     */
    public void updateToVersion(Route newRoute) {

        if (!newRoute.id_route.equals(this.id_route)) {
            Log.e(TAG, "Can't update route. Different ID's: " + this.id_route + " vs " + newRoute.id_route);
            return;
        }

        if (newRoute.version <= this.version) {
            Log.i(TAG, toString() + " unchanged");
            return;
        }

        // The order matters: fields are copied first, then written with update, then reloaded with
        // refresh, so the foreign collections reflect the stored row.
        updateMetadata(newRoute);
        update();
        refresh();
    }

    /**
     * Must run after Gson fills an instance and before it is saved. It derives the stored dates,
     * the calendar list text, the multimedia JSON text, the first gallery cache and colorValue.
     */
    public void performAfterJSONSerialization() {

        // end_date is converted only when start_date is present. A parse failure is logged, and it
        // can leave startDate set while endDate is not.
        if (start_date != null) {
            try {
                startDate = CalendarManager.convertDate(start_date);

                endDate = CalendarManager.convertDate(end_date);
            } catch (ParseException e) {
                Log.e(TAG, "Exception", e);
            }
        }
        if (valid_seasons_list != null) {
            valid_seasons = new Gson().toJson(valid_seasons_list);
        }
        if (valid_days_list != null) {
            valid_days = new Gson().toJson(valid_days_list);
        }
        multimedia = getMultimedia().toJson();
        getFirstGallery();

        // Each channel should be in the 0–255 range. For example, red 255, green 0 and blue 0 give
        // opaque red.
        if (color != null && color.size() == 3)
            colorValue = Color.rgb(color.get("red"), color.get("green"), color.get("blue"));

    }

    public List<RCLocation> getSubLine(Integer start, Integer end) {
        // subList excludes its end index, so one is added to make end inclusive, as splitLine's
        // segments are. Example: (40, 90) gives the 51 points from 40 to 90. The result is a view
        // over the cached merged line.
        return getLine().subList(start, end == getLine().size() ? end : end + 1);
    }

    public void setMultimediaPath(File path) {
        this.multimediaPath = path;

        // Writes to the database only when the absolute path differs from the stored one.
        if (!path.getAbsolutePath().equals(multimediaStr)) {
            multimediaStr = path.getAbsolutePath();
            update();
        }
    }

    public String getBaseMultimediaUrl() {
        return baseMultimediaUrl;
    }

    public void setBaseMultimediaUrl(String baseMultimediaUrl) {
        this.baseMultimediaUrl = baseMultimediaUrl;
    }

    /**
     * @return The name of this route's folder.
     */
    @SuppressWarnings("UnusedDeclaration")
    public String getRouteFolderName() {
        return "route_" + this.id_route;
    }

    /**
     * The group of activities in this route
     *
     * @return The list of {@link pt.beware.RouteCore.RouteActivity}s in this route.
     *
     * @see #activities
     */
    public ForeignCollection<RouteActivity> getActivities() {
        return activities;
    }

    public int getColor() {
        return colorValue;
    }

    public String getExecTime() {
        // Shows "-" when no execution time was stored.
        return exec_time!=null ? exec_time : "-";
    }

    public @Nullable Double getDistance() {
        return distance > 0 ? distance : null;
    }
    public @Nullable Integer getDistanceInMeters() {
        // Example: a distance of 2.5 gives 2500. The cast truncates any fraction of a metre.
        return distance > 0 ? (int) (1000 * distance) : null;
    }

}
