/*
 * Converts request parameter objects and JSON strings into flat string maps, URL query strings and
 * JSON, which OkHttpManager uses for GET query strings and POST form and JSON bodies. Objects are
 * serialized by a Gson that applies IgnoreExclusionStrategy, parsed back with org.json into a
 * HashMap of strings, and then joined by map2Url.
 */
package com.mivaro.live.magic_live_ui.okhttp;

import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mivaro.live.magic_live_ui.okhttp.annotation.IgnoreExclusionStrategy;
import com.mivaro.live.magic_live_ui.okhttp.params.IParams;
import com.mivaro.live.magic_live_ui.utils.LogUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * 这些方法是为了实现请求参数 使用对象来包裹的方式而设置的
 *
 */
public class ParamUtils {

    /**
     * Returns "?" plus the encoded pairs, or an empty buffer when the object serializes to nothing
     * or has no fields; the map is a HashMap, so the order of the pairs is not fixed.
     */
    public static StringBuffer params2Url(IParams params){
        Map<String,String> map = obj2Map(params);
        StringBuffer temp = new StringBuffer();
        if(map != null && map.size() > 0) {
            temp.append("?");
            temp.append(map2Url(map));
        }
        return temp;
    }

    /**
     * Keys are appended as they are; values are percent-encoded, so "&", "=", "#" and spaces stay
     * inside the value ("a b&c" gives "a%20b%26c"). Entries with empty keys are skipped, and a null
     * value gives "key=". For example, {a:1, b:null} gives "a=1&b=". The trailing "&" is removed.
     */
    public static final String map2Url(Map<String, String> paramToMap) {
        Iterator<Map.Entry<String, String>> it = paramToMap.entrySet().iterator();
        StringBuffer url = new StringBuffer();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            String key = entry.getKey();
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            Object val = entry.getValue();
            url.append(key).append("=");
            url.append(val == null ? "" : Uri.encode(val.toString())).append("&");
        }
        // If every key was empty, nothing was appended and the result is an empty string.
        int strIndex = url.length();
        if (strIndex > 0)
            url.deleteCharAt(strIndex - 1);
        return url.toString();
    }

    /**
     * A null object gives null; otherwise the map holds only the fields that the exclusion
     * strategy lets through serialization.
     */
    public static Map<String, String> obj2Map(Object obj) {
        String json = obj2Json(obj);
        if (json == null) {
            return null;
        }
        return json2Map(json);
    }

    /**
     * 将json格式的字符串转成Map对象 </br> json格式：{"name":"aa","value":"bb"}
     *
     * @param json
     * @return Map
     */
    public static Map<String, String> json2Map(String json) {
        // Top-level values go through toString: numbers and booleans become their text, nested
        // objects and arrays become JSON text, and a JSON null becomes the string "null". For
        // example {"a":1,"b":{"c":2}} gives a="1" and b="{"c":2}". Malformed input, or text that
        // is not a JSON object, is logged and gives null.
        try {
            JSONObject jsonObject = new JSONObject(json);

            Iterator<String> keyIter = jsonObject.keys();
            String key;
            Object value;
            Map<String, String> valueMap = new HashMap<String, String>(jsonObject.length());
            while (keyIter.hasNext()) {
                key = keyIter.next();
                value = jsonObject.get(key);
                valueMap.put(key, value.toString());
            }
            return valueMap;

        } catch (Exception e) {
            LogUtil.e("OkHttp", e.getMessage());
            return null;
        }
    }



    /**
     * 将对象转为jsON字符串
     *
     * @return
     */
    public static String obj2Json(Object object) {
        Gson gson = newIgnoreGson();
        String json = null;
        if (object != null) {
            json = gson.toJson(object);
        }
        return json;
    }

    /**
     * A new Gson is built on every call, using the same strategy for serialization and
     * deserialization.
     */
    public static Gson newIgnoreGson() {
        IgnoreExclusionStrategy ignoreExclusionStrategy = new IgnoreExclusionStrategy();
        return new GsonBuilder()
                .addSerializationExclusionStrategy(ignoreExclusionStrategy)
                .addDeserializationExclusionStrategy(ignoreExclusionStrategy).create();
    }

    /**
     * Works like params2Url but starts from a JSON string; content that fails to parse gives an
     * empty buffer, so no query string is appended.
     */
    public static StringBuffer json2Url(String content) {
        Map<String,String> map = json2Map(content);
        StringBuffer temp = new StringBuffer();
        if(map != null && map.size() > 0) {
            temp.append("?");
            temp.append(map2Url(map));
        }
        return temp;
    }
}
