/*
 * Stand-in for the APICloud engine's application hook (the host program, which can't be had):
 * the engine calls onApplicationCreate when the app starts.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Context;

public abstract class ApplicationDelegate {
    public abstract void onApplicationCreate(Context context, AppInfo info);

    public abstract boolean supportMulti();

    public abstract void onActivityResume(Activity activity, AppInfo info);

    public abstract void onActivityPause(Activity activity, AppInfo info);

    public abstract void onActivityFinish(Activity activity, AppInfo info);
}
