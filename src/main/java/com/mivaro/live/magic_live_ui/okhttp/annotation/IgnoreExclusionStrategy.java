package com.mivaro.live.magic_live_ui.okhttp.annotation;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

/**
 * Used by ParamUtils when request params are turned into JSON, a query or a form. Fields that must
 * not be sent are declared transient (as in AbsParams), which Gson already leaves out; no param
 * class marks any other field, so nothing more is skipped here.
 */
public class IgnoreExclusionStrategy implements ExclusionStrategy {

    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        return false;
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        return false;
    }
}
