package com.mivaro.live.magic_live_ui.okhttp.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One shared Gson with the Date adapters, which use a per-thread format since SimpleDateFormat is
 * not thread-safe.
 */
public class GsonHelper {

    static final ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat(DateSerializer.DATE_FORMAT, Locale.US);
        }
    };

    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Date.class, new DateSerializer())
            .registerTypeAdapter(Date.class, new DateDeserializer())
            .create();

    private GsonHelper() {
    }

    public static Gson getGson() {
        return gson;
    }
}
