/*
 * Stand-in for the APICloud engine's call context (the host program, which can't be had): the
 * script's JSON arguments, and the success/error callbacks, handed to a listener.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

public class UZModuleContext {
    public interface Listener {
        void onCallback(boolean success, JSONObject result, boolean delete);
    }

    private final JSONObject mParams;
    private final Listener mListener;

    public UZModuleContext(JSONObject params, Listener listener) {
        mParams = params == null ? new JSONObject() : params;
        mListener = listener;
    }

    public String optString(String key) {
        return mParams.optString(key);
    }

    public int optInt(String key) {
        return mParams.optInt(key);
    }

    public int optInt(String key, int defaultValue) {
        return mParams.optInt(key, defaultValue);
    }

    public boolean isNull(String key) {
        return mParams.isNull(key);
    }

    public void success(JSONObject result, boolean delete) {
        if (mListener != null) {
            mListener.onCallback(true, result, delete);
        }
    }

    public void error(JSONObject result, boolean delete) {
        if (mListener != null) {
            mListener.onCallback(false, result, delete);
        }
    }
}
