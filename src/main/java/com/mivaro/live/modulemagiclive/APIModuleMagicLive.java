/*
 * Builds an EnterInfoBean from the parameters of a JavaScript call, logs it as JSON and opens the
 * live-streaming activity for a result. When that activity finishes with RESULT_OK, its return
 * code is sent back to JavaScript through the stored call context. The static mJsCallback field
 * links the launch and the result, so it must be set before the activity starts, and onClean
 * clears it.
 */
package com.mivaro.live.modulemagiclive;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.Gson;
import com.mivaro.live.magic_live_ui.bean.EnterInfoBean;
import com.mivaro.live.magic_live_ui.ui.SNNF_LiveActivity;
import com.mivaro.live.magic_live_ui.utils.LogUtil;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

public class APIModuleMagicLive extends UZModule {

    private static final int REQ_CODE = 123;
    /**
     * Holds the context of the latest enterLive call, so a second call replaces the first before
     * either result comes back.
     */
    public static UZModuleContext mJsCallback;

    public APIModuleMagicLive(UZWebView webView) {
        super(webView);
    }

    /**
     * js调用原生，进入直播间
     */
    public void jsmethod_enterLive(UZModuleContext moduleContext) {
        mJsCallback = moduleContext;

        EnterInfoBean enterInfoBean = new EnterInfoBean();
        enterInfoBean.setUserCode(moduleContext.optString("userCode"));
        enterInfoBean.setUserName(moduleContext.optString("userName"));
        enterInfoBean.setTitle(moduleContext.optString("title"));
        enterInfoBean.setAvatarUrl(moduleContext.optString("avatarUrl"));
        enterInfoBean.setCoverUrl(moduleContext.optString("coverUrl"));
        enterInfoBean.setPlatform(moduleContext.optString("platform"));
        // The quality type falls back to 3 when the call does not pass videoQualityType.
        enterInfoBean.setVideoQualityType(moduleContext.optInt("videoQualityType", 3));

        LogUtil.d("MagicLiveUI-LiveActivity",  "launchActivity，EnterInfoBean：" + new Gson().toJson(enterInfoBean));

        Intent intent = new Intent(context(), SNNF_LiveActivity.class);
        intent.putExtra("key_bean", enterInfoBean);
        // REQ_CODE lets onActivityResult pick out this activity's result from any other request
        // the module makes.
        startActivityForResult(intent, REQ_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result is reported, so a cancelled activity sends nothing to JavaScript.
        if (requestCode == REQ_CODE && resultCode == Activity.RESULT_OK) {
            JSONObject json = new JSONObject();
            try {
                // If the activity set no return code, the errorCode sent to JavaScript is -1.
                json.put("errorCode", data.getIntExtra("magiclive_return_code", -1));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (null != mJsCallback) {
                mJsCallback.error(json, false);
            }
        }
    }

    @Override
    protected void onClean() {
        if (null != mJsCallback) {
            mJsCallback = null;
        }
    }
}
