/*
 * Defines the app's SQLite database through a BaseDatabase subclass: its file name, schema version
 * and entity classes, and a lazily created shared instance. onUpgrade either recreates the
 * database or applies numbered ALTER and CREATE steps in order, depending on the installed
 * version. Static getters return one RuntimeExceptionDao per entity through getRTDao, and
 * CalendarManager and other code use these. Helpers also name the database file and place a
 * prepopulated copy with a fixed version.
 */
package pt.beware.RouteCore;

import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renleren.common.BaseDatabase;
import com.renleren.common.CFApp;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ListUtils;
import com.renleren.common.utils.Log;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

import pt.beware.common.LocalizationEntry;

@SuppressWarnings("unchecked,unused")
public class DatabaseHelper extends BaseDatabase<DatabaseHelper> {

    public static final String DATABASE_NAME = "routeCore.db";

    /**
     * When this number is raised, onUpgrade needs a matching step for databases already installed
     * at lower versions.
     */
    private static final int DATABASE_VERSION = 61;
    private static final String TAG = CodeUtils.getTag(DatabaseHelper.class);

    public static final String INSTALLED_DB_VERSION = "INSTALLED_DB_VERSION";

    /**
     * sInstance is a field of the base class. The first call creates the helper and later calls
     * return the same object.
     */
    public static DatabaseHelper getHelper() {
        if (sInstance == null) sInstance = new DatabaseHelper();
        //noinspection unchecked
        return (DatabaseHelper) sInstance;
    }

    public DatabaseHelper() {
        super(CFApp.getContext(), DATABASE_NAME, DATABASE_VERSION);
    }

    @Override
    protected ArrayList<Class<? extends BaseDaoEnabled>> getClassList() {
        // Every entity that has a DAO getter below appears in this list.
        return ListUtils.list(Roadbook.class, Route.class, RoutePoint.class, Point.class, RouteActivity.class, LocalizationEntry.class, Season.class, CustomDay.class, Metadata.class, Session.class, SessionEntry.class, AccessiblePoint.class, StopPoint.class);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        Log.i(TAG, "Upgrading DB from v" + oldVersion + " to v" + newVersion);
        // A downgrade, or any version below 56, cannot be migrated step by step, so the database
        // is rebuilt.
        if (oldVersion > newVersion || oldVersion < 56) {
            recreateDatabase();
        } else {
            // The steps add up in order. For example, a database at version 58 skips this step and
            // runs the 59, 60 and 61 steps.
            if (oldVersion < 57) {
                // executeRaw runs the SQL text as written, so the Route DAO can also alter the
                // pois and route_points tables.
                getRouteDao().executeRaw("ALTER TABLE `routes` ADD COLUMN distance DOUBLE PRECISION;");
                getRouteDao().executeRaw("ALTER TABLE `pois` ADD COLUMN distance DOUBLE PRECISION;");
                getRouteDao().executeRaw("ALTER TABLE `route_points` ADD COLUMN distance DOUBLE PRECISION;");
            }
            if (oldVersion < 59) {
                getRouteDao().executeRaw("ALTER TABLE `pois` ADD COLUMN additionalInfoStr VARCHAR;");
                getRouteDao().executeRaw("ALTER TABLE `route_points` ADD COLUMN additionalInfoStr VARCHAR;");
            }
            if (oldVersion < 60) {
                getRouteDao().executeRaw("ALTER TABLE `routes` ADD COLUMN poiFenceRadius VARCHAR;");
                try {
	                // The StopPoint table first appears at version 60. A failure is logged so the
	                // version 61 steps still run.
	                TableUtils.createTable(connectionSource, StopPoint.class);
                } catch (SQLException e) {
	                Log.e(TAG, ""+e.getMessage(), e);
                }
            }
	        if (oldVersion < 61){
		        // Each ALTER has its own try, so if one fails, for example because the column
		        // already exists, the other column is still added.
		        try {
			        getPointRuntimeDao().executeRaw("ALTER TABLE `pois` ADD COLUMN isFixed SMALLINT;");
		        } catch (Exception e) { Log.e(TAG, ""+e.getMessage(), e); }
		        try {
			        getRoutePointDao().executeRaw("ALTER TABLE `route_points` ADD COLUMN isFixed SMALLINT;");
		        } catch (Exception e) { Log.e(TAG, ""+e.getMessage(), e); }
	        }
        }
    }

    //region GETTER
    public static RuntimeExceptionDao<Route, Integer> getRouteDao() {
        return getRTDao(Route.class);
    }

    public static RuntimeExceptionDao<Roadbook, Integer> getRoadbookDao() {
        return getRTDao(Roadbook.class);
    }

    public static RuntimeExceptionDao<RoutePoint, Integer> getRoutePointDao() {
        return getRTDao(RoutePoint.class);
    }

    public static RuntimeExceptionDao<Point, Integer> getPointRuntimeDao() {
        return getRTDao(Point.class);
    }

    public static RuntimeExceptionDao<AccessiblePoint, Integer> getAccessiblePointDao() {
        return getRTDao(AccessiblePoint.class);
    }

    public static RuntimeExceptionDao<StopPoint, Integer> getStopPointDao() {
        return getRTDao(StopPoint.class);
    }

	public static RuntimeExceptionDao<Metadata, Integer> getMetadataDao() {
		return getRTDao(Metadata.class);
	}

    /**
     * The key type is Date because CustomDay uses its date field as its id.
     */
    public static RuntimeExceptionDao<CustomDay, Date> getCustomDayDao() {
        return getRTDao(CustomDay.class);
    }

    public static RuntimeExceptionDao<Season, Integer> getSeasonDao() {
        return getRTDao(Season.class);
    }

    public static RuntimeExceptionDao<LocalizationEntry, String> getLocalizationEntryDao() {
        return getRTDao(LocalizationEntry.class);
    }

    public static RuntimeExceptionDao<RouteActivity, String> getActivityDao() {
        return getRTDao(RouteActivity.class);
    }

    public static RuntimeExceptionDao<Session, Integer> getSessionDao() {
        return getRTDao(Session.class);
    }

    public static RuntimeExceptionDao<SessionEntry, Integer> getSessionEntryDao() {
        return getRTDao(SessionEntry.class);
    }
    //endregion

    /** Calls {@link #placePrePopulatedDatabase(String, int, boolean)} with POPULATED_DATABASE_VERSION */
    public static int placePrePopulatedDatabase(@NonNull String databaseName, boolean forceReplace) {
        return placePrePopulatedDatabase(databaseName, POPULATED_DATABASE_VERSION, forceReplace);
    }

    /**
     * This version belongs to the bundled prepopulated database and is separate from
     * DATABASE_VERSION, which drives onUpgrade.
     */
    private static final int POPULATED_DATABASE_VERSION = 3;

    @NonNull
    public static String getDbName(@Nullable String namePrefix) {
        // A null or empty prefix gives "routeCore.db", and "demo_" gives "demo_routeCore.db".
        return StringUtils.defaultIfEmpty(namePrefix, "") + DATABASE_NAME;
    }

}
