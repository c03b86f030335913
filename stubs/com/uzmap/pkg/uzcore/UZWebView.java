/*
 * Stand-in for the APICloud engine's web view (the host program, which can't be had). It plays the
 * host's part for the modules: builds them with this view, calls jsmethod_<name> with a
 * UZModuleContext made from the script's JSON, routes activity results back to the module that
 * started the activity, and calls onClean when done.
 */
package com.uzmap.pkg.uzcore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class UZWebView {
    private final Activity mActivity;
    private final String mWidgetPath;
    private final List<UZModule> mModules = new ArrayList<>();
    private final SparseArray<UZModule> mResultTargets = new SparseArray<>();

    /** widgetPath: the folder that widget:// paths point into. */
    public UZWebView(Activity activity, String widgetPath) {
        mActivity = activity;
        mWidgetPath = widgetPath;
    }

    public Activity getContext() {
        return mActivity;
    }

    public String getWidgetPath() {
        return mWidgetPath;
    }

    /** Builds a module as the engine does: its public (UZWebView) constructor. */
    public UZModule loadModule(String className) throws ReflectiveOperationException {
        UZModule module = (UZModule) Class.forName(className).getConstructor(UZWebView.class).newInstance(this);
        mModules.add(module);
        return module;
    }

    /** Script's module.name({...}): calls jsmethod_name with the JSON; callbacks reach the listener. */
    public UZModuleContext call(UZModule module, String name, JSONObject params, UZModuleContext.Listener listener)
            throws ReflectiveOperationException {
        UZModuleContext context = new UZModuleContext(params, listener);
        module.getClass().getMethod("jsmethod_" + name, UZModuleContext.class).invoke(module, context);
        return context;
    }

    public void startActivityForResult(UZModule module, Intent intent, int requestCode) {
        mResultTargets.put(requestCode, module);
        mActivity.startActivityForResult(intent, requestCode);
    }

    /** The hosting activity hands its results here. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        UZModule module = mResultTargets.get(requestCode);
        if (module != null) {
            mResultTargets.remove(requestCode);
            module.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void clean() {
        for (UZModule module : mModules) {
            module.clean();
        }
        mModules.clear();
    }
}
