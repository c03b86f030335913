/*
 * Receives WeChat Open SDK callbacks for the app. onCreate and onNewIntent pass each incoming
 * intent to the IWXAPI, which calls back onReq for requests sent by WeChat and onResp for results
 * of the app's own SDK calls. Requests are forwarded to EntranceActivity, either with the original
 * extras or with extInfo wrapped as JSON; when UzWx.miniToApp is set, it also receives the JSON.
 * Responses are rebroadcast inside the app with their error code, type and per-type fields, after
 * which the activity finishes.
 */
package com.velvitix.dzp.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.uzmap.pkg.EntranceActivity;
import com.uzmap.pkg.uzmodules.uzWx.UzWx;
import com.uzmap.pkg.uzmodules.uzWx.utils.Util;

import org.json.JSONObject;

/**
 * 分享回调
 */
public class WXEntryActivity extends Activity implements
        IWXAPIEventHandler {

    private static final String TAG = "WXEntryActivity";

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("Tim","=========onCreate============");
        api = WXAPIFactory.createWXAPI(this,
                Util.getAppId(getApplicationContext()), false);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e("Tim","=========onNewIntent============");
        // setIntent keeps getIntent current, and goToGetMsg reads getIntent when it copies extras;
        // without this step, the extras from the first launch would be forwarded.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        Log.e("Tim","=========onReq============");
        // A null request is ignored and leaves the activity open.
        if (req !=null){
            try {
                // 3: 微信请求获取消息
                if (req.getType()==ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX) {
                    goToGetMsg();
                }else {
                    Log.e("Tim","=========req is not null ============");
                    // Any type other than 3 is cast to a show-message request. A cast or parse
                    // failure goes to the catch below, which skips forwarding but still finishes.
                    ShowMessageFromWX.Req showReq = (ShowMessageFromWX.Req)req;
                    if (showReq!=null) {
                        Log.e("Tim","=========showReq is not null ============");
                        WXAppExtendObject extendObject = (WXAppExtendObject) showReq.message.mediaObject;
                        String extInfo = extendObject.extInfo;

                        // Builds {"app_params": extInfo}. JSONObject.put with a null value removes
                        // the key, so a null extInfo yields an empty object.
                        JSONObject object = new JSONObject();
                        object.put("app_params",extInfo);

                        // miniToApp receives the object first when it is set; EntranceActivity is
                        // started either way.
                        if (UzWx.miniToApp!=null) {
                            UzWx.miniToApp.success(object,false);
                        }
                        startMyActivity(object);
                        finish();
                    }
                }
            }catch (Exception e){
                finish();
            }
        }
    }


    /**
     * Copies every extra of the current intent so that EntranceActivity can read the WeChat
     * request itself. With SINGLE_TOP, an EntranceActivity already at the top of the task receives
     * the intent instead of a new copy being stacked.
     */
    private void goToGetMsg() {
        Intent intent = new Intent(this, EntranceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtras(getIntent());
        startActivity(intent);
        finish();
    }

    /**
     * Passes the JSON as the string extra "wx_arguments". Unlike goToGetMsg, this method does not
     * finish, so onReq calls finish afterwards.
     */
    private void startMyActivity(JSONObject object) {
        Intent intent = new Intent(this, EntranceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("wx_arguments",object.toString());
        startActivity(intent);
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.e("Tim","=========onResp============");
        // Every broadcast carries errCode, type and msg. Only login, mini-program launch and
        // subscribe-message responses add fields, and each cast matches the type checked just
        // before it.
        Intent intent = new Intent();
        intent.putExtra("errCode", resp.errCode);
        intent.putExtra("type", resp.getType());
        intent.putExtra("msg", resp.errStr);
        if (resp.getType()== ConstantsAPI.COMMAND_SENDAUTH) {//登录回调
            intent.putExtra("code", ((SendAuth.Resp) resp).code);
        }
        else if (resp.getType()== ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
            intent.putExtra("extMsg", ((WXLaunchMiniProgram.Resp) resp).extMsg);
        }else if (resp.getType()== ConstantsAPI.COMMAND_SUBSCRIBE_MESSAGE) {
            SubscribeMessage.Resp subscribeMsgResp = (SubscribeMessage.Resp) resp;
            intent.putExtra("templateId", subscribeMsgResp.templateID);
            intent.putExtra("action", subscribeMsgResp.action);
            intent.putExtra("openId", subscribeMsgResp.openId);
            intent.putExtra("reserved", subscribeMsgResp.reserved);
            intent.putExtra("scene", subscribeMsgResp.scene);
        }
        // Receivers must register for "<package name>.weixinshare"; only this app gets it.
        intent.setAction(getPackageName()+".weixinshare");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        // This switch only logs the outcome; the broadcast has already gone out for every error
        // code, including cancel and denial.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                Log.v(TAG, "发送成功");
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                Log.v(TAG, "发送取消");
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                Log.v(TAG, "发送被拒绝");
                break;
            default:
                Log.v(TAG, "发送返回");
                break;
        }
        finish();
    }
}
