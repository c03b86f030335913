package com.mivaro.live.magic_live_ui.okhttp.callback;

import com.mivaro.live.magic_live_ui.utils.LogUtil;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Callback for OkHttpManager requests. convertSuccess runs on the OkHttp thread; onSuccess and
 * onError run where OkHttpManager delivers them (the main thread when isUI).
 */
public abstract class AbsCallBack<T> {

    /**
     * Turns a 2xx response into the result. A thrown exception is reported through onError.
     */
    public abstract T convertSuccess(Response response) throws Exception;

    public abstract void onSuccess(T t, Call call, Response response);

    /**
     * Logs the failure. Overrides call super and then update their own state.
     */
    public void onError(Call call, Response response, Exception e, String message) {
        LogUtil.e("OkHttp", "onError: " + message, e);
    }

    /**
     * A dead callback gets neither onSuccess nor onError.
     */
    public boolean isDead() {
        return false;
    }
}
