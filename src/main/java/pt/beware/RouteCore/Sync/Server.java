/*
 * Static helpers that parse a file's text into a JSONObject, used here to read the calendar data.
 */
package pt.beware.RouteCore.Sync;

import android.support.annotation.Nullable;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.FileUtils;
import com.renleren.common.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class Server {

    private Server() {
    }

    @SuppressWarnings("unused")
    private static final String TAG = CodeUtils.getTag(Server.class);

    /**
     * Returns null when the text is not valid JSON. The exception is logged, not rethrown, so
     * callers must check for null.
     */
    static @Nullable JSONObject JSONFromFile(String fileName) {
        try {
            return new JSONObject(FileUtils.StrFromFile(fileName));
        } catch (JSONException e) {
            Log.e(TAG, "Exception", e);
        }
        return null;
    }

    public static JSONObject fetchCalendarData() {
        return JSONFromFile("@assets/calendar.json");
    }
}
