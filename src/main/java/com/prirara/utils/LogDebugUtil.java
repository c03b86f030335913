package com.prirara.utils;

import android.util.Log;

/**
 * 调试日志
 */
public class LogDebugUtil {

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
