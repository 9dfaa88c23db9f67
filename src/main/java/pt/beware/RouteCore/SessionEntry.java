/*
 * Stores one string value per session key in its own row and offers typed views of it. Callers can
 * read the raw string, parse it once with Gson, or get list and map wrappers that keep a parsed
 * copy and write back through setValue.
 */
package pt.beware.RouteCore;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

@DatabaseTable(tableName = "session_entries")
public class SessionEntry extends BaseDaoEnabled {
    private static final String TAG = CodeUtils.getTag(SessionEntry.class);

    @DatabaseField(generatedId = true)
    int id;

    /**
     * Forms a unique pair with key, so a session holds at most one row per key.
     */
    @DatabaseField(foreign = true, uniqueCombo = true)
    Session session;

    @DatabaseField(uniqueCombo = true)
    String key;

    @DatabaseField
    private String value;

    SessionEntry() {
    }

    public SessionEntry(Session session, String key, String value) {
        this.session = session;
        this.key = key;
        this.value = value;
    }

    public String getString() {
        return getValue();
    }

    /**
     * The caller names the stored type, since T itself is erased at runtime.
     */
    public <T> T get(TypeToken<T> typeToken) {
        return new Gson().fromJson(getValue(), typeToken.getType());
    }

    public String getValue() {
        // A null value prompts a reload of the row by id; a value that is null in the column stays
        // null.
        if (value == null) {
            try {
                refresh();
            } catch (SQLException e) {
                Log.e(TAG, "Exception", e);
            }
        }
        return value;
    }

    public void setValue(String value) {
        this.value = value;
        try {
            // Writes the row at once; the wrappers batch their changes by calling this only after
            // their delay.
            update();
        } catch (SQLException e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Each call builds a fresh wrapper with its own parsed copy, so two wrappers over one entry
     * overwrite each other's saves.
     */
    public <T> SessionArrayEntry<T> getAsArray() {
        return new SessionArrayEntry<>(this);
    }

    public <T> SessionArrayEntry<T> getAsArray(TypeToken typeToken) {
        return new SessionArrayEntry<>(this, typeToken);
    }

    public <T> SessionMapEntry<T> getAsMap(TypeToken typeToken) {
        return new SessionMapEntry<>(this, typeToken.getType());
    }

    public <K, V> SessionMapArrayEntry<K, V> getAsMapOfLists(TypeToken typeToken) {
        return new SessionMapArrayEntry<>(this, typeToken.getType());
    }

    public Session getSession() {
        return session;
    }
}
