/*
 * String-keyed map whose typed getters read entries stored as strings and convert them, returning
 * a default when the key is absent or the text does not parse. Nested values come back as maps or
 * lists, with an empty new instance when the stored value has another type, so these getters never
 * return null.
 */
package com.eltatec.lib;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AppHashMap extends HashMap<String, Object> implements Serializable
{
    private static final long serialVersionUID = 1L;

    public AppHashMap() {
        super();
    }

    public AppHashMap(HashMap<String, Object> map) {
        super(map);
    }

    /**
     * Parses the string under key as a JSON object; a missing key yields "", which fails to parse,
     * so both that case and malformed text return an empty map.
     */
    public AppHashMap getHashmapFromJson(String key)
    {
        try {
            JSONObject decoded;
            decoded = new JSONObject(getString(key));
            return JSONUtils.jsonToMap(decoded);
        } catch (JSONException e) {
            return new AppHashMap();
        }
    }

    public String getString(String key) {
        return getString(key, "");
    }

    /**
     * The scalar getters cast the stored value to String, so a non-string value under the key
     * throws ClassCastException instead of giving the default.
     */
    public String getString(String key, String defaultValue) {
        String value = (String)super.get(key);
        return value != null ? value : defaultValue;
    }

    public int getInt(String key) {
        return getInt(key, -1);
    }

    /**
     * Example: "42" gives 42, while "4.2" or "abc" gives defaultValue; the one-argument form uses
     * -1.
     */
    public int getInt(String key, int defaultValue) {
        String value = (String)super.get(key);
        if(value != null) {
            try {
                return Integer.parseInt(value);
            }
            catch(NumberFormatException e) {
                return defaultValue;
            }
        }
        else
            return defaultValue;
    }

    public float getFloat(String key) {
        return getFloat(key, -1);
    }

    public float getFloat(String key, float defaultValue) {
        String value = (String)super.get(key);
        if(value != null) {
            try {
                return Float.parseFloat(value);
            }
            catch(NumberFormatException e) {
                return defaultValue;
            }
        }
        else
            return defaultValue;
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    /**
     * Only "1" or "true" count as true, case-sensitively, so a present "TRUE" or "yes" returns
     * false, not defaultValue.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        String value = (String)super.get(key);
        if(value != null) {
            return (value.equals("1") || value.equals("true"));
        }
        else
            return defaultValue;
    }

    public char getChar(String key) {
        return getChar(key, ' ');
    }

    /**
     * Takes the first character, so "abc" gives 'a'; an empty string is treated like a missing
     * key.
     */
    public char getChar(String key, char defaultValue) {
        String value = (String)super.get(key);
        if(value != null) {
            if (value.length() == 0) return defaultValue;
            return value.charAt(0);
        } else
            return defaultValue;
    }

    /**
     * A stored AppHashMap is returned as the same instance, so edits to it change this map's
     * contents; a plain HashMap is copied into a new AppHashMap.
     */
    public AppHashMap getHashMap(String key) {
        Object value = super.get(key);
        if(value instanceof HashMap) {
            //noinspection unchecked
            return value instanceof AppHashMap ? (AppHashMap) (value) : new AppHashMap((HashMap<String, Object>) value);
        }

        return new AppHashMap();
    }

    /**
     * The cast is unchecked: element types are not verified, so a wrong element type only surfaces
     * as ClassCastException when that element is used.
     */
    @SuppressWarnings("unchecked")
    public ArrayList<AppHashMap> getArrayListHmap(String key) {
        Object value = super.get(key);
        if(value instanceof ArrayList) {
            return (ArrayList<AppHashMap>) value;
        }

        return new ArrayList<>();
    }

    @SuppressWarnings("unchecked")
    public ArrayList<Object> getArrayListObject(String key) {
        Object value = super.get(key);
        if(value instanceof ArrayList) {
            return (ArrayList<Object>) value;
        }

        return new ArrayList<>();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
    }

}
