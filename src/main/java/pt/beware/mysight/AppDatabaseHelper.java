/*
 * Gives one app-wide database helper, created lazily and stored in the inherited static sInstance.
 * Table creation, table removal and upgrade all pass straight to the parent helper.
 */
package pt.beware.mysight;

import android.database.sqlite.SQLiteDatabase;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import pt.beware.RouteCore.DatabaseHelper;

public class AppDatabaseHelper extends DatabaseHelper {
    private static final String TAG = CodeUtils.getTag(AppDatabaseHelper.class);

    /**
     * The cast assumes sInstance holds an AppDatabaseHelper. If another helper type was stored
     * there first, this throws ClassCastException.
     */
    public static AppDatabaseHelper getHelper() {
        if (sInstance == null) {
            sInstance = new AppDatabaseHelper();
        }
        return (AppDatabaseHelper) sInstance;
    }

    /**
     * Only logs; the parent class does the setup.
     */
    public AppDatabaseHelper() {
        Log.i(TAG, "Initializing the Database");
    }

    @Override
    protected void createTables(ConnectionSource connectionSource) throws SQLException {
        super.createTables(connectionSource);
    }

    @Override
    protected void destroyTables(ConnectionSource connectionSource) throws SQLException {
        super.destroyTables(connectionSource);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        super.onUpgrade(sqLiteDatabase, connectionSource, oldVersion, newVersion);
    }

}
