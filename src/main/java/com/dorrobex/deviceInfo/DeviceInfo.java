/*
 * Reports Android build and version properties to a script-side caller, one property per method.
 * Each public method reads a single android.os.Build or Build.VERSION field, wraps it in a one-key
 * JSONObject named after the property, and passes that object to the supplied UZModuleContext
 * through success(json, true). The methods share no state and do not depend on each other, so they
 * can be called in any order and any number of times. The two numeric fields, TIME and SDK_INT,
 * are turned into strings before they are stored, so every reply value is a string.
 */
package com.dorrobex.deviceInfo;

import android.os.Build;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo extends UZModule{

    /**
     * The web view is only handed to the UZModule superclass; this class keeps no reference or
     * fields of its own.
     */
    public DeviceInfo(UZWebView webView) {
        super(webView);
    }


    //デバイスのソフトウェア構築の属性
    public void jsmethod_getRelease(final UZModuleContext moduleContext) {
        // A new object is built on each call, so replies never carry keys left over from an
        // earlier call.
        JSONObject jsonObject = new JSONObject();
        try {
            // If the Build value were null, JSONObject.put would leave the key out and the caller
            // would get an empty object; a present string is stored as is.
            jsonObject.put("release", Build.VERSION.RELEASE);
            // success is reached only after put returns, so if put throws, the caller gets neither
            // a result nor an error callback.
            moduleContext.success(jsonObject, true);
        } catch (JSONException e) {
            // The exception is only printed; with a constant key and a String value, put is not
            // expected to throw here.
            e.printStackTrace();
        }
    }

    //デバイスと製造元ブランドの属性
    public void jsmethod_getBrand(final UZModuleContext moduleContext) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("brand", Build.BRAND);
            moduleContext.success(jsonObject, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //デバイスのエンドユーザーに表示される名前の属性
    public void jsmethod_getModel(final UZModuleContext moduleContext) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("model", Build.MODEL);
            moduleContext.success(jsonObject, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //デバイスのソフトウェアビルドのIDの属性
    public void jsmethod_getId(final UZModuleContext moduleContext) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", Build.ID);
            moduleContext.success(jsonObject, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replies with {"display": Build.DISPLAY}, the same one-key pattern as getRelease.
     */
    public void jsmethod_getDisplay(final UZModuleContext moduleContext) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("display", Build.DISPLAY);
            moduleContext.success(jsonObject, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replies with {"product": Build.PRODUCT}.
     */
    public void jsmethod_getProduct(final UZModuleContext moduleContext) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("product", Build.PRODUCT);
            moduleContext.success(jsonObject, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //デバイス製造元の属性
    public void jsmethod_getManufacturer(final UZModuleContext moduleContext) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("manufacturer", Build.MANUFACTURER);
            moduleContext.success(jsonObject, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replies with {"device": Build.DEVICE}.
     */
    public void jsmethod_getDevice(final UZModuleContext moduleContext) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("device", Build.DEVICE);
            moduleContext.success(jsonObject, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //ハードウェアの名前
    public void jsmethod_getHardware(final UZModuleContext moduleContext) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("hardware", Build.HARDWARE);
            moduleContext.success(jsonObject, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replies with {"fingerprint": Build.FINGERPRINT}, a single string holding several build
     * properties together.
     */
    public void jsmethod_getFingerprint(final UZModuleContext moduleContext) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("fingerprint", Build.FINGERPRINT);
            moduleContext.success(jsonObject, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //ハードウェア シリアル番号 (ある場合)
    public void jsmethod_getSerial(final UZModuleContext moduleContext) {
        JSONObject jsonObject = new JSONObject();
        try {
            // The value is whatever Build.SERIAL returns to this app; this method adds no
            // permission check or fallback of its own.
            jsonObject.put("serial", Build.SERIAL);
            moduleContext.success(jsonObject, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //ビルドの種類
    public void jsmethod_getType(final UZModuleContext moduleContext) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", Build.TYPE);
            moduleContext.success(jsonObject, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replies with {"tags": Build.TAGS}.
     */
    public void jsmethod_getTags(final UZModuleContext moduleContext) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("tags", Build.TAGS);
            moduleContext.success(jsonObject, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replies with {"host": Build.HOST}.
     */
    public void jsmethod_getHost(final UZModuleContext moduleContext) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("host", Build.HOST);
            moduleContext.success(jsonObject, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replies with {"user": Build.USER}.
     */
    public void jsmethod_getUser(final UZModuleContext moduleContext) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user", Build.USER);
            moduleContext.success(jsonObject, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replies with {"codename": Build.VERSION.CODENAME}.
     */
    public void jsmethod_getCodename(final UZModuleContext moduleContext) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("codename", Build.VERSION.CODENAME);
            moduleContext.success(jsonObject, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //このビルドの内部のシステム ビルドのバージョン文字列 ("114542" など)
    public void jsmethod_getIncremental(final UZModuleContext moduleContext) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("incremental", Build.VERSION.INCREMENTAL);
            moduleContext.success(jsonObject, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replies with {"board": Build.BOARD}.
     */
    public void jsmethod_getBoard(final UZModuleContext moduleContext) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("board", Build.BOARD);
            moduleContext.success(jsonObject, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //システム ブートローダー バージョン番号
    public void jsmethod_getBootloader(final UZModuleContext moduleContext) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("bootloader", Build.BOOTLOADER);
            moduleContext.success(jsonObject, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //ビルドの UTC タイム スタンプ
    public void jsmethod_getTime(final UZModuleContext moduleContext) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Build.TIME is a long of milliseconds; appending "" sends it as a decimal string,
            // such as "1500000000000", rather than as a JSON number.
            jsonObject.put("time", Build.TIME + "");
            moduleContext.success(jsonObject, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replies with the API level as a string, not as a number.
     */
    public void jsmethod_getSdkInt(final UZModuleContext moduleContext) {
        JSONObject jsonObject = new JSONObject();
        try {
            // SDK_INT is an int; for API level 30 the reply is {"sdkInt": "30"}, so callers must
            // parse it before comparing it numerically.
            jsonObject.put("sdkInt", Build.VERSION.SDK_INT + "");
            moduleContext.success(jsonObject, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
