/*
 * Presents one SessionEntry's JSON value as a map from keys to lists, parsed once with Gson into
 * valueObj using the Type given at construction. Reads go to that map. Mutations schedule a save
 * on the main looper two seconds after the last change, which writes the whole map back as JSON.
 */
package pt.beware.RouteCore;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SessionMapArrayEntry<K, V> implements Map<K, List<V>> {

    private static final String TAG = CodeUtils.getTag(SessionMapArrayEntry.class);
    /**
     * Bound to the main looper, so saves run on the main thread whichever thread made the change.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private SessionEntry entry;
    private Map<K, List<V>> valueObj;
    protected Type type;

    /**
     * Leaves type unset, which the assert in initState rejects when assertions are enabled.
     */
    @Deprecated public SessionMapArrayEntry(SessionEntry entry) {
        this.entry = entry;
        initState();
    }

    public SessionMapArrayEntry(SessionEntry sessionEntry, Type type) {
        this.entry = sessionEntry;
        this.type = type;
        initState();
    }

    private void needsSaving() {
        // Drops any pending save before posting a new one, so only the last change within two
        // seconds leads to a write.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
                                @Override public void run() {
                                    save();
                                }
                            },
                2000);
    }

    private void initState() {
        if (valueObj == null) {
            assert type != null;

            valueObj = new Gson().fromJson(entry.getValue(), type);

            // A null or empty stored value parses to null, so the map then starts as an empty
            // HashMap.
            if (valueObj == null) valueObj = new HashMap<>();
        }
    }

    private void save() {
        entry.setValue(new Gson().toJson(valueObj));
        Log.v(TAG, "Saving SessionMap: " + entry.getValue());
    }

    @Override public void clear() {
        valueObj.clear();
        needsSaving();
    }

    @Override public boolean containsKey(Object key) {
        return valueObj.containsKey(key);
    }

    @Override public boolean containsValue(Object value) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the entries of a copied map, so removing through this set leaves valueObj unchanged;
     * the lists themselves are shared.
     */
    @NonNull @Override public Set<Entry<K, List<V>>> entrySet() {
        HashMap<K, List<V>> output = new HashMap<>();
        Set<Entry<K, List<V>>> entries = valueObj.entrySet();
        for (Entry<K, List<V>> mapEntry : entries) {
            output.put(mapEntry.getKey(), mapEntry.getValue());
        }
        return output.entrySet();
    }

    @Override public boolean equals(Object o) {
        return valueObj.equals(o);
    }

    @Nullable @Override public List<V> get(Object key) {
        List<V> list = valueObj.get(key);
        if (list == null) {
            return null;

        }
        return list;
    }

    @Override public int hashCode() {
        return valueObj.hashCode();
    }

    @Override public boolean isEmpty() {
        return valueObj.isEmpty();
    }

    @NonNull @Override public Set<K> keySet() {
        return valueObj.keySet();
    }

    @Override public List<V> put(K key, List<V> value) {
        needsSaving();
        return valueObj.put(key, value);
    }

    @Override public void putAll(Map<? extends K, ? extends List<V>> map) {
        for (Entry<? extends K, ? extends List<V>> entry : map.entrySet()) {
            valueObj.put(entry.getKey(), entry.getValue());
        }
        needsSaving();
    }

    /** Removes the given value from every list; the keys themselves are kept. */
    @Nullable @Override public List<V> remove(Object key) {
        needsSaving();
        for (Entry<K, List<V>> kListEntry : valueObj.entrySet()) {
            // The lists edited here are the stored ones, so the scheduled save keeps the removals.
            // The method returns null in every case.
            kListEntry.getValue().remove(key);
        }
        return null;
    }

    @Override public int size() {
        return valueObj.size();
    }

    /**
     * Builds a new outer list over the stored lists, so edits to those lists reach valueObj but
     * schedule no save on their own.
     */
    @NonNull @Override public Collection<List<V>> values() {
        List<List<V>> output = new ArrayList<>();
        for (List<V> list : valueObj.values()) {
            output.add(list);
        }
        return output;
    }

    /**
     * Appends to the key's list, creating the list when absent: add("a", 1) on an empty map stores
     * {"a": [1]}, and then add("a", 2) gives [1, 2].
     */
    public void add(K key, V value) {
        List<V> vs = get(key);
        if (vs != null) {
            vs.add(value);
        } else {
            vs = new ArrayList<>();
            vs.add(value);
            put(key, vs);
        }
        needsSaving();
    }
}
