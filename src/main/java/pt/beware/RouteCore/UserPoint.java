/*
 * Models a point of interest created by the user and keeps all such points in a static, lazily
 * loaded list that is mirrored to a JSON file and to the point table of the database. Instances
 * are filled through chained setters that return this, and are written to and read from JSON
 * objects keyed by the JSON_ constants. Manager owns the list. getUserPoints loads it from
 * UserPoints.json on first use, and create assigns the next id and appends the new point.
 * saveUserPoints writes the file and then inserts any missing rows, and checkDB rebuilds the user
 * rows when their count disagrees with the list.
 */
package pt.beware.RouteCore;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.FileUtils;
import com.renleren.common.utils.ListUtils;
import com.renleren.common.utils.Log;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserPoint extends Point {

    public UserPoint() {
        super();
        // checkDB filters on the user type, so every instance, including those built from JSON, is
        // counted among the user rows.
        this.setPointType(Point.PointType.user);
    }

    @Override
    public String getName() {
        // Returns the text set through name(), and getDescription likewise returns the text set
        // through description().
        return code_name;
    }

    @Override
    public String getDescription() {
        return code_description;
    }

    public UserPoint name(String s) {
        this.code_name = s;
        return this;
    }

    public UserPoint description(String s) {
        this.code_description = s;
        return this;
    }

    public UserPoint image(File imageFile) {
        // Keeps the file, its path and a one-element gallery list in step, so the gallery entry
        // holds only this path.
        this.firstGalleryCache = imageFile;
        this.firstGalleryStringCache = imageFile.getAbsolutePath();
        getMultimedia().put("gallery", ListUtils.list(new String[]{imageFile.getAbsolutePath()}));
        return this;
    }

    public UserPoint stop(RoutePoint r) {
        // Takes the route from the chosen stop, so the point's route always matches its closest
        // stop.
        this.closestPoint = r;
        super.setRoute(r.getRoute());
        return this;
    }

    public UserPoint location(Location l) {
        this.lat = l.getLatitude();
        this.lng = l.getLongitude();
        return this;
    }

    public UserPoint icon(String iconName) {
        this.icon_link = iconName;
        return this;
    }

    public UserPoint subTypeCode(String s) {
        this.subTypeNameCode = s;
        return this;
    }

    // De/Serializer

    private static final String JSON_ID = "id";
    private static final String JSON_NAME = "name";
    private static final String JSON_DESC = "desc";
    private static final String JSON_IMAGE = "image";
    private static final String JSON_STOP = "stop";
    private static final String JSON_LAT = "lat";
    private static final String JSON_LNG = "lng";
    private static final String JSON_ICON = "icon";
    private static final String JSON_SUBTYPE = "subtype";

    public UserPoint(JSONObject json) {
        this();

        // optInt returns 0 when the id is missing or not a number, so a 0 marks a malformed entry
        // and the whole fromJson call fails on it.
        id = json.optInt(JSON_ID);
        if (id == 0) {
            throw new RuntimeException("json.id == 0! " + json);
        }
        originalId = id;
        name(json.optString(JSON_NAME, null));
        description(json.optString(JSON_DESC, null));
        // Each entry must carry an image path, because a missing one hands null to the File
        // constructor.
        image(new File(json.optString(JSON_IMAGE, null)));
        // A missing stop defaults to 0; when the lookup finds nothing, closestPoint stays null and
        // the route is not assigned.
        closestPoint = RouteCore.getRoutePointByOriginalId(json.optInt(JSON_STOP, 0));
        if (closestPoint != null)
            route = closestPoint.getRoute();
        lat = json.optDouble(JSON_LAT, 0);
        lng = json.optDouble(JSON_LNG, 0);
        icon_link = json.optString(JSON_ICON, null);
        subTypeCode(json.optString(JSON_SUBTYPE, null));
    }

    /**
     * Requires image() to have been set, since it is dereferenced. A point whose stop is gone is
     * written without one.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json =new JSONObject();
        json.put(JSON_ID, id);
        json.put(JSON_NAME, code_name);
        json.put(JSON_DESC, code_description);
        json.put(JSON_IMAGE, firstGalleryCache.getAbsolutePath());
        json.put(JSON_STOP, closestPoint != null ? closestPoint.originalId : null);
        json.put(JSON_LAT, lat);
        json.put(JSON_LNG, lng);
        json.put(JSON_ICON, icon_link);
        json.put(JSON_SUBTYPE, subTypeNameCode);
        return json;
    }


    // Manager

    public static final class Manager {

        private final static String TAG = CodeUtils.getTag(Manager.class);

        /**
         * Null until first read. getUserPoints fills it, while saveUserPointsOnDatabase reads the
         * field directly and so depends on getUserPoints having run first.
         */
        static @Nullable List<UserPoint> mUserPoints;
        /**
         * Highest id handed out so far; create increments it, so new ids continue past every
         * loaded id.
         */
        static AtomicInteger mLastId;

        private static File mPath;

        private Manager() {}

        // Json

        public static JSONArray toJson(List<UserPoint> userPoints) throws JSONException {
            JSONArray json = new JSONArray();
            for (UserPoint userPoint : userPoints) {
                json.put(userPoint.toJson());
            }
            return json;
        }

        public static @NonNull List<UserPoint> fromJson(String jsonString) throws JSONException {
            List<UserPoint> list = new ArrayList<>();
            JSONArray json = new JSONArray(jsonString);
            for (int i = 0; i < json.length(); i++) {
                list.add(new UserPoint(json.getJSONObject(i)));
            }
            return list;
        }

        // public getter

        public static @NonNull List<UserPoint> getUserPoints() {
            // When the file is missing, unreadable or fails to parse, the list ends up empty, and
            // that empty list stays cached until reload().
            if (mUserPoints == null && getPath().exists()) {
                String pointsString = FileUtils.StrFromFile(getPath());
                if (pointsString != null) {
                    try {
                        mUserPoints = fromJson(pointsString);
                        // Sets mLastId from the loaded ids so that create does not reuse one.
                        setLastIdFromPointList(mUserPoints);
                    } catch (JSONException e) {
                        Log.e(TAG, "" + e.getMessage(), e);
                    }
                }
            }

            if (mUserPoints == null) mUserPoints = new ArrayList<>();
            return mUserPoints;
        }

        public static void checkDB() {
            RuntimeExceptionDao<Point, Integer> dao = DatabaseHelper.getPointRuntimeDao();
            QueryBuilder<Point, Integer> qb = dao.queryBuilder();
            long count = 0;
            try {
                qb.where().eq("point_type", Point.PointType.user);
                // If the query fails, count stays 0, so a non-empty list triggers a rebuild.
                count = qb.countOf();
            } catch (SQLException e) {
                Log.e(TAG, "" + e.getMessage(), e);
            }
            Log.i(TAG, String.format("JSON count: %d DB Count: %d", getUserPoints().size(), count));
            // For example, three points in the file but two user rows in the table deletes both
            // rows and then inserts all three from the list.
            if (count != getUserPoints().size()) {
                DeleteBuilder<Point, Integer> deleteBuilder = dao.deleteBuilder();
                try {
                    deleteBuilder.where().eq("point_type", Point.PointType.user);
                    int total = deleteBuilder.delete();
                    Log.i(TAG, "Deleted "+total);
                } catch (SQLException e) {
                    Log.e(TAG, ""+e.getMessage(), e);
                }
                // getUserPoints above has already filled the cache, which saveUserPointsOnDatabase
                // requires.
                saveUserPointsOnDatabase();
            }
        }

        // Save UserPoints / Save User Points On File

        public static void saveUserPoints() {
            // The file write goes first because it calls getUserPoints, which fills mUserPoints
            // before the database step iterates over it.
            saveUserPointsOnFile();
            saveUserPointsOnDatabase();
        }

        protected static void saveUserPointsOnFile() {
            try {
                JSONArray json = toJson(getUserPoints());
                String jsonString = json.toString();
                FileUtils.StrToFile(jsonString, getPath());
            } catch (JSONException e) {
                Log.e(TAG, "" + e.getMessage(), e);
            }
        }

        protected static void saveUserPointsOnDatabase() {
            final RuntimeExceptionDao<Point, Integer> pointDao = DatabaseHelper.getPointRuntimeDao();

            pointDao.callBatchTasks(new Callable<Void>() {
                @Override public Void call() throws Exception {
                    for (final UserPoint up : mUserPoints) {
                        // A row is inserted only when no row with the same id exists, so edits to
                        // a point already in the table are not written by this step.
                        final Point p = pointDao.createIfNotExists(up);
                        Log.d(p.toString());
                    }
                    return null;
                }
            });

            // Clears the DAO's cached objects so that later reads come from the table.
            pointDao.clearObjectCache();
        }

        // Accessors

        private static AtomicInteger getLastId() {
            if (mLastId == null) {
                mLastId = new AtomicInteger();

                // setLastIdFromPointList replaces the AtomicInteger just created; getUserPoints
                // may also have set it while loading.
                setLastIdFromPointList(getUserPoints());
            }
            return mLastId;
        }

        protected static void setLastIdFromPointList(List<UserPoint> mUserPoints) {
            int maxi = 0;
            for (UserPoint up : mUserPoints) {
                // For example, ids 3 and 7 give 7, so the next create returns id 8; an empty list
                // gives 0 and a first id of 1.
                maxi = Math.max(up.originalId, maxi);
            }

            mLastId = new AtomicInteger(maxi);
        }

        protected static File getPath() {
            if (mPath == null) {
                // The name is relative, so Utils.getFullPath places the file under the app's
                // external files directory.
                mPath = Utils.getFullPath("UserPoints.json");
            }
            return mPath;
        }

        // Create new UP

        public static UserPoint create() {
            UserPoint userPoint = new UserPoint();
            userPoint.id = getLastId().incrementAndGet();
            userPoint.originalId = userPoint.id;
            // The new point exists only in memory until saveUserPoints is called.
            getUserPoints().add(userPoint);
            return userPoint;
        }

        // Drops the cached points, reloads them from file and syncs the database

        public static void reload() {
            // Both caches must be cleared so that getUserPoints rereads the file and the last id
            // is recomputed from it.
            mUserPoints = null;
            mLastId = null;
            getUserPoints();
            checkDB();
        }

    }

}
