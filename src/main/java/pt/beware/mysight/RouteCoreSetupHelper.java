/*
 * Builds one lazily created RouteCore configuration and passes it to RouteCoreHelper, either for a
 * plain setup or for a setup from a prepopulated database. Both entry points share the same cached
 * options object.
 */
package pt.beware.mysight;

import bolts.Task;

import com.renleren.common.utils.CodeUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.concurrent.Callable;

import pt.beware.RouteCore.Multimedia;
import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.RouteCoreHelper;
import pt.beware.common.BewareApi;
import pt.beware.mysight.services.Pricing;
import pt.beware.mysight.services.Schedule;

public final class RouteCoreSetupHelper {
    private static final String TAG = CodeUtils.getTag(RouteCoreSetupHelper.class);
    private static RouteCoreHelper.RouteCoreConfigurationOptions options;
    public static final boolean CLEAN_SYNC = false;

    private RouteCoreSetupHelper() {
    }

    /**
     * Created on the first call and reused afterwards, so changes to Config after that point are
     * not picked up.
     */
    private static RouteCoreHelper.RouteCoreConfigurationOptions getRouteCoreConfiguration() {
        if (options == null) {
            options = new RouteCoreHelper.RouteCoreConfigurationOptions();
            options.helperClass = AppDatabaseHelper.class;
            options.mode = RouteCore.MODE.ROUTELISTING;
            options.typesToAutoDownload = EnumSet.of(Multimedia.Type.IMAGE);
            options.server = Config.SERVER;
            options.appId = Config.AppId;
            options.customerId = Config.CustomerID;
            // Extra sync step that starts the price and schedule fetches together. Task.whenAll
            // finishes when both have finished and faults if either fails.
            options.additionalSync = new Callable<Task<Void>>() {
                @Override public Task<Void> call() throws Exception {
                    ArrayList<Task<?>> tasks = new ArrayList<Task<?>>();
                    tasks.add(Pricing.fetchPricesTask());
                    tasks.add(Schedule.fetchSchedulesTask());
                    return Task.whenAll(tasks);
                }
            };
        }
        return options;
    }

    public static AppDatabaseHelper getHelper() {
        return AppDatabaseHelper.getHelper();
    }

    public static void setup() {
        RouteCoreHelper.Configure(getRouteCoreConfiguration());
    }

    public static RouteCoreHelper.DbState setupWithPrePopulatedDB() {
        // The prefix is "staging-" only when the configured server is STAGING, and empty
        // otherwise.
        return RouteCoreHelper.setupWithPrePopulatedDB(Config.SERVER == BewareApi.ServerType.STAGING ? "staging-" : "", false, getRouteCoreConfiguration());
    }
}
