/*
 * Runs a camera-and-microphone live push to one RTMP URL or to several at once, and reports what
 * happens to a single IEvent listener. init builds the audio track, the video track with its
 * camera view, and a HandlerThread whose PublisherHandler handles most commands one at a time,
 * such as start, stop, reconnect, flash and overlays. Callbacks from audio, camera, render and
 * sink code are turned into EVENT_ codes and passed on as Bundles keyed "event" and "arg1".
 * mPublishState moves from 0 (not initialised) to 1 after init, 2 while connecting, 3 when
 * publishing, 4 after a failed start and 5 after a stop. init must come first, and release posts a
 * quit and waits until the handler thread has freed everything.
 */
package com.prirara.live;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceView;

import com.prirara.camera.ICameraView;
import com.prirara.config.MediaPushConfig;
import com.prirara.media.AMediaSink;
import com.prirara.media.MediaAudioTrack;
import com.prirara.media.MediaRTMPSink;
import com.prirara.media.MediaVideoTrack;
import com.prirara.utils.Condition;
import com.prirara.utils.IEvent;
import com.plu.jkcracker.gpuimagefilterforandroid.PluAdjusterVisitor;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class LivePublisher {
    private static final String TAG = LivePublisher.class.getSimpleName();
    /**
     * Push orientation values. init stores the chosen one in mPubMode and passes it to
     * mVideo.init.
     */
    public static final int VERTICAL_SCREEN_PUB_MODE = 1;
    public static final int HORIZONTAL_SCREEN_PUB_MODE = 0;
    /**
     * Sent as arg1 of EVENT_UPDATE_URL when a write error first breaks the connection.
     */
    public static final int PUBLISH_DISCONNECT = 0;
    /**
     * Sent as arg2 of EVENT_RECONNECT_SERVER when a reconnect attempt succeeds; a failed attempt
     * sends 0 there.
     */
    public static final int PUBLISH_RECONNECT_SUCCESS = 1;

    /**
     * Passed as the second argument of mVideo.sendSei in sendSei.
     */
    private static final int SEI_TRY_TIMES = 50;  //自定义值 尝试发送50次

    /**
     * Listener event codes are offsets from 512, so EVENT_SWITCH_CAMERA_RESULT is 518 and
     * EVENT_CAMERA_OPEN_RESULT is 812. Some of them are also posted as msg.what on the handler,
     * next to the raw 257/258 codes, so they must stay apart from those.
     */
    private static final int EVENT_PUBLISH_BASE = 512;
    public static final int EVENT_ADD_VIDEO_FILTER_RESULT = EVENT_PUBLISH_BASE + 4;
    public static final int EVENT_REMOVE_VIDEO_FILTER_RESULT = EVENT_PUBLISH_BASE + 5;
    public static final int EVENT_SWITCH_CAMERA_RESULT = EVENT_PUBLISH_BASE + 6;
    public static final int EVENT_PLAY_AUDIO_TO_LIVE_STREAM_RESULT = EVENT_PUBLISH_BASE + 7;
    public static final int EVENT_STOP_PLAY_AUDIO_TO_LIVE_STREAM_RESULT = EVENT_PUBLISH_BASE + 8;
    public static final int EVENT_TURN_LIGHT_RESULT = EVENT_PUBLISH_BASE + 9;
    public static final int EVENT_PAUSE_SURFACE_VIEW_RESULT = EVENT_PUBLISH_BASE + 10;
    public static final int EVENT_RESUME_SURFACE_VIEW_RESULT = EVENT_PUBLISH_BASE + 11;
    public static final int EVENT_VIDEO_ENCODER_CONFIG_UPDATE = EVENT_PUBLISH_BASE + 12;
    public static final int EVENT_STREAMINFO_UPDAATE = EVENT_PUBLISH_BASE + 13;
    public static final int EVENT_RECEIVED_MEDIADATA = EVENT_PUBLISH_BASE + 14;
    public static final int EVENT_RECONNECT_SERVER = EVENT_PUBLISH_BASE + 15;
    public static final int EVENT_RESOURCE_RELEASE = EVENT_PUBLISH_BASE + 16;
    public static final int EVENT_UPDATE_URL = EVENT_PUBLISH_BASE + 17;
    public static final int EVENT_REPORT_STATISTIC = EVENT_PUBLISH_BASE + 18;
    public static final int EVENT_INITIALIZATION_FINISHED = EVENT_PUBLISH_BASE + 19;
    public static final int EVENT_FACE_DETECT_INIT_FINISHED = EVENT_PUBLISH_BASE + 20;
    public static final int EVENT_UPDATE_BANDWIDTH_RESULT = EVENT_PUBLISH_BASE + 21;
    public static final int EVENT_CAMERA_FOCUS_COORDINATE = EVENT_PUBLISH_BASE + 22;
    public static final int EVENT_MIRROR_RESULT = EVENT_PUBLISH_BASE + 23;
    public static final int EVENT_ADD_IMAGE = EVENT_PUBLISH_BASE + 24;
    public static final int EVENT_REMOVE_IMAGE = EVENT_PUBLISH_BASE + 25;
    public static final int EVENT_UPDATE_IMAGE = EVENT_PUBLISH_BASE + 26;
    public static final int EVENT_UPDATE_FILTER = EVENT_PUBLISH_BASE + 27;
    public static final int EVENT_CAMERA_ERROR = EVENT_PUBLISH_BASE + 28;
    public static final int EVENT_STOP_CAMERA_RESULT = EVENT_PUBLISH_BASE + 29;
    public static final int EVENT_CALLBACK_MEDIADATA = EVENT_PUBLISH_BASE + 30;
    public static final int EVENT_CALLBACK_DROP = EVENT_PUBLISH_BASE + 31;
    public static final int EVENT_AUDIO_RECORD_STOP = EVENT_PUBLISH_BASE + 32;
    public static final int EVENT_AUDIO_RECORD_RESUME = EVENT_PUBLISH_BASE + 33;
    public static final int EVENT_AGRO_RAND_TEXTURE = EVENT_PUBLISH_BASE + 34;
    public static final int EVENT_SURFACE_DESTROYED = EVENT_PUBLISH_BASE + 35;
    public static final int EVENT_YY_RAND_RGBA = EVENT_PUBLISH_BASE + 36;
    public static final int EVENT_AGRO_FILTER_LOAD = EVENT_PUBLISH_BASE + 37;
    public static final int EVENT_PUSH_SEI_SUCCESS = EVENT_PUBLISH_BASE + 38;
    public static final int EVENT_RESET_BITRATE = EVENT_PUBLISH_BASE + 39;
    public static final int EVENT_WRITE_LOG = EVENT_PUBLISH_BASE + 40;
    public final static int EVENT_INIT_PUBLISH_RESULT = EVENT_PUBLISH_BASE + 0;
    public final static int EVENT_START_PUBLISH_RESULT = EVENT_PUBLISH_BASE + 1;
    public final static int EVENT_PUBLISH_ERROR = EVENT_PUBLISH_BASE + 2;
    public final static int EVENT_STOP_PUBLISH_RESULT = EVENT_PUBLISH_BASE + 3;
    /**
     * 612 and 613 are sent from PublisherMediaEventHandler for sink events 62 and 64, with the URL
     * the sink reported in arg1.
     */
    public final static int EVENT_PUBLISH_RECONNECTING = EVENT_PUBLISH_BASE + 100;
    public final static int EVENT_PUBLISH_SUCCESS = EVENT_PUBLISH_BASE + 100 + 1;
    public final static int EVENT_PUBLSIH_MAX = EVENT_PUBLISH_BASE + 200;


    /**
     * Sent when camera event 0 arrives, with preview width in arg1, height in arg2 and the
     * canSwitch flag in arg3.
     */
    public final static int EVENT_CAMERA_OPEN_RESULT = EVENT_PUBLISH_BASE + 300;


    private Context mContext = null;
    //audio


    private List<AMediaSink> mPushSinks = null;
    /**
     * Created in init with a bitrate of 20000. Both start paths start it at 44100 Hz, 2 channels
     * and 16 bits. handleQuit releases it and sets it to null.
     */
    private MediaAudioTrack mAudio;
    //video
    private MediaVideoTrack mVideo;

    /**
     * The listener given to init. Every notify helper checks it for null before calling it.
     */
    private IEvent mPublisherCallback;
    /**
     * Single-URL sink. handlePublishStartRequest creates it on first use and reuses it after that,
     * and the reconnect timer reopens this sink only.
     */
    private AMediaSink mSink;
    private boolean mHasAudio = true;

    /**
     * Set by handleSwitchCameraRequset and handleStopCameraRequset. Only eventHandleSwitchCamera
     * clears it, when camera event 5 comes back. While it is set, both requests are dropped.
     */
    private boolean mIsCameraSwitching = false;


    /**
     * Null before init and after handleQuit. The sendMessage helpers silently drop messages while
     * it is null.
     */
    private PublisherHandler mPublisherHandler;
    /**
     * Camera view taken from mVideo after mVideo.init. Camera and overlay requests go to it as
     * numbered control() calls.
     */
    private ICameraView mCameraGLSurfaceView = null;

    /**
     * Encoder size given to init. Both start paths and recoverEncoderSize use it, and setBitrate
     * picks its tier from it.
     */
    private int mWidth;
    private int mHeight;
    private int mVideoEncoderConfigIndex = 0;
    /**
     * Set to uptime just before each video start.
     */
    private long mLastVideoEncoderConfigUpdateTime = 0;
    /**
     * URL of the single-sink publish. It is saved before the sink opens so that the reconnect
     * timer and the encoder-size methods can reuse it.
     */
    private String mPublishUrl;
    private float mAccumulateRate = 0;
    private int mNetworkUpdateCount = 0;

    /**
     * -1 until the first successful open, 0 while connected and 1 while a reconnect is pending. A
     * reconnect tick that finds 0 ends the cycle.
     */
    private int mChannelState = -1;//mChannelState: 常用于重连
    /**
     * See the state sequence above. The start handlers accept a request only in states 1, 4 and 5.
     */
    private int mPublishState = 0;
    /**
     * Last flash state requested through turnLight.
     */
    private boolean mLightState;

    /**
     * Chooses the bitrate column in setBitrate, which only init calls. A mode set after init
     * therefore does not change the bitrate until the next init.
     */
    private int mVideoMode = 1;
    /**
     * Passed to mVideo.init. eventHandleSwitchCamera overwrites it with arg2 of the switch result.
     */
    private int mCameraType = 0;

    /**
     * Set when the first write error arms the reconnect timer. Later errors see it and do not arm
     * a second chain.
     */
    private boolean mReconnectedTimerIsWorking = false;
    /**
     * One-shot reconnect ticks are scheduled on it. Once cancelled, a java.util.Timer cannot
     * schedule again, so handleQuit sets this to null and init creates a new one.
     */
    private Timer mTimer;
    /**
     * Failed reopen attempts in the current chain. Ticks with values 0 to 5 each try once; the
     * tick that finds 6 gives up.
     */
    private int mReconnCount = 0;


    //设置推流模式 0-横屏  1-竖屏
    private int mPubMode = 0;

    private int mRotation = 0;
    /**
     * Set by getMaxZoom. handleZoom uses it to choose camera zoom or texture zoom, so getMaxZoom
     * should be called first.
     */
    private boolean isZoomSupported = false;

    /**
     * Holds the failure count of the chain that last ended in a successful reconnect.
     */
    private int mReconnCountDuraingAReconn;
    /**
     * Counts every reOpen attempt since init, whether it succeeded or failed.
     */
    private int mReconnCountDuringAPublish;
    /**
     * Set once the listener has been sent the disconnect notice. It is cleared on reconnect
     * success and in init, so each outage is reported once.
     */
    private boolean mUpdatedUrl;

    /**
     * Returned by getMaxZoom when the camera reports no zoom, in which case zoom is done on the
     * texture.
     */
    private final static int MAX_ZOOM_LEVEL = 30;

    //日志输出目录
    private String logPath = null;
    /**
     * Timestamped file name built by setLogPath. File logging stays off until setLogPath sets both
     * fields.
     */
    private String logName = null;

    /**
     * release waits on this and handleQuit signals it, which makes release block until teardown
     * has finished.
     */
    private Condition mExitCondition = new Condition();

    /**
     * init replaces this thread with a new one and starts that one. A quit thread cannot be
     * started again, so every init needs a new thread.
     */
    private HandlerThread mHandlerThread = new HandlerThread("LivePublisher");

    /**
     * Only sets defaults and creates the Timer. init must be called before any publishing.
     */
    public LivePublisher() {
        mContext = null;
        mLightState = false;
        mPublishState = 0;
        mTimer = new Timer();
        mIsCameraSwitching = false;
    }

    /**
     * Runs on mHandlerThread, so the start, stop, reconnect and overlay work posted here never
     * overlaps.
     */
    class PublisherHandler extends Handler {
        private PublisherHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only the first switch uses this bundle.
            Bundle bundle = new Bundle();
            // 257/258 are posted by PublisherMediaEventHandler for sink events 6 and 7
            switch (msg.what) {
                case 257:
                case 258:
                // Camera event 7 posts this code with arg1 set, but only the event code is put in
                // the bundle, so arg1 does not reach the listener.
                case EVENT_INIT_PUBLISH_RESULT:
                case EVENT_VIDEO_ENCODER_CONFIG_UPDATE:
                    bundle.putInt("event", msg.what);
                    notifyPublisherEvent2User(bundle);
                    break;
            }

            // The first switch only forwards the bare event code to the listener; this one does
            // the work. The codes it forwards stop at the break below.
            switch (msg.what) {

                case 257:
                case 258:
                case EVENT_VIDEO_ENCODER_CONFIG_UPDATE:
                    break;
                // The PublishCommand codes are internal commands sharing msg.what with the EVENT_
                // values, so a new command code must not equal any EVENT_ code handled above.
                case PublishCommand.CMD_PUBLISH_START:
                    // The URL arrives in msg.obj from startPublish.
                    handlePublishStartRequest(msg);
                    break;
                case PublishCommand.CMD_PUBLISH_MULTI_START:
                    handleMultiPublishStartRequest(msg);
                    break;
                // Audio and video write errors post the CMD_STREAM_WRITE_ERROR_ codes from sink
                // threads. Handling them here serialises the disconnect notice and the reconnect
                // start with the other commands.
                case PublishCommand.CMD_STREAM_WRITE_ERROR_AUDIO:
                    // The disconnect notice goes out before the reconnect starts;
                    // notifyPublisher2UpdateUrl sends it only once per outage.
                    notifyPublisher2UpdateUrl(EVENT_UPDATE_URL);
                    handleAudioWriteError(msg);
                    break;
                case PublishCommand.CMD_STREAM_WRITE_ERROR_VIDEO:
                    notifyPublisher2UpdateUrl(EVENT_UPDATE_URL);
                    handleVideoWriteError(msg);
                    break;
                // Posted by camera event 5 with the result in arg1 and the new camera type in
                // arg2.
                case EVENT_SWITCH_CAMERA_RESULT:
                    eventHandleSwitchCamera(msg);
                    break;
                case PublishCommand.CMD_CAMERA_SWITCH:
                    handleSwitchCameraRequset(msg);
                    break;
                case PublishCommand.CMD_PUBLISH_STOP:
                    handlePublishStopRequest();
                    break;
                // After handleQuit the looper is quit, so messages still queued are not handled.
                case PublishCommand.CMD_QUIT:
                    handleQuit();
                    break;
                // Posted by the setTimer task 6000 ms after a write error or after a failed
                // reopen.
                case PublishCommand.CMD_RECONNECT_TIMER_MSG:
                    handleRtmpReconnectTimer(msg);
                    break;
                case PublishCommand.CMD_TURN_FLASHLIGHT_ON:
                    handleTurnLight(msg);
                    break;
                case PublishCommand.CMD_REPORT_STATISTIC:
                    // The statistics string travels in msg.obj.
                    handleStatistics((String) msg.obj);
                    break;
                case PublishCommand.CMD_SET_MICROPHONE_MUTE:
                    handleMicrophoneMute(msg);
                    break;
                case PublishCommand.CMD_INITIALIZATION_FINISHED:
                    handleInitializationFinished();
                    break;
                case PublishCommand.CMD_PUBLISHER_SET_ROTATION:
                    onSetRotation(msg.arg1);
                    break;
                case PublishCommand.CMD_PUBLISHER_ADD_IMAGE:
                    onAddImageTosurface(msg);
                    break;
                case PublishCommand.CMD_PUBLISHER_REMOVE_IMAGE:
                    onRemoveImage(msg);
                    break;
                case PublishCommand.CMD_PUBLISHER_UPDATE_BITMAP:
                    onUpdateImageByBitmap(msg);
                    break;

                case PublishCommand.CMD_PUBLISHER_UPDATE_URL:
                    onUpdateImageByUrl(msg);
                    break;

                case PublishCommand.CMD_PUBLISHER_UPDATE_MIRROR:
                    onUpdateMirror(msg);
                    break;
                case PublishCommand.CMD_PUBLISHER_SET_FILTER:
                    onUpdatePluFilter(msg);
                    break;
                case PublishCommand.CMD_PUBLISHER_SET_MIRROR:
                    onUpdateMirrorByType(msg);
                    break;
            }
        }
    }


    /**
     * Moves statistics strings onto the handler thread, where handleStatistics passes them to the
     * listener. They are dropped while no handler exists.
     */
    class LiveStatisticsCallback implements ILiveStatistics {
        @Override
        public void onStatistics(String statistics) {
            if (mPublisherHandler != null) {
                Message msg = Message.obtain();
                msg.what = PublishCommand.CMD_REPORT_STATISTIC;
                msg.obj = statistics;
                mPublisherHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Schedules a one-shot task that posts msgType after time milliseconds. Returns 1 if no Timer
     * exists, and 0 otherwise.
     */
    private int setTimer(final int msgType, int time) {
        if (mTimer == null) {
            return 1;
        }
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Message msg = Message.obtain();
                msg.what = msgType;
                // Checked when the task fires, not when it is scheduled. A tick due after
                // handleQuit has reset the state to 0 is dropped.
                if (mPublishState != 0) {
                    sendMessage(msg);
                }
            }
        };
        mTimer.schedule(task, time);
        return 0;
    }

    /**
     * Timer.cancel discards every scheduled task and makes this Timer unusable, so callers must
     * create a new one before calling setTimer.
     */
    private int clearTimer() {
        if (mTimer == null) {
            return 1;
        }
        mTimer.cancel();
        return 0;
    }

    /**
     * Maps audio events 11 and 12 to record stop and resume, reusing the incoming bundle. Any
     * other code is dropped. It runs on whatever thread the audio track calls it from.
     */
    private class AudioEventCallback implements IEvent {
        @Override
        public void onEvent(Bundle bundle) {
            switch (bundle.getInt("event")) {
                case 11:
                    bundle.putInt("event", EVENT_AUDIO_RECORD_STOP);
                    notifyPublisherEvent2User(bundle);
                    break;
                case 12:
                    bundle.putInt("event", EVENT_AUDIO_RECORD_RESUME);
                    notifyPublisherEvent2User(bundle);
                    break;
            }
        }
    }

    /**
     * Translates camera events. Codes 0, 2, 6, 10 and 13 go straight to the listener on the
     * calling thread; 5, 7 and 8 are posted so that the handler thread updates state or reports
     * them.
     */
    private class CameraEventCallback implements IEvent {
        @Override
        public void onEvent(Bundle bundle) {
            int event = bundle.getInt("event");
            switch (event) {
                // Builds a new bundle, so only the width, height and canSwitch values are passed
                // on.
                case 0: {
                    int w = bundle.getInt("pw");
                    int h = bundle.getInt("ph");
                    int degree = bundle.getInt("degree");
                    boolean canSwitch = bundle.getBoolean("canSwitch");
                    Bundle bd = new Bundle();
                    bd.putInt("event", EVENT_CAMERA_OPEN_RESULT);
                    bd.putInt("arg1", w);
                    bd.putInt("arg2", h);
                    bd.putBoolean("arg3", canSwitch);
                    notifyPublisherEvent2User(bd);
                }
                break;
                case 2:
                    // Logs the failure and then forwards the incoming bundle with its event code
                    // replaced.
                    writeTxtToFile("open camera failed!!!");
                    bundle.putInt("event", EVENT_CAMERA_ERROR);
                    notifyPublisherEvent2User(bundle);
                    break;
                case 8:
                    // Posted so the listener gets EVENT_INITIALIZATION_FINISHED from the handler
                    // thread.
                    if (mPublisherHandler != null) {
                        mPublisherHandler.sendEmptyMessage(PublishCommand.CMD_INITIALIZATION_FINISHED);
                    }
                    break;
                case 7:
                    Message message = Message.obtain();
                    message.what = EVENT_INIT_PUBLISH_RESULT;
                    message.arg1 = bundle.getInt("arg1");
                    writeTxtToFile("camera open:" + message.arg1);
                    sendMessage(message);
                    break;
                // arg2 is the new camera type, which eventHandleSwitchCamera stores in
                // mCameraType.
                case 5:
                    Message msg = Message.obtain();
                    writeTxtToFile("camera switch");
                    msg.what = EVENT_SWITCH_CAMERA_RESULT;
                    msg.arg1 = bundle.getInt("arg1");
                    msg.arg2 = bundle.getInt("arg2");
                    sendMessage(msg);
                    break;
                case 13:
                    writeTxtToFile("camera release");
                    notifyPublisherEvent2User(EVENT_SURFACE_DESTROYED, 0);
                    break;
                case 10:
                    writeTxtToFile("camera stop");
                    bundle.putInt("event", EVENT_STOP_CAMERA_RESULT);
                    notifyPublisherEvent2User(bundle);
                    break;
                // The incoming bundle is forwarded with its other keys, so any focus data it
                // carries reaches the listener.
                case 6:
                    bundle.putInt("event", EVENT_CAMERA_FOCUS_COORDINATE);
                    notifyPublisherEvent2User(bundle);
            }
        }
    }

    /**
     * Maps render events 301 to 311 to EVENT_ codes and ignores a null bundle. Codes 302 to 306
     * pass on only arg1. Codes 307, 309, 310 and 311 reuse the incoming bundle, so its other keys
     * reach the listener too.
     */
    private class RenderEvent implements IEvent {
        @Override
        public void onEvent(Bundle bundle) {
            if (bundle == null) {
                return;
            }
            switch (bundle.getInt("event")) {
                case 301: {
                    Bundle bd = new Bundle();
                    bd.putInt("event", EVENT_FACE_DETECT_INIT_FINISHED);
                    notifyPublisherEvent2User(bd);
                }
                break;
                case 302: {
                    notifyPublisherEvent2User(EVENT_MIRROR_RESULT, bundle.getInt("arg1"));
                }
                break;
                case 304:
                    notifyPublisherEvent2User(EVENT_ADD_IMAGE, bundle.getInt("arg1"));
                    break;
                case 305:
                    notifyPublisherEvent2User(EVENT_REMOVE_IMAGE, bundle.getInt("arg1"));
                    break;
                case 303:
                    notifyPublisherEvent2User(EVENT_UPDATE_IMAGE, bundle.getInt("arg1"));
                    break;
                case 306:
                    notifyPublisherEvent2User(EVENT_UPDATE_FILTER, bundle.getInt("arg1"));
                    break;
                case 307:
                    bundle.putInt("event", EVENT_CALLBACK_MEDIADATA);
                    notifyPublisherEvent2User(bundle);
                    break;
                case 309:
                    bundle.putInt("event", EVENT_AGRO_RAND_TEXTURE);
                    notifyPublisherEvent2User(bundle);
                    break;
                case 310:
                    bundle.putInt("event", EVENT_YY_RAND_RGBA);
                    notifyPublisherEvent2User(bundle);
                    break;
                case 311:
                    bundle.putInt("event", EVENT_AGRO_FILTER_LOAD);
                    notifyPublisherEvent2User(bundle);
                    break;
            }

        }

    }

    /**
     * One instance is registered with the audio track, the video track and each sink. Write errors
     * are posted to the handler thread, and most other codes are passed to the listener.
     */
    class PublisherMediaEventHandler implements IEvent {
        @Override
        public void onEvent(Bundle bundle) {
            Message message;
            switch (bundle.getInt("event")) {
                // Audio write error 2 and video write error 4 become CMD_STREAM_WRITE_ERROR_
                // messages, so the reconnect logic runs on the handler thread.
                case 2:
                    handleAudioStreamWriteError(null);
                    break;
                case 4:
                    handleVideoStreamWriteError(null);
                    break;
                // Sink events 6 and 7 turn into codes 257 and 258, which the handler passes to the
                // listener as bare event codes.
                case 6:
                    message = Message.obtain();
                    message.what = 257;
                    sendMessage(message);
                    break;
                case 7:
                    message = Message.obtain();
                    message.what = 258;
                    sendMessage(message);
                    break;
                case 13:
                    bundle.putInt("event", EVENT_PUSH_SEI_SUCCESS);
                    notifyPublisherEvent2User(bundle);
                    break;
                case 14:
                    writeTxtToFile("EVENT_RESET_BITRATE   " + bundle.getInt("arg1"));
                    bundle.putInt("event", EVENT_RESET_BITRATE);
                    notifyPublisherEvent2User(bundle);
                    break;
                // arg1 is the outgoing bandwidth and arg2 the incoming bandwidth. The bundle is
                // forwarded with both values kept.
                case 5:
                    int outBandwidth = bundle.getInt("arg1");
                    int inputBandwidth = bundle.getInt("arg2");
                    writeTxtToFile("outBandWidth:" + outBandwidth + " inputBandWidth:" + inputBandwidth);
                    bundle.putInt("event", EVENT_UPDATE_BANDWIDTH_RESULT);
                    notifyPublisherEvent2User(bundle);
                    break;
                case 11:
                    bundle.putInt("event", EVENT_CALLBACK_DROP);
                    notifyPublisherEvent2User(bundle);
                    break;
                // A new bundle is built, so only the event code and the reported URL reach the
                // listener.
                case 62: {
                    Log.e(TAG, "EVENT_RECONNECTING");
                    String url = bundle.getString("arg1");
                    Bundle dbundle = new Bundle();
                    dbundle.putInt("event", EVENT_PUBLISH_RECONNECTING);
                    dbundle.putString("arg1", url);
                    notifyPublisherEvent2User(dbundle);
                }
                break;
                case 64: {
                    String url = bundle.getString("arg1");
                    Log.e(TAG, "EVENT_PUBLISH_SUCCESS");
                    Bundle dbundle = new Bundle();
                    dbundle.putInt("event", EVENT_PUBLISH_SUCCESS);
                    dbundle.putString("arg1", url);
                    notifyPublisherEvent2User(dbundle);
                }
                break;
                case 63: {
                    Log.e(TAG, "EVENT_PUBLISH_FAILED");
                    String url = bundle.getString("arg1");
                    Bundle dbundle = new Bundle();
                    dbundle.putInt("event", EVENT_PUBLISH_ERROR);
                    dbundle.putString("arg1", url);
                    notifyPublisherEvent2User(dbundle);
                }
                break;
            }
        }
    }

    /**
     * Takes effect only if called before init, which passes the value to mVideo.init.
     */
    public void setCameraType(int cameraType) {
        mCameraType = cameraType;
    }

    /**
     * Runs on the caller's thread, not through the handler.
     */
    public void stopAudioRecord(Boolean stop) {
        if (mAudio != null) {
            mAudio.stopAudioRecord(stop);
            writeTxtToFile("stopAudioRecord " + stop);
        }
    }

    public boolean getAudioStatus() {
        if (mAudio != null) {
            return mAudio.getAudioStatus();
        }
        return false;
    }

    /**
     * Fills the buffer through the audio track. Does nothing before init or after release.
     */
    public void getMixAudioFrame(byte[] buffer, int channelCount, int sampleRate) {
        if (mAudio != null) {
            mAudio.getMixAudioFrame(buffer, channelCount, sampleRate);
        }
    }

    /**
     * Uses mVideo with no null check, so it throws NullPointerException before init or after
     * release.
     */
    public int getVideoKeyBitrate() {
        return mVideo.getVideoKeyBitrate();
    }

    /**
     * Same precondition as getVideoKeyBitrate: init must have run.
     */
    public void setEncoderBitrate(int bitrate) {
        mVideo.updateEncoderBitrate(bitrate);
    }

    //该函数用于异步调用，命令LivePublisher实例开启推流，调用后不等待返回结果。
    //返回结果通过 IEvent 回调传递给LivePublisher实例的其它上级模块
    public int startPublish(final String rtmpURL) {
        // Always returns 0. If init has not run, the message is dropped and no result event is
        // ever sent.
        Log.e(TAG, "===================> startPublish");
        Message msg = Message.obtain();
        msg.what = PublishCommand.CMD_PUBLISH_START;
        msg.obj = rtmpURL;
        sendMessage(msg);
        return 0;
    }

    //该函数用于异步多路推流调用，命令LivePublisher实例开启推流，调用后不等待返回结果。
    //返回结果通过 IEvent 回调传递给LivePublisher实例的其它上级模块
    //调用此函数请提前注入相关推流配置信息setPushStreams
    public int startMultiStreamPublish() {
        // Always returns 0. The outcome arrives as EVENT_START_PUBLISH_RESULT.
        Message msg = Message.obtain();
        msg.what = PublishCommand.CMD_PUBLISH_MULTI_START;
        sendMessage(msg);
        return 0;
    }

    //停止推流，调用该函数后，实例所分配的资源并没有释放，调用后不等待返回结果
    //返回结果通过 IEvent 回调传递给LivePublisher实例的其它上级模块
    public int stopPublish() {
        // The log line is written on the caller's thread, which may be before the handler has run
        // the stop.
        sendMessage(PublishCommand.CMD_PUBLISH_STOP);
        writeTxtToFile("publish stop:" + mPublishUrl);
        return 0;
    }

    //开启或关闭闪光灯，on为true则开启闪光灯，on为false则关闭闪关灯
    //函数调用后不等待返回结果
    //返回结果通过 IEvent 回调传递给LivePublisher实例的其它上级模块
    public int turnLight(boolean on) {
        // The flag travels boxed in msg.obj, and handleTurnLight unboxes it.
        Message msg = Message.obtain();
        msg.what = PublishCommand.CMD_TURN_FLASHLIGHT_ON;
        msg.obj = on;
        sendMessage(msg);
        return 0;
    }

    /**
     * Only 0 and 1 pass; any other value returns -1. The request then runs on the caller's thread,
     * and control(0, null) carries no type, so the camera view decides which camera comes next.
     */
    public int switchCamera(int type) {
        if (type != 1 && type != 0) {
            return -1;
        }
        Message msg = Message.obtain();
        msg.what = PublishCommand.CMD_CAMERA_SWITCH;
        msg.arg1 = type;
        handleSwitchCameraRequset(msg);
        return 0;
    }

    /**
     * Runs on the caller's thread and sets the switching flag, which blocks later switch requests
     * until camera event 5 arrives.
     */
    public int stopCamera() {
        writeTxtToFile("stopCamera");
        handleStopCameraRequset();
        return 0;
    }

    public int resumeCamera() {
        writeTxtToFile("resumeCamera");
        handleResumeCameraRequset();
        return 0;
    }

    //开启/关闭麦克风静音，on为true则开启麦克风静音，on为false则关闭麦克风静音
    //调用后不等待返回结果
    public void setMicrophoneMute(boolean on) {
        // The flag is sent as arg1 (1 for mute, 0 otherwise), because handleMicrophoneMute reads
        // arg1.
        int mute = (on ? 1 : 0);
        sendMessage(PublishCommand.CMD_SET_MICROPHONE_MUTE, mute);
    }
//多路推流时调用
    public void setPushStreams(String[] rtmpUrls, boolean hasVideo, boolean hasAudio) {
        // An empty array is rejected. The sink list must also be empty: handleStop clears it and
        // handleQuit sets it to null, but handlePublishStopRequest keeps the sinks, so after a
        // plain stop this throws and startMultiStreamPublish reopens the existing sinks.
        if (rtmpUrls.length == 0) {
            throw new IllegalArgumentException("rtmp urls length must greater than 0");
        }
        if (mPushSinks == null) {
            mPushSinks = new ArrayList<>();
        }
        if (mPushSinks.size() > 0) {
            throw new IllegalArgumentException("调用此接口前，请先调用stop接口");
        }
        for (int i = 0; i < rtmpUrls.length; ++i) {
            // One sink per URL, each with its own PublisherMediaEventHandler. Every sink reports
            // to the same listener.
            AMediaSink sink = new MediaRTMPSink();
            sink.setRTMPParams(rtmpUrls[i], hasVideo, hasAudio);
            ((MediaRTMPSink) sink).setEventCallBack(new PublisherMediaEventHandler());
            mPushSinks.add(sink);
        }
    }

    /**
     * 实例初始化函数。
     *
     * @param listener 上层模块通过实现 IEvent接口，接收LivePublisher传递的结果
     * @return 0 - 成功
     * <0 - 失败
     */
    public int init(Context context, int width, int height, int pubMode, IEvent listener) {
        // Returns -1 for a width or height of 0 or less, or for a null listener.
        if (width <= 0 || height <= 0 || listener == null) {
            return -1;
        }

        // Returns -5 in any state except 0. A stopped publisher (state 5) must be released before
        // it can be initialised again.
        if (mPublishState != 0) {
            return -5;
        }
        mWidth = width;
        mHeight = height;
        mPubMode = pubMode;
        mContext = context;
        mPublisherCallback = listener;
        // handleQuit sets the Timer to null after cancelling it, so a second init needs a new one.
        if (mTimer == null) {
            mTimer = new Timer();
        }
        // The handler must exist before any track is created, because track callbacks post to it.
        mHandlerThread = new HandlerThread("LivePublisher");
        mHandlerThread.start();
        mPublisherHandler = new PublisherHandler(mHandlerThread.getLooper());
        mAudio = new MediaAudioTrack(mContext, null);
        mAudio.setBitrate(20000);
        mAudio.setAudioCallBack(new PublisherMediaEventHandler());
        mAudio.init(new AudioEventCallback(), null);
        mVideo = new MediaVideoTrack(mContext, null, width, height);
        mVideo.setBaseInfo(false);
        // Must come after mVideo is created. It uses the width, height and mVideoMode values
        // current at this point.
        setBitrate(mWidth, mHeight, mVideoMode);
        mVideo.init(mCameraType, new CameraEventCallback(), new RenderEvent(), mPubMode);
        // Fetched only after mVideo.init has built the camera.
        mCameraGLSurfaceView = mVideo.getCameraView();
        mVideo.setVideoCallBack(new PublisherMediaEventHandler());
        // Only from here on do the start handlers accept requests.
        mPublishState = 1;
        // Resets the reconnect bookkeeping, so counts and the disconnect notice start fresh after
        // each init.
        mUpdatedUrl = false;
        mReconnCountDuraingAReconn = 0;
        mReconnCountDuringAPublish = 0;
        return 0;
    }

    public void handleCameraData(Bitmap bitmap) {
        mVideo.handleCameraData(bitmap);
    }

    /**
     * Posts CMD_QUIT and blocks until handleQuit signals mExitCondition after releasing
     * everything.
     */
    public void release() {
        int ret;

        //通知创建的Thread结束线程，并等待Thread正常退出
        ret = sendQuitNotifyTheadExit();
        if (ret != 0) {
            return;
        }


        mExitCondition.waitX();

    }

    /**
     * Runs on the caller's thread, for the single-sink publish only. It stops video, pauses 10 ms
     * and restarts with the new size. mWidth and mHeight stay as they were, so recoverEncoderSize
     * can go back to the init size.
     */
    public void changeEncoderSize(int width, int height) {
        mVideo.stop();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        writeTxtToFile("changeEncoderSize " + width + "  " + height);
        mVideo.start(mPublishUrl, width, height, false, mSink);
    }

    public void recoverEncoderSize() {
        mVideo.stop();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        writeTxtToFile("recoverEncoderSize " + mWidth + "  " + mHeight);
        // Restarts with the size given to init, on the same sink and URL.
        mVideo.start(mPublishUrl, mWidth, mHeight, false, mSink);
    }

    /**
     * Only 0, 1 and 2 are stored. Any other value also returns 0, so the caller cannot tell it was
     * ignored.
     */
    public int setVideoMode(int videoMode) {
        if (videoMode != 0 && videoMode != 1 &&
                videoMode != 2) {
            return 0;
        }
        mVideoMode = videoMode;
        return 0;
    }

    /**
     * Multi-sink counterpart of handlePublishStartRequest, with the same state guard and the same
     * 2 → 3 or 4 transitions. Sinks are opened in list order, and the first one that fails ends
     * the start and closes those already opened.
     */
    private int handleMultiPublishStartRequest(Message msg) {
        // Thrown on the handler thread, so the caller of startMultiStreamPublish never sees it.
        if (mPushSinks == null || mPushSinks.size() == 0) {
            throw new IllegalArgumentException("please invoke setPushStreams first");
        }
        // States 0, 2 and 3 are rejected with -4. States 1, 4 and 5 pass, so a start after init,
        // after a failed start or after a stop is allowed.
        if ((mPublishState == 0) || (mPublishState == 2)
                || (mPublishState == 3)) {
            notifyPublisherEvent2User(EVENT_START_PUBLISH_RESULT, -4);
            writeTxtToFile("publish open in wrong state:" + mPublishState);
            return 0; //do nothing
        }
        mPublishState = 2;
        for (int i = 0; i < mPushSinks.size(); ++i) {
            int ret = mPushSinks.get(i).open();
            if (ret != 0) {
                writeTxtToFile("connect " + mPushSinks.get(i).getRTMPUrl() + " failed, error(" + ret + ")");
                writeTxtToFile("rtmp-server connect error: " + ret);
                notifyPublisherEvent2User(EVENT_START_PUBLISH_RESULT, ret);
                mPublishState = 4;
                // Only sinks 0 to i-1 opened successfully, so only those are closed.
                for (int j = 0; j < i; ++j) {
                    mPushSinks.get(j).close();
                }
                return -3;
            }
        }
        // The audio track gets the whole sink list and writes to every open sink.
        int ret = mAudio.start(44100, 2, 16, mPushSinks, false);
        if (ret != 0) {
            notifyPublisherEvent2User(EVENT_START_PUBLISH_RESULT, -24);
            writeTxtToFile("audio start error:" + ret);
            mPublishState = 4;
            if (mPushSinks == null || mPushSinks.size() <= 0) {
                return -3;
            }
            for (int j = 0; j < mPushSinks.size(); ++j) {
                mPushSinks.get(j).close();
            }
            return -3;
        }

        mLastVideoEncoderConfigUpdateTime = SystemClock.uptimeMillis();
        // mPublishUrl may still hold a single-stream URL or be null here; the video track gets the
        // sink list as well.
        ret = mVideo.start(mPublishUrl, mWidth, mHeight, false, mPushSinks);
        if (ret != 0) {
            // Audio started successfully and must be stopped and released before the sinks close.
            mAudio.stop();
            mAudio.release();
            notifyPublisherEvent2User(EVENT_START_PUBLISH_RESULT, -25);
            writeTxtToFile("video start error:" + ret);
            mPublishState = 4;
            if (mPushSinks == null || mPushSinks.size() <= 0) {
                return -3;
            }
            for (int j = 0; j < mPushSinks.size(); ++j) {
                mPushSinks.get(j).close();
            }
            return -3;
        }
        notifyPublisherEvent2User(EVENT_START_PUBLISH_RESULT, 0);
        mPublishState = 3;
        return 0;
    }

    private int handlePublishStartRequest(Message msg) {
        String rtmpURL = (String) msg.obj;

        // A null URL is rejected with -4 the same way as a wrong state.
        if ((rtmpURL == null) || (mPublishState == 0) || (mPublishState == 2)
                || (mPublishState == 3)) {
            notifyPublisherEvent2User(EVENT_START_PUBLISH_RESULT, -4);
            writeTxtToFile("publish open in wrong state:" + mPublishState);
            return 0; //do nothing
        }

        // Created once and kept, so later starts and reconnects reuse the same sink and callback.
        if (mSink == null) {
            mSink = new MediaRTMPSink();
            ((MediaRTMPSink) mSink).setEventCallBack(new PublisherMediaEventHandler());
        }
        // Saved before opening, so that a reconnect and the encoder-size methods use this URL.
        mPublishUrl = rtmpURL;
        mPublishState = 2;
        int ret = mSink.open(mContext, rtmpURL, true, true);
        if (ret != 0) {
            notifyPublisherEvent2User(EVENT_START_PUBLISH_RESULT, ret);
            writeTxtToFile("rtmp-server connect error:" + ret);
            // The open failed, so there is nothing to close. State 4 lets the next start through.
            mPublishState = 4;

            return -3;
        }
        // Marks the channel as connected. A reconnect tick still queued will find 0 and end the
        // cycle.
        mChannelState = 0;
        // Audio starts before video. If video fails, audio is stopped and released before the sink
        // closes.
        ret = mAudio.start(44100, 2, 16, mSink, false);
        if (ret != 0) {
            notifyPublisherEvent2User(EVENT_START_PUBLISH_RESULT, -24);
            writeTxtToFile("audio start error:" + ret);
            mPublishState = 4;
            mSink.close();

            return -3;
        }
        mLastVideoEncoderConfigUpdateTime = SystemClock.uptimeMillis();

        ret = mVideo.start(mPublishUrl, mWidth, mHeight, false, mSink);
        if (ret != 0) {
            mAudio.stop();
            mAudio.release();
            notifyPublisherEvent2User(EVENT_START_PUBLISH_RESULT, -25);
            writeTxtToFile("video start error:" + ret);
            mPublishState = 4;
            mSink.close();

            return -3;
        }
        // Success is reported before the state becomes 3, on the same handler thread.
        notifyPublisherEvent2User(EVENT_START_PUBLISH_RESULT, 0);
        writeTxtToFile("publish start success:" + mPublishUrl);
        mPublishState = 3;

        return 0;
    }

    /**
     * Idempotent through state 5. Sinks are closed but kept, so a later start can open them again.
     * A pending reconnect tick sees state 5 and ends the reconnect cycle.
     */
    private void handlePublishStopRequest() {
        if (mPublishState == 5) {
            return;
        }
        if (mAudio != null) {
            mAudio.stop();
        }
        if (mVideo != null) {
            mVideo.stop();
        }
        if (mSink != null) {
            // Sinks are closed only. Reconnect flags stay as they are, and a pending tick ends the
            // cycle when it sees state 5.
            mSink.close();
        }
        if (mPushSinks != null && mPushSinks.size() > 0) {
            for (int i = 0; i < mPushSinks.size(); ++i) {
                mPushSinks.get(i).close();
            }
        }
        mPublishState = 5;
        // Reported even when nothing was running, for example straight after init.
        notifyPublisherEvent2User(EVENT_STOP_PUBLISH_RESULT, 0);
        writeTxtToFile("handle publish stop success:" + mPublishUrl);
    }

    /**
     * Returns 1 without a camera view, and 0 when a switch is already under way, in which case the
     * request is dropped. The result comes back as camera event 5.
     */
    private int handleSwitchCameraRequset(Message msg) {
        if (mCameraGLSurfaceView == null) {
            return 1;
        }

        if (mIsCameraSwitching) {
            return 0;
        }

        mIsCameraSwitching = true;
        mCameraGLSurfaceView.control(0, null);

        return 0;
    }

    /**
     * Sends control code 2 and shares the switching flag with camera switches.
     */
    private int handleStopCameraRequset() {
        if (mCameraGLSurfaceView == null) {
            return 1;
        }

        if (mIsCameraSwitching) {
            return 0;
        }
        mIsCameraSwitching = true;
        mCameraGLSurfaceView.control(2, null);

        return 0;
    }

    /**
     * Sends control code 3 with no flag check, so it is never dropped.
     */
    private int handleResumeCameraRequset() {
        if (mCameraGLSurfaceView == null) {
            return 1;
        }
        mCameraGLSurfaceView.control(3, null);

        return 0;
    }

    /**
     * The state is stored and success (0) reported even when no video track exists.
     */
    private int handleTurnLight(Message msg) {
        if (mVideo != null) {
            mVideo.switchFlash((Boolean) msg.obj);
        }
        mLightState = (Boolean) msg.obj;
        writeTxtToFile("handleTurnLight:" + mLightState);
        notifyPublisherEvent2User(EVENT_TURN_LIGHT_RESULT, 0);
        return 0;
    }

    /**
     * Clears the switching flag so that the next switch or stop request is accepted, then passes
     * the camera's result code on.
     */
    private int eventHandleSwitchCamera(Message msg) {
        mIsCameraSwitching = false;
        mCameraType = msg.arg2;
        notifyPublisherEvent2User(EVENT_SWITCH_CAMERA_RESULT, msg.arg1);
        return 0;
    }

    /**
     * Calls the listener directly, without the notify helpers.
     */
    private void handleStatistics(String statistics) {
        if (mPublisherCallback != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("event", EVENT_REPORT_STATISTIC);
            bundle.putString("statistics", statistics);
            mPublisherCallback.onEvent(bundle);
        }
    }

    private void handleInitializationFinished() {
        if (mPublisherCallback != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("event", EVENT_INITIALIZATION_FINISHED);
            mPublisherCallback.onEvent(bundle);
        }
    }

    /**
     * Maps arg1 back to a boolean: 1 means mute.
     */
    private void handleMicrophoneMute(Message msg) {
        mAudio.setMicrophoneMute((msg.arg1 == 1 ? true : false));
    }

    private int handleRtmpReconnectTimer(Message msg) {

        // Channel is already live again, publishing was stopped, or there is no single sink (the
        // multi-stream sinks reconnect on their own), so this leftover tick ends the reconnect
        // cycle instead of reopening.
        if (mChannelState == 0 || mPublishState == 5 || mSink == null) {
            mReconnectedTimerIsWorking = false;
            mReconnCount = 0;
            writeTxtToFile("rtmp handle Rtmp ReconnectTimer");
            return 0;
        }
        // Gives up on the seventh tick. The chain is armed 6 s after the error and re-armed after
        // each failed reopen, so with every reopen failing the give-up comes about 42 s after the
        // first error. handleStop sends no EVENT_STOP_PUBLISH_RESULT.
        if (mReconnCount > 5) {
            notifyPublisherEvent2User(EVENT_PUBLISH_ERROR, -22);
            handleStop();
            return -22;
        }
        String tmpUrl = mPublishUrl;
        mSink.setUrl(tmpUrl);
        // Reopens the single sink with the URL saved at start.
        int ret = mSink.reOpen();
        // Counts every attempt, successful or not.
        mReconnCountDuringAPublish++;
        if (ret != 0) {
            //每隔6秒重连一次
            Bundle bundle = new Bundle();
            bundle.putInt("event", EVENT_RECONNECT_SERVER);
            bundle.putInt("arg1", mReconnCount);
            bundle.putInt("arg2", 0);
            notifyPublisherEvent2User(bundle);
            // Keeps the channel marked as reconnecting so that the next tick tries again instead
            // of ending the cycle.
            mChannelState = 1;
            setTimer(PublishCommand.CMD_RECONNECT_TIMER_MSG, 6000);
            // Counted after the event was built, so the first failure reports arg1 0.
            mReconnCount++;
            writeTxtToFile("handle Rtmp ReconnectTimer:" + mReconnCount);
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("event", EVENT_RECONNECT_SERVER);
            bundle.putInt("arg1", mReconnCount);
            bundle.putInt("arg2", PUBLISH_RECONNECT_SUCCESS);
            notifyPublisherEvent2User(bundle);
            // Keeps how many failures this chain had before it succeeded, then resets the chain so
            // a later write error can start a new one.
            mReconnCountDuraingAReconn = mReconnCount;
            mChannelState = 0;
            mReconnectedTimerIsWorking = false;
            mReconnCount = 0;
            mUpdatedUrl = false;
            writeTxtToFile("handle Rtmp Reconnect Timer reconnect succeed url is " + tmpUrl);
        }
        return 0;
    }

    /**
     * Chooses the bitrate from pixel area and mode. 1280x720 (921600 pixels) reaches the top tier,
     * so mode 1 gives 2000000. 960x540 (518400) gives 1000000 in mode 1. Width and height are
     * multiplied, so 720x1280 lands in the same tier as 1280x720. Modes 0 and 1 have their own
     * values; any other mode takes the lowest value of the tier.
     */
    private void setBitrate(int width, int height, int videoMode) {
        if (width * height >= 640 * 1440) { //1280x720
            if (videoMode == 0) {
                mVideo.setBitrate(2200000);
            } else if (videoMode == 1) {
                mVideo.setBitrate(2000000);
            } else {
                mVideo.setBitrate(1000000);
            }
        } else if (width * height >= 480 * 1080) { //960x540
            if (videoMode == 0) {
                mVideo.setBitrate(1500000);
            } else if (videoMode == 1) {
                mVideo.setBitrate(1000000);
            } else {
                mVideo.setBitrate(750000);
            }
        } else { //640x480
            if (videoMode == 0) {
                mVideo.setBitrate(1000000);
            } else if (videoMode == 1) {
                mVideo.setBitrate(800000);
            } else {
                mVideo.setBitrate(400000);
            }
        }
    }

    /**
     * Entry point of a reconnect after a write error. Only the first error arms the timer. Later
     * errors return early until the chain ends by success, by giving up, in handleStop or at a
     * tick that ends the cycle.
     */
    private int handleRtmpReconnect(Message msg) {
        if (mReconnectedTimerIsWorking) {
            return 0;
        }
        writeTxtToFile("rtmp handle Rtmp Reconnect");

        // Marks the channel as reconnecting before the timer fires; otherwise the first tick would
        // find 0 and end the cycle without reopening.
        mChannelState = 1;
        setTimer(PublishCommand.CMD_RECONNECT_TIMER_MSG, 6000);
        mReconnectedTimerIsWorking = true;
        return 0;
    }

    /**
     * Uses mVideo without a null check, so init must have run.
     */
    public SurfaceView getSurfaceView(){
        return mVideo.getSurfaceView();
    }

    /**
     * Always returns 0. release then waits for handleQuit to signal.
     */
    private int sendQuitNotifyTheadExit() {
        sendMessage(PublishCommand.CMD_QUIT);
        return 0;
    }

    private int handleQuit() {
        writeTxtToFile("handleQuit");
        // In state 0 it returns here without signalling mExitCondition.
        if (mPublishState == 0) {
            return 0;
        }

        // Called on the handler thread, so this is mHandlerThread's looper. The rest of this
        // method still runs, but queued messages are not handled.
        Looper looper = Looper.myLooper();
        if (looper != null) {
            looper.quit();
        }

        // The camera view is destroyed before the tracks that feed it are released.
        mCameraGLSurfaceView.onDestroy();


        if (mAudio != null) {
            mAudio.release();
            mAudio = null;
        }

        if (mVideo != null) {
            mVideo.release();
            mVideo = null;
        }

        if (mSink != null) {
            mSink.close();
            mSink = null;
        }
        // The sink list is set to null, so setPushStreams starts with a new list after the next
        // init.
        if (mPushSinks != null && mPushSinks.size() > 0) {
            for (int i = 0; i < mPushSinks.size(); ++i) {
                mPushSinks.get(i).close();
            }
            mPushSinks = null;
        }
        mCameraGLSurfaceView = null;
        // From here on, the sendMessage helpers and the timer task drop every message.
        mPublisherHandler = null;
        clearTimer();
        mTimer = null;
        // State 0 lets init run again and makes any pending timer task skip its post.
        mPublishState = 0;
        mHandlerThread.quit();
        // Wakes the thread blocked in release.
        mExitCondition.notifyX();
        return 0;
    }

    /**
     * Calls the listener on the current thread, so events arrive both from the handler thread and
     * from the media callback threads.
     */
    private int notifyPublisherEvent2User(Bundle bundle) {
        if (mPublisherCallback == null) {
            return 0;
        }

        mPublisherCallback.onEvent(bundle);
        return 0;
    }

    private int notifyPublisherEvent2User(int event, int arg1) {
        if (mPublisherCallback == null) {
            return 0;
        }

        Bundle bundle = new Bundle();
        bundle.putInt("event", event);
        bundle.putInt("arg1", arg1);
        mPublisherCallback.onEvent(bundle);
        return 0;
    }

    /**
     * Sends the disconnect notice only while mUpdatedUrl is false. It sets the flag only when a
     * listener exists.
     */
    private int notifyPublisher2UpdateUrl(int event) {
        if (mUpdatedUrl) {
            return 0;
        }
        if (mPublisherCallback != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("event", event);
            bundle.putInt("arg1", PUBLISH_DISCONNECT);
            mPublisherCallback.onEvent(bundle);
            mUpdatedUrl = true;
        }
        return 0;
    }

    /**
     * Called from the sink callback thread and posts an audio write error to the handler. msg is
     * not used.
     */
    int handleAudioStreamWriteError(Message msg) {
        sendMessage(PublishCommand.CMD_STREAM_WRITE_ERROR_AUDIO);
        return 0;
    }


    int handleVideoStreamWriteError(Message msg) {
        sendMessage(PublishCommand.CMD_STREAM_WRITE_ERROR_VIDEO);
        return 0;
    }

    /**
     * Applied on the handler thread when posted with CMD_PUBLISHER_SET_ROTATION.
     */
    private void onSetRotation(int rotation) {
        if (mVideo != null) {
            mVideo.setRotation(rotation);
        }
    }


    /**
     * Used when reconnect gives up. Unlike handlePublishStopRequest, it clears the multi-stream
     * sink list, resets the reconnect chain and reports no stop result.
     */
    private int handleStop() {
        if (mPublishState == 5) {
            return 0;
        }
        if (mAudio != null) {
            mAudio.stop();
        }
        if (mVideo != null) {
            mVideo.stop();
        }

        if (mSink != null) {
            mSink.close();
        }
        if (mPushSinks != null && mPushSinks.size() > 0) {
            for (int i = 0; i < mPushSinks.size(); ++i) {
                mPushSinks.get(i).close();
            }
            mPushSinks.clear();
        }
        mPublishState = 5;
        mReconnectedTimerIsWorking = false;
        mReconnCount = 0;
        return 0;
    }

    /**
     * Write errors that arrive after a stop are ignored, so a stopped publish never starts a
     * reconnect.
     */
    private int handleAudioWriteError(Message msg) {
        if (mPublishState == 5) {
            return 0;
        }
        return handleRtmpReconnect(msg);
    }

    private int handleVideoWriteError(Message msg) {
        if (mPublishState == 5) {
            return 0;
        }
        return handleRtmpReconnect(msg);
    }

    /**
     * Reads the field once into a local, so handleQuit setting it to null between the check and
     * the send cannot cause a NullPointerException.
     */
    private void sendMessage(int what) {
        PublisherHandler handler = mPublisherHandler;
        if (handler != null) {
            handler.sendEmptyMessage(what);
        }
    }

    private void sendMessage(int what, int arg1) {
        PublisherHandler handler = mPublisherHandler;
        if (handler != null) {
            Message msg = Message.obtain();
            msg.what = what;
            msg.arg1 = arg1;
            handler.sendMessage(msg);
        }
    }

    private void sendMessage(Message msg) {
        PublisherHandler handler = mPublisherHandler;
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }

    /**
     * Runs on the handler thread when posted by addImageToSurface, and hands the bundle to control
     * code 17. The camera view must exist, since there is no null check.
     */
    void onAddImageTosurface(Message msg) {
        Bundle bundle = msg.getData();
        mCameraGLSurfaceView.control(17, bundle);
    }

    void onRemoveImage(Message msg) {
        Bundle bundle = msg.getData();
        mCameraGLSurfaceView.control(18, bundle);
    }

    void onUpdateImageByBitmap(Message msg) {
        Bundle bundle = msg.getData();
        mCameraGLSurfaceView.control(19, bundle);
    }

    void onUpdateImageByUrl(Message msg) {
        Bundle bundle = msg.getData();
        mCameraGLSurfaceView.control(20, bundle);
    }

    /**
     * Also called directly from setMirror on the caller's thread.
     */
    void onUpdateMirror(Message msg) {
        Bundle bundle = msg.getData();
        mCameraGLSurfaceView.control(21, bundle);
    }

    void onUpdateMirrorByType(Message msg) {
        Bundle bundle = msg.getData();
        mCameraGLSurfaceView.control(24, bundle);
    }

    /**
     * Called directly from setImageFilter on the caller's thread, with control code 22.
     */
    void onUpdatePluFilter(Message msg) {
        Bundle bundle = msg.getData();
        mCameraGLSurfaceView.control(22, bundle);
    }

    public int startPublish(AMediaSink aMediaSink, MediaPushConfig mediaPushConfig) {

        return 0;

    }

    /**
     * The unity3D flag is stored under "isScreen". Coordinates and path use the keys that the
     * control 17 handler reads.
     */
    public int addImageToSurface(String path, int xOffset, int yOffset, boolean unity3D) {
        Message msg = Message.obtain();
        msg.what = PublishCommand.CMD_PUBLISHER_ADD_IMAGE;
        Bundle bundle = new Bundle();
        bundle.putString("template", path);
        bundle.putInt("mXOffset", xOffset);
        bundle.putInt("mYOffset", yOffset);
        bundle.putBoolean("isScreen", unity3D);
        msg.setData(bundle);
        sendMessage(msg);
        return 0;
    }

    public int removeImage(String path) {
        Message msg = Message.obtain();
        msg.what = PublishCommand.CMD_PUBLISHER_REMOVE_IMAGE;
        Bundle bundle = new Bundle();
        bundle.putString("template", path);
        msg.setData(bundle);
        sendMessage(msg);
        return 0;
    }

    /**
     * The bitmap goes into the bundle as a Parcelable under "bitmap", next to the template path.
     */
    public int updateImage(String path, Bitmap bitmap) {
        Message msg = Message.obtain();
        msg.what = PublishCommand.CMD_PUBLISHER_UPDATE_BITMAP;
        Bundle bundle = new Bundle();
        bundle.putString("template", path);
        bundle.putParcelable("bitmap", bitmap);
        msg.setData(bundle);
        sendMessage(msg);
        return 0;
    }

    /**
     * The image path is the "template" key and the new source is "path".
     */
    public int updateImage(String path, String url) {
        Message msg = Message.obtain();
        msg.what = PublishCommand.CMD_PUBLISHER_UPDATE_URL;
        Bundle bundle = new Bundle();
        bundle.putString("template", path);
        bundle.putString("path", url);
        msg.setData(bundle);
        sendMessage(msg);
        return 0;
    }

    /**
     * Runs on the caller's thread without going through the handler queue, unlike the image calls.
     */
    public int setMirror(boolean mirror) {
        Message msg = Message.obtain();
        msg.what = PublishCommand.CMD_PUBLISHER_UPDATE_MIRROR;
        Bundle bundle = new Bundle();
        bundle.putBoolean("mirror", mirror);
        msg.setData(bundle);
        onUpdateMirror(msg);
        return 0;
    }

    /**
     * Control code 24 receives both the mirror flag and the type.
     */
    public int setMirror(boolean mirror, int type) {
        Message msg = Message.obtain();
        msg.what = PublishCommand.CMD_PUBLISHER_SET_MIRROR;
        Bundle bundle = new Bundle();
        bundle.putBoolean("mirror", mirror);
        bundle.putInt("type", type);
        msg.setData(bundle);
        onUpdateMirrorByType(msg);
        return 0;
    }

    /**
     * Runs on the caller's thread. The settings path is sent under the key "resourcePath".
     */
    public int setImageFilter(String filterKey, String filterName, String textureSettingsPath) {
        Message msg = Message.obtain();
        msg.what = PublishCommand.CMD_PUBLISHER_SET_FILTER;
        Bundle bundle = new Bundle();
        bundle.putString("key", filterKey);
        bundle.putString("filterName", filterName);
        bundle.putString("resourcePath",textureSettingsPath);
        msg.setData(bundle);
        onUpdatePluFilter(msg);
        return 0;
    }

    /**
     * A camera maximum above 0 turns on camera zoom and is returned. Otherwise it returns 30 and
     * zoom is done on the texture. Before init it returns 1 and leaves the flag as it was.
     */
    public int getMaxZoom() {
        if (mVideo != null) {
            int maxZoom = mVideo.getMaxZoom();
            if (maxZoom > 0) {
                isZoomSupported = true;
                return maxZoom;
            } else {
                isZoomSupported = false;
                return MAX_ZOOM_LEVEL;
            }
        } else {
            return 1;
        }
    }

    /**
     * Chooses the zoom path from the flag set by the last getMaxZoom call.
     */
    public void handleZoom(int value) {
        if (mVideo != null) {
            if (isZoomSupported) {
                mVideo.handleZoom(value);
            } else {
                mVideo.handleZoomByTexture(value);
            }
        }
    }

    public void setParam(String key, ArrayList<PluAdjusterVisitor> list) {
        if (mVideo != null) {
            mVideo.setParam(key, list);
        }
    }

    public void setParam(int viewId, int value) {
        if (mVideo != null) {
            mVideo.setParam(viewId, value);
        }
    }

    public void setTiEnable(boolean enable) {
        if (mVideo != null) {
            mVideo.setTiEnable(enable);
        }
    }

    public void setTiBeautyEnable(boolean enable) {
        if (mVideo != null) {
            mVideo.setTiBeautyEnable(enable);
        }
    }

    public void setTiFaceTrimEnable(boolean enable) {
        if (mVideo != null) {
            mVideo.setTiFaceTrimEnable(enable);
        }
    }

    /**
     * Returns 1 when no video track exists; otherwise it returns the video track's result.
     */
    public int readBufferPixelToBitmap() {
        if (mVideo != null) {
            return mVideo.readBufferPixelToBitmap();
        }
        return 1;
    }

    /**
     * Passes the frame with its offsets and scale to the video track. Does nothing before init.
     */
    public void pushYUVFrame(byte[] yuvData, int dataLen, int width, int height, int rotation, float xOffset, float yOffset,
                             float xScale, float yScale) {
        if (mVideo != null) {
            mVideo.pushYUVFrame(yuvData, dataLen, width, height, rotation, xOffset, yOffset,
                    xScale, yScale);
        }
    }

    /**
     * Planar variant that takes each plane with its own stride.
     */
    public void pushYUVFrame(byte[] yData, byte[] uData, byte[] vData, int rotation, int width, int height, int yStride, int uStride, int vStride) {
        if (mVideo != null) {
            mVideo.pushYUVFrame(yData, uData, vData, rotation, width, height,yStride,uStride, vStride);
        }
    }

    public void stopPushYUVFrame() {
        if (mVideo != null) {
            mVideo.stopPushYUVFrame();
        }
    }

    public void enableMixStream(boolean enable, int mixType) {
        if (mVideo != null) {
            mVideo.enableMixStream(enable, mixType);
        }
    }

    /**
     * Returns 1 when no video track exists.
     */
    public int privacyMode(boolean enable) {
        if (mVideo != null) {
            return mVideo.privacyMode(enable);
        }
        return 1;
    }

    /**
     * Returns 1 when no video track exists.
     */
    public int pause(boolean enable) {
        if (mVideo != null) {
            return mVideo.pause(enable);
        }
        return 1;
    }

    public void cameraPushEnable(boolean enable) {
        if (mVideo != null) {
            mVideo.cameraPushEnable(enable);
        }
    }

    /**
     * The path is joined directly to the file name, so it must end with a separator. Each call
     * starts a new file named with a 14-digit yyyyMMddHHmmss timestamp and ".txt".
     */
    public void setLogPath(String path){
        logPath = path;
        //获取时间
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String date = simpleDateFormat.format(new Date(System.currentTimeMillis()));

        logName = date + ".txt";
    }

    /**
     * Always passes the message to the listener as EVENT_WRITE_LOG, even with file logging off.
     * The file gets it only after setLogPath.
     */
    private void writeTxtToFile(String msg){
        Bundle bundle = new Bundle();
        bundle.putInt("event",EVENT_WRITE_LOG);
        bundle.putString("arg1",msg);
        notifyPublisherEvent2User(bundle);
        if(logPath == null || logName == null){
            return;
        }
        // Creates only the last directory level and the file when they are missing. Failures are
        // printed, not thrown.
        makeFilePath(logPath,logName);
        String strFilePath = logPath + logName;//每次写入时，都换行写
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String date = simpleDateFormat.format(new Date(System.currentTimeMillis()));

        // Each line is "[timestamp]message" ended by CRLF.
        String temp = "["+date +"]"+msg + "\r\n" ;
        try {

            File file = new File(strFilePath);
            if (!file.exists()) {
                File dir = new File(file.getParent());
                dir.mkdirs();
                file.createNewFile();
            }

            // Mode "rwd" makes each write go to storage synchronously.
            RandomAccessFile raf = new RandomAccessFile(file, "rwd");
            try {
                // Seeks to the current length so the line is appended rather than written over
                // older lines.
                raf.seek(file.length());
                raf.write(temp.getBytes());
            } finally {
                raf.close();
            }
        } catch (Exception e) {

            e.printStackTrace();

        }
    }

    /**
     * mkdir creates only the last path element, so its parent directory must already exist.
     */
    private static void makeRootDirectory(String filePath) {

        File file = null;

        try {

            file = new File(filePath);

            if (!file.exists()) {

                file.mkdir();

            }

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    /**
     * Returns the File even when creating it failed, because the exception is only printed.
     */
    private File makeFilePath(String filePath, String fileName) {

        File file = null;

        makeRootDirectory(filePath);

        try {

            file = new File(filePath + fileName);

            if (!file.exists()) {

                file.createNewFile();

            }

        } catch (Exception e) {

            e.printStackTrace();

        }

        return file;

    }

    /**
     * Returns null when msg does not parse as a JSON object; sendSei then sends msg as a plain
     * string.
     */
    private JSONObject getJsonObj(String msg){
        JSONObject jsonObj = null;
        try{
           jsonObj = new JSONObject(msg);
        }
        catch (JSONException e){
            e.printStackTrace();
        }
        return jsonObj;
    }

    /**
     * Builds {"SeiType":5,"SeiData":{"UUID":…,"UnRegData":…}}, with a new random UUID on every
     * call. "hello" is sent as the string "hello", while {"a":1} is nested as an object. Returns 1
     * before init or on a JSON error; otherwise it returns the video track's result.
     */
    public int sendSei(String msg){
        if(mVideo == null){
            return 1;
        }

        JSONObject objSei = new JSONObject();
        try {
            objSei.putOpt("SeiType", 5);
            JSONObject objSeiData = new JSONObject();

            objSeiData.put("UUID", UUID.randomUUID().toString());
            //msg可以为json,如果不是json则直接作为字符串发送
            JSONObject objsend = getJsonObj(msg);
            if(objsend == null){
                objSeiData.put("UnRegData", msg);
            } else {
                objSeiData.put("UnRegData", objsend);
            }

            objSei.put("SeiData", objSeiData);
        } catch (JSONException e) {
            e.printStackTrace();
            return 1;
        }
        return mVideo.sendSei(objSei.toString(),SEI_TRY_TIMES);
    }
}
