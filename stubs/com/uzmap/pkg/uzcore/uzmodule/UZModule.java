/*
 * Stand-in for the APICloud engine's module base class (the host program, which can't be had):
 * what the modules call on it, over the stand-in UZWebView.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;
import android.content.Intent;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {
    protected final Context mContext;
    private final UZWebView mWebView;

    public UZModule(UZWebView webView) {
        mWebView = webView;
        mContext = webView.getContext();
    }

    public Context context() {
        return mContext;
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        mWebView.startActivityForResult(this, intent, requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** The widget's folder, for UZUtility.makeRealPath. */
    public String getWidgetInfo() {
        return mWebView.getWidgetPath();
    }

    protected void onClean() {
    }

    public final void clean() {
        onClean();
    }
}
