/*
 * Drives one module call end to end under Robolectric, with native graphics on a 360x640dp xhdpi
 * screen. run starts a LiveBackendServer unless magiclive.host is already set, runs the live
 * delegate's application hook, builds the entrance activity and loads the module by alias or by
 * class name. It then invokes the method with the JSON arguments and lets the main looper run. If
 * the module started an activity for result, that activity is built, given time, drawn to a PNG,
 * and its result is fed back into the entrance activity before the web view is cleaned and the
 * backend stopped.
 */
package com.velvitix.dzp.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.mivaro.live.backend.LiveBackendServer;
import com.mivaro.live.modulemagiclive.MagicLiveDelegate;
import com.uzmap.pkg.EntranceActivity;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.AppInfo;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The example host: does the APICloud engine's part for one call, as example/run passes it
 * (-Dexample.module, -Dexample.method, -Dexample.json). It runs the app start, loads the module,
 * calls jsmethod_<method>, prints every callback as JSON, opens an activity that the module
 * starts, saves a screenshot of it and hands its result back to the module.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ExampleHost {
    /**
     * Short aliases for module classes; a name not found here goes to loadModule unchanged as a
     * class name.
     */
    private static final Map<String, String> MODULES = new HashMap<>();

    static {
        MODULES.put("DeviceInfo", "com.dorrobex.deviceInfo.DeviceInfo");
        MODULES.put("APIModuleMagicLive", "com.mivaro.live.modulemagiclive.APIModuleMagicLive");
        MODULES.put("UzBlueTooth", "com.uzmap.pkg.uzmodules.uzBluetooth.UzBlueTooth");
    }

    /**
     * Reads example.module, example.method, example.json (default {}), example.seconds (default
     * 3), example.png (default target/example.png) and magiclive.host from system properties.
     */
    @Test
    public void run() throws Exception {
        String name = System.getProperty("example.module");
        Application app = RuntimeEnvironment.getApplication();
        LiveBackendServer backend = null;
        // Only a backend started here is stopped at the end; its host is published through the
        // same property, so code that reads magiclive.host later finds it.
        if (System.getProperty("magiclive.host") == null) {
            backend = LiveBackendServer.start(0);
            System.setProperty("magiclive.host", backend.getHost());
            System.out.println("backend stand-in: " + backend.getHost());
        }
        // The user allows what the app asks for.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        // Granting every permission the manifest requests lets the module's permission checks
        // succeed without a dialog.
        shadowOf(app).grantPermissions(info.requestedPermissions);
        new MagicLiveDelegate().onApplicationCreate(app, new AppInfo());

        // setup() takes the activity through create, start and resume, so its web view exists
        // before a module is loaded into it.
        EntranceActivity entrance = Robolectric.buildActivity(EntranceActivity.class).setup().get();
        UZWebView webView = entrance.getWebView();
        UZModule module = webView.loadModule(MODULES.containsKey(name) ? MODULES.get(name) : name);
        // Every callback is printed as "success" or "error" followed by the result JSON; the
        // delete flag is not used.
        webView.call(module, System.getProperty("example.method"), new JSONObject(System.getProperty("example.json", "{}")),
                new UZModuleContext.Listener() {
                    @Override
                    public void onCallback(boolean success, JSONObject result, boolean delete) {
                        System.out.println((success ? "success " : "error ") + result);
                    }
                });
        // One second of sleeping and looper time gives posted work and background threads a chance
        // to run before the started activity is checked.
        idle(1);

        ShadowActivity.IntentForResult started = shadowOf(entrance).getNextStartedActivityForResult();
        if (started != null) {
            Intent intent = started.intent;
            System.out.println("module started: " + intent);
            // These defaults report a cancel with no data when the intent names no component or
            // the activity has not finished.
            int resultCode = Activity.RESULT_CANCELED;
            Intent data = null;
            if (intent.getComponent() != null) {
                // The class is loaded by name; a class that is not an Activity fails here with
                // ClassCastException.
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
                // The started activity gets example.seconds (default 3) to load and render before
                // the screenshot.
                idle(Integer.getInteger("example.seconds", 3));
                Activity activity = controller.get();
                screenshot(activity.getWindow().getDecorView(), new File(System.getProperty("example.png", "target/example.png")));
                // Result code and data are read only from an activity that has called finish.
                if (activity.isFinishing()) {
                    resultCode = shadowOf(activity).getResultCode();
                    data = shadowOf(activity).getResultIntent();
                }
            }
            System.out.println("activity result: " + resultCode);
            // Delivers the result to the entrance activity, matched by the original intent, then
            // idles so the module can answer through its callback.
            shadowOf(entrance).receiveResult(intent, resultCode, data);
            idle(1);
        }
        webView.clean();
        if (backend != null) {
            backend.stop();
        }
    }

    /**
     * Sleeps and advances the main looper in 100 ms steps, so seconds=3 gives 30 steps, about 3 s
     * of both real and looper time.
     */
    private static void idle(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    private static void screenshot(View view, File file) throws Exception {
        // A view with no size yet is laid out at 720x1280 pixels, which is 360x640dp at xhdpi's
        // density of 2.
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 720, 1280);
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Creates the parent directories so a path like target/example.png can be written on a
        // fresh tree.
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
