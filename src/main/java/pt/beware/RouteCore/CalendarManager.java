/*
 * Decides whether a Route may run on a given date, and keeps the local Season and CustomDay tables
 * in step with the server's calendar. isRouteValidOnDate needs three checks to pass together: the
 * route's own start and end dates, a stored season that covers the date, and the route's allowed
 * weekday or custom day names. update replaces both tables with the server's data only when the
 * stored calendar version differs from the one given. The version is kept in Metadata under
 * CAL_VERSION_KEY. Both methods get their DAOs from DatabaseHelper.
 */
package pt.beware.RouteCore;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.time.DateUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.beware.RouteCore.Sync.Server;

public class CalendarManager {

    /**
     * This is the Metadata key for the last calendar version applied. update compares it with the
     * version it is given.
     */
    static final String CAL_VERSION_KEY = "calendar_version";
    /**
     * This is the date pattern for parsing server dates and for formatting dates in queries and in
     * CustomDay.toString.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd";

    private static ArrayList<String> validDays;

    /* Seasons */
    Map<String,Pair<String,String>> seasons;

    /* Days */
    Map<String, String> days_names;
    Map<String, List<String>> names_days;

    private static final String TAG = CodeUtils.getTag(CalendarManager.class);

    /**
     * The result is true only when the period, season and day checks all pass. An empty or null
     * list of seasons or days counts as no restriction.
     */
    public static boolean isRouteValidOnDate(Route route, Date date){
        RuntimeExceptionDao<Season, Integer> seasonDao = DatabaseHelper.getSeasonDao();
        RuntimeExceptionDao<CustomDay, Date> customDayDao = DatabaseHelper.getCustomDayDao();
        // Stored dates carry a time part: the trailing % sorts after it, so "startDate <=" takes
        // the whole day, while the bare date sorts before it, so "endDate >=" takes the whole day.
        DateFormat df = new SimpleDateFormat(DATE_FORMAT + "%", Locale.UK);  //Allows SQLite to compare dateTime
        DateFormat df2 = new SimpleDateFormat(DATE_FORMAT, Locale.UK);
        String dateStr = df.format(date);

        Log.v(TAG, "ROUTE " + route.calendarToString());

        /* TEST START & END DATE */
        boolean valid_period = (route.startDate == null || route.startDate.before(date)) &&
                               (route.endDate == null || route.endDate.after(date));

        /* TEST SEASON */
        boolean valid_season = false;
        // season and day are only used for the log line; they do not affect the result.
        String season = null;
        // Get valid seasons
        ArrayList<String> validSeasons = route.getValidSeasons();
        // If there's no seasons specified we mark valid to the Route be valid as well
        if (validSeasons == null || validSeasons.isEmpty()) { valid_season = true; }
        else {
            try {
                // Finds stored seasons whose name is one of the route's seasons and whose range
                // includes the date, with both ends inclusive. For example, a season running from
                // the first to the last day of a month matches every day in that month.
                Where<Season, Integer> query = seasonDao.queryBuilder()
                        .where()
                        .in("name", validSeasons)
                        .and()
                        .raw("startDate <= '" + dateStr + "'")
                        .and()
                        .raw("endDate >= '" + df2.format(date) + "'");
                List<Season> seasonsFound = query.query();
                if (seasonsFound.size() > 0) {
                    valid_season = true;
                    season = seasonsFound.get(0).getName();
                } else {
                    valid_season = false;
                }
            } catch (SQLException e) {
                // When the query fails, valid_season keeps its false value, so the route is
                // reported as not valid.
                Log.e(TAG, "Exception @ Seasons", e);
            }
        }

        /* TEST DAY */
        String day;
        boolean valid_date;
        // Get valid days
        validDays = route.getValidDays();
        // If there's no days specified we mark valid to the Route be valid as well
        if (validDays == null || validDays.isEmpty()) {
            valid_date = true;
            day = "none";
        } else {
            // Check base days
            valid_date = CustomDay.isValid(validDays, date);
            // The weekday is checked by name first. For example, a Friday passes when the route
            // lists "sexta".
            day = "base";
            // Check custom days
            List<CustomDay> customDays = customDayDao.queryForEq(CustomDay.CN_DATE, DateUtils.truncate(date, Calendar.DATE));
            // A custom day on this date overrides the weekday result. For a Friday stored as
            // custom day "holiday", a route listing only "sexta" becomes invalid, and it becomes
            // valid again only if "holiday" is also in its list.
            if (customDays.size() > 0) {
                valid_date = false;
                day = customDays.get(0).getName();
                // Check if any Custom Days are present in the valid days list
                for (CustomDay customDay : customDays) {
                    if (validDays.contains(customDay.getName())) {
                        valid_date = true;
                        day = customDay.getName();
                        break;
                    }
                }
            }
        }

        Log.v(TAG, " Period " + (valid_period ? "√" : "X") + "  Season " + (valid_season ? "√" : "X") + " " + (season != null ? season : "") + " Date " + (valid_date ? "√" : "X") + (day != null ? " " + day : ""));

        return valid_period && valid_season && valid_date;
    }

    /**
     * Deletes the Calendar data and re-creates it from the server with the new version
     *
     * @param version the new version
     */
    public static void update(@NonNull DatabaseHelper databaseHelper, int version) {
        // This is null when no calendar has been stored yet, which forces a fetch.
        Integer currentCalV = (Integer) Metadata.getMetadata().get(CAL_VERSION_KEY);
        Log.v(TAG, "Current cal version: "+currentCalV+" Server cal version: " + version);
        // Any difference in either direction triggers a full reload, not just a newer version.
        if (currentCalV == null || version != currentCalV) {
            JSONObject json = Server.fetchCalendarData();
            Log.v(TAG, json.toString());
            JSONObject seasonsData, customDates;
            try {
                seasonsData = json.getJSONObject("seasons");
                customDates = json.getJSONObject("customDates");
            } catch (JSONException e) {
                Log.e(TAG, "Exception", e);
                // When either section is missing, the method returns before anything is deleted,
                // so the old tables and stored version stay as they were.
                return;
            }

            RuntimeExceptionDao<Season, Integer> seasonDao = DatabaseHelper.getSeasonDao();
            RuntimeExceptionDao<CustomDay, Date> customDayDao = DatabaseHelper.getCustomDayDao();

            try {
                // Both tables are emptied so that only the server's current seasons and custom
                // days remain after the reload.
                seasonDao.deleteBuilder().delete();
                customDayDao.deleteBuilder().delete();
            } catch (SQLException e) {
                Log.e(TAG, "Exception", e);
            }


            try {
                // Each key is a season name that maps to an object holding start_date and end_date
                // in DATE_FORMAT.
                for (Iterator<String> iterator = seasonsData.keys(); iterator.hasNext(); ) {
                    String name = iterator.next();
                    JSONObject seasonJson = seasonsData.getJSONObject(name);
                    String start_date = seasonJson.getString("start_date");
                    String end_date = seasonJson.getString("end_date");
                    Log.v(TAG, "Season: " + name + " " + start_date + " " + end_date);
                    seasonDao.create(new Season(name, convertDate(start_date), convertDate(end_date)));
                }
            } catch (JSONException e) {
                Log.e(TAG, "JSON Error creating Season Object", e);
            } catch (ParseException e) {
                Log.e(TAG, "Date Parse error creating Season Object", e);
            }

            try {
                // Each key is a custom day name that maps to an array of dates, and one CustomDay
                // row is created per date.
                for (Iterator<String> iterator = customDates.keys(); iterator.hasNext(); ) {
                    String name = iterator.next();
                    JSONArray datesJson = customDates.getJSONArray(name);
                    for (int i = 0; i < datesJson.length(); i++) {
                        String date = datesJson.getString(i);
                        Log.v(TAG, "CustomDay: " + name + " " + date);
                        customDayDao.create(new CustomDay(convertDate(date), name));
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "JSON Error creating Season Object", e);
            } catch (ParseException e) {
                Log.e(TAG, "Date Parse error creating Season Object", e);
            }

            // This runs even if a loop stopped at a JSON or parse error, since each loop catches
            // its own exceptions.
            Metadata.getMetadata().put(CAL_VERSION_KEY, version);
        }
    }

    @Nullable
    static Date convertDate(@Nullable String date) throws ParseException {
        // A null input gives a null result, so a missing date becomes a null field and not an
        // exception.
        if (date == null) return null;
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe to
        // share.
        DateFormat df = new SimpleDateFormat(DATE_FORMAT, Locale.UK);
        return df.parse(date);
    }

    public static void isValidOnDate(Date d) {

    }
}
