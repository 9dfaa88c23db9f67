/*
 * Persists a named session row tied to a route, optionally a roadbook, and a date, plus its
 * key/value SessionEntry rows held in a foreign collection. getEntries builds an in-memory map
 * over that collection once and caches it in entriesObj. getEntry, getOrCreateEntry and addEntry
 * all go through that cache. The route and roadbook are stored as bare foreign ids, so their
 * getters load them on demand. Database errors are logged, not thrown.
 */
package pt.beware.RouteCore;

import android.support.annotation.Nullable;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;

@DatabaseTable(tableName = "sessions")
public class Session extends BaseDaoEnabled {

    private static final String TAG = CodeUtils.getTag(Session.class);

    static final String COLUMN_ROUTE = "route_id";
    static final String COLUMN_ROADBOOK = "roadbook_id";
    static final String COLUMN_DATE = "date";
    static final String COLUMN_LAST_OPEN = "last_open";

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(index = true)
    private String name;

    /**
     * Only the route id comes with the row; getRoute loads the rest when asked.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = false, index = true)
    private Route route;

    @DatabaseField(index = true)
    private Date date;

    @DatabaseField(foreign = true, foreignAutoRefresh = false, index = true)
    private Roadbook roadbook;

    @DatabaseField(columnName = COLUMN_LAST_OPEN, dataType = DataType.DATE_LONG, index = true)
    private Date lastOpen;

    /**
     * Stays null until ORMLite fills it; getEntries covers that case by writing and reloading the
     * row.
     */
    @ForeignCollectionField
    ForeignCollection<SessionEntry> entries;

    HashMap<String, SessionEntry> entriesObj;

    boolean dirty = false;

    Session() {
    }

    public Session(String name, Roadbook roadbook, Route route, Date date) {
        this.name = name;
        this.roadbook = roadbook;
        this.route = route;
        this.date = date;
    }

    public Session(String name, Route route, Date date) {
        this.name = name;
        this.route = route;
        this.date = date;
    }

    public HashMap<String, SessionEntry> getEntries() {
        if (entriesObj == null) {
            entriesObj = new HashMap<>();
            try {
                // refresh reloads the row, including its foreign collection, so the loop below has
                // something to walk.
                if (entries == null) {
                    update();
                    refresh();
                }
                // SessionEntry makes session plus key unique, so each key maps to one row here. An
                // SQLException leaves the cache as filled so far, and later calls do not rebuild
                // it.
                for (SessionEntry entry : entries) {
                    entriesObj.put(entry.key, entry);
                }
            } catch (SQLException e) {
                Log.e(TAG, "Exception", e);
            }
        }
        return entriesObj;
    }

    @Nullable
    public SessionEntry getEntry(String key) {
        if (entriesObj == null) {
            getEntries();
        }

        assert entriesObj != null;
        return entriesObj.get(key);
    }

    /**
     * Relies on entries and entriesObj already being set, which getOrCreateEntry ensures by
     * calling getEntry first. Adding to the foreign collection also inserts the row.
     */
    public SessionEntry addEntry(SessionEntry sessionEntry) {
        sessionEntry.session = this;
        entries.add(sessionEntry);
        entriesObj.put(sessionEntry.key, sessionEntry);
        return sessionEntry;
    }

    @Override
    public String toString() {
        try {
            return "[Session " + id + " " + name + " " + (roadbook != null ? roadbook.getName() + " " : "no roadbook ") + (route != null ? route.getName() : "no route") + "]";
        } catch (Exception e) {
            Log.w(TAG, "Exception", e);
            try {
                return "[Session]";
            } catch (Exception ee) {
                Log.w(TAG, "Exception", ee);
                return "[Session]";
            }
        }
    }

    public int getId() {
        return id;
    }

    @Nullable
    public String getName() {
        if (name == null && dao != null) {
            try {
                refresh();
            } catch (SQLException e) {
                Log.e(TAG, "" + e.getMessage(), e);
            }
        }
        return name;
    }

    @Nullable
    public Route getRoute() {
        // A null code_name marks a route that holds only its id. If it is still unloaded after
        // refresh, the RouteCore copy for that id is returned instead of the field.
        if (route != null && route.code_name == null) {
            route.refresh();
            if (route.code_name == null) {
                return RouteCore.getInstance().getRoute(route.getId());
            }
        }

        return route;
    }

    @Nullable
    public Date getDate() {
        if (date == null && dao != null) {
            try {
                refresh();
            } catch (SQLException e) {
                Log.e(TAG, "" + e.getMessage(), e);
            }
        }
        return date;
    }

    @Nullable
    public Roadbook getRoadbook() {
        // Loads on demand like getRoute, trying checkRefresh first. A failed refresh is logged,
        // and the partly loaded roadbook is returned.
        if (roadbook != null) {
            roadbook.checkRefresh();
            if (roadbook.code_name == null) {
                try {
                    roadbook.refresh();
                    if (roadbook.code_name == null) {
                        return RouteCore.getInstance().getRoadbook(roadbook.getId());
                    }
                } catch (SQLException e) {
                    Log.e(TAG, "" + e.getMessage(), e);
                }
            }
        }
        return roadbook;
    }

    public SessionEntry getOrCreateEntry(String key) {
        return getOrCreateEntry(key, "");
    }

    /**
     * A missing key gets a new entry holding defaultValue; the one-argument form passes an empty
     * string.
     */
    public SessionEntry getOrCreateEntry(String key, String defaultValue) {
        SessionEntry entry = getEntry(key);
        if (entry == null) {
            entry = addEntry(new SessionEntry(this, key, defaultValue));
        }
        return entry;
    }

    public void setLastOpen(Date lastOpen) {
        this.lastOpen = lastOpen;
        try {
            // Writes the whole row at once; the column keeps the date as a long.
            update();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
    }

    public Date getLastOpen() {
        return lastOpen;
    }
}
