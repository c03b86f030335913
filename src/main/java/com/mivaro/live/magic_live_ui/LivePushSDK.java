package com.mivaro.live.magic_live_ui;

import android.app.Application;

import com.mivaro.live.magic_live_ui.utils.LogUtil;

/**
 * Entry point the host calls once when the application starts, before any live room opens.
 */
public class LivePushSDK {

    /**
     * Hands the host application to HostApplicationHolder, which NetworkManager and ToastUtil read,
     * and turns the SDK's logging on or off.
     */
    public static void init(Application application, boolean debug) {
        HostApplicationHolder.getInstance().attachApplication(application);
        LogUtil.logEnabled = debug;
    }
}
