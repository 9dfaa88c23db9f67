/*
 * Keeps one application-wide key/value store, persisted as a single metadata row whose vars column
 * holds a JSON object. getMetadata loads that row, or creates it on first use, and caches it as a
 * static singleton. put writes a key into the parsed JSONObject, turns it back into vars and
 * updates the row; get reads from the same parsed object. The DAO field is set only inside
 * getMetadata, so put relies on getMetadata having run first.
 */
package pt.beware.RouteCore;

import android.support.annotation.Nullable;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "metadata")
public class Metadata extends BaseDaoEnabled {
    private static final String TAG = CodeUtils.getTag(Metadata.class);
    private static RuntimeExceptionDao<Metadata, Integer> metadataDao;
    /**
     * The id is fixed at 1, so every instance maps to the same single row.
     */
    @DatabaseField(id = true) int id = 1;
    @DatabaseField String vars = null; // JSON object
    /**
     * Not a database column: the parsed form of vars, built lazily by getJsonVars and kept in step
     * by put.
     */
    JSONObject jsonvars;
    private static Metadata instance = null;

    public static synchronized Metadata getMetadata() {
        if (instance == null) {
            metadataDao = DatabaseHelper.getMetadataDao();
            // An existing row is reused; only an empty table leads to creating one.
            if (metadataDao.countOf() > 0) {
                instance = metadataDao.queryForAll().get(0);
            } else {
                // only do at this at the first time it's used
                instance = metadataDao.createIfNotExists(new Metadata());
            }

        }
        return instance;
    }

    Metadata() {
    }

    public synchronized void put(String key, @Nullable Object object) {
        try {
            getJsonVars().put(key, object);
            // jsonvars is non-null here because getJsonVars has just filled it.
            vars = jsonvars.toString();
            metadataDao.update(this);
        } catch (JSONException e) {
            Log.e(TAG, "Exception", e);
        }
    }


    public Object get(String key) {
        // opt returns null for a missing key instead of throwing.
        return getJsonVars().opt(key);
    }

    private JSONObject getJsonVars() {
        if (jsonvars == null) {
            try {
                // If vars cannot be parsed, an empty object is used, so the next put stores only
                // the keys written after that point.
                jsonvars = vars == null ? new JSONObject() : new JSONObject(vars);
            } catch (JSONException e) {
                jsonvars = new JSONObject();
            }
        }
        return jsonvars;
    }
}
