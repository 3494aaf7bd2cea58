// Stand-in for com.vivo.unionsdk.utils.JsonParser of the vivo UnionSDK (not served): typed JSON reads.
package com.vivo.unionsdk.utils;

import org.json.JSONObject;

public class JsonParser {
    public static int getInt(JSONObject json, String key) {
        return json.optInt(key);
    }

    public static String getString(JSONObject json, String key) {
        return json.optString(key);
    }
}
