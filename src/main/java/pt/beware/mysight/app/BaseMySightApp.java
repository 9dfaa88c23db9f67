/*
 * Application class that configures logging, analytics, positioning options and the enabled info
 * sections when the process starts, and offers a one-time route database setup to the splash and
 * home screens. When offline, onCreate postpones installing the remote logger until onEvent
 * reports a connection. setup() does the database work only on its first call and reports
 * UPDATE_REQUIRED when init flagged an upgrade. analyticsScreen sends screen views but skips a
 * screen that repeats the previous one.
 */
package pt.beware.mysight.app;

import android.support.annotation.Nullable;

import com.renleren.common.CFApp;
import com.renleren.common.logging.CrashlyticsWrapper;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.GooglePlay;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.NetworkingUtils;
import com.renleren.common.utils.UIL;
import com.renleren.common.widgets.NavBar;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.EnumSet;

import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.RouteCoreHelper;
import pt.beware.RouteCore.RoutePositioning;
import pt.beware.common.Localization;
import pt.beware.mysight.BuildConfig;
import pt.beware.mysight.R;
import pt.beware.mysight.RouteCoreSetupHelper;
import pt.beware.mysight.UserPreferences;
import pt.beware.mysight.info.InfoActivity;

public class BaseMySightApp extends CFApp {

    private static final String TAG = CodeUtils.getTag(BaseMySightApp.class);
    /**
     * Set to true before the setup work runs, so every later call returns ALL_SET regardless of
     * what the first call produced.
     */
    private static boolean hasSetup;
    /**
     * Set by init when upgrading to version 97, and read only by the first setup() call.
     */
    private static boolean forceSync;
    public static int MAIN_COLOR;
    private static Tracker mTracker;
    public static final String ANALYTICS = "GoogleAnalytics";
    /**
     * Name of the last screen that was sent. It is used to drop consecutive duplicates.
     */
    private static String mLastScreen;

    @Override
    public void onCreate() {
        test = false;
        super.onCreate();

        if (!CFApp.isTestDevice()) {
            // With internet the remote logger is installed immediately. Without it, network
            // changes are watched and onEvent installs the logger once a connection exists.
            if (NetworkingUtils.hasInternet()) {
                Log.setRemoteLogger(new CrashlyticsWrapper(this), android.util.Log.INFO);
                Log.setUserEmail(NetworkingUtils.getWifiMacAddress());
            } else {
                NetworkingUtils.listenForNetworkChanges();
            }
        }

        Log.put("GIT", BuildConfig.GIT);

        if (Log.isConsoleLogging()) {
            Log.i(TAG, "#################################");
            Log.i(TAG, "##########             ##########");
            Log.i(TAG, "##########   mySIGHT   ##########");
            Log.i(TAG, "##########             ##########");
            Log.i(TAG, "########################## BEWARE");
        }

        UserPreferences.setStopTime();

        if (!GooglePlay.isAvailable(this)) {
            Log.w(TAG, "GOOGLE PLAY IS NOT INSTALLED!");
            Log.put("GOOGLE PLAY available?", false);
        }

        if ("UA-00000000-0" != null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            // An app with no installer package, such as one installed by hand, runs analytics in
            // dry-run mode, so its hits are not reported.
            boolean isDryRun = getPackageManager().getInstallerPackageName(getPackageName()) == null;
            analytics.setDryRun(isDryRun);
            Log.i(ANALYTICS, "Setting up " + "UA-00000000-0" + " " + (isDryRun ? "Dry Run" : ""));
            mTracker = analytics.newTracker("UA-00000000-0");
        } else {
            Log.i(ANALYTICS, "No ID");
        }

        MAIN_COLOR = getResources().getColor(R.color.main_color);

        RoutePositioning.DEBUG_LOCATION = isTestDevice();
        RouteCore.GET_CLOSEST_POINT_FROM_RADIUS = true;
        // Every info option starts enabled, then Surveys and Game are removed.
        InfoActivity.enabledOptions = EnumSet.allOf(InfoActivity.InfoOptions.class);
        InfoActivity.enabledOptions.remove(InfoActivity.InfoOptions.Surveys);
        InfoActivity.enabledOptions.remove(InfoActivity.InfoOptions.Game);

        UIL.initUIL(this);
    }

    @SuppressWarnings("unused")
    public void onEvent(NetworkingUtils.NetStatus netStatus) {
        if (netStatus == NetworkingUtils.NetStatus.CONNECTED) {
            Log.setRemoteLogger(new CrashlyticsWrapper(this));
            Log.setUserEmail(NetworkingUtils.getWifiMacAddress());
            NetworkingUtils.stopListeningForNetworkChanges();
        }
    }

    /**
     * Example: on the first call, a database needing no work returns setupWithPrePopulatedDB's
     * state, but if forceSync is set it returns UPDATE_REQUIRED instead; the second call returns
     * ALL_SET.
     */
    public static RouteCoreHelper.DbState setup() {
        RouteCoreHelper.DbState result;

        if (hasSetup) {
            result = RouteCoreHelper.DbState.ALL_SET;
        } else {

            hasSetup = true;

            NavBar.setTranslator(new NavBar.Translator() {
                @Override
                public String translate(String key) {
                    return Localization.t(key);
                }
            });

            result = pt.beware.mysight.RouteCoreSetupHelper.setupWithPrePopulatedDB();
            if (forceSync) {
                result = RouteCoreHelper.DbState.UPDATE_REQUIRED;
            }
        }

        return result;
    }


    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    protected void init(int version, int oldVersion) {
        // Triggers only when the current version is exactly 97 and the previous one was lower, so
        // 96→97 forces a sync, while 97→98 or a reinstall of 97 does not.
        if (version == 97) {
            if (oldVersion < version) {
                forceSync = true;
            }
        }
    }

    public static void analyticsScreen(@Nullable final String screen) {
        // Nothing happens when there is no tracker or no screen name.
        if (mTracker != null && screen != null) {
            // Example: "Home" then "Home" sends one hit and logs the second as repeated, while
            // "Home", "Map", "Home" sends three.
            if (CodeUtils.equals(mLastScreen, screen)) {
                Log.i(ANALYTICS, "Screen: " + screen + " repeated!");
            } else {
                Log.i(ANALYTICS, "Screen: " + screen);
                mTracker.setScreenName(screen);
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                mLastScreen = screen;
            }
        }
    }
}
