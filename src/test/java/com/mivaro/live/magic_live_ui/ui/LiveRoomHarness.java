package com.mivaro.live.magic_live_ui.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivaro.live.backend.LiveBackendServer;
import com.mivaro.live.magic_live_ui.R;
import com.mivaro.live.magic_live_ui.widget.CommonDialog;
import com.mivaro.live.modulemagiclive.APIModuleMagicLive;
import com.mivaro.live.modulemagiclive.MagicLiveDelegate;
import com.prirara.live.LivePublisher;
import com.uzmap.pkg.EntranceActivity;
import com.uzmap.pkg.uzcore.uzmodule.AppInfo;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.schedulers.TestScheduler;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Plays the APICloud host and the viewers for the live-room tests: the backend stand-in on a free
 * port, the app start, enterLive through the module, and a publisher that records what the screen
 * asks of it (its events are fed to the screen as LivePublisher would).
 */
public class LiveRoomHarness {
    public final LiveBackendServer server;
    public final Application app = RuntimeEnvironment.getApplication();
    /** Drives the 5 s real-data poll (Rx computation scheduler). */
    public final TestScheduler pollClock = new TestScheduler();
    public final List<String> callbacks = new ArrayList<>();
    public SNNF_LiveActivity activity;
    public ActivityController<SNNF_LiveActivity> controller;
    public RecordingPublisher publisher;
    private EntranceActivity host;
    private ShadowActivity.IntentForResult started;

    public static class RecordingPublisher extends LivePublisher {
        public String[] urls;
        public int starts, stops, cameraSwitches;
        public final List<Boolean> mutes = new ArrayList<>();

        @Override public void setPushStreams(String[] rtmpUrls, boolean hasVideo, boolean hasAudio) { urls = rtmpUrls; }
        @Override public int startMultiStreamPublish() { starts++; return 0; }
        @Override public int stopPublish() { stops++; return 0; }
        @Override public int switchCamera(int type) { cameraSwitches++; return 0; }
        @Override public void setMicrophoneMute(boolean on) { mutes.add(on); }
        @Override public void release() { }
    }

    public LiveRoomHarness(String... users) throws Exception {
        server = LiveBackendServer.start(0, LiveBackendServer.DEFAULT_RTMP, users);
        System.setProperty("magiclive.host", server.getHost());
        RxJavaPlugins.setComputationSchedulerHandler(s -> pollClock);
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        new MagicLiveDelegate().onApplicationCreate(app, new AppInfo());
    }

    public void close() {
        server.stop();
        RxJavaPlugins.reset();
    }

    /** Script's APIModuleMagicLive.enterLive(...) in the host; opens the activity it starts. */
    public SNNF_LiveActivity enterLive(String userCode, String platform, boolean grant) throws Exception {
        if (grant) {
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO);
        }
        host = Robolectric.setupActivity(EntranceActivity.class);
        UZModule module = host.getWebView().loadModule(APIModuleMagicLive.class.getName());
        String cover = new File("res/mipmap-xhdpi/snnf_default.png").getAbsolutePath();
        JSONObject args = new JSONObject().put("userCode", userCode).put("userName", "主播A").put("title", "周末")
                .put("avatarUrl", cover).put("coverUrl", cover).put("platform", platform);
        host.getWebView().call(module, "enterLive", args, (ok, json, delete) -> callbacks.add(json.toString()));
        started = shadowOf(host).getNextStartedActivityForResult();
        controller = Robolectric.buildActivity(SNNF_LiveActivity.class, started.intent).setup();
        activity = controller.get();
        if (grant) {
            LivePublisher real = activity.mPublisher;
            real.stopPublish();
            real.release();
            activity.mPublisher = publisher = new RecordingPublisher();
        }
        return activity;
    }

    /** Android hands the finished screen's result to the host, which passes it to the module. */
    public void returnResult() {
        ShadowActivity live = shadowOf(activity);
        shadowOf(host).receiveResult(started.intent, live.getResultCode(), live.getResultIntent());
    }

    /** Start button once the cover is loaded (createLiveRoom sends it). */
    public void clickStart() {
        waitFor(() -> activity.viewModel.getCoverBitmap() != null);
        activity.findViewById(R.id.btnStartLive).performClick();
    }

    public void startLive() {
        clickStart();
        awaitPushing();
    }

    /** Once the screen publishes to the room's URLs, the publisher reports 513 ok; waits for the pushing panel. */
    public void awaitPushing() {
        int before = publisher.starts;
        waitFor(() -> publisher.starts > before);
        event(513, 0, null);
        waitFor(() -> activity.findViewById(R.id.clPusher).isShown());
    }

    /** Feeds a publisher event to the screen; arg1 an Integer or a String. */
    public void event(int event, Object arg1, String arg3) {
        Bundle bundle = new Bundle();
        bundle.putInt("event", event);
        if (arg1 instanceof Integer) bundle.putInt("arg1", (Integer) arg1);
        else bundle.putString("arg1", (String) arg1);
        bundle.putString("arg3", arg3);
        activity.dealPublisherCallBackEvent(bundle);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public String roomId() {
        return activity.viewModel.getCreateLiveRoomBean().getValue().getRoomId();
    }

    /** A viewer/admin call at the backend stand-in; returns its answer. */
    public JsonObject admin(String path, String json) throws Exception {
        Request request = new Request.Builder().url("http://127.0.0.1:" + server.getPort() + path)
                .post(RequestBody.create(MediaType.parse("application/json"), json)).build();
        String body = new OkHttpClient().newCall(request).execute().body().string();
        JsonObject answer = JsonParser.parseString(body).getAsJsonObject();
        assertTrue(body, "200".equals(answer.get("code").getAsString()));
        return answer;
    }

    public String roomState() throws Exception {
        return admin("/admin/room", "{\"roomId\":\"" + roomId() + "\"}").getAsJsonObject("data").get("state").getAsString();
    }

    /** Runs the main looper (with its clock) until the condition holds, 10 s at most. */
    public static void waitFor(Callable<Boolean> condition) {
        try {
            for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                if (condition.call()) return;
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("condition not reached in 10 s");
    }

    /** The confirm dialog shown last (a progress dialog may have come after it). */
    public static CommonDialog lastCommonDialog() {
        CommonDialog last = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof CommonDialog) last = (CommonDialog) dialog;
        }
        return last;
    }

    /** Every network of the device reports itself disconnected. */
    public static void loseNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            shadowOf(cm).setNetworkInfo(info.getType(), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    info.getType(), 0, true, NetworkInfo.State.DISCONNECTED));
        }
    }

    public void poll() {
        pollClock.advanceTimeBy(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
