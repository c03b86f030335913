/*
 * Sets up the live-push SDK once, when the host application is created. The context is cast to
 * Application, so a context of any other type would throw ClassCastException. The activity
 * lifecycle hooks do nothing, and supportMulti returns false.
 */
package com.mivaro.live.modulemagiclive;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.mivaro.live.magic_live_ui.LivePushSDK;
import com.uzmap.pkg.uzcore.uzmodule.AppInfo;
import com.uzmap.pkg.uzcore.uzmodule.ApplicationDelegate;

public class MagicLiveDelegate extends ApplicationDelegate {
    @Override
    public void onApplicationCreate(Context context, AppInfo info) {
        //初始化直播SDK环境（必须初始化，required）
        LivePushSDK.init((Application) context, true);
        Log.i("MagicLiveUI", "Delegate onApplicationCreate");
    }

    @Override
    public boolean supportMulti() {
        return false;
    }

    @Override
    public void onActivityResume(Activity activity, AppInfo info) {

    }

    @Override
    public void onActivityPause(Activity activity, AppInfo info) {

    }

    @Override
    public void onActivityFinish(Activity activity, AppInfo info) {

    }

}
