/*
 * Holds a parsed route description and, after deserialization, finishes each route point and point
 * of interest, then rewrites the mapPoint geometry text. A GEOMETRYCOLLECTION is split into its
 * coordinate lists and re-encoded as a JSON array string; anything else goes through
 * convertLineString.
 */
package pt.beware.RouteCore.Sync;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.JSONDeserializable;
import com.renleren.common.utils.Log;
import com.google.gson.Gson;

import java.util.ArrayList;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.common.TranslationsJSON;

/**
 * Container for the RouteDescription json
 */
public class RouteDescriptionJSON  implements JSONDeserializable {
    private static final String TAG = CodeUtils.getTag(RouteDescriptionJSON.class);

    public TranslationsJSON translations;
    public ArrayList<RoutePoint> routePoints;
    public ArrayList<Point> pois;
    public String baseMultimediaUrl;
    public String mapPoint;


    @Override
    public void afterDeserialization() {
        for (RoutePoint rp : routePoints) {
            rp.performAfterJSONSerialization();
        }
        for (Point p : pois) {
            p.performAfterJSONSerialization();
        }
        // Needs mapPoint to be non-null; an empty string is left as it is.
        if (mapPoint.length() > 0) {
            if (mapPoint.startsWith("GEOMETRYCOLLECTION(")) {
                // For "GEOMETRYCOLLECTION(LINESTRING(1 2,3 4),LINESTRING(5 6))" the split gives a
                // leading empty string, then "1 2,3 4" and "5 6". The trailing "))" leaves no
                // entry.
                String[] split = mapPoint.split("(\\)?\\(?,?[A-Z]+\\(?|\\)\\))+");
                mapPoint = new Gson().toJson(split);
            } else {
                mapPoint = convertLineString(mapPoint);
            }
        }
    }

    /**
     * "LINESTRING(1 2,3 4)" becomes "1 2,3 4" by dropping the prefix and the last character. Any
     * other prefix gives "". Text too short to cut, such as "LINESTRING", throws inside the try,
     * is logged, and also gives "".
     */
    private String convertLineString(String ls) {
        String out = "";
        try {
            if (ls.startsWith("LINESTRING")) {
                out = ls.substring("LINESTRING(".length(), ls.length() - 1);
            }
        } catch (Exception e) {
            Log.e(TAG, ls);
            Log.e(TAG, "Exception", e);
            out = "";
        }
        return out;
    }
}
