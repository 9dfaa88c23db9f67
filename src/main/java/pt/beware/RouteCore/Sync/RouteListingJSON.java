/*
 * Gson-mapped route listing response with the routes, their translations and a calendar version
 * read from the calendar_version key. afterDeserialization gives each route its post-parse step.
 */
package pt.beware.RouteCore.Sync;

import com.renleren.common.utils.JSONDeserializable;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import pt.beware.RouteCore.Route;
import pt.beware.common.TranslationsJSON;

/**
 * Container for the RouteListing json
 */
public class RouteListingJSON implements JSONDeserializable {

    ArrayList<Route> routes;
    @SerializedName("calendar_version")
    int calendarVersion;
    TranslationsJSON translations;

    public ArrayList<Route> getRoutes() {
        return routes;
    }

    public int getCalendarVersion() {
        return calendarVersion;
    }

    public TranslationsJSON getTranslations() {
        return translations;
    }

    @Override public String toString() {
        // Calls size on routes and translations, so both must be present.
        return "[RouteJSON R:" + routes.size() + " calV: " + calendarVersion + " translations: " + translations.size() + "]";
    }

    @Override
    public void afterDeserialization() {
        // Needs routes to be non-null once parsing is done.
        for (Route r : routes) {
            r.performAfterJSONSerialization();
        }
    }
}
