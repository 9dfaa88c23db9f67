/*
 * Holds one activity of a route as an ORMLite row that Gson fills from JSON. Multimedia and answer
 * options are kept twice, as JSON string columns and as parsed objects. setupFromJSON writes the
 * objects into the columns and links the activity to its route and point, while getMultimedia and
 * getOptions parse the columns lazily after a database load. Text fields hold translation keys
 * that Localization turns into display text.
 */
package pt.beware.RouteCore;

import android.support.annotation.Nullable;

import com.renleren.common.utils.CodeUtils;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;

import pt.beware.common.Localization;

/**
 * An activity attached to a Point of a Route.
 */
@SuppressWarnings("WeakerAccess")
@DatabaseTable(tableName = RouteActivity.TABLE_NAME)
public class RouteActivity extends BaseDaoEnabled<RouteActivity, Integer> implements Multimedia.Contains {
    private static final String TAG = CodeUtils.getTag(RouteActivity.class);

    protected final static String TABLE_NAME = "activities";

    /**
     * Matches ORMLite's default column name for the foreign route field, for use in queries by
     * route.
     */
    public static final String ROUTE_ID = "route_id";

    @DatabaseField(id = true) int id;
    @SerializedName("original_id") @DatabaseField private int originalId;
    @DatabaseField String type;
    @DatabaseField @SerializedName("text") String codeDescription;
    @DatabaseField String codeName;
    @DatabaseField String codeSummary;
    @DatabaseField private String password;
    @SerializedName("max_time") @DatabaseField private int maxTime;
    /**
     * With foreignAutoRefresh off, a loaded row holds only the ids of route and point until they
     * are refreshed.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = false) Route route;
    @DatabaseField private int points;
    @DatabaseField(foreign = true, foreignAutoRefresh = false) RoutePoint point;
    /**
     * Not a column: it is set from JSON and read only by setupFromJSON to find the point.
     */
    int point_id;
    @DatabaseField int order;
    @DatabaseField boolean master;
    @SerializedName("_m") @DatabaseField private String multimedia;
    @SerializedName("multimedia") private Multimedia multimediaObj;
    @DatabaseField private String answer = null;
    @SerializedName("_o") @DatabaseField private String options;
    @SerializedName("options") private List<ActivityOption> optionsObj = null;

    @Override
    public String toString() {
        String s = Localization.t(codeDescription);
        // The translated description is cut to at most 100 characters.
        return "[ACT:" + id + ":" + type + " - " + s.substring(0, Math.min(100, s.length())) + "]";
    }

    public int getId() {
        return id;
    }

    public RoutePoint getPoint() {
        return point;
    }

    public String getCodeName() {
        // Derives the name key from the description key by replacing every occurrence of
        // description; act_5_description becomes act_5_name.
        return codeDescription.replace("description","name");
    }

    public String getCodeDescription() {
        return codeDescription;
    }

    public String getCodeSummary() {
        return codeSummary;
    }

    @Override
    public Multimedia getMultimedia() {
        if (multimediaObj == null) {
            multimediaObj = Multimedia.createMultimediaObject(multimedia);
        }
        return multimediaObj;
    }

    public String getType() {
        return type;
    }

    public int getOriginalId() {
        return originalId;
    }

    public String getUserAnswer() {
        return answer;
    }

    /**
     * Go through answer options and find one whose translated text matches the given text, ignoring case.
     */
    @Nullable
    public ActivityOption getOptionMatchingText(String text) {
        if (getOptions() == null) return null;
        for (ActivityOption option : getOptions()) {
            // The first matching option wins. Options with null text compare as empty text, and a
            // null argument never matches.
            if (option.translatedText().equalsIgnoreCase(text)) return option;
        }
        return null;
    }

    /**
     * The options are parsed from their JSON column on first use. If the column is null, this
     * returns null.
     */
    public List<ActivityOption> getOptions() {
        if (optionsObj == null) {
            Gson gson = new Gson();
            Type listType = new TypeToken<List<ActivityOption>>() {}.getType();
            // A null column parses to null, so the parse is tried again on the next call.
            optionsObj = gson.fromJson(options, listType);
        }
        return optionsObj;
    }

    public String getName() {
        return Localization.t(getCodeName());
    }

    public String getSummary() {
        return Localization.t(getCodeSummary());
    }

    public String getDescription() {
        return Localization.t(getCodeDescription());
    }

    public String getPassword() {
        return password;
    }

    public int getMaxTime() {
        return maxTime;
    }

    @Deprecated
    @Nullable
    public File getFileFirstMultimedia(final String extension) {
        return getMultimedia().getFirstFile(extension);
    }

    /**
     * Needs a non-null route, and point_id must already be set from JSON. A null object is written
     * as the JSON literal null.
     */
    public void setupFromJSON(final Route route, final int order) {
        this.route = route;
        this.order = order;
        this.multimedia = new Gson().toJson(multimediaObj);
        this.options = new Gson().toJson(optionsObj);

        point = this.route.getPointById(point_id);
    }

    @Deprecated
    public int getPoints() {
        return points;
    }

    public static class ActivityOption {
        public String text;
        public int points = 0;

        /**
         * Returns empty text for a null key, so callers need not check for null.
         */
        public String translatedText() {
            return text == null ? "" : Localization.t(text);
        }
    }

}
