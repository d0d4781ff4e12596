/*
 * Stand-in for the plug-in container's call arguments (the container is served by no registry).
 * Each typed getter answers its default when the key is missing or its value can't be read as
 * that type.
 */
package com.garvalio.fm.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginRequest {
    private final JSONObject args;

    public PluginRequest(JSONObject args) {
        this.args = args == null ? new JSONObject() : args;
    }

    public JSONObject getArgs() {
        return args;
    }

    public boolean has(String key) {
        return args.has(key);
    }

    public Object get(String key, Object def) {
        Object value = args.opt(key);
        return value == null || value == JSONObject.NULL ? def : value;
    }

    public String getString(String key, String def) {
        Object value = get(key, null);
        return value == null ? def : value.toString();
    }

    public int getInt(String key, int def) {
        try {
            return args.getInt(key);
        } catch (JSONException e) {
            return def;
        }
    }

    public float getFloat(String key, float def) {
        return (float) getDouble(key, def);
    }

    public double getDouble(String key, double def) {
        try {
            return args.getDouble(key);
        } catch (JSONException e) {
            return def;
        }
    }

    public boolean getBoolean(String key, boolean def) {
        try {
            return args.getBoolean(key);
        } catch (JSONException e) {
            return def;
        }
    }

    public JSONObject getJSONObject(String key) {
        return args.optJSONObject(key);
    }

    public JSONObject getJSONObject(String key, JSONObject def) {
        JSONObject value = args.optJSONObject(key);
        return value == null ? def : value;
    }

    public JSONArray getJSONArray(String key) throws JSONException {
        return args.getJSONArray(key);
    }

    public JSONArray getJSONArray(String key, JSONArray def) {
        JSONArray value = args.optJSONArray(key);
        return value == null ? def : value;
    }
}
