/*
 * Presents one SessionEntry's JSON value as a map from strings to T, parsed once with Gson and
 * saved back as JSON two seconds after the last change. Parsing, saving and the mutating methods
 * hold valueObjLock. So the save posted to the main looper cannot serialize the map while another
 * thread changes it through those methods. The plain read methods do not take the lock.
 */
package pt.beware.RouteCore;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SessionMapEntry<T> implements Map<String, T> {

    private static final String TAG = CodeUtils.getTag(SessionMapEntry.class);
    private Handler handler = new Handler(Looper.getMainLooper());
    private SessionEntry entry;
    private Map<String, T> valueObj;
    private final Object valueObjLock = new Object();
    protected Type type;

    @Deprecated public SessionMapEntry(SessionEntry entry) {
        this.entry = entry;
        initState();
    }

    public SessionMapEntry(SessionEntry sessionEntry, Type type) {
        this.entry = sessionEntry;
        this.type = type;
        initState();
    }

    private void needsSaving() {
        // Each call drops the pending save, so only the latest change within two seconds leads to
        // a write.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
                                @Override public void run() {
                                    save();
                                }
                            },
                2000);
    }

    private void initState() {
        synchronized (valueObjLock) {
            if (valueObj == null) {
                try {
                    if (type != null) {
                        valueObj = new Gson().fromJson(entry.getValue(), type);
                    } else {
                        // Without a Type, T is erased, and Gson produces its default value types,
                        // such as maps for objects.
                        valueObj = new Gson().fromJson(entry.getValue(), new TypeToken<HashMap<String, T>>() {}.getType());
                    }
                } catch (JsonParseException e) {
                    // Malformed JSON is logged and replaced by an empty map, so the next save
                    // overwrites the stored value with an empty object.
                    Log.e(TAG, "Error while trying to de-serialize " + entry.getValue() + "\n" + e.getMessage(), e);
                }

                if (valueObj == null) valueObj = new HashMap<>();
            }
        }
    }

    private void save() {
        synchronized (valueObjLock) {
            entry.setValue(new Gson().toJson(valueObj));
            Log.v(TAG, "Saving SessionMap: " + entry.getValue());
        }
    }

    @Override public void clear() {
        synchronized (valueObjLock) { valueObj.clear(); }
        needsSaving();
    }

    @Override public boolean containsKey(Object key) {
        return valueObj.containsKey(key);
    }

    @Override public boolean containsValue(Object value) {
        throw new UnsupportedOperationException();
    }

    @NonNull @Override public Set<Entry<String, T>> entrySet() {
        // Copies under the lock, so callers iterate a snapshot; removing from the returned set
        // leaves the stored map unchanged.
        HashMap<String, T> output = new HashMap<>();
        synchronized (valueObjLock) {
            Set<Entry<String, T>> entries = valueObj.entrySet();
            for (Entry<String, T> mapEntry : entries) {
                output.put(mapEntry.getKey(), mapEntry.getValue());
            }
        }
        return output.entrySet();
    }

    @Override public boolean equals(Object o) {
        return valueObj.equals(o);
    }

    @Override public T get(Object key) {
        assert valueObj != null;
        return valueObj.get(key);
    }

    @Override public int hashCode() {
        return valueObj.hashCode();
    }

    @Override public boolean isEmpty() {
        return valueObj.isEmpty();
    }

    @NonNull @Override public Set<String> keySet() {
        return valueObj.keySet();
    }

    /**
     * Returns the new value, not the replaced one that Map.put usually returns.
     */
    @Override public T put(String key, T value) {
        synchronized (valueObjLock) {
            valueObj.put(key, value);
        }
        needsSaving();
        return value;
    }

    @Override public void putAll(Map<? extends String, ? extends T> map) {
        synchronized (valueObjLock) {
            valueObj.putAll(map);
        }
        needsSaving();
    }

    @Override public T remove(Object key) {
        T remove;
        synchronized (valueObjLock) {
            remove = valueObj.remove(key);
        }
        // A save is scheduled even when the key was absent, which rewrites the same JSON.
        needsSaving();

        return remove;
    }

    @Override public int size() {
        return valueObj.size();
    }

    @NonNull @Override public Collection<T> values() {
        // A live view of valueObj; changes made through it or through keySet skip both the lock
        // and the save.
        return valueObj.values();
    }
}
