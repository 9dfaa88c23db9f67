/*
 * Persists a roadbook row through ORMLite and fills it from JSON through Gson, keeping routes and
 * multimedia twice: as JSON string columns and as lazily built objects. After Gson fills the
 * object forms, performAfterJSONSerialization writes them back into the string columns so the row
 * can be saved. After a database load, getRoutes resolves the stored route ids through RouteCore
 * and getMultimedia parses the stored multimedia. The transient caches (routes, multimedia, folder
 * path, file sets) are dropped by clearCaches, which refresh calls before reloading. Download
 * state is recomputed from the routes and the filesystem, and isDownloaded writes its result back
 * to the table.
 */
package pt.beware.RouteCore;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;

import pt.beware.common.Localization;

/**
 * A Roadbook contains Routes.
 */
@DatabaseTable(tableName = Roadbook.TABLE_NAME)
public class Roadbook extends BaseDaoEnabled<Roadbook, Integer> implements Comparable<Roadbook>, Multimedia.Contains, Localization.Connection {
    private static final String TAG = CodeUtils.getTag(Roadbook.class);
    protected static final String TABLE_NAME = "roadbooks";

    /**
     * Primary key taken from the data rather than generated; equality, hashing and ordering also
     * use version, so two versions of one roadbook are distinct.
     */
    @DatabaseField(id = true) int id;
    @DatabaseField String code_name;
    @DatabaseField String type;
    @SerializedName("base_multimedia_url") @DatabaseField private String baseMultimediaUrl;
    @DatabaseField public int version;
    @DatabaseField String company;

    @DatabaseField
    @Nullable
    public Integer original_id;

    /**
     * Column form of the multimedia as a JSON string; multimediaObj below is the parsed form and
     * is not stored.
     */
    @DatabaseField @SerializedName("_n") private String multimedia;
    @SerializedName("multimedia") private Multimedia multimediaObj;
    @Nullable private File fullRoadbookPath;
    /**
     * JSON array of route ids, for example [4,9], which getRoutes turns into Route objects.
     */
    @DatabaseField @SerializedName("_r") private String routes;
    @SerializedName("routes") private ArrayList<Route> routesObj;
    /**
     * A null value makes isDownloaded recompute even when no refresh is asked for.
     */
    @DatabaseField public Boolean downloaded = false;
    @DatabaseField private Boolean mediaDownloaded = false;
    /**
     * Caches for the multimedia reference lookups, reset by clearCaches.
     */
    private Set<String> files;
    private Set<String> nonExistentFiles;

    @DatabaseField private boolean realTimePhotos = false;
    @DatabaseField private boolean realTimeVideos = false;
    @DatabaseField private boolean realTimeMessages = false;
    @DatabaseField private boolean realTimeTracking = false;

    /**
     * Besides the per-object caches, this clears the ORMLite object caches of five DAOs, so later
     * lookups read fresh rows instead of cached instances.
     */
    void clearCaches() {
        routesObj = null;
        multimediaObj = null;
        fullRoadbookPath = null;
        files = null;
        nonExistentFiles = null;

        DatabaseHelper.getRoutePointDao().clearObjectCache();

        DatabaseHelper.getRoadbookDao().clearObjectCache();

        DatabaseHelper.getRouteDao().clearObjectCache();

        DatabaseHelper.getPointRuntimeDao().clearObjectCache();

        DatabaseHelper.getActivityDao().clearObjectCache();
    }

    /**
     * Retrieves the full Routes from the RouteCore
     */
    public List<Route> getRoutes() {
        // A null column parses to null and yields an empty list, and ids that RouteCore cannot
        // resolve are skipped. The list is built once and reused until clearCaches.
        if (routesObj == null) {
            routesObj = new ArrayList<>();
            Gson gson = new Gson();
            Type listType = new TypeToken<List<Integer>>() {}.getType();
            final List<Integer> intList = gson.fromJson(routes, listType);

            RouteCore core = RouteCore.getInstance();

            if (intList != null) {
                for (Integer integer : intList) {
                    Route route = core.getRoute(integer);
                    if (route != null) {
                        routesObj.add(route);
                    }
                }
            }
        }
        return routesObj;
    }

    @Override
    public Multimedia getMultimedia() {
        if (multimediaObj == null) {
            multimediaObj = Multimedia.createMultimediaObject(multimedia);
        }
        return multimediaObj;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        // Two rows are equal only if both id and version match; hashCode uses the same two fields.
        return (o instanceof Roadbook) && id == ((Roadbook)o).id && version == ((Roadbook)o).version;
    }

    public boolean equals(Roadbook o) {
        return this == o || (id == o.id && version == o.version);
    }

    @Override
    public int hashCode() {
        return CodeUtils.hashCode(1, id, version);
    }

    public Integer getId() {
        return id;
    }

    @Override
    public int compareTo(@NonNull Roadbook another) {
        // Orders by id, then by version: (5,2) sorts before (5,3), and (4,9) before (5,1).
        if (id < another.id) return -1;
        if (id > another.id) return 1;

        // ids are equal

        if (version < another.version) return -1;
        if (version > another.version) return 1;

        // they are equal
        return 0;

    }

    public boolean isRealTimePhotos() {
        return realTimePhotos;
    }

    public boolean isRealTimeVideos() {
        return realTimeVideos;
    }

    public boolean isRealTimeMessages() {
        return realTimeMessages;
    }

    public boolean isRealTimeTracking() {
        return realTimeTracking;
    }

    public boolean isDownloaded() {
        return isDownloaded(false);
    }

    public boolean isDownloaded(boolean refresh) {
        // Recomputes when the stored value is null or refresh is set: caches are cleared, each
        // route is refreshed, and the result is true only if every route is ALL_DOWNLOADED, so a
        // roadbook with no routes counts as downloaded.
        if (downloaded == null || refresh) {
            downloaded = true;

            clearCaches();

            for (Route route : getRoutes()) {
                route.refresh();
                downloaded &= (route.downloadStatus == Route.DownloadStatus.ALL_DOWNLOADED);
            }
            // The new value is saved only when a DAO is attached; a failed update is logged and
            // the computed value is still returned.
            if (getDao() != null) {
                try {
                    update();
                } catch (SQLException e) {
                    Log.e(TAG, e.getMessage() + "", e);
                }
            }
        }
        return downloaded;
    }

    public boolean isMediaDownloaded(boolean refresh) {
        // Refreshing starts from false; only when every referenced file exists is it set to true.
        if (mediaDownloaded == null || refresh) {
            mediaDownloaded = false;

            // With no references both counts are 0, so the roadbook counts as media-downloaded.
            int existing = 0;
            Utils.getFullPath(getRoadbookFolderName() + "/");
            final Set<String> roadbookMultimediaReferences = getAllMultimediaReferences();
            for (String file : roadbookMultimediaReferences) {
                final boolean exists = Utils.getFullPath(file).exists();
                existing += exists ? 1 : 0;
            }
            if (existing == roadbookMultimediaReferences.size()) {
                mediaDownloaded = true;
            }
        }
        return mediaDownloaded;
    }

    public void setMediaDownloaded(boolean mediaDownloaded) {
        this.mediaDownloaded = mediaDownloaded;
    }

    /**
     * Expects Gson to have filled routesObj. Each route is prepared first, then the multimedia and
     * the route id list are written into their columns; routes with ids 4 and 9 give "[4,9]".
     */
    public void performAfterJSONSerialization() {
        for (Route route : routesObj) {
            route.performAfterJSONSerialization();
        }
        this.multimedia = getMultimedia().toJson();

        final JSONArray jsonArray = new JSONArray();
        for (Route route : routesObj) {
            jsonArray.put(route.getId());
        }
        this.routes = jsonArray.toString();
    }

    @Deprecated
    public void setMultimediaPath(File multimediaPath) {
        // multimediaPath is always statically defined in the RouteCore.getBasePath()
    }

    public String getCodeName() {
        checkRefresh();
        return code_name;
    }

    void checkRefresh() {
        // A null code name is taken as a row whose columns have not been loaded, so it reloads
        // from the database; a failure is logged and the name may stay null.
        if (code_name == null) {
            try {
                refresh();
            } catch (SQLException e) {
                Log.e(TAG, e.getMessage() + "", e);
            }
        }
    }

    public String getName() {
        return Localization.t(getCodeName());
    }

    @Override
    public String toString() {
        // The not sign before D marks a roadbook that is not downloaded.
        return "[RB " + id + " " + getName() + " Routes:" + routes + " " + (downloaded ? "D" : "\u00acD") + "]";
    }

    public String getCompany() {
        return company;
    }

    public File getMultimediaPath(String filename) {
        return new File(getFullRoadbookPath(), filename);
    }

    /**
     * Built once under RouteCore's base path; id 7 gives the folder roadbook_7.
     */
    private File getFullRoadbookPath() {
        if (fullRoadbookPath == null) {
            fullRoadbookPath = new File(RouteCore.getInstance().getBasePath(), getRoadbookFolderName());
        }
        return fullRoadbookPath;
    }

    String getRoadbookFolderName() {
        return "roadbook_" + getId();
    }

    @Nullable
    public List<String> getAvailableLanguageCodes() {
        return Localization.languagesForKey(getCodeName());
    }

    @Nullable
    public String getBaseMultimediaUrl() {
        // With no URL of its own, it takes the URL of the last route that has one; if none has, it
        // stays null and the lookup repeats on the next call.
        if (baseMultimediaUrl == null) {
            for (Route route : getRoutes()) {
                if (route.getBaseMultimediaUrl() != null) baseMultimediaUrl = route.getBaseMultimediaUrl();
            }
        }
        return baseMultimediaUrl;
    }

    /**
     * Routes whose URL is null or empty inherit this one, while routes with their own URL keep it.
     */
    public void setBaseMultimediaUrl(String s) {
        baseMultimediaUrl = s;
        for (Route route : getRoutes()) {
            if (route.getBaseMultimediaUrl() == null || route.getBaseMultimediaUrl().isEmpty()) {
                route.setBaseMultimediaUrl(baseMultimediaUrl);
            }
        }
    }

    @Nullable
    public Route getRoute(final Integer id) {
        Route r = null;
        // Searches the routes, loading them first when they are not loaded yet.
        for (Route route : getRoutes()) {
            // A null id matches no route, so the result is null.
            if (route.getId().equals(id)) {
                r = route;
                break;
            }
        }
        return r;
    }

    public boolean hasMultipleRoutes() {
        return getRoutes().size() > 1;
    }

    public Set<String> getAllMultimediaReferences() {
        return getAllMultimediaReferences(null);}

    public Set<String> getAllMultimediaReferences(@Nullable Pattern linksMatcher) {
        // The set is cached only once the roadbook counts as downloaded and is otherwise rebuilt
        // on every call. The pattern is ignored while a cached set exists. The non-existent
        // variant keeps its own cache.
        if (files == null || !isDownloaded()) {
            // Collects the roadbook's own files, every route's references and RouteCore's files
            // for the current language. The pattern, when given, is applied to the first two
            // lookups and is passed to RouteCore as is, even when null.
            files = new HashSet<>();

            if (linksMatcher != null) {
                files.addAll(getMultimedia().getAllFileNames(linksMatcher));

                for (Route route : getRoutes()) {
                    files.addAll(route.getAllMultimediaReferences(linksMatcher));
                }
            } else {
                files.addAll(getMultimedia().getAllFileNames());

                for (Route route : getRoutes()) {
                    files.addAll(route.getAllMultimediaReferences());
                }
            }

            files.addAll(RouteCore.getAllMultimediaFilesForCurrentLang(linksMatcher));
        }
        return files;
    }

    public Set<String> getAllNonExistentMultimediaReferences(Pattern linksMatcher) {
        if (nonExistentFiles == null || !isDownloaded()) {
            nonExistentFiles = new HashSet<>();

            nonExistentFiles.addAll(getMultimedia().getAllFileNamesOfNonExistingFiles(linksMatcher));

            for (Route route : getRoutes()) {
                nonExistentFiles.addAll(route.getAllNonExistentMultimediaReferences(linksMatcher));
            }

            // Only RouteCore's language files are checked against the filesystem here; the other
            // two sources are taken as returned.
            for (String s : RouteCore.getAllMultimediaFilesForCurrentLang(linksMatcher)) {
                if (!Utils.getFullPath(s).exists()) nonExistentFiles.add(s);
            }
        }
        return nonExistentFiles;
    }

    @Override
    public int refresh() throws SQLException {
        // Caches are cleared first so the lazily built objects are rebuilt from the reloaded
        // columns.
        clearCaches();
        return super.refresh();
    }

    @Override
    public String getTranslationConnection() {
        // The key combines id and version; id 3 with version 2 gives Roadbook-3-2.
        return "Roadbook-" + id + "-" + version;
    }
}
