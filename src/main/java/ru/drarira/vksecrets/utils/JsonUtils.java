package ru.drarira.vksecrets.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns org.json trees (VKResponse.json) into plain collections: objects become LinkedHashMap,
 * arrays become ArrayList, whole numbers become Integer (Long when they do not fit into an int),
 * other numbers, strings and booleans stay as they are, and JSONObject.NULL becomes null.
 */
public class JsonUtils {

    public static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        if (json == null || json == JSONObject.NULL) {
            return new LinkedHashMap<String, Object>();
        }
        return toMap(json);
    }

    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        if (object == null) return map;

        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJson(object.get(key)));
        }
        return map;
    }

    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        if (array == null) return list;

        for (int i = 0; i < array.length(); i++) {
            list.add(fromJson(array.get(i)));
        }
        return list;
    }

    static Object fromJson(Object value) throws JSONException {
        if (value == null || value == JSONObject.NULL) {
            return null;
        } else if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        } else if (value instanceof Number) {
            return normalizeNumber((Number) value);
        }
        return value;
    }

    /**
     * Integer for whole numbers that fit into an int, Long for bigger whole numbers, anything else
     * unchanged.
     */
    static Object normalizeNumber(Number number) {
        if (number instanceof Integer) return number;
        if (number instanceof Long || number instanceof Short || number instanceof Byte) {
            long l = number.longValue();
            if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) {
                return Integer.valueOf((int) l);
            }
            return Long.valueOf(l);
        }
        return number;
    }
}
