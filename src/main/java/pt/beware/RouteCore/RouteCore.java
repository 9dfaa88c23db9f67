/*
 * Keeps one RouteCore instance, created by init in ROUTELISTING or ROADBOOK mode, which loads
 * routes, roadbooks and points from an ORMLite database through DatabaseHelper into lazily built
 * in-memory caches that clearCaches drops after deletes and syncs. Sync chains built on bolts
 * Tasks fetch listings from MySightApi2 and diff them against stored rows with
 * ListUtils.ListComparator. Routes the server no longer lists are deleted and new ones are stored.
 * Each route's description is then fetched and, for roadbooks, its activities too. Media
 * references found in stored text then become FileDownloader downloads under the media folder, and
 * progress is reported through SyncState counters and posts.
 */
package pt.beware.RouteCore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.BaseDatabase;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.FileDownloader;
import com.renleren.common.utils.FileUtils;
import com.renleren.common.utils.ListUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.TaskUtils;
import com.renleren.common.utils.UIL;
import com.renleren.common.utils.UrlUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import pt.beware.RouteCore.Sync.ActivitiesJSON;
import pt.beware.RouteCore.Sync.MySightApi2;
import pt.beware.RouteCore.Sync.RoadbooksJSON;
import pt.beware.RouteCore.Sync.RouteDescriptionJSON;
import pt.beware.RouteCore.Sync.RouteListingJSON;
import pt.beware.common.Localization;
import pt.beware.common.LocalizationEntry;
import pt.beware.common.SyncState;
import pt.beware.common.TranslationsJSON;

@SuppressWarnings({"UnusedDeclaration", "UtilityClass"})
public class RouteCore {
    private static final String TAG = CodeUtils.getTag(RouteCore.class);
    // Set only through setBasePath; getBasePath logs an error but still returns null when it was
    // never set.
    private File basePath;

    public static final String ROUTE_SCHEDULES = "routeSchedules";
    public static final String DOWNLOADED = "Downloaded";
    public static final String CALENDAR_VERSION = "calendarVersion";
    public static final int MAX_RETRIES = 10;

    // Read in updateWithRouteDescription: for a non-fixed POI not associated by radius, true
    // attaches it through addPoi with its radius instead of plain addPoi.
    public static boolean GET_CLOSEST_POINT_FROM_RADIUS = false;
    // Global switch that arePoisAssociatedByRadius combines with each route's isPoisByRadius;
    // false sends every non-fixed POI down the addPoi path regardless of the route's setting.
    public static boolean CAN_ASSOCIATE_POIS_TO_STOPS_USING_RADIUS = true;

    // Decides what setups preloads and which paths run: ROUTELISTING sets per-route media paths,
    // handles app translations and allows checkForUpdates, while ROADBOOK also deletes activities
    // when a route description is stored.
    public enum MODE { ROUTELISTING, ROADBOOK }

    // Assigned by init; static helpers such as getRouteByOriginalId and getValidRoutesForLanguage
    // read instance directly, so init must have run before them.
    private static RouteCore instance;
    // True while an online translation request from getAppTranslations(false) or
    // getOnlineAppTranslations is in flight, so a second online request is skipped; offline loads
    // never read or change it.
    private AtomicBoolean requestingTranslations = new AtomicBoolean();
    public Context context;
    public final MODE mode;
    // Default filter used by checkMultimedia, getStuffToDownload and downloadRouteMultimedia; null
    // means no filter, which getPattern turns into its image-extension default.
    public EnumSet<Multimedia.Type> limitAutoDownloadTo;
    // Routes keyed by id_route, filled by getRoutes on first use and reset to null by clearCaches;
    // deleteRoute also removes single entries.
    @Nullable HashMap<Integer, Route> routes;
    // Routes valid on the date of the first getValidRoutes call after the last clearCaches; it is
    // not recomputed when the day changes.
    @Nullable
    ArrayList<Route> validRoutes;
    // Built by getRoutesForPoint on first use: maps a point's originalId to the valid routes
    // holding it; reset by clearCaches.
    @Nullable
    private SparseArray<Route[]> routePointMapping;
    // Roadbooks keyed by id, built from all rows by getRoadbooks and reset by clearCaches.
    @Nullable
    SparseArray<Roadbook> roadbooks;

    static {
        // Runs once when the class loads and forwards each FileDownloader callback to the matching
        // SyncState post, so download progress reaches SyncState listeners without each caller
        // wiring it up.
        FileDownloader.setNotifier(new FileDownloader.FileDownloaderNotifier() {
            public void start(int queueSize) {
                SyncState.postFileDownloadsStart(queueSize);
            }

            public void finished() {
                SyncState.postFileDownloadsEnd();
            }

            public void canceled() {
                SyncState.postFileDownloadsCanceled();
            }

            public void queueUpdate(int queueSize) {
                SyncState.postFileDownloadQueue(queueSize);
            }

            public void fileFailed(String failedFile) {
                SyncState.postFileDownloadFailed(failedFile);
            }
        });
    }

    // The static getHelper method of the chosen helper class, found by setHelperClass and invoked
    // reflectively with a null receiver, so it has to be static.
    private static Method databaseHelperMethod;

    private RouteCore(Context context, MODE mode) {
        this.context = context;
        this.mode = mode;

        // Keeps a helper class chosen earlier through setHelperClass; only falls back to
        // DatabaseHelper when none was set.
        if (databaseHelperMethod == null) setHelperClass(DatabaseHelper.class);
    }

    // Empties every route-related table, translations included, dependent tables before routes. It
    // then reloads the offline app translations and drops the caches. An SQLException from any
    // delete skips the remaining deletes, the translation reload and clearCaches.
    public void deleteAllRouteData() {
        try {
            DatabaseHelper.getPointRuntimeDao().deleteBuilder().delete();
            DatabaseHelper.getStopPointDao().deleteBuilder().delete();

            DatabaseHelper.getRoutePointDao().deleteBuilder().delete();
            DatabaseHelper.getRouteDao().deleteBuilder().delete();
            DatabaseHelper.getRoadbookDao().deleteBuilder().delete();
            DatabaseHelper.getActivityDao().deleteBuilder().delete();
            DatabaseHelper.getLocalizationEntryDao().deleteBuilder().delete();

            // Runs after LocalizationEntry is emptied so the offline app translations are stored
            // again; outside ROUTELISTING mode it returns a finished null task and stores nothing.
            getCore().getAppTranslations(true);

            clearCaches();
            Log.i(TAG, "Deleted stuff!");
        } catch (SQLException e) {
            Log.e(TAG, "Exception", e);
        }
    }

    // Same sequence as deleteAllRouteData but leaves LocalizationEntry untouched; the offline
    // translation reload at the end still runs.
    public void deleteAllRouteDataExceptTranslations() {
        try {
            DatabaseHelper.getPointRuntimeDao().deleteBuilder().delete();
            DatabaseHelper.getStopPointDao().deleteBuilder().delete();

            DatabaseHelper.getRoutePointDao().deleteBuilder().delete();
            DatabaseHelper.getRouteDao().deleteBuilder().delete();
            DatabaseHelper.getRoadbookDao().deleteBuilder().delete();
            DatabaseHelper.getActivityDao().deleteBuilder().delete();

            getCore().getAppTranslations(true);

            clearCaches();
            Log.i(TAG, "Deleted stuff!");
        } catch (SQLException e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Returns the POIs for a route filtered by type
     *
     * @param route the route whose POIs to fetch, or null for all routes
     * @param type the POI type to filter
     * @return A list of Points that represent the POIs for that type, grouped by original id.
     */
    public static List<Point> getRoutePoisOfType(@Nullable Route route, String type) {
        // A failed query is logged and yields an empty list, so callers never receive null.
        QueryBuilder<Point, Integer> builder = DatabaseHelper.getPointRuntimeDao().queryBuilder();
        List<Point> res = null;
        try {
            // eq on point_type, then on id_route, then and(2) joins the two most recent clauses;
            // with a null route only the type clause exists, so POIs of every route match.
            Where<Point, Integer> where = builder.where();
            where.eq("point_type", type);
            if (route != null) {
                where.eq("id_route", route.getId());
                where.and(2);
            }
            // Rows sharing an originalId collapse into one result, so a POI copied to several
            // stops or routes comes back once.
            builder.groupBy("originalId");
            res = builder.query();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
            res = new ArrayList<>();
        }
        return res;
    }

    // Unlike getRoutePoisOfType there is no grouping: every stored row of the type is returned,
    // including several rows of one original POI.
    public static List<Point> getPoisOfType(String type) {
        QueryBuilder<Point, Integer> builder = DatabaseHelper.getPointRuntimeDao().queryBuilder();
        List<Point> res = null;
        try {
            builder.where().eq("point_type", type);
            res = builder.query();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
            res = new ArrayList<>();
        }
        return res;
    }

    public static List<Point> getPoisOfType(Point.PointType... types) {
        // UserPoint.Manager.checkDB runs before the query only when PointType.user is among the
        // requested types.
        if (ArrayUtils.contains(types, Point.PointType.user)) UserPoint.Manager.checkDB();

        QueryBuilder<Point, Integer> builder = DatabaseHelper.getPointRuntimeDao().queryBuilder();
        List<Point> res = null;
        try {
            // The varargs array is cast to Object[] so ORMLite's in(String, Object...) receives
            // each type as a separate value rather than one array argument.
            builder.where().in("point_type", (Object[]) types);
            res = builder.query();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
            res = new ArrayList<>();
        }
        return res;
    }

    // Caches are dropped before the helper recreates the database, so no cached object outlives
    // the tables it came from.
    public void reset() {
        clearCaches();
        getHelperOrFail().recreateDatabase();
    }

    @NonNull
    public static List<String> getAvailableLanguagesFromRoutes() {
        List<String> languages;
        try {
            final RuntimeExceptionDao<LocalizationEntry, String> dao = DatabaseHelper.getLocalizationEntryDao();
            // A language is listed only if at least one localization key starting with Route_name_
            // exists for it; results are read from the single string column.
            GenericRawResults<Object[]> queryRaw = dao.queryRaw("SELECT DISTINCT lang FROM LocalizationEntry WHERE \"key\" LIKE 'Route_name_%'", new DataType[]{DataType.STRING});
            languages = new ArrayList<>();
            List<Object[]> res = queryRaw.getResults();
            for (Object[] o : res) languages.add((String) o[0]);
        }
        catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
            languages = new ArrayList<>();
        }
        return languages;
    }

    // Reads every route point row of every route, with no caching.
    public static List<RoutePoint> getRoutePoints() {
        return DatabaseHelper.getRoutePointDao().queryForAll();
    }

    // Ids of zero or below return null. Otherwise the cached route map is searched first, then the
    // first database row with that original_route_id; reads instance.routes, so init must have
    // run.
    @Nullable
    public static Route getRouteByOriginalId(int origId) {
        Route res = null;
        if (origId > 0) {
            if (instance.routes != null) {
                for (final Route r : instance.routes.values()) if (r.original_route_id == origId) return r;
            }
            RuntimeExceptionDao<Route, Integer> routeDao = DatabaseHelper.getRouteDao();
            return ListUtils.first(routeDao.queryForEq("original_route_id", origId));
        }
        return res;
    }

    // The instance is assigned before Localization.init and setups, so code reached from them can
    // already find it; calling init again replaces the instance and drops its caches.
    static RouteCore init(Context context, MODE mode) {
        RouteCore.instance = new RouteCore(context, mode);
        Localization.init();
        RouteCore.instance.setups();
        return instance;
    }

    private void setups() {
        // Preloads only the cache matching the mode; the other one is built lazily on first
        // access.
        if (mode == MODE.ROADBOOK) getRoadbooks();
        else if (mode == MODE.ROUTELISTING) getRoutes();
    }

    public static RouteCore getInstance() {
        return instance;
    }

    public static RouteCore getCore() {
        return instance;
    }

    // Returns null when no helper method has been set; reflection failures are logged and rethrown
    // unchecked.
    @Nullable
    public static DatabaseHelper getHelper() {
        DatabaseHelper helper = null;
        if (databaseHelperMethod != null) {
            try {
                helper = (DatabaseHelper) databaseHelperMethod.invoke(null);
            } catch (IllegalAccessException | InvocationTargetException re) {
                Log.e(TAG, "" + re.getMessage(), re);
                throw new RuntimeException(re);
            }
        }
        return helper;
    }

    // Same reflective lookup as getHelper, but an unset method throws instead of returning null.
    public static DatabaseHelper getHelperOrFail() {
        if (databaseHelperMethod == null) throw new RuntimeException("databaseHelperMethod not set");
        else try {
            return (DatabaseHelper) databaseHelperMethod.invoke(null);
        } catch (IllegalAccessException | InvocationTargetException re) {
            Log.e(TAG, "" + re.getMessage(), re);
            throw new RuntimeException(re);
        }
    }

    // getDeclaredMethod finds only a getHelper declared on the given class itself, not an
    // inherited one; a class without it aborts with a RuntimeException.
    static void setHelperClass(Class<? extends DatabaseHelper> theClass) {
        try {
            RouteCore.databaseHelperMethod = theClass.getDeclaredMethod("getHelper");
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "" + e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    @Nullable
    public Route getRoute(Integer id) {
        // A null id throws NullPointerException; the route map is loaded on first use and an
        // unknown id returns null.
        if (id == null) throw new NullPointerException("ID is Null!");

        if (routes == null) getRoutes();
        assert routes != null;
        return routes.get(id);
    }

    // Builds the route map on the first call after clearCaches. If reading the routes table
    // throws, the tables below are emptied and the map stays empty, so later calls return an empty
    // collection rather than failing.
    @SuppressLint("UseSparseArrays")
    public Collection<Route> getRoutes() {
        Collection<Route> routeList = null;
        if (routes == null) {
            routes = new HashMap<>();
            final RuntimeExceptionDao<Route, Integer> routeDao = DatabaseHelper.getRouteDao();
            try {
                routeList = routeDao.queryForAll();
            } catch (RuntimeException e) {
                Log.w(TAG, e);
                try {
                    // Recovery for an unreadable routes table: route point and POI rows are
                    // removed along with the routes, so no point rows remain for routes that are
                    // gone.
                    routeDao.deleteBuilder().delete();
                    DatabaseHelper.getRoutePointDao().deleteBuilder().delete();
                    DatabaseHelper.getPointRuntimeDao().deleteBuilder().delete();
                } catch (SQLException e1) {
                    Log.e(TAG, "" + e1.getMessage(), e1);
                }
            }

            if (routeList != null) {
                for (Route r : routeList) {
                    routes.put(r.id_route, r);
                    // In ROUTELISTING mode each route's media folder is route_<id> under the full
                    // path, e.g. id 7 gives Utils.getFullPath("route_7").
                    if (mode == MODE.ROUTELISTING) r.setMultimediaPath(Utils.getFullPath("route_" + r.getId()));
                }
            }
        }

        // The loading call returns the queried list; later calls return the values view of the
        // cached map, which does not follow a map replaced by a later reload.
        if (routeList == null) routeList = routes.values();
        return routeList;
    }

    // Always queries the routes table afresh and sets media paths on those objects; when the row
    // count differs from the cached map, all caches are dropped and the map is rebuilt so getRoute
    // reflects the table.
    public ArrayList<Route> getRoutesList() {
        RuntimeExceptionDao<Route, Integer> prDao = DatabaseHelper.getRouteDao();
        ArrayList<Route> res = (ArrayList<Route>) prDao.queryForAll();
        for (Route r : res) {
            if (mode == MODE.ROUTELISTING) r.setMultimediaPath(Utils.getFullPath("route_" + r.getId()));
        }
        if (res.size() != getRoutes().size()) {
            clearCaches();
            getRoutes();
        }

        return res;
    }

    // Built lazily from every roadbook row, keyed by id; never returns null.
    @NonNull
    public SparseArray<Roadbook> getRoadbooks() {
        if (roadbooks == null) {
            roadbooks = new SparseArray<>();
            List<Roadbook> rba = getRoadbookList();
            for (Roadbook rb : rba) roadbooks.put(rb.id, rb);
        }
        return roadbooks;
    }

    private static List<Roadbook> getRoadbookList() {
        RuntimeExceptionDao<Roadbook, Integer> roadbookDao = DatabaseHelper.getRoadbookDao();
        return roadbookDao.queryForAll();
    }


    @Nullable
    public Roadbook getRoadbook(Integer id) {
        // A null id throws; an id missing from the cache gives null from the SparseArray.
        if (id == null) throw new NullPointerException("ID is Null!");
        return getRoadbooks().get(id);
    }

    @Nullable
    public Roadbook getRoadbookContainingRoute(@NonNull Route route) {
        // getRoadbooks in the loop condition fills the field before roadbooks is read; the first
        // roadbook whose route list contains the route is returned.
        for (int i = 0; i < getRoadbooks().size(); i++) {
            assert roadbooks != null;
            if (roadbooks.valueAt(i).getRoutes().contains(route)) return roadbooks.valueAt(i);
        }
        Log.w(TAG, "getRoadbookContainingRoute did not found roadbook for route " + route);
        return null;
    }

    // Computed for the current date on first use and returned as the same list object until
    // clearCaches.
    public ArrayList<Route> getValidRoutes() {
        if (validRoutes == null) {
            validRoutes = getValidRoutesOnDate(new Date());
        }
        return validRoutes;
    }

    public static List<Route> getValidRoutesForLanguage() {
        return getValidRoutesForLanguage(Localization.getCurrentLanguage());
    }

    public static ArrayList<Route> getValidRoutesForLanguage(@NonNull String lang) {
        if (lang == null)
            throw new RuntimeException("Code must not be null!");
        ArrayList<Route> validRoutes = new ArrayList<>();

        // Joins route-name translation entries to routes by code_name for the lowercased language,
        // ordered by num_order; each id is then kept only if the singleton's cache has the route
        // and CalendarManager says it is valid today. A null language throws before any query.
        String query = "SELECT DISTINCT routes.id_route" //
                + " FROM LocalizationEntry" //
                + " join routes on key = code_name" //
                + " WHERE key like \"Route_name_%\" and " //
                + "lang = ? ORDER BY num_order ASC";
        try {
            RuntimeExceptionDao<Route, Integer> dao = DatabaseHelper.getRouteDao();

            RawRowMapper<String> rowMapper = new RawRowMapper<String>() {
                @Override
                public String mapRow(String[] columnNames, String[] resultColumns) throws SQLException {
                    return resultColumns[0];
                }
            };
            // The row mapper keeps only the first column, so ids arrive as strings and are parsed
            // one by one below.
            List<String> ids = dao.queryRaw(query, rowMapper, lang.toLowerCase()).getResults();
            Date d = new Date();
            // A device year below the cutoff in the code only shows a toast; validity is still
            // checked against the device date.
            if (Calendar.getInstance().get(Calendar.YEAR) < 2015) {
                CodeUtils.toast("Your phone seems to have a wrong date.");
            }
            for (String id : ids) {
                // Goes through the instance's route cache, so an id with no cached route is
                // dropped from the result.
                Route r = instance.getRoute(Integer.parseInt(id));
                if (r != null && CalendarManager.isRouteValidOnDate(r, d)) {
                    validRoutes.add(r);
                }
            }
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }

        return validRoutes;
    }

    // Filters all cached routes through CalendarManager for the given date, in the cache's
    // iteration order; nothing is cached.
    public ArrayList<Route> getValidRoutesOnDate(Date d) {
        ArrayList<Route> validRoutes = new ArrayList<>();
        for (Route r : getRoutes()) {
            if (CalendarManager.isRouteValidOnDate(r, d)) {
                validRoutes.add(r);
            }
        }
        return validRoutes;
    }

    @Nullable
    public static RoutePoint getRoutePointById(int id) {
        RuntimeExceptionDao<RoutePoint, Integer> prDao = DatabaseHelper.getRoutePointDao();
        return prDao.queryForId(id);
    }

    // Route points are searched first and the POI table only when no route point has the id, so an
    // id present in both tables returns the route point.
    @Nullable
    public static Point getPointById(int id) {
        RoutePoint routePoint = getRoutePointById(id);
        if (routePoint == null) {
            RuntimeExceptionDao<Point, Integer> prDao = DatabaseHelper.getPointRuntimeDao();
            return prDao.queryForId(id);
        }
        return routePoint;
    }

    // Returns the first route point whose originalId matches, or null on no match or on a query
    // failure.
    @Nullable
    public static RoutePoint getRoutePointByOriginalId(int id) {
        RoutePoint res = null;
        try {
            RuntimeExceptionDao<RoutePoint, Integer> dao = DatabaseHelper.getRoutePointDao();
            QueryBuilder<RoutePoint, Integer> builder = dao.queryBuilder();
            builder.where().eq("originalId", id);
            res = builder.queryForFirst();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
        return res;
    }

    // Only POIs whose id_route is among the currently cached routes match, so POIs of routes not
    // in the cache are not found; null on no match or failure.
    @Nullable
    public Point getPoiByOriginalId(int id) {
        Point res = null;
        try {
            RuntimeExceptionDao<Point, Integer> dao = DatabaseHelper.getPointRuntimeDao();
            QueryBuilder<Point, Integer> builder = dao.queryBuilder();
            Where<Point,Integer> where = builder.where();
            where.eq("originalId", id);
            where.in("id_route",getRoutes());
            where.and(2);
            res = builder.queryForFirst();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
        return res;
    }

    // Logs each roadbook as a tree: every route except the last gets a branch prefix and the last
    // a corner prefix; a roadbook without routes logs only its own line.
    public static void printAllRoadbooks() {
        List<Roadbook> roadbooks = DatabaseHelper.getRoadbookDao().queryForAll();

        for (Roadbook r : roadbooks) {
            r.isDownloaded(true);
            Log.i(TAG, r + "");
            List<Route> routes = r.getRoutes();
            if (!routes.isEmpty()) {
                for (int i = 0, routesSize = routes.size(); i < routesSize - 1; i++) {
                    Route route = routes.get(i);
                    Log.i(TAG, "\u251C\u2500 " + route);
                }
                Log.i(TAG, "\u2514\u2500 " + routes.get(routes.size() - 1));
            }
        }
    }

    public static void printAllRoutes() {
        final RuntimeExceptionDao<Route, Integer> routeDao = DatabaseHelper.getRouteDao();
        for (Route r : routeDao.queryForAll()) {
            Log.i(TAG, "\u2014\u2014 " + r.toString());
        }
    }

    /**
     * Fetches the route listing and compares it with the stored routes.
     *
     * @return the comparison between the stored and the remote routes; a sticky update notice is posted if anything
     * changed
     */
    public Task<ListUtils.ListComparator<Route>> checkForUpdates() {
        Log.i(TAG, "check For Updates");
        // Roadbook mode throws at once, before any request is made.
        if (mode != MODE.ROUTELISTING) throw new UnsupportedOperationException("Updates for Roadbooks haven't been implemented yet.");
        return fetchRouteListingAsyncSilent()
                .onSuccess(new Continuation<RouteListingJSON, ListUtils.ListComparator<Route>>() {
                    @Override
                    public ListUtils.ListComparator<Route> then(Task<RouteListingJSON> listTask) throws Exception {
                        // The silently fetched listing is compared with fresh stored rows through
                        // compute2; any change posts the sticky has-update notice, and the
                        // comparison is returned either way.
                        ArrayList<Route> newVersions = listTask.getResult().getRoutes();
                        ListUtils.ListComparator<Route> diff = ListUtils.ListComparator.compute2(getRoutesList(), newVersions);
                        if (diff.hasChanges()) SyncState.postStickyHasUpdate();
                        return diff;
                    }
                })
                .continueWith(TaskUtils.<ListUtils.ListComparator<Route>>getPassThruLogErrorContinuation());
    }

    @SuppressWarnings("UnusedReturnValue")
    public Task<Object> getAppTranslations(boolean forceOffline) {
        // Outside ROUTELISTING mode nothing is requested, and a finished null task is returned
        // after logging.
        if (mode == MODE.ROUTELISTING) {
            // Without stored translations the offline copy is loaded first
            final boolean offline = forceOffline || Localization.isEmpty();
            // compareAndSet is evaluated only for online requests, so only those claim
            // requestingTranslations; an online request while another is in flight falls through
            // to the skip path, while offline loads always run.
            if (offline || requestingTranslations.compareAndSet(false, true)) {
                return MySightApi2.getAppTranslations(offline)
                        .onSuccess(new Continuation<TranslationsJSON.TranslationsContainerJSON, Void>() {
                            @Override
                            @Nullable
                            public Void then(Task<TranslationsJSON.TranslationsContainerJSON> translationsTask) throws Exception {
                                if (translationsTask.getResult() == null)
                                    throw new RuntimeException("Translations returned nothing!");
                                translationsTask.getResult().translations.store("APP");
                                // After the offline copy is stored an online refresh is chained,
                                // e.g. forceOffline true loads and stores offline, then
                                // getAppTranslations(false) claims the flag and fetches online.
                                if (offline) getAppTranslations(false);
                                return null;
                            }
                        })
                        .continueWith(new Continuation<Void, Object>() {
                            @Override
                            public Object then(Task<Void> task) throws Exception {
                                // Only online requests release the flag, matching the branch that
                                // claimed it; it is released before error handling, so a failed
                                // request does not block later ones.
                                if (!offline) requestingTranslations.set(false);
                                if (TaskUtils.hasErrors(TAG, "handleAppTranslations error", task))
                                    throw task.getError();
                                return task.getResult();
                            }
                        });
            }
        }
        Log.v(TAG, "Skipping app translations");
        return Task.forResult(null);
    }

    // Online-only variant sharing requestingTranslations with getAppTranslations, so at most one
    // online request runs at a time; outside ROUTELISTING or while one is in flight it returns a
    // finished null task.
    public Task<Void> getOnlineAppTranslations() {
        if (mode == MODE.ROUTELISTING && requestingTranslations.compareAndSet(false, true)) {
            return MySightApi2.getAppTranslations(false)
                    .onSuccess(new Continuation<TranslationsJSON.TranslationsContainerJSON, Void>() {
                        @Override
                        public Void then(Task<TranslationsJSON.TranslationsContainerJSON> translationsTask) throws Exception {
                            translationsTask.getResult().translations.store("APP");
                            return null;
                        }
                    })
                    .continueWith(new Continuation<Void, Void>() {
                        @Override
                        public Void then(Task<Void> task) throws Exception {
                            // The flag is released before the error check, so a failed request
                            // still lets the next one run.
                            requestingTranslations.set(false);
                            if (TaskUtils.hasErrors(TAG, "handleAppTranslations error", task))
                                throw task.getError();
                            return task.getResult();
                        }
                    });
        }
        Log.v(TAG, "Skipping app translations");
        return Task.forResult(null);
    }

    // A route counts as different when no cached route has its id, its version differs, or the
    // cached one is NOT_DOWNLOADED.
    @Deprecated
    private boolean isDifferentFromCurrent(Route route) {
        Route current = getRoute(route.getId());
        return (current == null || current.version != route.version || current.downloadStatus == Route.DownloadStatus.NOT_DOWNLOADED);
    }

    @Deprecated
    private boolean isDifferentFromCurrent(Roadbook roadbook) {
        Roadbook current = getRoadbook(roadbook.getId());
        return (current == null || current.version != roadbook.version);
    }

    // Drops the four in-memory caches and the ORMLite object caches of six DAOs, then reloads user
    // points, so the next reads come from the tables.
    private void clearCaches() {
        routes = null;
        roadbooks = null;
        validRoutes = null;
        routePointMapping = null;
        DatabaseHelper.getRoutePointDao().clearObjectCache();
        DatabaseHelper.getRoadbookDao().clearObjectCache();
        DatabaseHelper.getRouteDao().clearObjectCache();
        DatabaseHelper.getPointRuntimeDao().clearObjectCache();
        DatabaseHelper.getActivityDao().clearObjectCache();
        DatabaseHelper.getStopPointDao().clearObjectCache();
        UserPoint.Manager.reload();
    }

    /**
     * Deletes the given routes and their data.
     *
     * @param oldRoutes the routes to delete
     */
    void deleteRoutes(List<Route> oldRoutes) {
        for (Route route : oldRoutes) {
            deleteRoute(route);
        }
    }

    // Dependent data goes first: stop points, route points, POIs and the route's translations. The
    // cached entry and the route row follow, and the table count before and after the delete is
    // logged.
    void deleteRoute(Route route) {
        RuntimeExceptionDao<Route, Integer> routeDao = DatabaseHelper.getRouteDao();
        StopPoint.clearRoute(route);
        deleteRoutePoints(route);
        deletePOIs(route);
        Localization.deleteTranslationsForConnection(route.getTranslationConnection());
        if (routes != null) routes.remove(route.id_route);
        long countBefore = routeDao.countOf();
        int route_id = route.id_route;
        routeDao.delete(route);
        Log.v(TAG, "Deleted route " + route_id + ". Table count before: " + countBefore + " now: " + routeDao
                .countOf());
    }

    // A null route is ignored; an SQL error is logged and leaves the POIs in place.
    private static void deletePOIs(Route route) {
        if (route != null) {
            RuntimeExceptionDao<Point, Integer> dao = DatabaseHelper.getPointRuntimeDao();
            try {
                DeleteBuilder<Point, Integer> db = dao.deleteBuilder();
                // Counted before the delete so the log can show the table size before and after.
                final long tableCount = dao.countOf();
                db.where().eq("id_route", route.getId());
                int rows = db.delete();
                Log.v(TAG, "Deleted " + rows + " pois. Table count before: " + tableCount + " now: " + dao.countOf());
            } catch (SQLException e) {
                Log.e(TAG, "" + e.getMessage(), e);
            }
        }
    }

    private static void deleteRoutePoints(Route route) {
        if (route != null) {
            RuntimeExceptionDao<RoutePoint, Integer> dao = DatabaseHelper.getRoutePointDao();
            try {
                DeleteBuilder<RoutePoint, Integer> db = dao.deleteBuilder();
                final long tableCount = dao.countOf();
                db.where().eq("id_route", route.getId());
                int rows = db.delete();
                Log.v(TAG, "Deleted " + rows + " route points. Table count before: " + tableCount + " now: " + dao
                        .countOf());
            } catch (SQLException e) {
                Log.e(TAG, "" + e.getMessage(), e);
            }
        }
    }

    // Matches route_id against the Route object itself; called only from
    // updateWithRouteDescription in ROADBOOK mode, and errors are only logged.
    private static void deleteRouteActivities(Route route) {
        RuntimeExceptionDao<RouteActivity, String> dao = DatabaseHelper.getActivityDao();
        try {
            DeleteBuilder<RouteActivity, String> db = dao.deleteBuilder();
            db.where().eq("route_id", route);
            int rows = db.delete();
            Log.v(TAG, "Deleted " + rows + " activities.");
        } catch (SQLException e) {
            Log.e(TAG, "Exception", e);
        }
    }

    // Releases the helper held by OpenHelperManager.
    public static void finish() {
        OpenHelperManager.releaseHelper();
    }

    /**
     * Tries to find any missing multimedia files and downloads it.
     */
    public Task<Integer> checkMultimediaAsync() {
        // Runs on the bolts background executor and reads limitAutoDownloadTo when the task runs,
        // not when it is created.
        return Task.callInBackground(new Callable<Integer>() {
            public Integer call() throws Exception {
                return checkMultimedia(limitAutoDownloadTo);
            }
        });
    }

    // Quiet variant: no SyncState counter changes and no end-of-downloads post when nothing is
    // missing.
    public Task<Integer> checkMultimediaAsyncQuiet() {
        return Task.callInBackground(new Callable<Integer>() {
            public Integer call() throws Exception {
                return checkMultimedia(limitAutoDownloadTo, true, null);
            }
        });
    }

    /**
     * Iterates for every route for multimedia. RoutePoints, POIs, Activities and Routes can have multimedia attached.
     */
    public int checkMultimedia() {
        return checkMultimedia(limitAutoDownloadTo);
    }

    public int checkMultimedia(EnumSet<Multimedia.Type> limitExtensionsTo) {
        return checkMultimedia(limitExtensionsTo, false, null);
    }

    // Marks the sync busy unless quiet, uses the given downloads or collects the missing files,
    // and starts them all. The DOWNLOADED metadata is false when files were requested and true
    // when none were missing. The finally block still releases the counter if collecting throws;
    // returns the number of files requested.
    public int checkMultimedia(@Nullable EnumSet<Multimedia.Type> limitExtensionsTo, boolean quiet, @Nullable Collection<FileDownloader.Download> multimediaDownloads) {
        if (!quiet) SyncState.syncIncrement("checkMultimedia");
        try {
            // Collect the missing multimedia files unless a download list was given.
            Collection<FileDownloader.Download> downloadList = multimediaDownloads!=null ? multimediaDownloads : getStuffToDownload(limitExtensionsTo);
            int size = downloadList.size();
            Log.i(TAG, "Requesting " + size + " files.");
            for (FileDownloader.Download d : downloadList) Log.v(TAG, d.file + "");
            if (size != 0) {
                FileDownloader.downloadFiles(downloadList);
                Metadata.getMetadata().put(DOWNLOADED, false);
            } else {
                Metadata.getMetadata().put(DOWNLOADED, true);
                // No download starts in this case, so the end of downloads is posted directly
                // unless quiet.
                if (!quiet) SyncState.postFileDownloadsEnd();
            }
            return size;
        } finally {
            if (!quiet) SyncState.syncDecrement("checkMultimedia");
        }
    }

    public Collection<FileDownloader.Download> getStuffToDownload() {
        return getStuffToDownload(limitAutoDownloadTo);
    }

    // Returns an empty list when there are no routes, which also keeps getAnyBaseMultimediaUrl
    // from being called with nothing to iterate.
    public Collection<FileDownloader.Download> getStuffToDownload(@Nullable EnumSet<Multimedia.Type> limitExtensionsTo) {
        if (getRoutes().isEmpty()) return new ArrayList<>();

        HashSet<FileDownloader.Download> list = new HashSet<>();
        final File basePath = Utils.getFullPath("");

        String baseMultimediaUrl = getAnyBaseMultimediaUrl();

        Pattern pattern = getPattern(limitExtensionsTo);
        try {
            // Unions every text column that may hold media references in routes, route points,
            // activities and POIs; each value is scanned with the pattern, so one value can yield
            // several files.
            String query = "SELECT multimedia FROM routes where multimedia is not NULL"
                    + "\nunion \nSelect multimedia from route_points where multimedia is not NULL"
                    + "\nunion \nSelect multimedia from activities where multimedia is not NULL"
                    + "\nunion \nselect multimedia from pois where multimedia is not NULL"
                    + "\nunion \nselect additionalInfoStr from pois where additionalInfoStr is not NULL"
                    + "\nunion \nselect additionalInfoStr from route_points where additionalInfoStr is not NULL"
                    + "\nunion \nselect DISTINCT icon_link from pois where icon_link is not NULL"
                    + "\nunion \nselect DISTINCT icon_link from route_points where icon_link is not NULL";
            final RuntimeExceptionDao<Route, Integer> routeDao = DatabaseHelper.getRouteDao();
            List<String[]> results = routeDao.queryRaw(query).getResults();

            for (String[] result : results) {
                // find() walks every match in a value; group 1 is a quote-free run ending in an
                // allowed extension, e.g. ["img/a.jpg","b.PNG"] yields img/a.jpg and b.PNG with
                // the default pattern.
                Matcher m = pattern.matcher(result[0]);
                while (m.find()) processStrToDownload(list, basePath, baseMultimediaUrl, m.group(1));
            }
            // Audio references come from translations rather than media columns, so they are added
            // only when the filter contains AUDIO; a null filter skips them.
            if (limitExtensionsTo != null && limitExtensionsTo.contains(Multimedia.Type.AUDIO)) {
                List<String> audios = getAllMultimediaFilesForCurrentLang(pattern);
                if (audios != null) {
                    for (String aFile : audios) processStrToDownload(list, basePath, baseMultimediaUrl, aFile);
                }
            }
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }

        // The media folder is created even after a failed query, so later downloads have a
        // destination.
        basePath.mkdirs();
        return list;
    }

    // Targets the app's external files directory rather than Utils.getFullPath, and calls
    // getAnyBaseMultimediaUrl, so at least one route must be stored.
    public Collection<FileDownloader.Download> filenameListToDownloads(Collection<String> list) {
        HashSet<FileDownloader.Download> downloadList = new HashSet<>(list.size());
        String baseMultimediaUrl = getAnyBaseMultimediaUrl();
        File folderToDownloadTo = context.getExternalFilesDir(null);

        for (String filename : list) {
            processStrToDownload(downloadList, folderToDownloadTo, baseMultimediaUrl, filename);
        }
        return downloadList;
    }

    // Case-insensitive pattern capturing a run of non-quote characters that ends in one of the
    // set's string forms joined with |; a null or empty set falls back to jpg, jpeg, gif, bmp and
    // png.
    protected static Pattern getPattern(@Nullable EnumSet<Multimedia.Type> limitExtensionsTo) {
        return limitExtensionsTo != null && !limitExtensionsTo.isEmpty()
                ? Pattern.compile("([^\"]+\\.(?:" + StringUtils.join(limitExtensionsTo, "|") + "))", Pattern.CASE_INSENSITIVE)
                : Pattern.compile("([^\"]+\\.(?:jpg|jpeg|gif|bmp|png))", Pattern.CASE_INSENSITIVE);
    }

    // Takes the first non-blank base URL in route iteration order; it.next is called before any
    // hasNext check, so at least one route is required. When every URL is blank an error is logged
    // and the last blank value is returned.
    protected String getAnyBaseMultimediaUrl() {
        Iterator<Route> it = getRoutes().iterator();
        String baseMultimediaUrl = it.next().getBaseMultimediaUrl();
        while (StringUtils.isBlank(baseMultimediaUrl) && it.hasNext()) {
            baseMultimediaUrl = it.next().getBaseMultimediaUrl();
        }

        if (StringUtils.isBlank(baseMultimediaUrl)) Log.e(TAG, new RuntimeException("No BaseMultimediaURL found on routes!"));
        return baseMultimediaUrl;
    }

    // Relative names are appended to the base URL and also used as the local path; references
    // starting with http keep their URL and take its last segment as file name. Spaces become %20
    // first, e.g. audio/intro 1.mp3 gives the local name audio/intro%201.mp3 and the URL base plus
    // that name.
    protected static void processStrToDownload(HashSet<FileDownloader.Download> list, File basePath, String baseMultimediaUrl, String str) {

        str = str.replace(" ", "%20");

        String orig = str, filename;
        if (!str.startsWith("http")) {
            orig = baseMultimediaUrl + str;
            filename = str;
        } else filename = UrlUtils.getLastSegmentOfURL(str);

        // Names that UIL.existsOnPackage reports as present are skipped; the rest are queued only
        // if they pass the folder check and the local file does not exist yet.
        if (!UIL.existsOnPackage(filename)) {
            File dest = new File(basePath, filename);
            // A name with .. segments can resolve outside basePath; such an entry is logged and
            // not queued.
            if (!isInsideFolder(basePath, dest)) {
                Log.w(TAG, "Skipping file outside of the multimedia folder: " + filename);
                return;
            }
            if (!dest.exists()) list.add(new FileDownloader.Download(orig, dest));
        }
    }

    // Compares canonical paths, so .. segments are resolved first; the separator appended to the
    // base keeps a sibling such as media2 from matching media. A null folder means the current
    // directory, and an IOException counts as outside.
    private static boolean isInsideFolder(@Nullable File folder, File file) {
        try {
            String base = (folder == null ? new File("") : folder).getCanonicalPath();
            if (!base.endsWith(File.separator)) base += File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            Log.e(TAG, "" + e.getMessage(), e);
            return false;
        }
    }

    // Selects translation texts ending in .mp3 for the current language, or for every language
    // when none is set, since % matches anything in LIKE. A given pattern must match the whole
    // text; returns null on a query failure, which getStuffToDownload skips.
    @Nullable
    public static List<String> getAllMultimediaFilesForCurrentLang(@Nullable Pattern pattern) {
        List<String> res;
        try {
            RuntimeExceptionDao<LocalizationEntry, String> dao = DatabaseHelper.getLocalizationEntryDao();
            QueryBuilder<LocalizationEntry, String> builder = dao.queryBuilder();
            builder.selectRaw("translation");
            String lang = StringUtils.defaultString(Localization.getCurrentLanguage(), "%");
            Log.v(TAG, "getAllMultimediaFilesForCurrentLang: "+lang);
            builder.where().like("translation", "%.mp3").and().like("lang", lang);

            GenericRawResults<String[]> raw = dao.queryRaw(builder.prepareStatementString());

            res = new ArrayList<>();
            List<String[]> rw = raw.getResults();
            for (String[] s: rw) {
                if (pattern==null || pattern.matcher(s[0]).matches()) res.add(s[0]);
            }
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
            res = null;
        }
        return res;
    }

    // Same query narrowed to the route's translation connection, minus names already listed among
    // assets or external mp3 files by exact string comparison; the time of each phase is logged,
    // and a query failure returns null.
    @Nullable
    public HashSet<String> getAllMp3ForCurrentLang(Route route) {
        HashSet<String> res;
        long startTotal = SystemClock.uptimeMillis();
        final String connection = route.getTranslationConnection();
        try {
            long startEx = SystemClock.uptimeMillis();
            List<String> existing = FileUtils.assetsFileList(context.getResources(), null);
            List<String> extFiles = FileUtils.extFileList(null, Pattern.compile(".*\\.mp3", Pattern.CASE_INSENSITIVE));
            final HashSet<String> existingMultimedia = new HashSet<>(ListUtils.merge(existing, extFiles));
            long endEx = SystemClock.uptimeMillis();
            long timeEx = endEx - startEx;

            long startDB = SystemClock.uptimeMillis();
            RuntimeExceptionDao<LocalizationEntry, String> dao = DatabaseHelper.getLocalizationEntryDao();
            QueryBuilder<LocalizationEntry, String> builder = dao.queryBuilder();
            builder.selectRaw("translation");
            String lang = StringUtils.defaultString(Localization.getCurrentLanguage(), "%");
            Log.v(TAG, "getAllMultimediaFilesForCurrentLang: " + lang);
            builder.where().like("translation", "%.mp3").and().like("lang", lang)
                    .and().eq("connection", connection);

            List<String[]> results = dao.queryRaw(builder.prepareStatementString()).getResults();
            long endDB = SystemClock.uptimeMillis();
            long timeDB = endDB - startDB;

            long startComparison = SystemClock.uptimeMillis();
            res = new HashSet<>();
            for (String[] result : results) if (!existingMultimedia.contains(result[0])) res.add(result[0]);
            long endComparison = SystemClock.uptimeMillis();
            long timeComparison = endComparison - startComparison;

            long endTotal = SystemClock.uptimeMillis();
            long timeTotal = endTotal - startTotal;
            Log.d(TAG, String.format("getAllMp3ForCurrentLang - Total: %d ms ; Gathering Existing: %d ms ; BD: %d ms ; Comparison: %d ms", timeTotal, timeEx, timeDB, timeComparison));
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
            res = null;
        }
        return res;
    }

    /**
     * Adds missing POI icons.
     */
    private static void addPointLinkIcons(Collection<FileDownloader.Download> list, File basePath, HashSet<String> existingMultimedia) {
        // Reads icon_link by column name, skips icons whose file name is already known, warns
        // about and skips links without an http prefix, and queues the rest whose file is missing
        // under basePath.
        String sql = "select DISTINCT icon_link from pois where icon_link is not NULL"
                + "\nunion\n" + "select DISTINCT icon_link from route_points where icon_link is not NULL";
        final GenericRawResults<String[]> rawResults = DatabaseHelper.getPointRuntimeDao().queryRaw(sql, new String[0]);
        final List<String> columnNames = Arrays.asList(rawResults.getColumnNames());
        final int index = columnNames.indexOf("icon_link");
        try {
            for (String[] result : rawResults.getResults()) {
                String url = result[index];
                // The file name is everything after the last slash, e.g. a/icons/bus.png gives
                // bus.png; a link without a slash is used whole.
                String fileName = url.substring(url.lastIndexOf("/") + 1);
                if (!existingMultimedia.contains(fileName)) {
                    if (!url.startsWith("http")) {
                        Log.w(TAG, new RuntimeException("Missing protocol! " + url));
                        continue;
                    }
                    File dest = new File(basePath, fileName);
                    if (!dest.exists()) list.add(new FileDownloader.Download(url, dest));
                }
            }
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
    }

    /**
     * Receives the route parameters and updates its values.
     *
     * @param route       the Route
     * @param description Route description
     */
    private void updateWithRouteDescription(Route route, RouteDescriptionJSON description) {
        // Replaces the route's stored content: old stop points, route points and POIs, plus
        // activities in ROADBOOK mode, are removed before the description's points are written.
        RuntimeExceptionDao<RoutePoint, Integer> pointDao = DatabaseHelper.getRoutePointDao();
        RuntimeExceptionDao<Route, Integer> routeDao = DatabaseHelper.getRouteDao();
        if (mode == MODE.ROADBOOK)
            deleteRouteActivities(route); // no activities on Listing version
        StopPoint.clearRoute(route);
        deleteRoutePoints(route);
        deletePOIs(route);

        // The description's media URL is set first, as the icon links below are fixed with it.
        route.setBaseMultimediaUrl(description.baseMultimediaUrl);
        // Stops are numbered consecutively from RoutePoint.startingStopNumber n; non-stop points
        // before the first stop are hidden, later ones attach to the latest stop. E.g. [plain,
        // stop, plain, stop] gives hidden, n, child of the first stop, n+1.
        int stopNumber = RoutePoint.startingStopNumber;
        RoutePoint currentStop = null;
        for (int i = 0; i < description.routePoints.size(); i++) {
            RoutePoint p = description.routePoints.get(i);
            // Order is the index within this description, so it starts at 0 for every route.
            p.setOrder(i);
            p.setRoute(route);
            if (p.isStop()) {
                currentStop = p;
                p.stopNumber = stopNumber++;
            } else if (currentStop == null) {
                p.setHidden(true);
            } else p.parent_stop = currentStop;
            p.fixIconLink(route.getBaseMultimediaUrl());
            pointDao.createOrUpdate(p);
        }

        // Each POI is expanded by generateInstances; fixed instances go to every stop, others to
        // stops inside their radius when the route allows it, otherwise through addPoi, passing
        // the radius only when GET_CLOSEST_POINT_FROM_RADIUS is set.
        boolean isByRadius = arePoisAssociatedByRadius(route);
        for (Point p : description.pois) {
            p.fixIconLink(route.getBaseMultimediaUrl());
            p.setRoute(route);
            ArrayList<Point> pois = Point.generateInstances(p);
            for (Point point : pois) {
                if (point.isFixed()) {
                    route.addPoiToAllStops(point);
                } else {
                    if (isByRadius) route.addPoiToAllStopsInsideRadius(point);
                    else if (GET_CLOSEST_POINT_FROM_RADIUS) route.addPoi(point, point.getRadius());
                    else route.addPoi(point);
                }
            }
        }

        // The status becomes TEXT_DOWNLOADED once text and points are stored; refresh reloads the
        // updated row into the same object.
        route.setLine(description.mapPoint);
        route.setDownloadStatus(Route.DownloadStatus.TEXT_DOWNLOADED);
        routeDao.update(route);
        routeDao.refresh(route);

        // Only invisible_sequence routes split their line; a failure there is logged, and the
        // route's translations are still stored afterwards.
        if (route.getType() == Route.RouteType.invisible_sequence) {
            try {
                route.splitLine(pointDao);
            } catch (Exception e) {
                Log.e(TAG, "Exception on splitLine", e);
            }
        }

        Localization.storeTranslations(description.translations, route.getTranslationConnection());
    }

    private static boolean arePoisAssociatedByRadius(Route route) {
        return CAN_ASSOCIATE_POIS_TO_STOPS_USING_RADIUS
                && route.isPoisByRadius();
    }

    // A null payload changes nothing. Otherwise each activity is set up with its route and list
    // index and then stored. The route is then marked ALL_DOWNLOADED and its translations stored,
    // even when the activity list is empty.
    private static void updateWithActivities(Route route, ActivitiesJSON activities) {
        RuntimeExceptionDao<RouteActivity, String> activitydao = DatabaseHelper.getActivityDao();
        if (activities != null) {
            final List<RouteActivity> acts = activities.activities;
            if (acts != null && !acts.isEmpty()) {
                for (int i=0; i < acts.size(); i++) {
                    RouteActivity activity = acts.get(i);
                    activity.setupFromJSON(route, i);
                    activitydao.createOrUpdate(activity);
                }
            }

            route.clearCaches();
            route.setDownloadStatusAndUpdate(Route.DownloadStatus.ALL_DOWNLOADED);
            Localization.storeTranslations(activities.translations, route.getTranslationConnection());
        }
    }

    public static List<Session> getSessionsForTodayForRoute(Route route) {
        return getSessionsForDateAndRoute(new Date(), route);
    }

    public static List<Session> getSessionsForToday() {
        return getSessionsForDateAndRoute(new Date(), null);
    }

    // Keeps sessions whose date text starts with the yyyy-MM-dd form of the given date, optionally
    // for one roadbook, newest first; UK locale keeps the digits ASCII, and a failure gives an
    // empty list.
    public static List<Session> getSessionsForDateAndRoadbook(Date date, Roadbook roadbook) {
        RuntimeExceptionDao<Session, Integer> sessionDao = DatabaseHelper.getSessionDao();
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
        String dateStr = inputFormat.format(date) + "%";

        List<Session> sessions;
        try {
            QueryBuilder<Session, Integer> builder = sessionDao.queryBuilder();

            Where<Session, Integer> secondCondition = builder.where();
            // A LIKE prefix match, so only rows whose date column is stored as text beginning with
            // that day match.
            secondCondition.raw("date like '" + dateStr + "'");
            if (roadbook != null) secondCondition.and().eq("roadbook_id", roadbook);
            builder.orderBy("date", false);

            sessions = builder.query();
        } catch (SQLException e) {
            Log.e(TAG, "Exception", e);
            sessions = new ArrayList<>();
        }
        return sessions;
    }

    // Same day filter as the roadbook variant, but filtered by route and ordered by last_open,
    // most recent first; a null route returns every session of that day.
    @NonNull
    public static List<Session> getSessionsForDateAndRoute(Date date, @Nullable Route route) {
        RuntimeExceptionDao<Session, Integer> sessionDao = DatabaseHelper.getSessionDao();
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
        String dateStr = inputFormat.format(date) + "%";

        List<Session> sessions;
        try {
            QueryBuilder<Session, Integer> builder = sessionDao.queryBuilder();

            Where<Session, Integer> secondCondition = builder.where();
            secondCondition.raw("date like '" + dateStr + "'");
            if (route != null) secondCondition.and().eq("route_id", route);
            builder.orderBy("last_open", false);

            sessions = builder.query();
        } catch (SQLException e) {
            Log.e(TAG, "Exception", e);
            sessions = new ArrayList<>();
        }
        return sessions;
    }

    // Creates and stores a session stamped with the current time and returns that same object.
    public static Session newSession(String name, Route route) {
        Session session = new Session(name, route, new Date());
        DatabaseHelper.getSessionDao().create(session);
        return session;
    }

    public static Session newSession(String name, Roadbook roadbook, Route route) {
        Session session = new Session(name, roadbook, route, new Date());
        DatabaseHelper.getSessionDao().create(session);
        return session;
    }

    // Logs an error with a stack trace when unset but still returns null.
    public File getBasePath() {
        if (basePath == null) Log.e(TAG, "Roadbook path NOT set!", new IllegalStateException());
        return basePath;
    }

    public void setBasePath(File basePath) {
        this.basePath = basePath;
    }

    // A null base URL only logs a warning; otherwise every reference of the roadbook, unfiltered,
    // is downloaded into the media root.
    public static void downloadRoadbookMultimedia(Roadbook r) {
        if (r.getBaseMultimediaUrl() == null)
            Log.w("Base Multimedia URL of Roadbook " + r.getId() + " is NULL! Skipping download roadbook multimedia");
        else {
            Set<String> urls = r.getAllMultimediaReferences(null);
            Log.v(TAG, "Roadbook " + r.getId() + " Finished, contains " + urls.size() + " multimedia files");
            downloadFiles(urls, r.getBaseMultimediaUrl(), "");
        }
    }

    public void downloadRouteMultimedia(Route route) {
        downloadRouteMultimedia(route, limitAutoDownloadTo);
    }

    // Gathers the route's references allowed by the filter and downloads the missing ones against
    // the route's base URL into the media root.
    public static void downloadRouteMultimedia(Route route, EnumSet<Multimedia.Type> typesFilter) {
        Set<String> urls = gatherFileReferences(route, typesFilter);
        downloadFiles(urls, route.getBaseMultimediaUrl(), "");
    }
      /**
     * Gather all file references of the route
     * @param route
     * @param typesFilter
     * @return a Set (non repeating) of file references
     */
    private static Set<String> gatherFileReferences(Route route, EnumSet<Multimedia.Type> typesFilter) {
        Log.v(TAG, "gatherFileReferences downloadRouteMultimedia " + route.getId());
        Set<String> urls = new HashSet<>();
        // A null filter passes a null pattern to getAllMultimediaReferences; the time that call
        // takes is logged.
        Pattern allowedMultimedia = typesFilter==null ? null : Multimedia.getPatternForTypes(typesFilter);
        long startTime = System.currentTimeMillis();
        urls.addAll(route.getAllMultimediaReferences(allowedMultimedia));
        long endTime = System.currentTimeMillis();
        long duration = endTime - startTime;
        Log.d(TAG, "gatherFileReferences downloadRouteMultimedia " + route.getId() + " getAllMultimediaReferences " + (typesFilter) + " time " + duration + "ms");
        return urls;
    }

    private static Set<String> gatherFileReferences(Roadbook roadbook, EnumSet<Multimedia.Type> typesFilter) {
        Log.v(TAG, "gatherFileReferences downloadRoadbookMultimedia " + roadbook.getId());
        Set<String> urls = new HashSet<>();
        Pattern allowedMultimedia = typesFilter==null ? null : Multimedia.getPatternForTypes(typesFilter);
        long startTime = System.currentTimeMillis();
        urls.addAll(roadbook.getAllMultimediaReferences(allowedMultimedia));
        long endTime = System.currentTimeMillis();
        long duration = endTime - startTime;
        Log.d(TAG, "gatherFileReferences downloadRoadbookMultimedia " + roadbook.getId() + " getAllMultimediaReferences " + (typesFilter) + " time " + duration + "ms");
        return urls;
    }

    // Creates the target folder, then builds one download per reference containing a dot; the URL
    // keeps the reference with spaces as %20, while the local name comes from Utils.machinify.
    private static void downloadFiles(Set<String> urls, String baseUrl, String relativePath) {
        File basePath = Utils.getFullPath(relativePath);
        int count = 0;
        //noinspection ResultOfMethodCallIgnored
        basePath.mkdirs();
        List<FileDownloader.Download> downloadList = new ArrayList<>();
        for (String l : urls) {
            if (l == null) continue;
            if (!l.contains(".")) continue;
            String basePathURL = l.replace(" ", "%20");
            String fileName = Utils.machinify(l);

            File dest = new File(basePath, fileName);
            if (!isInsideFolder(basePath, dest)) {
                Log.w(TAG, "Skipping file outside of the multimedia folder: " + fileName);
                continue;
            }
            // File.length is 0 both for a missing file and for an empty one, so both are fetched
            // again.
            if (dest.length() == 0)
                downloadList.add(new FileDownloader.Download(baseUrl + basePathURL, dest));
        }

        count = downloadList.size();
        Log.i(TAG, "Requested " + count + " files.");
        if (count != 0) FileDownloader.downloadFiles(downloadList);
    }

    /**
     * Stores the roadbook.
     *
     * @param roadbook
     */
    public void setCachedRoadbook(Roadbook roadbook) {
        // Keeps the given reference as it is; nothing here copies or stores it in the database.
        this.cachedRoadbook = roadbook;
    }

    /**
     * Returns a cached roadbook. Note that anything can be done to the roadbook after it was cached.
     *
     * @return the roadbook
     */
    public Roadbook getCachedRoadbook() {
        return cachedRoadbook;
    }

    // Last roadbook passed to setCachedRoadbook, null until then.
    private Roadbook cachedRoadbook;

    // Maps a server point id, stored as originalId, to the local id of the first matching route
    // point, or null on no match or failure.
    @Nullable
    public static Integer convertPointServerIDToID(int point_uid) {
        try {
            final QueryBuilder<RoutePoint, Integer> qb = DatabaseHelper.getRoutePointDao().queryBuilder();
            qb.selectColumns("id");
            qb.where().eq("originalId", point_uid);
            final String[] strings = qb.queryRawFirst();
            // A matching row returns its id; no row or no columns means null.
            if (strings != null && strings.length > 0)
                return Integer.parseInt(strings[0]);
            else
                return null;
        } catch (SQLException e) {
            Log.e(TAG, "Exception", e);
            return null;
        }
    }

    @Nullable
    public static Integer convertPointServerIDToOrder(String id) {
        try {
            final QueryBuilder<RoutePoint, Integer> qb = DatabaseHelper.getRoutePointDao().queryBuilder();
            // Same lookup returning the order column; the id arrives as a string and is compared
            // as given.
            qb.selectColumns("order");
            qb.where().eq("originalId", id);
            final String[] strings = qb.queryRawFirst();
            if (strings != null && strings.length > 0)
                return Integer.parseInt(strings[0]);
            else
                return null;
        } catch (SQLException e) {
            Log.e(TAG, "Exception", e);
            return null;
        }
    }

    // On first use builds, from one group_concat of id_route per originalId, a map from each
    // originalId to the valid routes holding a route point with it; the map lives until
    // clearCaches, and a query failure is rethrown unchecked.
    @Nullable
    public Route[] getRoutesForPoint(RoutePoint point) {
        if (routePointMapping == null) {
            // Maps each point's original id to the valid routes that contain it
            try {
                RuntimeExceptionDao<RoutePoint, Integer> dao = DatabaseHelper.getRoutePointDao();
                final QueryBuilder<RoutePoint, Integer> qb = dao.queryBuilder();
                qb.selectRaw("originalId", "group_concat(id_route, \",\") as routes");
                qb.groupBy("originalId");

                GenericRawResults<String[]> rows = dao.queryRaw(qb.prepareStatementString());

                routePointMapping = new SparseArray<>();
                SparseArray<Route> validRoutesById = new SparseArray<>();
                for (Route r : getValidRoutes())
                    validRoutesById.put(r.getId(), r);

                for (String[] row : rows) {
                    // The array is sized for every id in the row, so entries past the valid count
                    // stay null, e.g. a row (42, "3,5,9") with only routes 3 and 9 valid gives
                    // [route 3, route 9, null].
                    String[] split = row[1].split(",");
                    Route[] routes = new Route[split.length];
                    int count = 0;
                    for (int i = 0; i < split.length; i++) {
                        final int routeId = Integer.parseInt(split[i]);
                        if (validRoutesById.indexOfKey(routeId) >= 0) {
                            routes[count++] = validRoutesById.get(routeId);
                        }
                    }
                    routePointMapping.put(Integer.valueOf(row[0]), routes);
                }
            } catch (SQLException e) {
                Log.e(TAG, "" + e.getMessage(), e);
                throw new RuntimeException(e);
            }
        }
        // A point whose originalId has no row gives null.
        return routePointMapping.get(point.getOriginalId());
    }

    // Sum of the route point and POI row counts, taken in one query.
    public static long pointCount() {
        return DatabaseHelper.getRoutePointDao().queryRawValue("SELECT " +
                "(SELECT COUNT(*) FROM route_points) + " +
                "(select count(*) from pois)");
    }

    // Fetches and stores the roadbook list, fetches every new roadbook's route contents, then
    // checks multimedia. onSuccessTask skips later steps after a failure, and the final
    // continueWith always clears caches, posts any error, logs the roadbooks and releases the
    // counter taken here.
    public Task<Void> fullRoadbookSync() {
        SyncState.syncIncrement("Roadbook Sync");
        return fetchRoadbooksAndProcessAsync()
                .onSuccessTask(new Continuation<List<Roadbook>, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<List<Roadbook>> listTask) throws Exception {
                        return RouteCore.this.fetchRoadbookListContents(listTask.getResult());
                    }
                })
                .onSuccessTask(new Continuation<Void, Task<Integer>>() {
                    @Override
                    public Task<Integer> then(Task<Void> task) throws Exception {
                        return checkMultimediaAsync();
                    }
                })
                .continueWith(new Continuation<Integer, Void>() {
                    @Override
                    public Void then(Task<Integer> task) throws Exception {
                        try {
                            // Caches are dropped first, so anything triggered by the posts below
                            // reads from the tables.
                            clearCaches();
                            Exception err = task.getError();
                            if (err != null) {
                                Log.w(TAG, "Errors during full route sync.");
                                TaskUtils.logAggregateException(err);
                                SyncState.postError("Errors during full route sync: " + err.getMessage());
                            }
                            printAllRoadbooks();
                            SyncState.syncDecrement("Roadbook Sync");
                        } catch (Exception e) {
                            Log.e(TAG, "" + e.getMessage(), e);
                        }
                        return null;
                    }
                });
    }

    /**
     * Fetches the remote roadbook list and updates the DB.
     *
     * @return The processed List of Roadbooks
     */
    public Task<List<Roadbook>> fetchRoadbooksAndProcessAsync() {
        // Processing runs on Task.BACKGROUND_EXECUTOR, and the counter is released on both the
        // error and the success path, with errors rethrown to the caller.
        SyncState.syncIncrement("Get Roadbook List");
        SyncState.post(SyncState.State.FETCHING_LIST, null);
        return fetchRoadbooksAsync().onSuccess(new Continuation<RoadbooksJSON, List<Roadbook>>() {
            @Override
            public List<Roadbook> then(final Task<RoadbooksJSON> roadbooksJSONTask) throws Exception {
                final List<Roadbook> rds = processRoadbooks(roadbooksJSONTask.getResult());
                SyncState.post(SyncState.State.LIST_FETCHED, null);
                return rds;
            }
        }, Task.BACKGROUND_EXECUTOR).continueWith(new Continuation<List<Roadbook>, List<Roadbook>>() {
            @Override
            public List<Roadbook> then(Task<List<Roadbook>> task) throws Exception {
                if (TaskUtils.hasErrors(TAG, "Errors processing roadbook list", task)) {
                    SyncState.syncDecrement("Get Roadbook List");
                    throw task.getError();
                }
                SyncState.syncDecrement("Get Roadbook List");
                return task.getResult();
            }
        });
    }

    // Starts an online translation refresh without waiting for it. The listing is then fetched,
    // the routes stored and the descriptions downloaded. The optional additionalSync hook and the
    // multimedia check follow, and the last continuation always reports any error and releases the
    // Route Sync counter.
    public Task<Void> fullRouteSync() {
        SyncState.syncIncrement("Route Sync");
        getAppTranslations(false);
        return fetchRouteListingAsync()
                .continueWithTask(new Continuation<RouteListingJSON, Task<List<Route>>>() {
                    @Override
                    public Task<List<Route>> then(Task<RouteListingJSON> routeListingTask) throws Exception {
                        Log.v("will do processRouteListingAsync");
                        return processRouteListingAsync(routeListingTask.getResult());
                    }
                })
                .onSuccessTask(new Continuation<List<Route>, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<List<Route>> listTask) throws Exception {
                        Log.v("will do downloadRouteList");
                        return downloadRouteList(listTask.getResult());
                    }
                })
                .onSuccessTask(new Continuation<Void, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<Void> task) throws Exception {
                        Log.v("will do additionalSync ("+(additionalSync == null ? "none" : "exists")+")");
                        // Without a hook an empty whenAll is returned, which is already complete,
                        // so the chain goes on to the multimedia check.
                        return additionalSync != null ? additionalSync.call() : Task.whenAll(new ArrayList<Task<Void>>());
                    }
                })
                .onSuccessTask(new Continuation<Void, Task<Integer>>() {
                    @Override
                    public Task<Integer> then(Task<Void> task) throws Exception {
                        Log.v("will do checkMultimediaAsync");
                        return checkMultimediaAsync();
                    }
                })
                .continueWith(new Continuation<Integer, Void>() {
                    @Override
                    public Void then(Task<Integer> task) throws Exception {
                        Exception err = task.getError();
                        if (err != null) {
                            Log.w(TAG, "Errors during full route sync.");
                            TaskUtils.logAggregateException(err);
                            SyncState.postError("Errors during full route sync: " + err.getMessage());
                        }
                        printAllRoutes();
                        SyncState.syncDecrement("Route Sync");
                        return null;
                    }
                });
    }

    // Optional step that fullRouteSync runs after route descriptions and before the multimedia
    // check; a failed task from it skips that check.
    @Nullable
    public static Callable<Task<Void>> additionalSync = null;

    private Task<RoadbooksJSON> fetchRoadbooksAsync() {
        return MySightApi2.getRoadbooks();
    }

    private Task<RouteListingJSON> fetchRouteListingAsync() {
        return MySightApi2.getRouteListing();
    }

    // Silent listing request used by checkForUpdates.
    private Task<RouteListingJSON> fetchRouteListingAsyncSilent() {
        return MySightApi2.getRouteListingSilent();
    }

    private Task<List<Roadbook>> processRoadbooksAsync(final RoadbooksJSON result) {
        return Task.callInBackground(new Callable<List<Roadbook>>() {
            public List<Roadbook> call() throws Exception {
                return processRoadbooks(result);
            }
        });
    }

    // Diffs stored and fetched roadbooks, deletes the comparator's old objects and stores its new
    // ones. Routes are then synced against the union of routes of every fetched roadbook, so a
    // route shared by two roadbooks stays. Translations are stored last, and only the new
    // roadbooks are returned for content fetching.
    private List<Roadbook> processRoadbooks(RoadbooksJSON result) {
        final RuntimeExceptionDao<Roadbook, Integer> roadbookDao = DatabaseHelper.getRoadbookDao();
        List<Roadbook> newList = result.getRoadbooks();
        final List<Roadbook> list = getRoadbookList();
        ListUtils.ListComparator<Roadbook> lc = ListUtils.ListComparator.compute(list, newList);
        roadbookDao.delete(lc.oldObjects);
        BaseDatabase.storeCollectionOnDao(lc.newObjects, roadbookDao);
        Set<Route> routesInUse = new HashSet<>();
        for (Roadbook r : newList) {
            routesInUse.addAll(r.getRoutes());
        }
        processRoutesFromServer(routesInUse);
        result.getTranslations().store();

        return lc.newObjects;
    }

    private Task<List<Route>> processRouteListingAsync(final RouteListingJSON result) {
        return Task.callInBackground(new Callable<List<Route>>() {
            public List<Route> call() throws Exception {
                // Stored routes that are not fully downloaded are appended to the comparator's new
                // list in place, so downloadRouteList fetches their descriptions again.
                ListUtils.ListComparator<Route> comparator = processRoutesFromServer(result.getRoutes());
                result.getTranslations().store();
                Log.d("" + comparator);
                List<Route> newObjects = comparator.newObjects;
                for (final Route route : comparator.sameObjects) if (!route.isDownloaded()) newObjects.add(route);

                return newObjects;
            }
        });
    }

    /**
     * Process routes from server (routelisting / roadbook).
     * Clears caches.
     * Any current Routes missing on newRoutes will be deleted
     *
     * @param newRoutes updated as specified on the server
     */
    protected ListUtils.ListComparator<Route> processRoutesFromServer(Collection<Route> newRoutes) {
        final RuntimeExceptionDao<Route, Integer> routeDao = DatabaseHelper.getRouteDao();
        // compute2 compares fresh stored rows with the server list; old objects are deleted with
        // all their data, and new ones are reset to NOT_DOWNLOADED with a null media flag before
        // storing.
        ListUtils.ListComparator<Route> comparator = ListUtils.ListComparator.compute2(getRoutesList(), newRoutes);

        deleteRoutes(comparator.oldObjects);
        for (Route route : comparator.newObjects) {
            route.setDownloadStatus(Route.DownloadStatus.NOT_DOWNLOADED);
            route.setMediaDownloaded(null);
            // A non-empty hackBoostType replaces type and clears both hackBoostType and rType
            // before the route is stored.
            if (route.hackBoostType != null && !route.hackBoostType.isEmpty()) {
                route.type = route.hackBoostType;
                route.hackBoostType = null;
                route.rType = null;
            }
        }
        DatabaseHelper.storeCollectionOnDao(comparator.newObjects, routeDao);
        clearCaches();

        return comparator;
    }

    // Every roadbook's fetch starts at once; the returned task finishes when all have finished and
    // fails if any failed.
    protected Task<Void> fetchRoadbookListContents(List<Roadbook> result) {
        List<Task<Void>> downloads = new ArrayList<>();
        for (Roadbook r : result) downloads.add(fetchRoadbookContentsAsync(r));
        return Task.whenAll(downloads);
    }

    // Each route fetches its description, then its activities, then posts ROUTE_FETCHED; routes
    // run in parallel, and ROADBOOK_FETCHED is posted only when every route's task succeeded.
    private Task<Void> fetchRoadbookContentsAsync(final Roadbook roadbook) {
        SyncState.post(SyncState.State.FETCHING_ROADBOOK, roadbook);
        List<Task<Void>> downloads = new ArrayList<>();
        for (final Route route : roadbook.getRoutes()) {
            SyncState.post(SyncState.State.FETCHING_ROUTE, route);
            final Task<Void> task = getRouteDescriptionTask(route).onSuccessTask(new Continuation<Void, Task<Void>>() {
                @Override
                public Task<Void> then(Task<Void> task) throws Exception {
                    return fetchRouteActivityTask(route);
                }
            }).onSuccess(new Continuation<Void, Void>() {
                @Override
                public Void then(Task<Void> task) throws Exception {
                    SyncState.post(SyncState.State.ROUTE_FETCHED, route);
                    return null;
                }
            });
            downloads.add(task);
        }
        return Task.whenAll(downloads).onSuccess(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {
                SyncState.post(SyncState.State.ROADBOOK_FETCHED, roadbook);
                return null;
            }
        });
    }

    // Skips the list fetch: fetches one roadbook's contents, checks multimedia, then always clears
    // caches and releases a counter whose name includes the roadbook id.
    public Task<Void> syncSingleRoadbook(final Roadbook roadbook) {
        SyncState.syncIncrement("Sync Single Roadbook " + roadbook.id);
        return fetchRoadbookContentsAsync(roadbook)
                .onSuccessTask(new Continuation<Void, Task<Integer>>() {
                    @Override
                    public Task<Integer> then(Task<Void> task) throws Exception {
                        return checkMultimediaAsync();
                    }
                })
                .continueWith(new Continuation<Integer, Void>() {
                    @Override
                    public Void then(Task<Integer> task) throws Exception {
                        Exception err = task.getError();
                        if (err != null) {
                            Log.w(TAG, "Error syncing single roadbook: " + roadbook);
                            TaskUtils.logAggregateException(err);
                        }
                        clearCaches();
                        SyncState.syncDecrement("Sync Single Roadbook " + roadbook.id);
                        return null;
                    }
                });
    }


    /**
     * Fetches and stores the description of each route in the list.
     */
    protected Task<Void> downloadRouteList(List<Route> result) {
        // One description request per route, all started together and joined with whenAll.
        List<Task<Void>> list = new ArrayList<>();
        for (final Route route : result) {
            list.add(getRouteDescriptionTask(route));
        }
        return Task.whenAll(list);
    }

    // Stores the fetched description through updateWithRouteDescription, then passes through the
    // TaskUtils error-logging continuation labelled with the route.
    private Task<Void> getRouteDescriptionTask(final Route route) {
        return MySightApi2.getRouteDescription(route.id_route).onSuccess(new Continuation<RouteDescriptionJSON, Void>() {
            @Override
            public Void then(Task<RouteDescriptionJSON> task) throws Exception {
                updateWithRouteDescription(route, task.getResult());
                return null;
            }
        }).continueWith(TaskUtils.<Void>getLogErrorContinuation(TAG, "Error requesting route " + route));
    }

    // Same shape for activities: stores them through updateWithActivities, with errors logged
    // under a label naming the route.
    private Task<Void> fetchRouteActivityTask(final Route route) {
        return MySightApi2.getActivities(route.id_route).onSuccess(new Continuation<ActivitiesJSON, Void>() {
            public Void then(Task<ActivitiesJSON> task) throws Exception {
                updateWithActivities(route, task.getResult());
                return null;
            }
        }).continueWith(TaskUtils.<Void>getLogErrorContinuation(TAG, "Error requesting activities for route " + route));
    }
}
