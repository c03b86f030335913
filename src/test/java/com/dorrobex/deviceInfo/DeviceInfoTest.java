/*
 * Checks, under Robolectric, that the DeviceInfo module loaded into the host web view answers each
 * getter call. Each answer must be a single success callback holding a one-key object whose value
 * equals the matching android.os.Build field. Each table row gives the method suffix, the key and
 * the expected value.
 */
package com.dorrobex.deviceInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.uzmap.pkg.EntranceActivity;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Each getter answers success({key: value}) from android.os.Build, through the host. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    @Test
    public void gettersAnswerBuildValues() throws Exception {
        // The row {"Time", "time", Build.TIME + ""} means getTime must answer {"time": Build.TIME
        // as text}. The + "" turns the long and int fields into the strings the module is expected
        // to send.
        Object[][] expected = {
                {"Release", "release", Build.VERSION.RELEASE}, {"Brand", "brand", Build.BRAND},
                {"Model", "model", Build.MODEL}, {"Id", "id", Build.ID}, {"Display", "display", Build.DISPLAY},
                {"Product", "product", Build.PRODUCT}, {"Manufacturer", "manufacturer", Build.MANUFACTURER},
                {"Device", "device", Build.DEVICE}, {"Hardware", "hardware", Build.HARDWARE},
                {"Fingerprint", "fingerprint", Build.FINGERPRINT}, {"Serial", "serial", Build.SERIAL},
                {"Type", "type", Build.TYPE}, {"Tags", "tags", Build.TAGS}, {"Host", "host", Build.HOST},
                {"User", "user", Build.USER}, {"Codename", "codename", Build.VERSION.CODENAME},
                {"Incremental", "incremental", Build.VERSION.INCREMENTAL}, {"Board", "board", Build.BOARD},
                {"Bootloader", "bootloader", Build.BOOTLOADER}, {"Time", "time", Build.TIME + ""},
                {"SdkInt", "sdkInt", Build.VERSION.SDK_INT + ""}};
        // setup() drives the activity through create, start and resume, so its web view exists
        // before a module is loaded into it.
        UZWebView webView = Robolectric.buildActivity(EntranceActivity.class).setup().get().getWebView();
        UZModule module = webView.loadModule("com.dorrobex.deviceInfo.DeviceInfo");
        for (Object[] row : expected) {
            // A fresh list for each row, so a callback from one getter cannot count toward the
            // next.
            final List<JSONObject> answers = new ArrayList<>();
            webView.call(module, "get" + row[0], new JSONObject(), new UZModuleContext.Listener() {
                @Override
                public void onCallback(boolean success, JSONObject result, boolean delete) {
                    assertTrue(success);
                    answers.add(result);
                }
            });
            // Exactly one callback per call, checked right after call returns, so the answer has
            // to have arrived by then.
            assertEquals(1, answers.size());
            // One key only, so no extra fields can slip into the answer unnoticed.
            assertEquals(1, answers.get(0).length());
            assertEquals(row[2], answers.get(0).get((String) row[1]));
        }
    }
}
