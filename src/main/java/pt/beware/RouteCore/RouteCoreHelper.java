/*
 * Static entry points around one shared RouteCore instance. Configure must run first: it registers
 * the database helper class, creates the core in the chosen mode, optionally sets up the sync API,
 * and stores the core in the static field that the sync, download and update helpers dereference.
 * The sync and download helpers attach a SyncUI delegate to an activity before starting work on
 * the core. When offline, syncWithLoading runs its completion directly instead of syncing.
 * setupWithPrePopulatedDB prepares the database file, configures the core and classifies the
 * result as a DbState. The query helpers read route points through raw SQL and filter the valid
 * routes.
 */
package pt.beware.RouteCore;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.support.annotation.Nullable;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.BaseDatabase;
import com.renleren.common.CFActivity;
import com.renleren.common.CFApp;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.FileDownloader;
import com.renleren.common.utils.ListUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.NetworkingUtils;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Callable;

import pt.beware.RouteCore.Sync.MySightApi2;
import pt.beware.RouteCore.UI.SyncUI;
import pt.beware.common.BewareApi;
import pt.beware.common.Localization;

public final class RouteCoreHelper {
    private static final String TAG = CodeUtils.getTag(RouteCoreHelper.class);
    /**
     * Assigned only by Configure and null until then, so the sync, download and update helpers
     * throw NullPointerException if called first.
     */
    protected static RouteCore routeCore;

    private RouteCoreHelper() {
    }

    public static RouteCore Configure(RouteCoreConfigurationOptions options) {
        assert options.helperClass != null;
        // The helper class is registered on both sides before RouteCore.init runs, so
        // initialization already sees it.
        BaseDatabase.DBClass = options.helperClass;
        RouteCore.setHelperClass(options.helperClass);

        assert options.mode != null;
        routeCore = RouteCore.init(CFApp.getContext(), options.mode);

        // A null set keeps the core's existing limit; the options default to images only.
        if (options.typesToAutoDownload != null) {
            routeCore.limitAutoDownloadTo = options.typesToAutoDownload;
        }

        // The sync API is set up only when a server, a nonzero app id and a customer id are all
        // given; otherwise it is left as it was.
        if (options.server != null && (options.appId != 0) && options.customerId != null) {
            BewareApi.ServerType server;
            // Any server type other than PRODUCTION is mapped to STAGING.
            if (options.server ==  BewareApi.ServerType.PRODUCTION) {
                server = BewareApi.ServerType.PRODUCTION;
            } else {
                server = BewareApi.ServerType.STAGING;
            }
            MySightApi2.Get().setup(server, options.customerId, options.appId);
        }

        // Copied unconditionally, so a null additionalSync replaces any earlier one.
        RouteCore.additionalSync = options.additionalSync;
        return routeCore;
    }

    /**
     * Settings for Configure. Server, customer id and app id start empty, so the API setup is
     * skipped unless all three are filled.
     */
    public static class RouteCoreConfigurationOptions {
        public Class<? extends DatabaseHelper> helperClass = DatabaseHelper.class;
        public BewareApi.ServerType server;
        public String customerId;
        public int appId;
        public EnumSet<Multimedia.Type> typesToAutoDownload = EnumSet.of(Multimedia.Type.IMAGE);
        public RouteCore.MODE mode = RouteCore.MODE.ROUTELISTING;
        public Callable<Task<Void>> additionalSync;
    }

    /**
     * Registers onCompletion on the latest activity's delegate; the overload then looks up the
     * activity and registers the callback again.
     */
    public static void syncWithLoading(Runnable onCompletion) {
        CFActivity activity = CFActivity.getLatestActivity();
        if (activity != null) {
            SyncUI delegate = SyncUI.syncDelegateForActivity(activity);
            delegate.setOnCompletion(onCompletion);
        }
        syncWithLoading(activity, onCompletion);
    }

    /**
     * Online, onCompletion is not run here; it is only handed to the delegate before fullRouteSync
     * starts. Offline, it runs synchronously at the end of this method.
     */
    public static void syncWithLoading(@Nullable CFActivity a, @Nullable Runnable onCompletion) {
        if (a == null) a = CFActivity.getLatestActivity();
        if (a != null) {
            SyncUI delegate = SyncUI.syncDelegateForActivity(a);
            delegate.setOnCompletion(onCompletion);
        } else {
            Log.w(TAG, "syncWithLoading - activity is null!");
        }

        if (Utils.checkForInternet()) {
            routeCore.fullRouteSync();
        } else {
            // Even without internet, translations are requested when none are loaded, and this
            // happens before the completion runs.
            if (Localization.isEmpty()) {
                routeCore.getAppTranslations(true);
            }
            if (onCompletion != null) {
                onCompletion.run();
            }
        }
    }

    public static void downloadAudios() {
        if (Utils.checkForInternet()) {
            routeCore.checkMultimedia(EnumSet.of(Multimedia.Type.AUDIO));
        }
    }

    /**
     * Unlike downloadAudios, this shows a labelled, dismissable loading UI; dismissing it cancels
     * every pending FileDownloader download, not only the audio ones.
     */
    public static void downloadAudiosWithLoading(final CFActivity a) {
        if (Utils.checkForInternet()) {
            SyncUI delegate = SyncUI.syncDelegateForActivity(a);
            delegate.setTempDownloadLabel(Localization.tf("download_audios"));
            delegate.setCancelable(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    FileDownloader.cancelAll();
                }
            });

            routeCore.checkMultimedia(EnumSet.of(Multimedia.Type.AUDIO));
        }
    }

    public static void checkForUpdatesInBackground() {
        if (NetworkingUtils.hasInternet()) {
            // Because of onSuccess, a failed or cancelled update check skips this continuation, so
            // no dialog appears.
            routeCore.checkForUpdates().onSuccess(new Continuation<ListUtils.ListComparator<Route>, Void>() {
                @Override
                public Void then(Task<ListUtils.ListComparator<Route>> task) throws Exception {
                    if (task.getResult().hasChanges()) {
                        heyLookAnUpdate();
                    }
                    return null;
                }
            });
        }
    }

    public enum DbState {
        ALL_SET,
        DB_EMPTY,
        DOWNLOAD_INCOMPLETE,
        UPDATE_REQUIRED,
    }

    /**
     * The file step must come before Configure so the core opens either a fresh or a pre-populated
     * database. With forceReset, the file is deleted and the result is always DB_EMPTY. Otherwise
     * the result is DB_EMPTY when there are no routes, ALL_SET when the "Downloaded" metadata is
     * true, and DOWNLOAD_INCOMPLETE when it is missing or false.
     */
    public static DbState setupWithPrePopulatedDB(final @Nullable String suffix, boolean forceReset, RouteCoreConfigurationOptions options) {

        String dbName = DatabaseHelper.getDbName(suffix);

        if (forceReset) {
            CFApp.getContext().deleteDatabase(dbName);
        } else {
            DatabaseHelper.placePrePopulatedDatabase(dbName, false);
        }

        Configure(options);

        boolean empty = RouteCore.getInstance().getRoutes().isEmpty();
        boolean downloadIncomplete;
        // Forces DB_EMPTY after a reset, even if the freshly configured core reports routes.
        empty |= forceReset;

        Log.v(TAG, "DB is empty? " + empty);

        if (empty) {
            return DbState.DB_EMPTY;
        } else {
            Boolean b = (Boolean) Metadata.getMetadata().get("Downloaded");
            // Both a missing value and false count as incomplete.
            downloadIncomplete = !(b != null && b);
            Log.v(TAG, "DB All downloaded?? " + b);
            Log.v(TAG, "DB checkForImages? " + downloadIncomplete);
        }

        if (downloadIncomplete) {
            return DbState.DOWNLOAD_INCOMPLETE;
        }

        return DbState.ALL_SET;
    }

    /**
     * Runs on an activity supplied by CFActivity.post. Yes starts a full sync with the loading UI
     * on that activity; No only closes the dialog.
     */
    private static void heyLookAnUpdate() {
        Log.i(TAG, "POSTING AN UPDATE REQUEST DIALOG!");
        CFActivity.post(new CFActivity.RunnableOnActivity() {
            @Override
            public void run(CFActivity a) {
                Log.i(TAG, "*RUNNING* THE UPDATE REQUEST DIALOG!");
                DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        syncWithLoading(a, null);
                    }
                };
                new AlertDialog.Builder(a).setMessage(Localization.t(SHOULD_UPDATE))
                        .setPositiveButton(Localization.t(YES), l)
                        .setNegativeButton(Localization.t(NO), null)
                        .show();
            }
        });
    }


    public static void downloadImagesWithLoading(CFActivity a, final Runnable onCompletion) {
        // The completion is registered before the internet check. The check then covers every
        // multimedia type on a background thread, unlike the audio-only helpers.
        SyncUI.syncDelegateForActivity(a).setOnCompletion(onCompletion);

        if (Utils.checkForInternet(onCompletion)) {
            CodeUtils.runOnBackground(new Runnable() {
                @Override
                public void run() {
                    routeCore.checkMultimedia();
                }
            });
        }
    }

    /**
     * Localization keys read each time a dialog is built; these are mutable statics, so
     * reassigning them changes the text shown.
     */
    public static String SHOULD_UPDATE = "content_update";
    public static String YES = "yes";
    public static String NO = "no";

    @Nullable
    public static List<OriginalStop> getClosestStops(final Location l) {
        final RCLocation rcLocation = new RCLocation(l);
        RuntimeExceptionDao<RoutePoint, Integer> dao = DatabaseHelper.getRoutePointDao();
        // Grouping by originalid gives one row per original stop, with group_concat joining its
        // route ids, e.g. "3,7". The mapper reads columns by position: 0 id, 1 lat, 2 lng, 3 route
        // ids, 4 code name.
        GenericRawResults<OriginalStop> results = dao.queryRaw("SELECT originalId,lat,lng, group_concat(id_route) as routes, code_name from route_points group by originalid",
                new RawRowMapper<OriginalStop>() {
                    @Override
                    public OriginalStop mapRow(String[] columnNames, String[] resultColumns) {
                        // Each stop receives the query location, so it can be compared against it
                        // when the list is sorted in RCLocation's natural order.
                        return new OriginalStop(Double.parseDouble(resultColumns[1]),
                                Double.parseDouble(resultColumns[2]), rcLocation,
                                Integer.parseInt(resultColumns[0]),
                                resultColumns[3].split(","),
                                resultColumns[4]
                        );
                    }
                });

        List<OriginalStop> originalStops;
        try {
            originalStops = results.getResults();
            results.close();
            Collections.sort(originalStops);
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
            // A query failure is logged and reported as null, hence @Nullable.
            originalStops = null;
        }
        return originalStops;
    }

    /**
     * A stop identified by original id, carrying the ids of every route that passes it.
     */
    public static class OriginalStop extends RCLocation {
        private final String[] routes;
        private final String code_name;
        private ArrayList<Route> realRoutes;

        public OriginalStop(double lat, double lng, RCLocation sourceLocation, int originalId, String[] routes, String code_name) {
            super(lat, lng, sourceLocation, originalId);
            this.routes = routes;
            this.code_name = code_name;
        }

        /**
         * Resolved once and cached. Only routes present in getValidRoutes are kept, in that list's
         * order; e.g. ids {"7","3"} with valid routes [3,5,7] give [3,7].
         */
        public ArrayList<Route> getRoutes() {
            if (realRoutes == null) {
                ArrayList<Integer> ids = new ArrayList<>(routes.length);
                for (String numstring : routes) {
                    ids.add(Integer.parseInt(numstring));
                }


                realRoutes = new ArrayList<>();
                ArrayList<Route> validRoutes = RouteCore.getCore().getValidRoutes();
                for (Route route : validRoutes) {
                    if (ids.contains(route.getId())) {
                        realRoutes.add(route);
                    }
                }
            }

            return realRoutes;
        }

        public String getCode_name() {
            return code_name;
        }

        /**
         * The stored code name serves as the translation key.
         */
        public String getName() {
            return Localization.t(code_name);
        }
    }

    /**
     * Sequential routes valid for the current language, in the order the core returns them.
     */
    public static ArrayList<Route> getRegularRoutes() {
        ArrayList<Route> routes = new ArrayList<>();
        ArrayList<Route> validRoutes = RouteCore.getValidRoutesForLanguage(Localization.getCurrentLanguage());
        for (Route route : validRoutes) {
            if (route.getType() == Route.RouteType.sequential) {
                routes.add(route);
            }
        }
        return routes;
    }

    /**
     * Same filter, sorted by ascending num_order; e.g. orders 5,1,3 become 1,3,5. Routes with
     * equal orders keep their relative order because Collections.sort is stable.
     */
    public static ArrayList<Route> getRegularRoutesSorted() {
        ArrayList<Route> routes = new ArrayList<Route>();
        ArrayList<Route> validRoutes = RouteCore.getValidRoutesForLanguage(Localization.getCurrentLanguage());
        for (Route route : validRoutes) {
            if (route.getType() == Route.RouteType.sequential)
                routes.add(route);
        }

        Collections.sort(routes, new Comparator<Route>() {
            @Override
            public int compare(Route lhs, Route rhs) {
                return lhs.num_order < rhs.num_order ? -1 : lhs.num_order == rhs.num_order ? 0 : 1;
            }
        });

        return routes;
    }
}
