/*
 * Gson deserializer that parses a date string back into a Date with the shared
 * GsonHelper.dateFormat, the reverse of DateSerializer, and yields null rather than failing.
 */
package com.mivaro.live.magic_live_ui.okhttp.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.Date;

class DateDeserializer implements JsonDeserializer<Date> {
    @Override
    public Date deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {
        if (element != null) {

            JsonPrimitive prim = element.getAsJsonPrimitive();
            String dateStr = prim.getAsString();
            // The NULL marker, in any letter case, is what DateSerializer writes for a null Date,
            // so it maps back to null.
            if (dateStr == null || dateStr.equalsIgnoreCase("NULL")) {
                return null;
            }
            try {
                // A string the format can't parse is swallowed below and falls through to the
                // final return null.
                return GsonHelper.dateFormat.get().parse(dateStr);
            } catch (ParseException e) {
            }
        }
        return null;
    }
}
