package com.renleren.common;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;

/**
 * Base Application: holds the app context for code with none at hand (static initialisers too),
 * works out whether this is a test device, and calls {@link #init(int, int)} on every start with
 * the version last run, so that upgrades can migrate.
 */
public class CFApp extends Application {
    private static final String TAG = CodeUtils.getTag(CFApp.class);
    private static final String PREFERENCES = "CFApp";
    private static final String VERSION_KEY = "versionCode";

    private static Context context;
    private static boolean testDevice;

    /** Forces test mode; subclasses set it before super.onCreate(), which reads it. */
    protected boolean test;

    public static Context getContext() {
        return context;
    }

    public static SharedPreferences getUserPreferences(String name) {
        return getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** True only when the application sets {@link #test}: it unlocks test-only behaviour. */
    public static boolean isTestDevice() {
        return testDevice;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Also set here, so code that runs before onCreate gets a context.
        context = this;
    }

    @Override
    public void onCreate() {
        context = this;
        super.onCreate();
        // Read after super.onCreate, so a subclass must set test before calling it.
        testDevice = test;
        Log.setConsoleLogging(testDevice);

        SharedPreferences prefs = getUserPreferences(PREFERENCES);
        int version = CodeUtils.getAppVersionCode();
        // -1 means no earlier run is recorded.
        int oldVersion = prefs.getInt(VERSION_KEY, -1);
        Log.i(TAG, "Version " + version + ", last run " + oldVersion);
        init(version, oldVersion);
        // Stored after init, so if init throws, the next start sees the old version again.
        prefs.edit().putInt(VERSION_KEY, version).apply();
    }

    /** Called on every start; oldVersion is the version code of the last run, -1 on the first. */
    protected void init(int version, int oldVersion) {
    }
}
