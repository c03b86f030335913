package com.mivaro.live.magic_live_ui.okhttp.callback;

import com.mivaro.live.magic_live_ui.okhttp.OkHttpManager;

import java.lang.ref.WeakReference;

import okhttp3.Response;

/**
 * Parses the body as JSON into T, read from the generic type of the (anonymous) subclass, for
 * example new JsonCallBack&lt;CommonResult&lt;X&gt;&gt;(owner) {...}. The owner is held weakly: once
 * it is collected, the callback is dead.
 */
public abstract class JsonCallBack<T> extends AbsCallBack<T> {

    private final WeakReference<Object> owner;

    public JsonCallBack(Object owner) {
        this.owner = owner == null ? null : new WeakReference<>(owner);
    }

    @Override
    public T convertSuccess(Response response) throws Exception {
        return OkHttpManager.getInstance().convertDhYMGSuccess(this, response.body().string());
    }

    @Override
    public boolean isDead() {
        if (owner == null) {
            return false;
        }
        return owner.get() == null;
    }
}
