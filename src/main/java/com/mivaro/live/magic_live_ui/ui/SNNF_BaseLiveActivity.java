/*
 * Base activity for live streaming. Subclasses drive it through initStreamLayout,
 * initNetworkStatusSchedule and closeLive, and receive status through the updateNetworkStatus
 * hook. initStreamLayout builds the publisher from a stream profile and puts its preview surface
 * into R.id.container. From then on, publisher events reach dealPublisherCallBackEvent through
 * PublisherCallBack, and that method mostly logs them. Drop events fill dropFrameCountMap, which
 * the scheduled task drains every few seconds into per-URL status calls; both sides synchronize on
 * mDropLock. Lifecycle callbacks pause camera and audio on stop, restore them on the next resume,
 * and stop and release the publisher on destroy.
 */
package com.mivaro.live.magic_live_ui.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.prirara.live.LivePublisher;
import com.prirara.utils.IEvent;
import com.mivaro.live.magic_live_ui.R;
import com.mivaro.live.magic_live_ui.ui.base.SNNF_BaseActivity;
import com.mivaro.live.magic_live_ui.utils.LogUtil;
import com.mivaro.live.magic_live_ui.widget.CommonDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Owns the LivePublisher's lifecycle and turns its frame-drop events into a periodic network
 * status per push URL.
 */
public abstract class SNNF_BaseLiveActivity extends SNNF_BaseActivity {
    /**
     * Null until initStreamLayout runs, which is why the lifecycle callbacks check it before use.
     */
    protected LivePublisher mPublisher;
    /**
     * Set by onStop so that the next onResume knows capture was paused and must be restored. The
     * first onResume after onCreate therefore does nothing extra.
     */
    private boolean comeBack = false;
    private final boolean isLandSpace = false;

    /**
     * Created by initNetworkStatusSchedule and shut down in onDestroy. Its single thread runs the
     * status task.
     */
    private ScheduledExecutorService networkStatusSchedule;
    /**
     * Dropped-frame count per push URL since the last report. The publisher callback increments
     * it, and the scheduler reads and resets it, so every access happens inside mDropLock.
     */
    private final HashMap<String, Integer> dropFrameCountMap = new HashMap<>();
    final String PCBTAG = "MagicLiveUI-PCB";
    private final Object mDropLock = new Object();

    /**
     * One-second ticks per report, so each status covers roughly three seconds of drops.
     */
    private final int CHECK_PERIOD = 3;
    /**
     * Counts ticks toward CHECK_PERIOD. It is changed only by the scheduler task, under mDropLock.
     */
    private int checkInterval = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before any content view is set, so it comes ahead of
        // super.onCreate and anything the subclass lays out.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Keeps the screen on and full screen, and shows the activity over the lock screen, so
        // sleep or the keyguard does not interrupt a broadcast.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs only after an onStop. Passing false undoes onStop's stopAudioRecord(true), and the
        // camera is resumed alongside it.
        if (comeBack) {
            if (mPublisher != null) {
                mPublisher.stopAudioRecord(false);
                mPublisher.resumeCamera();
            }
            comeBack = false;
        }
    }

    @Override
    protected void onStop() {
        // Flagged first so the next onResume restores capture. The publisher is only paused here;
        // releasing it waits for onDestroy.
        comeBack = true;
        if (mPublisher != null) {
            mPublisher.stopAudioRecord(true);
            mPublisher.stopCamera();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Publishing is stopped before the publisher is released.
        if (mPublisher != null) {
            mPublisher.stopPublish();
            mPublisher.release();
        }

        // shutdown cancels future ticks but lets a tick that is already running finish, so
        // updateNetworkStatus may still be called once during teardown.
        if (networkStatusSchedule != null) networkStatusSchedule.shutdown();

        super.onDestroy();
    }

    /**
     * 根据直播类型获取推流的宽、高及编码方式
     *
     * @param stream_type 直播类型
     * @return {宽, 高, 编码方式}
     */
    private int[] getProfileInit(int stream_type) {
        // Default profile for any type not matched below: 960 by 540 with mode 0.
        int live_width = 960;
        int live_height = 540;
        int hard_mode = 0;

        // Types 1, 320 and 480 select 848x480, and types 3 and 720 select 1280x720, both with mode
        // 1. For example, 720 returns {1280, 720, 1}, while 2 falls through to {960, 540, 0}.
        switch (stream_type) {
            case 1:
            case 320:
            case 480:
                live_width = 848;
                live_height = 480;
                hard_mode = 1;
                break;
            case 3:
            case 720:
                live_width = 1280;
                live_height = 720;
                hard_mode = 1;
                break;
        }
        return new int[]{live_width, live_height, hard_mode};
    }

    /**
     * 初始化直播相关数据的方法
     *
     * @param live_type 直播的配置类型
     */
    protected void initStreamLayout(int live_type) {
        int[] params = getProfileInit(live_type);
        mPublisher = new LivePublisher();
// 摄像头类型
        mPublisher.setCameraType(0);
// 视频编码类型 0：软编码，1：硬编码
        mPublisher.setVideoMode(params[2]);
        // Log files go into a folder inside the app's external files directory, with a trailing
        // slash appended to the absolute path.
        mPublisher.setLogPath(this.getExternalFilesDir("sdcard/sspslog/").getAbsolutePath() + "/");
// 传入回调结果函数
        mPublisher.init(this, params[1], params[0], LivePublisher.VERTICAL_SCREEN_PUB_MODE, new PublisherCallBack());
        // The subclass's layout must already be set, because the preview surface is added to its
        // R.id.container view.
        ViewGroup mContainerView = findViewById(R.id.container);
        mContainerView.addView(mPublisher.getSurfaceView());
    }

    /**
     * Dispatches on the event code in the bundle's event key. Details arrive in arg1 to arg3, and
     * their type depends on the event. Most are ints, while error, success, reconnecting, drop and
     * log events carry strings in arg1. The method is protected, so subclasses can override it and
     * call super.
     */
    protected void dealPublisherCallBackEvent(Bundle bundle) {
        int msgType = bundle.getInt("event");
        switch (msgType) {
            case LivePublisher.EVENT_INIT_PUBLISH_RESULT: {
                LogUtil.e(PCBTAG, "EVENT_INIT_PUBLISH_RESULT arg1:" + bundle.getInt("arg1"));

                // Once initialization reports back, registers an overlay image with id qq at
                // position 10,10, then fills it with a bitmap decoded from a fixed file path.
                mPublisher.addImageToSurface("qq", 10, 10, true);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes the full image into 32-bit ARGB, not just its bounds.
                options.inJustDecodeBounds = false;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bitmap = BitmapFactory.decodeFile("/sdcard/logo.png", options);
                mPublisher.updateImage("qq", bitmap);
                break;
            }
            case LivePublisher.EVENT_START_PUBLISH_RESULT: {
                LogUtil.e(PCBTAG, "EVENT_START_PUBLISH_RESULT arg1:" + bundle.getInt("arg1"));
                break;
            }
            case LivePublisher.EVENT_STOP_PUBLISH_RESULT: {
                LogUtil.d(PCBTAG, "EVENT_STOP_PUBLISH_RESULT arg1:" + bundle.getInt("arg1"));
                break;
            }
            case LivePublisher.EVENT_ADD_VIDEO_FILTER_RESULT: {
                LogUtil.e(PCBTAG, "EVENT_ADD_VIDEO_FILTER_RESULT arg1:" + bundle.getInt("arg1"));
                break;
            }
            case LivePublisher.EVENT_REMOVE_VIDEO_FILTER_RESULT: {
                LogUtil.e(PCBTAG, "EVENT_REMOVE_VIDEO_FILTER_RESULT arg1:" + bundle.getInt("arg1"));
                break;
            }
            case LivePublisher.EVENT_SWITCH_CAMERA_RESULT: {
                LogUtil.e(PCBTAG, "EVENT_SWITCH_CAMERA_RESULT arg1:" + bundle.getInt("arg1"));
                break;
            }
            // The error detail arrives as a string in arg1, unlike the int codes used by most
            // events.
            case LivePublisher.EVENT_PUBLISH_ERROR: {
                LogUtil.e(PCBTAG, "EVENT_PUBLISH_ERROR arg1:" + bundle.getString("arg1"));
                break;
            }
            case LivePublisher.EVENT_STREAMINFO_UPDAATE: {
                LogUtil.e(PCBTAG, "EVENT_STREAMINFO_UPDAATE arg1:" + bundle.getInt("arg1"));
                break;
            }
            case LivePublisher.EVENT_RECONNECT_SERVER: {
                // arg1 is the attempt count and arg2 the state. State 0 logs a reconnecting tip
                // with the count, state 1 logs a connected tip, and any other state logs nothing.
                int reconnectCount = bundle.getInt("arg1");
                int reconnectState = bundle.getInt("arg2");
                if (reconnectState == 0) {
                    LogUtil.e(PCBTAG, "{TIPS} \u53d1\u5e03\u7aef\u6b63\u5728\u91cd\u8fde, \u91cd\u8fde\u6b21\u6570 :" + reconnectCount);
                }
                if (reconnectState == 1) {
                    LogUtil.e(PCBTAG, "{TIPS} \u53d1\u5e03\u7aef\u6210\u529f\u8fde\u63a5");
                }
                break;
            }
            case LivePublisher.EVENT_PUBLISH_SUCCESS: {
                LogUtil.e(PCBTAG, "EVENT_PUBLISH_SUCCESS arg1:" + bundle.getString("arg1"));
                break;
            }
            case LivePublisher.EVENT_PUBLISH_RECONNECTING: {
                LogUtil.e(PCBTAG, "EVENT_PUBLISH_RECONNECTING arg1:" + bundle.getString("arg1"));
                break;
            }
            case LivePublisher.EVENT_PLAY_AUDIO_TO_LIVE_STREAM_RESULT: {
                LogUtil.e(PCBTAG, "EVENT_PLAY_AUDIO_TO_LIVE_STREAM_RESULT arg1:" + bundle.getInt("arg1"));
                break;
            }
            case LivePublisher.EVENT_STOP_PLAY_AUDIO_TO_LIVE_STREAM_RESULT: {
                LogUtil.e(PCBTAG, "EVENT_STOP_PLAY_AUDIO_TO_LIVE_STREAM_RESULT arg1:" + bundle.getInt("arg1"));
                break;
            }
            case LivePublisher.EVENT_TURN_LIGHT_RESULT: {
                LogUtil.e(PCBTAG, "EVENT_TURN_LIGHT_RESULT arg1:" + bundle.getInt("arg1"));
                break;
            }
            case LivePublisher.EVENT_VIDEO_ENCODER_CONFIG_UPDATE:
                LogUtil.d(PCBTAG, "EVENT_VIDEO_ENCODER_CONFIG_UPDATE arg1:" + bundle.getInt("arg1"));
                break;
            case LivePublisher.EVENT_UPDATE_URL:
                LogUtil.e(PCBTAG, "EVENT_UPDATE_URL arg1:" + bundle.getInt("arg1"));
                break;
            case LivePublisher.EVENT_REPORT_STATISTIC:
                LogUtil.e(PCBTAG, "EVENT_REPORT_STATISTIC arg1:" + bundle.getInt("arg1") + " arg2:" + bundle.getInt("arg2"));
                break;
            case LivePublisher.EVENT_INITIALIZATION_FINISHED:
                LogUtil.e(PCBTAG, "EVENT_INITIALIZATION_FINISHED arg1:" + bundle.getInt("arg1"));
                break;
            case LivePublisher.EVENT_FACE_DETECT_INIT_FINISHED:
                LogUtil.e(PCBTAG, "EVENT_FACE_DETECT_INIT_FINISHED arg1:" + bundle.getInt("arg1"));
                break;
            case LivePublisher.EVENT_UPDATE_BANDWIDTH_RESULT:
                LogUtil.e(PCBTAG, "EVENT_UPDATE_BANDWIDTH_RESULT arg1:" + bundle.getInt("arg1") + " arg2:" + bundle.getInt("arg2") + " arg3:" + bundle.getString("arg3"));
                break;
            case LivePublisher.EVENT_CAMERA_FOCUS_COORDINATE:
                LogUtil.e(PCBTAG, "EVENT_CAMERA_FOCUS_COORDINATE arg1:" + bundle.getInt("arg1"));
                break;
            case LivePublisher.EVENT_MIRROR_RESULT:
                LogUtil.e(PCBTAG, "EVENT_MIRROR_RESULT arg1:" + bundle.getInt("arg1"));
                break;
            case LivePublisher.EVENT_ADD_IMAGE:
                LogUtil.e(PCBTAG, "EVENT_ADD_IMAGE arg1:" + bundle.getInt("arg1"));
                break;
            case LivePublisher.EVENT_REMOVE_IMAGE:
                LogUtil.e(PCBTAG, "EVENT_REMOVE_IMAGE arg1:" + bundle.getInt("arg1"));
                break;
            case LivePublisher.EVENT_UPDATE_IMAGE:
                LogUtil.e(PCBTAG, "EVENT_UPDATE_IMAGE arg1:" + bundle.getInt("arg1"));
                break;
            case LivePublisher.EVENT_UPDATE_FILTER:
                LogUtil.e(PCBTAG, "EVENT_UPDATE_FILTER arg1:" + bundle.getInt("arg1"));
                break;
            // The dialog can't be cancelled, so its button is the only way out. That button
            // finishes the activity, after which onDestroy stops and releases the publisher.
            case LivePublisher.EVENT_CAMERA_ERROR:
                // 摄像头打开失败，提示后结束直播
                new AlertDialog.Builder(this).setTitle("\u63d0\u793a")
                        .setMessage("\u6444\u50cf\u5934\u6253\u5f00\u5931\u8d25\uff0c\u76f4\u64ad\u7ed3\u675f")
                        .setCancelable(false)
                        .setPositiveButton("\u7ed3\u675f", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).create().show();
                break;
            case LivePublisher.EVENT_CAMERA_OPEN_RESULT:
                // arg3 is read as a boolean for this event only.
                LogUtil.e(PCBTAG, "EVENT_CAMERA_OPEN_RESULT arg1:" + bundle.getInt("arg1") + " arg2:" + bundle.getInt("arg2") + " arg3:" + bundle.getBoolean("arg3"));
                break;
            case LivePublisher.EVENT_STOP_CAMERA_RESULT:
                LogUtil.e(PCBTAG, "EVENT_STOP_CAMERA_RESULT arg1:" + bundle.getInt("arg1"));
                break;
            case LivePublisher.EVENT_SURFACE_DESTROYED:
                LogUtil.e(PCBTAG, "EVENT_SURFACE_DESTROYED");
                break;
            case LivePublisher.EVENT_AUDIO_RECORD_STOP:
                LogUtil.e(PCBTAG, "EVENT_AUDIO_RECORD_STOP");
                break;
            case LivePublisher.EVENT_AUDIO_RECORD_RESUME:
                LogUtil.e(PCBTAG, "EVENT_AUDIO_RECORD_RESUME");
                break;
            case LivePublisher.EVENT_CALLBACK_MEDIADATA:
                LogUtil.e(PCBTAG, "EVENT_CALLBACK_MEDIADATA");
                break;
            // Counts dropped frames per push URL from arg1. The lock keeps the scheduler from
            // iterating while keys are added.
            case LivePublisher.EVENT_CALLBACK_DROP:
                synchronized (mDropLock) {
                    String pushUrl = bundle.getString("arg1");
                    Integer dropCount = dropFrameCountMap.get(pushUrl);
                    // The first drop for a URL starts from 0, so the map holds 1 afterwards. A
                    // null arg1 becomes a null key, which HashMap accepts.
                    if (dropCount == null) dropCount = 0;

                    dropFrameCountMap.put(pushUrl, ++dropCount);
                }
                break;
            // These codes are ignored without logging, whereas unmatched codes reach the default
            // branch.
            case LivePublisher.EVENT_AGRO_RAND_TEXTURE:
            case LivePublisher.EVENT_YY_RAND_RGBA:
            case LivePublisher.EVENT_AGRO_FILTER_LOAD:
                break;
            case LivePublisher.EVENT_PUSH_SEI_SUCCESS:
                LogUtil.e(PCBTAG, "EVENT_PUSH_SEI_SUCCESS");
                break;
            case LivePublisher.EVENT_RESET_BITRATE:
                LogUtil.e(PCBTAG, "EVENT_RESET_BITRATE");
                break;
            case LivePublisher.EVENT_WRITE_LOG:
                LogUtil.e(PCBTAG, "EVENT_WRITE_LOG " + bundle.getString("arg1"));
                break;
            default:
                // Unmatched codes dump the whole bundle as JSON through a fresh Gson instance.
                LogUtil.e(PCBTAG, "OnEvent unknown msg type:" + msgType + " data:" + new Gson().toJson(bundle));

        }
    }


    /**
     * A non-static inner class, so it can forward each event to this activity's
     * dealPublisherCallBackEvent.
     */
    class PublisherCallBack implements IEvent {
        @Override
        public void onEvent(Bundle bundle) {
            dealPublisherCallBackEvent(bundle);
        }
    }

    /**
     * 关闭直播的弹框
     */
    protected void closeLive() {
        CommonDialog commonDialog = new CommonDialog(this);
        commonDialog.show();
        commonDialog.setTitle("\u4e00\u5927\u6ce2\u89c2\u4f17\u6b63\u5728\u8d76\u6765\uff0c\u786e\u5b9a\u5173\u95ed\u76f4\u64ad");
        commonDialog.setSubtitle(null);
        // Sets the left and right button labels. Only the right button gets a listener here.
        commonDialog.setBtnText("\u518d\u64ad\u4e00\u4f1a",
                "\u6211\u8981\u5173\u95ed");
        // The confirm path stops publishing right away. finish then leads to onDestroy, which
        // calls stopPublish again before release.
        commonDialog.setOnBtnRightClickListener(v -> {
            commonDialog.dismiss();
            mPublisher.stopPublish();
            finish();
        });
    }

    /**
     * Starts the status task only when no live executor exists, so repeated calls do nothing until
     * onDestroy shuts the executor down.
     */
    protected void initNetworkStatusSchedule() {
        if (networkStatusSchedule == null || networkStatusSchedule.isShutdown()) {

            Runnable runnable = () -> {
                // 每1s执行一次
                synchronized (mDropLock) {
                    // Runs every second but reports only on every third tick: ticks 1 and 2 just
                    // count, and tick 3 resets the counter and reports. The first run is
                    // immediate, so the first report comes at about 2 seconds.
                    if (++checkInterval >= CHECK_PERIOD) {
                        checkInterval = 0;

                        for (Map.Entry<String, Integer> entry : dropFrameCountMap.entrySet()) {
                            // Divides the window's drop count by a fixed 60, then buckets the
                            // result. Fewer than 6 drops gives 1, 6 to 11 gives 2, and 12 or more
                            // gives 3, because 12/60 as a float compares just above the double
                            // 0.2. For example, 9 drops gives 0.15, status 2.
                            float value = (float) entry.getValue() / 60;
                            int status;
                            if (value < 0.1f) status = 1;
                            else if (value > 0.2) status = 3;
                            else status = 2;
                            // The count is reset before the callback, so the next window starts at
                            // zero. setValue on the entry leaves the key set unchanged, so it does
                            // not disturb the iteration.
                            entry.setValue(0);
                            // Keys are never removed, so every push URL seen keeps being
                            // reported, as status 1 once drops stop.
                            updateNetworkStatus(entry.getKey(), status);
                        }
                    }
                }
            };

            // With one thread, ticks never overlap. The task runs at a fixed rate with no initial
            // delay.
            networkStatusSchedule = Executors.newScheduledThreadPool(1);
            networkStatusSchedule.scheduleAtFixedRate(runnable, 0, 1, TimeUnit.SECONDS);
        }
    }


    /**
     * Called on the scheduler thread while mDropLock is held. pushUrl is the stream the drops came
     * from and status its level 1 to 3.
     */
    protected void updateNetworkStatus(String pushUrl, int status) {
    }
}
