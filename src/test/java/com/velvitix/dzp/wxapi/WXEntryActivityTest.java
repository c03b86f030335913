/*
 * Tests WXEntryActivity with messages built as WeChat builds them: fromWeChat has the OpenSDK's
 * MMessageActV2 sender turn a request or response Bundle into an intent for this app, then starts
 * WXEntryActivity with that intent. Responses are expected to come out as a broadcast to this
 * package carrying their fields, and GetMessageFromWX or ShowMessageFromWX requests to start
 * EntranceActivity, with the activity finishing. The ShowMessage test also sets the static
 * UzWx.miniToApp, which tearDown clears so it cannot reach another test.
 */
package com.velvitix.dzp.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.GetMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.uzmap.pkg.EntranceActivity;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzmodules.uzWx.UzWx;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        UzWx.miniToApp = null;
    }

    /** Plays WeChat: the SDK's own sender builds the intent, which WXEntryActivity then handles. */
    private WXEntryActivity fromWeChat(Bundle message) {
        message.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.content = "weixin://sendresp";
        args.bundle = message;
        // send returns true once it has started the intent; Robolectric records it without
        // launching anything, so the test takes it from the shadow application.
        assertTrue(MMessageActV2.send(app, args));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.velvitix.dzp.wxapi.WXEntryActivity", intent.getComponent().getClassName());
        return Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the newest broadcast is checked, so each response is read with lastBroadcast before
        // the next fromWeChat.
        Intent intent = sent.get(sent.size() - 1);
        assertEquals("com.velvitix.dzp.weixinshare", intent.getAction());
        assertEquals(app.getPackageName(), intent.getPackage());
        return intent;
    }

    @Test
    public void responsesAreBroadcast() {
        SendAuth.Resp login = new SendAuth.Resp();
        // A cancelled login: errCode -2 and errStr are expected back as errCode and msg, together
        // with the auth code.
        login.errCode = -2;
        login.errStr = "cancelled";
        login.code = "auth-code";
        Bundle b = new Bundle();
        login.toBundle(b);
        assertTrue(fromWeChat(b).isFinishing());
        Intent sent = lastBroadcast();
        assertEquals(-2, sent.getIntExtra("errCode", 0));
        // type carries the response's type number, 1 for this login response and 19 for the
        // mini-program response below.
        assertEquals(1, sent.getIntExtra("type", 0));
        assertEquals("cancelled", sent.getStringExtra("msg"));
        assertEquals("auth-code", sent.getStringExtra("code"));

        WXLaunchMiniProgram.Resp mini = new WXLaunchMiniProgram.Resp();
        mini.extMsg = "from-mini";
        b = new Bundle();
        mini.toBundle(b);
        fromWeChat(b);
        sent = lastBroadcast();
        assertEquals(19, sent.getIntExtra("type", 0));
        assertEquals("from-mini", sent.getStringExtra("extMsg"));
    }

    @Test
    public void getMessageRequestOpensEntranceWithItsExtras() {
        GetMessageFromWX.Req req = new GetMessageFromWX.Req();
        req.lang = "zh_CN";
        Bundle b = new Bundle();
        req.toBundle(b);
        WXEntryActivity activity = fromWeChat(b);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EntranceActivity.class.getName(), started.getComponent().getClassName());
        // The started intent's extras are parsed back into a GetMessageFromWX.Req, so the request
        // is expected to be passed on in full.
        assertEquals("zh_CN", new GetMessageFromWX.Req(started.getExtras()).lang);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showMessageRequestAnswersMiniToAppAndOpensEntrance() throws Exception {
        List<JSONObject> successes = new ArrayList<>();
        // Only successful callbacks are kept; exactly one is expected, carrying the extInfo as
        // app_params.
        UzWx.miniToApp = new UZModuleContext(new JSONObject(), (success, result, delete) -> {
            if (success) successes.add(result);
        });
        ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
        // extInfo "page=7" with no file path; the same value is expected in the miniToApp callback
        // and inside the wx_arguments JSON given to EntranceActivity.
        req.message = new WXMediaMessage(new WXAppExtendObject("page=7", (String) null));
        Bundle b = new Bundle();
        req.toBundle(b);
        WXEntryActivity activity = fromWeChat(b);

        assertEquals(1, successes.size());
        assertEquals("page=7", successes.get(0).getString("app_params"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EntranceActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("page=7",
                new JSONObject(started.getStringExtra("wx_arguments")).getString("app_params"));
        assertTrue(activity.isFinishing());
    }
}
