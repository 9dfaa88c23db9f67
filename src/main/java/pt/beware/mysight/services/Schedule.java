/*
 * Season schedule records for routes, mapped to the ORMLite "schedules" table and also filled by
 * Gson from the server's schedule JSON. fetchSchedulesTask downloads SchedulesJSON, stores its
 * translations under the "schedules" connection, caches the per-route groups as JSON under
 * "routeSchedules" and returns them. getSchedules reads that cache back. Each code field has a
 * getter that returns the raw code and another that returns Localization.t of it.
 */
package pt.beware.mysight.services;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.TaskUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

import pt.beware.RouteCore.Metadata;
import pt.beware.RouteCore.Route;
import pt.beware.common.Localization;
import pt.beware.common.TranslationsJSON;

@DatabaseTable(tableName = "schedules")
public class Schedule extends BaseDaoEnabled<Schedule, Integer> {

    private static final String TAG = CodeUtils.getTag(Schedule.class);

    /**
     * The season type id is the table's primary key.
     */
    @DatabaseField(id = true)
    int seasonTypeId;
    /**
     * Being transient, the route is skipped by Gson; it is linked only through setRoute or the ORM
     * foreign column, so the route of a schedule read from the JSON cache is null.
     */
    @DatabaseField(foreign = true)
    transient Route route;
    /**
     * This field has no column; it carries the route id that comes from the JSON.
     */
    int routeId;
    @DatabaseField
    String seasonNameCode;
    @DatabaseField
    String seasonCode;
    @DatabaseField
    String scheduleCode;
    @DatabaseField
    String frequencyCode;
    @DatabaseField
    String seasonDescriptionCode;
    @DatabaseField
    String seasonSummaryCode;

    public static Task<List<RouteSchedules>> fetchSchedulesTask() {
        return API.getSchedules().continueWith(new Continuation<SchedulesJSON, List<RouteSchedules>>() {

            @Override
            public List<RouteSchedules> then(Task<SchedulesJSON> task) throws Exception {

                // A failed fetch is rethrown so the returned task faults, and nothing is stored.
                if (TaskUtils.hasErrors(TAG, "Errors fetching schedules", task)) {
                    throw task.getError();
                }

                SchedulesJSON jsonResult = task.getResult();

                // The translations are stored first, so the code fields of the returned schedules
                // can be localized.
                jsonResult.translations.store(getTranslationConnection());

                // The cache holds only the Gson-visible fields, so route is left out.
                Metadata.getMetadata().put("routeSchedules", new Gson().toJson(jsonResult.routeSchedules));

                return jsonResult.routeSchedules;
            }
        });
    }

    private static String getTranslationConnection() {
        return "schedules";
    }

    public static List<RouteSchedules> getSchedules() {

        // Malformed JSON is not caught here, so a JsonSyntaxException reaches the caller.
        List<RouteSchedules> list = new Gson().fromJson((String) Metadata.getMetadata().get("routeSchedules"), new TypeToken<List<RouteSchedules>>() {}.getType());

        // Gson returns null when nothing is cached yet, so callers get an empty list instead of
        // null.
        if (list == null) {
            list = new ArrayList<>();
        }

        return list;

    }

    public int getSeasonTypeId() {
        return seasonTypeId;
    }

    public Route getRoute() {
        return route;
    }

    public void setRoute(Route r) {
        route = r;
    }

    public int getRouteId() {
        return routeId;
    }

    public String getSeasonNameCode() {
        return seasonNameCode;
    }

    public String getSeasonName() {
        return Localization.t(seasonNameCode);
    }

    public String getSeasonCode() {
        return seasonCode;
    }

    public String getScheduleCode() {
        return scheduleCode;
    }

    public String getSchedule() {
        return Localization.t(scheduleCode);
    }

    public String getFrequencyCode() {
        return frequencyCode;
    }

    public String getFrequency() {
        return Localization.t(frequencyCode);
    }

    public String getSeasonDescriptionCode() {
        return seasonDescriptionCode;
    }

    public String getSeasonDescription() {
        return Localization.t(seasonDescriptionCode);
    }

    public String getSeasonSummaryCode() {
        return seasonSummaryCode;
    }

    public String getSeasonSummary() {
        return Localization.t(seasonSummaryCode);
    }


    /**
     * Groups the schedules of one route as they appear in the server response and in the cache.
     */
    public static class RouteSchedules {
        int routeSeasonId;
        public int routeId;
        public String routeNameCode;
        public List<Schedule> schedules;
    }

    /**
     * Top-level shape of the schedule response: the translations to store and the per-route
     * groups.
     */
    public static class SchedulesJSON {
        protected static final String TAG = CodeUtils.getTag(SchedulesJSON.class);
        public TranslationsJSON translations;
        public List<RouteSchedules> routeSchedules;
    }

}
