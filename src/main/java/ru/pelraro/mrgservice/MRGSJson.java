/*
 * Converts between JSON text and the SDK's MRGSMap and MRGSList. Parsing goes through parse and
 * the recursive fromJson; writing goes through the recursive toJson, which MRGS.formatForHTTP also
 * calls directly. Failures never throw to the caller: parsing returns null and writing falls back
 * to JSON null.
 */
package ru.pelraro.mrgservice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * JSON to MRGSMap / MRGSList and back: objects become MRGSMap, arrays MRGSList, whole numbers that
 * fit an int become Integer.
 */
public final class MRGSJson {
    private MRGSJson() {}

    public static MRGSMap mapWithString(String json) {
        Object value = parse(json);
        // Text that parses to something other than an object, such as "[1]" or "42", also gives
        // null.
        return value instanceof MRGSMap ? (MRGSMap) value : null;
    }

    public static MRGSList listWithString(String json) {
        Object value = parse(json);
        return value instanceof MRGSList ? (MRGSList) value : null;
    }

    public static String stringWithMap(MRGSMap map) {
        return String.valueOf(toJson(map));
    }

    public static String stringWithList(MRGSList list) {
        return String.valueOf(toJson(list));
    }

    private static Object parse(String json) {
        // Blank input returns null without logging; only malformed text is logged.
        if (json == null || json.trim().length() == 0) {
            return null;
        }
        try {
            // nextValue reads only the first JSON value in the text.
            return fromJson(new JSONTokener(json).nextValue());
        } catch (JSONException e) {
            MRGSLog.error("MRGSJson can not parse: " + e.getMessage());
            return null;
        }
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            MRGSMap map = new MRGSMap();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            MRGSList list = new MRGSList(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        // JSON null becomes Java null, so map entries and list items may hold null.
        if (value == JSONObject.NULL) {
            return null;
        }
        // Only Longs that round-trip through int are narrowed: 1600000000 becomes an Integer,
        // 3000000000 stays a Long, and doubles are left unchanged.
        if (value instanceof Long && (Long) value == ((Long) value).intValue()) {
            return ((Long) value).intValue();
        }
        return value;
    }

    static Object toJson(Object value) {
        try {
            if (value instanceof Map) {
                JSONObject object = new JSONObject();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    // Keys go through String.valueOf, so a null key becomes "null".
                    object.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
                }
                return object;
            }
            if (value instanceof List) {
                JSONArray array = new JSONArray();
                for (Object item : (List<?>) value) {
                    array.put(toJson(item));
                }
                return array;
            }
            return value == null ? JSONObject.NULL : value;
        } catch (JSONException e) {
            MRGSLog.error("MRGSJson can not write: " + e.getMessage());
            // On a failure, such as putting a non-finite double into an object, the map or list
            // being built at that level is replaced by JSON null.
            return JSONObject.NULL;
        }
    }
}
