package com.renleren.common.utils;

import java.util.HashMap;

/** A map that also finds the key of a value; values are unique like keys. */
public class DualHashBidiMap<K, V> extends HashMap<K, V> {
    private final HashMap<V, K> inverse = new HashMap<>();

    @Override
    public V put(K key, V value) {
        V old = super.put(key, value);
        // The key's old value no longer points back to it.
        if (old != null) {
            inverse.remove(old);
        }
        K oldKey = inverse.put(value, key);
        // A value has only one key: the key that had it before is dropped, so put(b, 1) after
        // put(a, 1) leaves only b.
        if (oldKey != null && !oldKey.equals(key)) {
            super.remove(oldKey);
        }
        return old;
    }

    @Override
    public V remove(Object key) {
        // containsKey tells a key mapped to null from an absent one; remove returns null for both.
        boolean had = containsKey(key);
        V old = super.remove(key);
        if (had) {
            inverse.remove(old);
        }
        return old;
    }

    @Override
    public void clear() {
        super.clear();
        inverse.clear();
    }

    /** The key mapped to value, or null. */
    public K getKey(Object value) {
        return inverse.get(value);
    }
}
