package com.aliyun.vodplayer.utils;

import org.json.JSONObject;

/**
 * Stand-in for the Aliyun player's JSON helper (com.aliyun.vodplayer.utils.JsonUtil): reads a key
 * of an object, null when the object or the key is missing.
 */
public class JsonUtil {

    public static String getString(JSONObject o, String key) {
        return o != null && o.has(key) && !o.isNull(key) ? o.optString(key) : null;
    }

    public static JSONObject getJSONObject(JSONObject o, String key) {
        return o != null ? o.optJSONObject(key) : null;
    }
}
