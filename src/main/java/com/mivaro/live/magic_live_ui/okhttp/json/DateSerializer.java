/*
 * Gson serializer that writes each Date as a string through the shared GsonHelper.dateFormat, and
 * writes the NULL marker for a null Date, which DateDeserializer maps back to null.
 */
package com.mivaro.live.magic_live_ui.okhttp.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

class DateSerializer implements JsonSerializer<Date> {

    public static final String DATE_FORMAT = "yyyyMMddHHmmss";
    public static final String NULL_DATE = "NULL";

    @Override
    public JsonElement serialize(Date date, Type type, JsonSerializationContext context) {
        String string = null;
        if (date != null) {
            string = GsonHelper.dateFormat.get().format(date);
        } else {
            // The marker is a JSON string, not a JSON null.
            string = NULL_DATE;
        }
        return new JsonPrimitive(string);
    }
}
