/*
 * Converts an org.json object tree into nested AppHashMap and ArrayList values with string leaves;
 * jsonToMap, toList and fromJson call each other recursively, so nesting of any depth is converted
 * in one pass.
 */
package com.eltatec.lib;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

public class JSONUtils {

    /**
     * Objects become AppHashMap, arrays ArrayList, and every other value its String form, as the
     * AppHashMap getters expect (1500 gives "1500", true gives "true").
     */
    public static AppHashMap jsonToMap(JSONObject object) throws JSONException {
        AppHashMap map = new AppHashMap();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJson(object.get(key)));
        }
        return map;
    }

    private static ArrayList<Object> toList(JSONArray array) throws JSONException {
        ArrayList<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // Array order is kept, and each element goes through the same conversion as an object
            // value.
            list.add(fromJson(array.get(i)));
        }
        return list;
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return jsonToMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        // JSONObject.NULL also lands here and becomes the string "null".
        return String.valueOf(value);
    }
}
