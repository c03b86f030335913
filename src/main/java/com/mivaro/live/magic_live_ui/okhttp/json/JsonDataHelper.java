/*
 * Static entry points for converting objects to and from JSON with the shared Gson from
 * GsonHelper. toJson serializes. The four parseData overloads accept either raw JSON text or an
 * already parsed JsonElement, and either a Class or a generic Type as the target. Each overload
 * returns null for null input. Each wraps any Gson failure in a checked Exception whose message
 * carries the offending JSON.
 */
package com.mivaro.live.magic_live_ui.okhttp.json;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

public class JsonDataHelper {
    private static String TAG = JsonDataHelper.class.getSimpleName();

    /**
     * Private, so the class is used only through its static methods.
     */
    private JsonDataHelper() {
    }

    public static String toJson(Object src) {
        Gson gson = GsonHelper.getGson();
        return gson.toJson(src);
    }

    /**
     * The Type form covers generic targets such as a list of some class, which a Class literal
     * can't express. Gson returns null for an empty string instead of failing. On failure the new
     * Exception's message holds the full JSON text, and the original exception is not attached.
     */
    public static <T> T parseData(String json, Type cls) throws Exception {
        T obj = null;
        if (json != null) {
            Gson gson = GsonHelper.getGson();
            try {
                obj = gson.fromJson(json, cls);
            } catch (Exception e) {
                throw new Exception("Gson parse error : " + json);
            }
        }
        return obj;
    }

    public static <T> T parseData(String json, Class<T> cls) throws Exception {
        T obj = null;
        if (json != null) {
            Gson gson = GsonHelper.getGson();
            try {
                obj = gson.fromJson(json, cls);
            } catch (Exception e) {
                throw new Exception("Gson parse error : " + json);
            }
        }
        return obj;
    }

    /**
     * Skips text parsing when the caller already holds a JsonElement. The error message uses the
     * element's toString.
     */
    public static <T> T parseData(JsonElement json, Type cls) throws Exception {
        T obj = null;
        if (json != null) {
            Gson gson = GsonHelper.getGson();
            try {
                obj = gson.fromJson(json, cls);
            } catch (Exception e) {
                throw new Exception("Gson parse error : " + json);
            }
        }
        return obj;
    }

    public static <T> T parseData(JsonElement json, Class<T> cls) throws Exception {
        T obj = null;
        if (json != null) {
            Gson gson = GsonHelper.getGson();
            try {
                obj = gson.fromJson(json, cls);
            } catch (Exception e) {
                throw new Exception("Gson parse error : " + json);
            }
        }
        return obj;
    }
}
