/*
 * Gson-mapped roadbook listing response with the roadbooks, their translations, a calendar version
 * and a base multimedia URL; SerializedName maps the snake_case keys. After parsing,
 * afterDeserialization lets each roadbook finish its own setup.
 */
package pt.beware.RouteCore.Sync;

import com.renleren.common.utils.JSONDeserializable;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import pt.beware.RouteCore.Roadbook;
import pt.beware.common.TranslationsJSON;

/**
 * Container for the Roadbook json
 */
public class RoadbooksJSON implements JSONDeserializable {


    @SuppressWarnings("unused") @SerializedName("base_multimedia_url")
    String baseMultimediaUrl;

    TranslationsJSON translations;
    List<Roadbook> roadbooks;

    @SerializedName("calendar_version")
    int calendarVersion;

    public List<Roadbook> getRoadbooks() {
        return roadbooks;
    }

    public int getCalendarVersion() {
        return calendarVersion;
    }

    public TranslationsJSON getTranslations() {
        return translations;
    }

    @Override public String toString() {
        // Calls size on both roadbooks and translations, so it needs both fields to be present.
        return "[RBJSON RB:" + roadbooks.size() + " calV: " + calendarVersion + " translations: " + translations.size() + "]";
    }

    @Override
    public void afterDeserialization() {
        // Needs roadbooks to be non-null; runs once parsing has filled the fields.
        for (Roadbook rb : roadbooks) {
            rb.performAfterJSONSerialization();
        }
    }
}
