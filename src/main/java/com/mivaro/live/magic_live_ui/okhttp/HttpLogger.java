/*
 * Sends OkHttp logging-interceptor output to LogUtil under the tag "HttpLogger", in chunks of at
 * most 3001 characters.
 */
package com.mivaro.live.magic_live_ui.okhttp;

import com.mivaro.live.magic_live_ui.utils.LogUtil;

import okhttp3.logging.HttpLoggingInterceptor;

public class HttpLogger implements HttpLoggingInterceptor.Logger{

    @Override
    public void log(String message) {
        // 分段打印过长的日志
        while (message.length()>3001){
            // A 7000-character message logs 3001 and 3001 characters here, then the last 998
            // below; a message of exactly 3001 characters skips the loop.
            LogUtil.d("HttpLogger",message.substring(0, 3001));
            message=message.substring(3001);
        }
        LogUtil.d("HttpLogger",message);
    }
}
