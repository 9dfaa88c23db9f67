/*
 * A route point stored in the pois table through ORMLite and also filled from JSON by Gson, using
 * the SerializedName names. Several fields are lazily derived pairs: the multimedia JSON string
 * and multimediaObj, point_type and pointType, additionalInfoStr and additionalInfo, and lat/lng
 * and location. update and performAfterJSONSerialization both call prepareUpdate, which writes the
 * multimedia map back to its string column and fills the first-gallery cache before anything is
 * saved. generateInstances turns a point with several JSON coords into one point per coordinate,
 * each with its own id. Display text comes from the code_* fields through Localization.t, except
 * for user points.
 */
package pt.beware.RouteCore;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ListUtils;
import com.renleren.common.utils.Log;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import pt.beware.common.Localization;

@SuppressWarnings({"UnusedDeclaration", "HardCodedStringLiteral"})
@DatabaseTable(tableName = Point.TABLE_NAME)
public class Point extends BaseDaoEnabled implements Multimedia.Contains, Cloneable {

    private static final String TAG = CodeUtils.getTag(Point.class);

    public static final String TABLE_NAME = "pois";

    public static final String FIELD_NAME_ROUTE = "id_route";

    public static final String ID_FIELD_NAME = "id";

    public static final String FIELD_NAME_SERVERID = "originalId";

    // Compares display names, which may be localized; a null name throws NullPointerException.
    public static final Comparator<Point> NAME_COMPARATOR = new Comparator<Point>() {

        @Override
        public int compare(Point lhs, Point rhs) {
            return lhs.getName().compareToIgnoreCase(rhs.getName());
        }

    };
    @DatabaseField(columnName = ID_FIELD_NAME, id = true)
    Integer id;

    @DatabaseField @SerializedName("type") String point_type;

    PointType pointType;

    @DatabaseField String subTypeNameCode;

    @DatabaseField protected String code_name;

    @DatabaseField protected String code_summary;

    @DatabaseField protected String code_description;

    @DatabaseField protected Double lat = 0d;

    @DatabaseField @SerializedName("long") protected Double lng = 0d;

    // Raw multimedia JSON; prepareUpdate rewrites it from multimediaObj before saving.
    @DatabaseField
    @SerializedName("_m")
    private String multimedia;

    // Also persisted as a serialized object; getMultimedia builds it from the string column when
    // it is absent.
    @SerializedName("multimedia") @DatabaseField(dataType = DataType.SERIALIZABLE)
    private Multimedia multimediaObj;

    @DatabaseField public String icon_link;

    @DatabaseField @Nullable Integer originalId;

    @DatabaseField
    String link;

    @SuppressWarnings("unused")
    @DatabaseField(foreign = true, columnName = FIELD_NAME_ROUTE, foreignAutoRefresh = false)
    @Nullable Route route;

    // Not persisted: built lazily from lat/lng by getLocation. setLatitude and setLongitude do not
    // reset it, so an already built location keeps the old coordinates.
    RCLocation location = null;

    // Capture radius compared against distances in isInside; ExtraCoord carries the same default.
    @DatabaseField int radius = 15;

    @DatabaseField private boolean keep = false;

    // With useGetSet, ORMLite reads this column through getAdditionalInfoStr, so a list-only value
    // is stored as its JSON.
    @Nullable @DatabaseField(useGetSet = true)
    private String additionalInfoStr;

    @Nullable private ArrayList<AdditionalInfo> additionalInfo;

    @Nullable
    private Float lastDistance;

    @SuppressWarnings("UnusedDeclaration")
    @DatabaseField @SerializedName("IsPoiFixed") private boolean isFixed;

    @DatabaseField boolean isTop;

    @DatabaseField(foreign = true) RoutePoint closestPoint;

    // Filled only from JSON and consumed by generateInstances.
    @SerializedName("coords") List<ExtraCoord> jsonCoords;

    // Cache for getFirstGalleryString; not persisted.
    protected String firstGalleryStringCache;

    // Cache for getFirstGallery, stored as a serialized File and filled during prepareUpdate.
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    File firstGalleryCache;

    // A point has contents when it has a non-blank localized description or a first gallery entry.
    public boolean hasContents() { return StringUtils.isNotBlank(getDescription()) || StringUtils.isNotBlank(getFirstGalleryString()); }

    public Point() {
        location = null;
    }

    // The flag is saved at once; a SQLException is only logged, leaving the in-memory value set.
    public void setKeep(boolean keep) {
        this.keep = keep;
        try {
            update();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
    }

    public boolean shouldKeep() {
        return keep;
    }

    public String getLink() {
        return link;
    }

    public void setDistanceTo(Location l) {
        // Caches the distance so later reads through getLastDistance need no location.
        this.lastDistance = getLocation().distanceTo(l);
    }

    @Nullable
    public Float getLastDistance() { return lastDistance; }

    public boolean isTop() { return isTop; }


    // Relative links get the base prefix; anything starting with "http", https included, is left
    // as is.
    public void fixIconLink(String baseMultimediaUrl) {
        if (icon_link != null) {
            if (!icon_link.startsWith("http")) {
                icon_link = baseMultimediaUrl + icon_link;
            }
        }
    }

    // One entry of the JSON coords list: position and radius for one generated point.
    public static class ExtraCoord extends BaseDaoEnabled {
        protected Double lat = 0d;
        @SerializedName("long") protected Double lng = 0d;
        int radius = 15;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Shallow copy: clones share multimediaObj, route, additionalInfo and the other object
        // fields with the source.
        return super.clone();
    }

    // The first coord is removed from the list and moved onto poi itself; each remaining coord
    // becomes a clone. Example: id 42 with three coords gives ids 42000, 42001 and 42002, since
    // clones copy the already changed id 42000 and add n. jsonCoords is cleared before cloning, so
    // no clone carries it. With zero or one coord the point is returned unchanged and its own
    // lat/lng are used; a null id throws NullPointerException.
    public static ArrayList<Point> generateInstances(Point poi) {

        List<ExtraCoord> extraCoordinates = poi.jsonCoords;
        if (extraCoordinates != null && extraCoordinates.size() > 1) {
            ArrayList<Point> list = new ArrayList<>();
            int n = 0;
            ExtraCoord firstCoord = extraCoordinates.remove(0);
            poi.id = poi.id * 1000 + n++;
            poi.lat = firstCoord.lat;
            poi.lng = firstCoord.lng;
            poi.radius = firstCoord.radius;
            poi.jsonCoords = null;
            list.add(poi);
            for (ExtraCoord coord : extraCoordinates) {
                Point clone;
                try {
                    clone = (Point) poi.clone();
                } catch (CloneNotSupportedException e) {
                    throw new RuntimeException(e); //should never happen
                }
                clone.id += n++;
                clone.lat = coord.lat;
                clone.lng = coord.lng;
                clone.radius = coord.radius;
                list.add(clone);
            }
            return list;
        } else {
            return ListUtils.list(poi);
        }
    }

    public boolean hasLocation() {
        // A point at exactly 0,0 counts as having no location.
        return lat != 0d || lng != 0d;
    }

    public boolean isFixed() {
        return isFixed;
    }

    public float distanceTo(Location l) {
        return this.getLocation().distanceTo(l);
    }

    public int getId() {
        return id;
    }

    public boolean isInside(Location l) {
        // A radius of 1 or less never counts as inside.
        return radius > 1 && distanceTo(l) <= radius;
    }

    public int getRadius() {
        return radius;
    }

    public RCLocation getLocation() {
        if (location == null) {
            location = new RCLocation(lat, lng);
        }
        return location;
    }

    @Nullable
    public Route getRoute() {
        return route;
    }

    public void setRoute(@Nullable Route route) {
        this.route = route;
    }

    @Override
    public Multimedia getMultimedia() {
        // Parsed once from the stored JSON string; later edits go to this object and reach the
        // column only through prepareUpdate.
        if (multimediaObj == null) {
            multimediaObj = Multimedia.createMultimediaObject(multimedia);
        }
        return multimediaObj;
    }

    @Nullable
    public File getFirstGallery() {
        // Resolves the first "gallery" entry once and then returns the cached File.
        if (firstGalleryCache == null) {
            firstGalleryCache = getMultimedia().getFirstFile("gallery");
        }
        return firstGalleryCache;
    }

    @Nullable
    public String getFirstGalleryString() {
        if (firstGalleryStringCache == null) {
            firstGalleryStringCache = getMultimedia().getFirst("gallery");
        }
        return firstGalleryStringCache;
    }

    @Deprecated
    public ArrayList<String> getAllMultimediaReferences() {
        return getMultimedia().getAllFileNames();
    }

    public String getPointType() {
        return point_type;
    }

    public PointType getType() {
        if (pointType == null) {
            try {
                // valueOf is case-sensitive, so "poi" is not POI; unknown or null types are logged
                // and become OTHER.
                pointType = PointType.valueOf(point_type);
            } catch (IllegalArgumentException | NullPointerException e) {
                Log.w(TAG, "" + e.getMessage(), e);
                pointType = PointType.OTHER;
            }
        }

        return pointType;
    }

    public String getCodeName() {
        return code_name;
    }

    public String getCodeSummary() {
        return code_summary;
    }

    public String getCodeDescription() {
        return code_description;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLng() {
        return lng;
    }

    // A null point gives -1 instead of a distance.
    public double distanceTo(Point point) { return point == null ? -1 : distanceTo(point.getLocation()); }

    @Deprecated
    @Nullable
    public File getFileFirstMultimedia(String gallery) {
        return getMultimedia().getFirstFile(gallery);
    }

    @Nullable
    public Integer getOriginalId() {
        return originalId;
    }

    public String getName() {
        // User points show their name as entered; all other types treat code_name as a
        // localization key.
        return getType() == PointType.user ? code_name : Localization.t(code_name);
    }

    public String getSummary() {
        return Localization.t(code_summary);
    }

    public String getDescription() {
        // Reads the pointType field directly, which is filled only by getType or setPointType.
        return pointType == PointType.user ? code_description : Localization.t(code_description);
    }

    public String getSubTypeNameCode() {
        return subTypeNameCode;
    }

    public String getSubTypeName() {
        // A null or empty subtype code gives "" rather than a lookup.
        return subTypeNameCode != null && !subTypeNameCode.isEmpty() ? Localization.t(subTypeNameCode) : "";
    }

    public boolean isOfType(String type) {
        // A point without a type is of no type.
        return point_type != null && point_type.equalsIgnoreCase(type);
    }

    // Called after Gson fills the point, so the multimedia column and gallery cache match the
    // parsed object.
    public void performAfterJSONSerialization() {
        prepareUpdate();
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setCodeName(String name) {
        this.code_name = name;
    }

    public void setCodeDescription(String desc) {
        this.code_description = desc;
    }

    public void setLatitude(Double lat) {
        this.lat = lat;
    }

    public void setLongitude(Double lng) {
        this.lng = lng;
    }

    public void setPointType(PointType type) {
        // Keeps the string and enum forms in step; a null type stores the text "null".
        point_type = String.valueOf(type);
        pointType = type;
    }

    public RoutePoint getClosestPoint() {
        return closestPoint;
    }

    public void setClosestPoint(RoutePoint closestPoint) {
        this.closestPoint = closestPoint;
    }

    @Nullable
    public String getAdditionalInfoStr() {
        // A stored string wins; otherwise a non-empty list is serialized, and an empty or absent
        // list gives null.
        return additionalInfoStr != null ? additionalInfoStr : additionalInfo != null && !additionalInfo.isEmpty() ? new Gson().toJson(additionalInfo) : null;
    }

    public void setAdditionalInfoStr(@Nullable String additionalInfoStr) {
        this.additionalInfoStr = additionalInfoStr;
    }

    @NonNull
    public List<AdditionalInfo> getAdditionalInfo() {
        if (additionalInfo == null && StringUtils.isNotBlank(additionalInfoStr)) {
            // Parsed once from the stored JSON; a blank string leaves the list null and an empty
            // list is returned.
            additionalInfo = new Gson().fromJson(this.additionalInfoStr, new TypeToken<ArrayList<AdditionalInfo>>() {}.getType());
        }
        return additionalInfo == null ? Collections.<AdditionalInfo>emptyList() : additionalInfo;
    }

    @Override
    public int update() throws SQLException {
        // prepareUpdate runs first so the saved multimedia column reflects the current map.
        prepareUpdate();
        return super.update();
    }

    public void prepareUpdate() {
        // getFirstGallery is called for its side effect of filling firstGalleryCache before the
        // row is written.
        this.multimedia = getMultimedia().toJson();
        getFirstGallery();
    }

    public enum PointType {
        Stop,
        publicity,
        Audio,
        pos,
        POI,
        fake,
        discount,
        OTHER,
        nearby,
        event,
        _slave,
        user; // used for point created/edited by user

        /**
         * True only for POI and user.
         */
        public boolean isPoiOrUser() {
            return this == POI || this == user;
        }
    }

    // Throws NullPointerException if this point's id is null; the other point's id may be null.
    @Override
    public boolean equals(Object o) {
        // Equality is by id alone, and hashCode follows it.
        return o instanceof Point && id.equals(((Point) o).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        // Uses getName, so the shown name may be localized.
        return "{P " + id + " " + getName() + " (" + point_type +")}";
    }
}
