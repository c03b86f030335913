package com.mivaro.live.magic_live_ui.utils;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.mivaro.live.magic_live_ui.HostApplicationHolder;

public class ToastUtil {
    /**
     * Shows a short toast on the main thread with the host application's context. A null or empty
     * text, or no attached application, shows nothing.
     */
    public static void showToast(final String text) {
        if (TextUtils.isEmpty(text) || HostApplicationHolder.getInstance().getHostApplication() == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(HostApplicationHolder.getInstance().getHostApplication(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
