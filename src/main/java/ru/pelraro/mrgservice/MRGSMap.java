/*
 * A HashMap from Object to Object that the SDK nests into request trees and turns into JSON
 * through MRGSJson; the helpers add a default lookup, chained puts and a path lookup over nested
 * instances.
 */
package ru.pelraro.mrgservice;

import java.util.HashMap;

public class MRGSMap extends HashMap<Object, Object> {

    public MRGSMap() {
        super();
    }

    public MRGSMap(Object key, Object value) {
        super();
        put(key, value);
    }

    /** Alternating keys and values. */
    @SuppressWarnings("unchecked")
    public static <K, V> HashMap<K, V> mapOf(Object... keysAndValues) {
        HashMap<K, V> map = new HashMap<>();
        // Steps two at a time, so an odd trailing key has no value and is skipped: mapOf("a", 1,
        // "b") holds only "a".
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put((K) keysAndValues[i], (V) keysAndValues[i + 1]);
        }
        return map;
    }

    public Object get(Object key, Object defaultValue) {
        // A key mapped to null counts as present, so the result is null rather than the default.
        return containsKey(key) ? get(key) : defaultValue;
    }

    /** Walks nested maps key by key; null when a step is missing or is not a map. */
    public Object getFromPath(String... keys) {
        Object current = this;
        for (String key : keys) {
            // Only MRGSMap levels are walked; a plain HashMap such as mapOf returns ends the walk
            // with null, and with no keys the map itself comes back.
            if (!(current instanceof MRGSMap)) {
                return null;
            }
            current = ((MRGSMap) current).get(key);
        }
        return current;
    }

    public Object valueForKey(Object key) {
        return get(key);
    }

    public Object objectForKey(Object key) {
        return get(key);
    }

    public MRGSMap addObject(Object key, Object value) {
        put(key, value);
        return this;
    }

    public String asJsonString() {
        return MRGSJson.stringWithMap(this);
    }
}
