/*
 * Base for a single shared ORMLite SQLite helper. The subclass registered in DBClass is created by
 * reflection on the first getHelper or tryGetHelper call and kept in sInstance. DAOs are cached
 * per entity class in two static maps, and clear() or close() resets both maps and the instance.
 * Subclasses list their entity classes in getClassList for creating and dropping tables, and may
 * override onAppUpdate, which runs in a transaction on every open. placePrePopulatedDatabase
 * copies a database from assets and records its version in the "db" SharedPreferences under
 * INSTALLED_DB_VERSION, the same key onCreate writes.
 */
package com.renleren.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.FileUtils;
import com.renleren.common.utils.Log;
import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

public abstract class BaseDatabase<T extends BaseDatabase> extends OrmLiteSqliteOpenHelper {


    private static final String TAG = CodeUtils.getTag(BaseDatabase.class);

    /* Static */

    public static Class<? extends BaseDatabase> DBClass;
    protected static BaseDatabase sInstance;

    /**
     * Returns null when no DBClass is registered, where getHelper throws. In both, a failing
     * constructor is logged and rethrown as RuntimeException.
     */
    @Nullable
    public static BaseDatabase tryGetHelper() {
        if (sInstance == null) {
            if (DBClass == null) return null;
            try {
                // Class.newInstance needs an accessible no-argument constructor, so a subclass
                // must supply context, name and version to the protected constructor itself.
                sInstance = DBClass.newInstance();
            } catch (Exception e) {
                Log.e(TAG, e);
                throw new RuntimeException(e);
            }

        }
        return sInstance;
    }

    /**
     * @return Preferred way to get the database. Optionally sets up if not existing.
     */
    public static BaseDatabase getHelper() {
        if (sInstance == null) {
            if (DBClass == null) throw new RuntimeException("Helper not set!");
            try {
                sInstance = DBClass.newInstance();
            } catch (Exception e) {
                Log.e(TAG, e);
                throw new RuntimeException(e);
            }
        }
        return sInstance;
    }


    /**
     * Dropping the DAO caches with the instance means the next getHelper builds a new helper, and
     * no DAO bound to the old connection source is handed out again.
     */
    public static void clear() {
        sInstance = null;
        sDaos.clear();
        sDaos_.clear();
    }


    /* Instance */

    static HashMap<Class, RuntimeExceptionDao> sDaos = new HashMap<>();
    /**
     * Checked Dao objects are cached apart from the RuntimeExceptionDao wrappers, so one entity
     * class can have an entry in each map.
     */
    static HashMap<Class, Dao> sDaos_ = new HashMap<>();
    private final String databaseName;
    private final int databaseVersion;
    /**
     * Subclasses set this. It defaults to 0 and is the version onCreate stores as installed.
     */
    protected int POPULATED_DATABASE_VERSION;


    protected BaseDatabase(Context context, String name, int version) {
        super(context, name, null, version);
        databaseName = name;
        databaseVersion = version;
        Log.i(TAG, "Initializing the Database " + name);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        if (!getClass().equals(BaseDatabase.class)) {
            ConnectionSource cs = getConnectionSource();
            // ORMLite may already hold a special connection. If not, db is wrapped and saved as
            // special so DAO calls inside onAppUpdate use this same database and transaction, and
            // clearSpecial marks that it must be removed afterwards.
            DatabaseConnection conn = cs.getSpecialConnection();
            boolean clearSpecial = false;
            if (conn == null) {
                conn = new AndroidDatabaseConnection(db, true, cancelQueriesEnabled);
                try {
                    cs.saveSpecialConnection(conn);
                    clearSpecial = true;
                } catch (SQLException e) {
                    throw new IllegalStateException("Could not save special connection", e);
                }
            }
            try {
                // The transaction is marked successful only when onAppUpdate returns normally.
                db.beginTransaction();
                onAppUpdate(db, cs);
                db.setTransactionSuccessful();
                db.endTransaction();
            } finally {
                // clear our connection if we saved one
                if (clearSpecial) cs.clearSpecialConnection(conn);
            }
        }
    }

    /**
     * Called when an update is needed between version numbers.
     * This is an empty method which must be overridden for function so here's an example:
     * <pre>
     * ...
     * if (oldVersion < 15) oldVersion = upgradeTo15(db, cs, oldVersion);
     * if (oldVersion < 16) oldVersion = upgradeTo16(db, cs, oldVersion);
     * if (oldVersion < 17) oldVersion = upgradeTo17(db, cs, oldVersion);
     * ...
     * </pre>
     *
     * @param db an already open, writable database
     * @param cs a database connection source initialised with db
     */
    protected void onAppUpdate(SQLiteDatabase db, ConnectionSource cs) {
    }

    public static final String INSTALLED_DB_VERSION = "INSTALLED_DB_VERSION";

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            Log.i(BaseDatabase.class.getName(), "onCreate");
            createTables(connectionSource);
            // Recording POPULATED_DATABASE_VERSION makes placePrePopulatedDatabase treat a freshly
            // created database as current for any version up to that number. commit writes
            // synchronously.
            getDBPreferences().edit().putInt(INSTALLED_DB_VERSION, POPULATED_DATABASE_VERSION).commit();

        } catch (SQLException e) {
            Log.e(BaseDatabase.class.getName(), "Can't create database", e);
            throw new RuntimeException(e);
        }
    }

    private static SharedPreferences getDBPreferences() {
        return getDBPreferences(CFApp.getContext());
    }

    private static SharedPreferences getDBPreferences(Context context) {
        return context.getSharedPreferences("db", Context.MODE_PRIVATE);
    }

    protected abstract List<Class<? extends BaseDaoEnabled>> getClassList();

    /**
     * createTableIfNotExists leaves existing tables and their rows in place, so this can run on a
     * database that already has some tables.
     */
    protected void createTables(ConnectionSource connectionSource) throws SQLException {
        for (Class<? extends BaseDaoEnabled> c : getClassList())
            TableUtils.createTableIfNotExists(connectionSource, c);
    }

    /**
     * Passing true to dropTable ignores errors, so a table that is already missing does not stop
     * the loop.
     */
    protected void destroyTables(ConnectionSource connectionSource) throws SQLException {
        for (Class<? extends BaseDaoEnabled> c : getClassList())
            TableUtils.dropTable(connectionSource, c, true);
    }

    /**
     * Each class is dropped, ignoring errors, then created empty, so all its rows are lost.
     * Classes are handled in the order given.
     */
    public static void recreateTables(ConnectionSource connectionSource, Class... classes) throws SQLException {
        for (Class klass : classes) {
            TableUtils.dropTable(connectionSource, klass, true);
            TableUtils.createTable(connectionSource, klass);
        }
    }



    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        Log.i(TAG, "Upgrading DB from v" + oldVersion + " to v" + newVersion);
        // Only a drop in version acts, by wiping and rebuilding every table. For example, 5 to 3
        // recreates everything, while 3 to 5 only logs and leaves changes to onAppUpdate.
        if (oldVersion > newVersion) {
            recreateDatabase();
        }
    }

    /**
     * Drop and create each catch and log their own SQLException, so a failed drop still tries the
     * create. No transaction spans the two steps.
     */
    public void recreateDatabase() {
        ConnectionSource connectionSource = getConnectionSource();
        if (connectionSource != null) {
            try {
                destroyTables(connectionSource);
            } catch (SQLException e) {
                Log.e(TAG, "recreateDatabase " + e.getMessage(), e);
            }

            try {
                createTables(connectionSource);
            } catch (SQLException e) {
                Log.e(TAG, "recreateDatabase " + e.getMessage(), e);
            }
        } else Log.d(TAG, "connection source is null");
    }


    public static void deleteDbFile(String databaseName) {
        // The database file is removed from the app's database path, and the boolean result of
        // delete is only written to the log.
        Log.i(TAG, "Delete " + databaseName + ": " + CFApp.getContext().getDatabasePath(databaseName).delete());
    }

    @Override
    public void close() {
        // Clearing after super.close() lets a later getHelper open a fresh helper, not the closed
        // one.
        super.close();
        clear();
    }

    /**
     * The instance method still uses the shared static cache, so it returns whichever DAO was
     * stored first for the class. The object cache makes repeated lookups of one id return the
     * same Java object.
     */
    public <T, I> RuntimeExceptionDao<T, I> getIDao(Class<T> clazz) {
        RuntimeExceptionDao<T, I> dao = sDaos.get(clazz);
        if (dao == null) {
            dao = getRuntimeExceptionDao(clazz);
            dao.setObjectCache(true);
            sDaos.put(clazz, dao);
        }
        return dao;
    }

    public static <T, I> RuntimeExceptionDao<T, I> getRTDao(Class<T> clazz) {
        RuntimeExceptionDao<T, I> dao = sDaos.get(clazz);
        if (dao == null) {
            // getHelper may create the helper here, or throw if DBClass is unset.
            dao = getHelper().getRuntimeExceptionDao(clazz);
            dao.setObjectCache(true);
            sDaos.put(clazz, dao);
        }
        return dao;
    }

    public static <T, I> Dao<T, I> getDao_(Class<T> clazz) {
        Dao<T, I> dao = sDaos_.get(clazz);
        if (dao == null) {
            try {
                // A SQLException is rethrown unchecked, and nothing is cached on failure, so the
                // next call retries.
                dao = getHelper().getDao(clazz);
                dao.setObjectCache(true);
                sDaos_.put(clazz, dao);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
        return dao;
    }

    /**
     * Null or empty input does nothing. Other collections are de-duplicated through a HashSet by
     * equals and hashCode, so [a, a, b] causes two writes in no set order. callBatchTasks runs all
     * createOrUpdate calls as one batch, and failures surface as runtime exceptions.
     */
    public static <T, I> void storeCollectionOnDao(@Nullable Collection<T> collection, @NonNull final RuntimeExceptionDao<T, I> dao) {
        if (collection == null || collection.isEmpty()) return;
        final Collection<T> col;
        if (collection instanceof Set) {
            col = collection;
        } else {
            // use a set to drop duplicates
            col = new HashSet<>(collection);
        }

        // call batch tasks in order to do all creates or updates in a batch
        dao.callBatchTasks(new Callable<Object>() {
            @Override
            @Nullable
            public Object call() throws Exception {
                for (T item : col) {
                    dao.createOrUpdate(item);
                }
                return null;
            }
        });
    }

    /**
     * Same steps as the RuntimeExceptionDao version, but any exception from the batch is logged
     * and swallowed, so the caller cannot see a failed store.
     */
    public static <T, I> void storeCollectionOnDao(@Nullable Collection<T> collection, @NonNull final Dao<T, I> dao) {
        if (collection == null || collection.isEmpty()) return;
        final Collection<T> col;
        if (collection instanceof Set) {
            col = collection;
        } else {
            // use a set to drop duplicates
            col = new HashSet<>(collection);
        }

        // call batch tasks in order to do all creates or updates in a batch
        try {
            dao.callBatchTasks(new Callable<Object>() {
                @Override
                @Nullable
                public Object call() throws Exception {
                    for (T item : col) {
                        dao.createOrUpdate(item);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
    }

    @NonNull
    public static <T, I> List<T> queryByIds(List<I> ids, RuntimeExceptionDao<T, I> dao) {
        QueryBuilder<T, I> builder = dao.queryBuilder();
        List<T> list;
        try {
            builder.where().in("id", ids);
            list = builder.query();
        } catch (SQLException e) {
            Log.e("get(" + ids + ") -> " + e.getMessage(), e);
            list = new ArrayList<>();
        }
        return list;
    }

    /**
     * Return codes of placePrePopulatedDatabase.
     */
    public static final int PLACED = 0;
    public static final int NOT_PLACED = 1;
    public static final int ERROR = 2;

    /**
     * Copying is skipped only when not forced, the recorded version is at least the given one, and
     * the file exists. A missing preference reads as -1, so the first run always copies. For
     * example, installed 3 and populated 4 copies, while 4 and 4 with the file present returns
     * NOT_PLACED.
     */
    public static int placePrePopulatedDatabase(String databaseName, int populatedDatabaseVersion, boolean force) {
        Context context = CFApp.getContext();
        File db = context.getDatabasePath(databaseName);

        int installedDBVersion = getDBPreferences(context).getInt(INSTALLED_DB_VERSION, -1);

        Log.v("[placePrePopulatedDatabase] force? " + force + " installedDBVersion: " + installedDBVersion + " populatedDatabaseVersion: " + populatedDatabaseVersion + " DB exists? " + db.exists());
        if (!force && (installedDBVersion >= populatedDatabaseVersion) && db.exists()) {
            Log.v(TAG, "Existing DB looks cool");
            return NOT_PLACED;
        }

        Log.i(TAG, "Placing pre-populated DB " + databaseName);
        if (force) {
            db.delete();
        }
        if (FileUtils.copyFromAssets(context, databaseName, db)) {
            // The version is recorded only after a successful copy, so a failed copy is retried on
            // the next call.
            getDBPreferences(context).edit().putInt(INSTALLED_DB_VERSION, populatedDatabaseVersion).commit();
            return PLACED;
        } else {
            return ERROR;
        }
    }

    public static String getDbName(@Nullable final String namePrefix, String databaseName) {
        // A null or empty prefix adds nothing. For example, "test_" with "app.db" gives
        // "test_app.db".
        return StringUtils.defaultIfEmpty(namePrefix, "") + databaseName;
    }
}
