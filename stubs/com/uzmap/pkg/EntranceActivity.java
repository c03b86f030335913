/*
 * Stand-in for the APICloud engine's main activity (the host program, which can't be had): it
 * holds the web view that the modules are built with and hands it its activity results.
 */
package com.uzmap.pkg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.uzmap.pkg.uzcore.UZWebView;

public class EntranceActivity extends Activity {
    private UZWebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = new UZWebView(this, getFilesDir() + "/widget");
    }

    public UZWebView getWebView() {
        return mWebView;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mWebView.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        mWebView.clean();
        super.onDestroy();
    }
}
