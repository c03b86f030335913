/*
 * Connects a camera GL view to a hardware H.264 encoder, for recording or for live streaming.
 * After init creates the view, start asks the encoding thread to build the encoder and blocks
 * until it answers. On success the process thread builds an EGL surface over the encoder's input
 * surface, sharing the camera's GL context. Each camera frame then passes from the camera thread
 * to the process thread, which draws it with a presentation time and asks the encoding thread to
 * drain output to the sinks, sometimes with SEI bytes. Flags in fields are read and written across
 * the caller, camera, process and encoding threads, with mEncoderLock guarding the encoder and
 * mSeiLock the SEI state.
 */
package com.prirara.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceView;

import com.prirara.camera.CameraGLSurfaceView;
import com.prirara.camera.ICameraData;
import com.prirara.camera.ICameraView;
import com.prirara.utils.Condition;
import com.prirara.utils.EGLBase;
import com.prirara.utils.IEvent;
import com.prirara.utils.ISimpleEvent;
import com.plu.jkcracker.gpuimagefilterforandroid.PluAdjusterVisitor;

import java.util.ArrayList;
import java.util.List;

/**
 * As the camera view's data callback it receives frames and shared-context changes, but only after
 * init has registered it with the view.
 */
public class MediaVideoTrack implements ICameraData {

    private static final String TAG = "MediaVideoTrack";

    /**
     * handleCameraData switches OFF to ON on the first unpaused frame, and stop switches it back
     * to OFF.
     */
    private final static int RECORDING_OFF = 0;
    private final static int RECORDING_ON = 1;

    private int mWidth;
    private int mHeight;

    /**
     * mStop is set by stop and cleared by start, and handleFrameAvailable drops frames while it is
     * set.
     */
    private boolean mStop;
    /**
     * Set by stop and cleared by a successful encoder init, so frames already on their way after
     * stop are dropped.
     */
    private boolean mEndOfStream;
    /**
     * Set once by release and never cleared, so later camera data and later release calls return
     * at once.
     */
    private boolean mRequestRelease;
    /**
     * True whenever the EGL surface over the encoder input must be rebuilt; texture frames are
     * dropped until internalPrepare clears it.
     */
    private boolean mRequestSetEglContext;
    private boolean mRebuildContextFlag;

    /**
     * Written on the encoding thread before mWaitEncoderInitialized is signalled, and read by
     * start after its wait returns.
     */
    private boolean mEncoderInitialized;

    /**
     * Holds the encoder input surface only between fetching it and building the EGL surface on it;
     * internalPrepare clears it afterwards.
     */
    private Object mSurface;

    /**
     * Built by internalPrepare and drawn into on the process thread; internalRelease tears both
     * down.
     */
    private EGLBase mEgl;
    private EGLBase.EglSurface mInputSurface;

    /**
     * The camera view's GL context, given through updateSharedContext; while it is null
     * internalPrepare builds nothing.
     */
    private EGLContext mSharedContext;

    private Context mContext;

    private MediaOptions mMediaOptions;

    private int mRecordStatus;

    /**
     * True from a successful encoder init until stop, and handleCameraData forwards frames only
     * while it is true.
     */
    private boolean mVideoRecordStatus;
    private MediaVideoEncoder mVideoEncoder;

    /**
     * The wall-clock milliseconds feed getStartTimestamp, and the nanoTime value is the base for
     * the elapsed time in frameAvailable.
     */
    private long mStartTimestampMs;
    private long mStartTimestampNs;

    /**
     * Guards creating, releasing and reading mVideoEncoder across the encoding, process and camera
     * threads.
     */
    private final Object mEncoderLock;

    /**
     * start replaces the size; mEncodeFrameRate goes into KEY_FRAME_RATE at the next encoder init.
     */
    private int mEncodeWidth = 256;
    private int mEncodeHeight = 0;
    private int mEncodeFrameRate = 20;

    /**
     * Set only on the live drawing paths, each time a frame is drawn.
     */
    private long mLastFrameTimestamp;
    private long mCurrentFrameTimestamp;

    /**
     * Starts true, so frames are ignored until a successful encoder init clears it.
     */
    private boolean mRecordPause = true;

    private ICameraView mCameraView;

    private IEvent mVideoEventCallback;
    private ISimpleEvent mFinishedEvent;
    private boolean mIsInit = false;
    private int hasFirstFrame = -1;
    /**
     * elapsedRealtimeNanos of the first frame drawn since the last encoder init, which sets it
     * back to 0; presentation times are measured from it.
     */
    private long startNanoTime = 0;
    /**
     * Set from the first encoded timestamp while a video callback is registered.
     */
    private long mFirstVideoTimeStamp = 0;

    /**
     * mCondition releases the camera thread once the process thread has handled a frame;
     * mWaitEncoderInitialized releases start once the encoding thread has tried to build the
     * encoder.
     */
    private Condition mCondition;
    private Condition mWaitEncoderInitialized;

    /**
     * In bits per second; copied into KEY_BIT_RATE when the next encoder is built.
     */
    private int mVideoKeyBitrate = 800000;
    /**
     * Milliseconds of the last encoded output, truncated to int, and reported in the progress and
     * stop events.
     */
    private int mVideoTimeStamp = 0;
    // sei自定义消息条数
    private int seiSendTimes = 0;
    /**
     * Payload from sendSei, attached to each encoded frame while seiSendTimes stays above zero.
     */
    private byte[] seiBuffer = null;
    private Object mSeiLock = new Object();

    /**
     * True selects the record drawing path and false the live path; the value also goes to the
     * encoder and, as 0 or 1, to the camera view.
     */
    private boolean mNeedBaseTime;

    /**
     * With 90 or 270, the next encoder format swaps width and height.
     */
    private int mRotation = 0;

    private float mSpeed = 1.0f;

    /**
     * Each handler thread runs its work in order, so the encoder and the EGL surface are each
     * touched from one thread.
     */
    private HandlerThread mEncodingThread;
    private EncodingHandler mEncodingHandler;

    private HandlerThread mCameraDataProcessThread;
    private CameraDataProcessHandler mCameraDataProcessHandler;

    /**
     * Sent to the camera view together with the rotation when the EGL surface is built.
     */
    private boolean mIsfirstPartMP4;

    private boolean mIsUpdatingVideoEncoderConfig = false;

    /**
     * Used to create the camera view and as the encode size for the no-argument start.
     */
    private int mExpectedCameraPreviewWidth;
    private int mExpectedCameraPreviewHeight;

    /**
     * Holds the last transform matrix from the camera; the frame message does not carry it.
     */
    private float[] mTexMatrix;

    /**
     * onEncoderInit initializes the encoder with mMediaSink first, then with mMediaSinks if that
     * list is non-empty.
     */
    private List<AMediaSink> mMediaSinks;

    private AMediaSink mMediaSink;

    /**
     * Both handler threads start here, so each instance keeps two threads running until release
     * quits them.
     */
    public MediaVideoTrack(Context context, ISimpleEvent finishedEvent, int expectWidth, int expectHeight) {
        mContext = context;
        mSharedContext = null;
        mIsfirstPartMP4 = false;

        mEncoderLock = new Object();
        mCondition = new Condition();
        mWaitEncoderInitialized = new Condition();

        mEncoderInitialized = false;
        mFinishedEvent = finishedEvent;

        mVideoRecordStatus = false;

        mNeedBaseTime = true;
        mExpectedCameraPreviewWidth = expectWidth;
        mExpectedCameraPreviewHeight = expectHeight;
        mWidth = expectWidth;
        mHeight = expectHeight;


        mEncodingThread = new HandlerThread(" mvp-encoding");
        mEncodingThread.start();
        mEncodingHandler = new EncodingHandler(mEncodingThread.getLooper());

        mCameraDataProcessThread = new HandlerThread("mvp-process");
        mCameraDataProcessThread.start();
        mCameraDataProcessHandler = new CameraDataProcessHandler(mCameraDataProcessThread.getLooper());
    }

    /**
     * Casts the view; before init it returns null.
     */
    public SurfaceView getSurfaceView() {
        return (SurfaceView) mCameraView;
    }

    public ICameraView getCameraView() {
        return mCameraView;
    }

    /**
     * Only stored; it takes effect at the next encoder init, while updateEncoderBitrate changes a
     * running encoder.
     */
    public void setBitrate(int bitrate) {
        mVideoKeyBitrate = bitrate;
    }

    public int getVideoKeyBitrate() {
        return mVideoKeyBitrate;
    }

    /**
     * Read at the next encoder init and on every frame to choose between the record and live
     * drawing paths.
     */
    public void setBaseInfo(boolean needBaseTime) {
        mNeedBaseTime = needBaseTime;
    }

    /**
     * Sends the state under "flashState"; before init it does nothing.
     */
    public void switchFlash(boolean state) {
        if (null == mCameraView) {
            return;
        }
        Bundle args = new Bundle();
        args.putBoolean("flashState", state);
        mCameraView.control(1, args);
    }

    public void switchCamera() {
        if (mCameraView != null)
            mCameraView.control(0, null);
    }

    /**
     * Kept for the next encoder init and also pushed now to the view and to any running encoder.
     */
    public void setSpeed(float speed) {
        mSpeed = speed;
        if (null != mCameraView) {
            Bundle args = new Bundle();
            args.putFloat("speed", speed);
            mCameraView.control(9, args);
        }
        if (null != mVideoEncoder) {
            mVideoEncoder.setRecordingSpeed(speed);
        }
    }

    /**
     * Kept for the next encoder init and for the next EGL build, and sent to the view now if it
     * exists.
     */
    public void setRotation(int rotation) {
        mRotation = rotation;
        if (null != mCameraView) {
            Bundle args = new Bundle();
            args.putInt("rotation", rotation);
            mCameraView.control(10, args);
        }
    }

    public void activityOnPause() {
        if (mCameraView != null) {
            mCameraView.onPause();
        }
    }

    public void activityOnResume() {
        if (mCameraView != null) {
            mCameraView.onResume();
        }
    }

    /**
     * Must run before any start or stop, since it creates the view that they control and the
     * MediaOptions that stop uses; it always returns 0.
     */
    public int init(int textureTarget, IEvent renderCallback,
                    IEvent surfaceTextureHandler, int encodeType) {
        mCameraView = new CameraGLSurfaceView(mContext, mExpectedCameraPreviewWidth,
                mExpectedCameraPreviewHeight, encodeType);
        mCameraView.setCameraDataCallback(this);

        mCameraView.setupSurfaceView(textureTarget, renderCallback, surfaceTextureHandler);

        mMediaOptions = new MediaOptions();
        mIsInit = true;
        return 0;
    }

    public void release() {
        if (mRequestRelease) return;

        mRequestRelease = true;

        // stop() queues the encoder release, and quitSafely still runs the encoder work queued
        // before it. The process looper's quit drops queued frames, so the camera thread waiting on
        // one is released here. The flag above makes repeated calls no-ops.
        stop();
        mEncodingThread.quitSafely();
        mCameraDataProcessThread.quit();
        mCondition.notifyX();

        // Needs init to have created the view.
        mCameraView.onDestroy();

        // After this the start overloads with arguments return 1, and stop returns at once.
        mIsInit = false;
    }

    /**
     * Blocks the caller until the encoding thread has tried to build the encoder, so it must not
     * be called on that thread; it returns 0 on success and 1 when init has not run or the build
     * failed.
     */
    public int start(String path, int width, int height, boolean ismfp, List<AMediaSink> mediaSink) {
        if (!mIsInit) {
            return 1;
        }
        // Cancels SEI repeats left over from the last session; the old buffer stays but is no
        // longer sent.
        seiSendTimes = 0;
        mIsfirstPartMP4 = ismfp;
        mFile = path;
        mEncodeWidth = width;
        mEncodeHeight = height;
        mMediaSinks = mediaSink;
        mStop = false;
        // After a successful init the encoding handler then asks the process thread to build the
        // EGL surface, and texture frames are dropped until that is done.
        mRequestSetEglContext = true;

        Message msg = Message.obtain();
        msg.what = MSG_HANDLER_INIT_ENCODER;
        mEncodingHandler.sendMessage(msg);
        mWaitEncoderInitialized.waitX();

        Bundle args = new Bundle();
        args.putInt("arg1", mEncodeWidth);
        args.putInt("arg2", mEncodeHeight);
        mCameraView.control(12, args);

        // Read after the wait, so it shows what onEncoderInit returned on the encoding thread.
        return !mEncoderInitialized ? 1 : 0;
    }

    /**
     * Same steps with a single sink; a sink list stored by an earlier list start is not cleared,
     * and onEncoderInit uses it after this sink when both are set.
     */
    public int start(String path, int width, int height, boolean ismfp, AMediaSink mediaSink) {
        if (!mIsInit) {
            return 1;
        }
        seiSendTimes = 0;
        mIsfirstPartMP4 = ismfp;
        mFile = path;
        mEncodeWidth = width;
        mEncodeHeight = height;
        mMediaSink = mediaSink;
        mStop = false;
        mRequestSetEglContext = true;

        Message msg = Message.obtain();
        msg.what = MSG_HANDLER_INIT_ENCODER;
        mEncodingHandler.sendMessage(msg);
        mWaitEncoderInitialized.waitX();

        Bundle args = new Bundle();
        args.putInt("arg1", mEncodeWidth);
        args.putInt("arg2", mEncodeHeight);
        mCameraView.control(12, args);

        return !mEncoderInitialized ? 1 : 0;
    }

    /**
     * Reuses the sinks and path of the previous start and encodes at the expected preview size; it
     * does not check init, reset SEI repeats or send the size to the view.
     */
    public int start() {
        mEncodeWidth = mWidth;
        mEncodeHeight = mHeight;
        mStop = false;
        mRequestSetEglContext = true;

        Message msg = Message.obtain();
        msg.what = MSG_HANDLER_INIT_ENCODER;
        mEncodingHandler.sendMessage(msg);
        mWaitEncoderInitialized.waitX();

        return !mEncoderInitialized ? 1 : 0;
    }

    /**
     * Returns at once when init has not run or the track is already stopped; start clears that
     * stopped state.
     */
    public void stop() {
        if (!mIsInit) return;
        if (mStop) return;

        if (null != mVideoEventCallback) {
            // Fires before the state is reset, so the stop event carries the duration of the last
            // encoded frame.
            onStopEvent();
        }

        // These flags stop frame forwarding at once; the encoder itself is only released later,
        // when the queued message runs on the encoding thread.
        mEndOfStream = true;
        mVideoRecordStatus = false;
        mMediaOptions.setEndOfStream(false);
        mRecordPause = true;
        mRecordStatus = RECORDING_OFF;
        mEncoderInitialized = false;

        Message msg = Message.obtain();
        msg.what = MSG_HANDLER_RELEASE_ENCODER;
        mEncodingHandler.sendMessage(msg);

        // Makes the next start rebuild the EGL surface on the new encoder, and drops texture
        // frames in the meantime.
        mRequestSetEglContext = true;
        mStop = true;
    }

    public void setVideoCallBack(IEvent callback) {
        mVideoEventCallback = callback;
    }

    /**
     * Frames are forwarded only while the pause flag is false; a successful encoder init also
     * clears it.
     */
    void pauseVideoRecorder() {
        mRecordPause = true;
    }

    void resumeVideoRecorder() {
        mRecordPause = false;
    }

    void cameraEventCallback(Message msg) {
        Log.d(TAG, "cameraEventCallback");
    }

    /**
     * Wall-clock milliseconds at the last successful encoder init.
     */
    long getStartTimestamp() {
        return mStartTimestampMs;
    }

    /**
     * Only stores the values, which the next getVideoMediaFormat reads; the running encoder keeps
     * its settings, and unchanged values return early.
     */
    void updateVideoEncoderConfig(int videoBitRate, int videoFps) {
        if (mIsUpdatingVideoEncoderConfig) {
            return;
        }

        if (videoBitRate == mVideoKeyBitrate && videoFps == mEncodeFrameRate) {
            return;
        }

        mVideoKeyBitrate = videoBitRate;
        mEncodeFrameRate = videoFps;
    }

    /**
     * Queued on the encoding thread, so the change runs in order with pending encode and release
     * work; event 14 carries the new bitrate, and with no encoder nothing is sent.
     */
    public void updateEncoderBitrate(int bitrate) {
        Message msg = Message.obtain();
        msg.what = MSG_HANDLER_UPDATE_ENCODER;
        msg.arg1 = bitrate;
        mEncodingHandler.sendMessage(msg);
    }

    /**
     * Queues the same message as updateEncoderBitrate, with the fps in arg2.
     */
    public void updateEncoderParams(int bitrate, int fps) {
        Message msg = Message.obtain();
        msg.what = MSG_HANDLER_UPDATE_ENCODER;
        msg.arg1 = bitrate;
        msg.arg2 = fps;
        mEncodingHandler.sendMessage(msg);
    }


    /**
     * Runs after any encode messages already queued on the encoding thread.
     */
    public void flushEncoder() {
        if (null != mEncodingHandler) {
            mEncodingHandler.sendEmptyMessage(MSG_HANDLER_FLUSH);
        }
    }

    public void syncEncoder() {
        if (null != mEncodingHandler) {
            mEncodingHandler.sendEmptyMessage(MSG_HANDLER_SYNC);
        }
    }

    /**
     * Builds an AVC format fed through a surface, with a key frame every 3 seconds and constant
     * bitrate from API 21; below API 18 it returns null. For example, with rotation 90 and a
     * 1280x720 encode size, onEncoderInit passes 720 and 1280, giving a 720x1280 format.
     */
    private MediaFormat getVideoMediaFormat(int width, int height) {
        int frameRate = mEncodeFrameRate;
        int frameInterval = 3;

        MediaFormat format = null;
        if (Build.VERSION.SDK_INT >= 18) {
            format = MediaFormat.createVideoFormat("video/avc", width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, mVideoKeyBitrate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, frameInterval);
            if (Build.VERSION.SDK_INT >= 21) {
                Log.e(TAG, "set profile is baseline profile");
                format.setInteger(MediaFormat.KEY_BITRATE_MODE,
                        MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
            }
        }

        return format;
    }

    /**
     * Every call on the encoder runs on this single thread, so init, encode, update, flush, sync
     * and release happen in the order they were sent.
     */
    private class EncodingHandler extends Handler {

        private EncodingHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HANDLER_INIT_ENCODER:
                    int result = onEncoderInit();
                    // The flag is written before notifyX, so start sees the result once its wait
                    // returns.
                    mEncoderInitialized = (result == 0);
                    mWaitEncoderInitialized.notifyX();

                    // The EGL surface is requested only when the encoder was built, since it draws
                    // into that encoder's input surface.
                    if (result == 0) {
                        if (mRequestSetEglContext) {
                            mCameraDataProcessHandler.sendEmptyMessage(MSG_HANDLER_SET_EGL_CONTEXT);
                        }
                    }
                    break;
                // Sent by the drawing paths after each frame swap, so output is drained once per
                // submitted frame.
                case MSG_HANDLER_ENCODE:
                    onEncoderEncode();
                    break;
                case MSG_HANDLER_RELEASE_ENCODER:
                    onEncoderRelease();
                    break;
                case MSG_HANDLER_UPDATE_ENCODER:
                    if (mVideoEncoder != null) {
                        mVideoEncoder.setBitrate(msg.arg1);
                        if (null != mVideoEventCallback) {
                            Bundle info = new Bundle();
                            info.putInt("event", 14);
                            info.putInt("arg1", msg.arg1);
                            mVideoEventCallback.onEvent(info);
                        }
                    }
                    break;
                case MSG_HANDLER_FLUSH:
                    if (mVideoEncoder != null) {
                        mVideoEncoder.flush();
                    }
                    break;
                case MSG_HANDLER_SYNC:
                    if (mVideoEncoder != null) {
                        mVideoEncoder.sync();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Owns the EGL surface made current on the encoder input, so every draw into it happens on
     * this thread.
     */
    private class CameraDataProcessHandler extends Handler {

        private CameraDataProcessHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HANDLER_SET_EGL_CONTEXT:
                    try {
                        internalPrepare();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // No frame waits on this message: a signal given here would stay set and let
                    // the next frame's wait pass before that frame is drawn.
                    return;
                // Chooses the record or live drawing path by mNeedBaseTime; the catch keeps one
                // failed frame from stopping the thread.
                case MSG_HANDLER_CAMERA_SURFACE_FRAME_AVAILABLE:
                    try {
                        if (mNeedBaseTime) {
                            onUpdateImage4Record();
                        } else {
                            onUpdateImage4Live();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Queues an encode only while the EGL surface exists.
                case MSG_HANDLER_REQUEST_DRAW_IMMEDIATELY:
                    if (mEgl != null && mInputSurface != null) {
                        if (mEncodingHandler != null)
                            mEncodingHandler.sendEmptyMessage(MSG_HANDLER_ENCODE);
                    }
                    break;
                case MSG_HANDLER_CAMERA_BITMAP_FRAME_AVAILABLE:
                    try {
                        onUpdateImage4Live((Bitmap) msg.getData().getParcelable("bmp"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                default:
                    break;
            }
            // This runs after every other message, even one whose work threw, because each case
            // catches its own exceptions. A camera thread blocked in handleFrameAvailable is
            // released only here.
            mCondition.notifyX();
        }
    }

    /**
     * Replaces the camera timestamp with nanoseconds since encoder init: an init at 1,000,000,000
     * ns and a frame at 1,040,000,000 ns give 40,000,000; the drawing paths compute their own
     * presentation times.
     */
    private void frameAvailable(int cameraTextureType, float[] transformMatrix, long timestamp) {
        this.handleFrameAvailable(cameraTextureType, transformMatrix, System.nanoTime() - mStartTimestampNs);
    }

    private void frameAvailable(Bitmap bmp) {
        this.handleFrameAvailable(bmp);
    }

    /**
     * Keeps at most one frame in flight, because the camera thread waits until the process thread
     * has drawn it.
     */
    private void handleFrameAvailable(int cameraTextureType, float[] transformMatrix, long timestamp) {
        if (mStop) {
            return;
        }

        if (!mRecordPause && !mEndOfStream) {
            if (mRequestRelease) {
                return;
            }

            // Stored in a field, since the message carries only an empty Bundle.
            mTexMatrix = transformMatrix;

            Message msg = Message.obtain();
            msg.what = MSG_HANDLER_CAMERA_SURFACE_FRAME_AVAILABLE;
            msg.setData(new Bundle());

            mCameraDataProcessHandler.sendMessage(msg);

            // block until the process thread has handled the frame
            mCondition.waitX();
        }
    }

    /**
     * The bitmap travels under "bmp"; a null bitmap is left out, so the receiver gets null and
     * draws without it.
     */
    private void handleFrameAvailable(Bitmap bmp) {
        if (mStop) {
            return;
        }

        if (!mRecordPause && !mEndOfStream) {
            if (mRequestRelease) return;
            Message msg = Message.obtain();
            msg.what = MSG_HANDLER_CAMERA_BITMAP_FRAME_AVAILABLE;

            Bundle data = new Bundle();
            if (null != bmp)
                data.putParcelable("bmp", bmp);

            msg.setData(data);
            mCameraDataProcessHandler.sendMessage(msg);
            mCondition.waitX();
        }
    }

    /**
     * Runs only when a rebuild is pending and an encoder, its input surface and a shared context
     * all exist; otherwise it returns and leaves the flag set, so updateSharedContext or the next
     * encoder init can try again.
     */
    private void internalPrepare() {
        if (!mRequestSetEglContext) return;

        synchronized (mEncoderLock) {
            if (mVideoEncoder == null)
                return;

            // Read under the lock so the encoding thread cannot release the encoder during the
            // call.
            mSurface = mVideoEncoder.getInputSurface();
        }

        if (mSharedContext == null || mSurface == null) {
            return;
        }

        // Drops any earlier EGL surface before a new one is built over the new encoder input.
        internalRelease();

        mEgl = new EGLBase(mSharedContext, false, true);
        mInputSurface = mEgl.createFromSurface(mSurface);
        mInputSurface.makeCurrent();

        // One Bundle is reused, so each later control call also receives the earlier keys; arg1 is
        // overwritten each time.
        Bundle args = new Bundle();
        args.putInt("arg1", mEncodeWidth);
        args.putInt("arg2", mEncodeHeight);
        mCameraView.control(12, args);

        args.putInt("arg1", mRotation);
        args.putBoolean("isFirstPartofMP4s", mIsfirstPartMP4);
        mCameraView.control(13, args);

        args.putInt("arg1", mNeedBaseTime ? 0 : 1);
        mCameraView.control(14, args);

        // Cleared only after every step has succeeded; an exception leaves it set, and the
        // handler's catch absorbs it.
        mRequestSetEglContext = false;
        mSurface = null;
    }

    /**
     * Releases the window surface before the EGL base and marks a rebuild as pending, so texture
     * frames are dropped until internalPrepare runs again.
     */
    private void internalRelease() {
        if (mInputSurface != null) {
            mInputSurface.release();
            mInputSurface = null;
        }
        if (mEgl != null) {
            mEgl.release();
            mEgl = null;
        }

        mRequestSetEglContext = true;
    }

    void setContext(Context context) {
    }

    @Override
    public void requestSetEglContext() {
        mRequestSetEglContext = true;
    }

    /**
     * Runs on the caller's thread rather than posting to the process thread.
     */
    @Override
    public void destroySharedContext() {
        internalRelease();
    }

    /**
     * When no rebuild can be queued yet, the stored context is used at the next encoder init; it
     * always returns 0.
     */
    @Override
    public int updateSharedContext(EGLContext context) {
        mSharedContext = context;
        synchronized (mEncoderLock) {
            if (mVideoEncoder != null && mRequestSetEglContext
                    && mCameraDataProcessHandler != null) {
                mCameraDataProcessHandler.sendEmptyMessage(MSG_HANDLER_SET_EGL_CONTEXT);
            }
        }

        return 0;
    }

    /**
     * Returns -1 while an earlier message still has repeats left and 0 otherwise; for example, a
     * count of 3 attaches the payload to the next three encode reads, then fires event 13, while a
     * count of 0 or less sends nothing.
     */
    public int sendSei(String msg, int count) {
        synchronized (mSeiLock) {
            if (seiSendTimes > 0) return -1;

            seiSendTimes = count;
            seiBuffer = MediaRTMPChannel.generateSei(msg);
        }
        return 0;
    }

    /**
     * Drops frames while releasing, while an EGL rebuild is pending or while paused, and forwards
     * them only while recording and not stopped.
     */
    @Override
    public void handleCameraData(int cameraTextureType, float[] mtx, long timestamp) {
        if (mRequestRelease)
            return;
        if (mRequestSetEglContext)
            return;
        if (!mRecordPause) {
            if (mRecordStatus == RECORDING_OFF) {
                mRecordStatus = RECORDING_ON;
                mRebuildContextFlag = true;
            }
            if (mRebuildContextFlag) {
                mRebuildContextFlag = false;
            }
            if (mVideoRecordStatus && !mStop) {
                this.frameAvailable(cameraTextureType, mtx, timestamp);
            }
        }
    }

    /**
     * Unlike the texture variant it does not wait for an EGL rebuild or check mStop here; the
     * bitmap drawing path skips frames while no surface exists.
     */
    @Override
    public void handleCameraData(Bitmap bmp) {
        if (mRequestRelease)
            return;
        if (!mRecordPause) {
            if (mRecordStatus == RECORDING_OFF) {
                mRecordStatus = RECORDING_ON;
                mRebuildContextFlag = true;
            }
            if (mRebuildContextFlag) {
                mRebuildContextFlag = false;
            }
            if (mVideoRecordStatus) {
                this.frameAvailable(bmp);
            }
        }
    }

    /**
     * Runs on the encoding thread under the lock and builds only when no encoder exists; if one
     * already exists it returns 0 without resetting the clocks.
     */
    private int onEncoderInit() {
        synchronized (mEncoderLock) {
            if (mVideoEncoder == null) {
                mVideoEncoder = new MediaVideoEncoder();
                mVideoEncoder.setBaseInfo(mNeedBaseTime);

                int ret = 0;
                // When both sinks are set, the list init runs second and its result decides
                // success.
                if (null != mMediaSink) {
                    if ((mRotation == 90) || (mRotation == 270)) {
                        ret = mVideoEncoder.init(getVideoMediaFormat(mEncodeHeight, mEncodeWidth), mMediaSink);
                    } else {
                        ret = mVideoEncoder.init(getVideoMediaFormat(mEncodeWidth, mEncodeHeight), mMediaSink);
                    }
                }

                if (null != mMediaSinks && mMediaSinks.size() > 0) {
                    if ((mRotation == 90) || (mRotation == 270)) {
                        ret = mVideoEncoder.init(getVideoMediaFormat(mEncodeHeight, mEncodeWidth), mMediaSinks);
                    } else {
                        ret = mVideoEncoder.init(getVideoMediaFormat(mEncodeWidth, mEncodeHeight), mMediaSinks);
                    }
                }
                // Applied before start, so the encoder runs at the current speed from its first
                // frame.
                mVideoEncoder.setRecordingSpeed(mSpeed);

                // On failure the encoder is dropped, so the next init builds a new one.
                if (ret != 0) {
                    mVideoEncoder = null;
                    return ret;
                }

                ret = mVideoEncoder.start();
                if (ret != 0) {
                    mVideoEncoder = null;
                    return ret;
                }

                mSurface = mVideoEncoder.getInputSurface();
                Log.e(TAG, "onEncoderInit  mSurface=" + mSurface);

                // Resets the presentation base and opens the frame gates only after the encoder
                // has started, so no frame reaches a missing surface.
                startNanoTime = 0;
                mRecordPause = false;
                mEndOfStream = false;
                mVideoRecordStatus = true;
                mStartTimestampNs = System.nanoTime();
                mStartTimestampMs = System.currentTimeMillis();
            }
        }

        return 0;
    }

    /**
     * The encoder is told there is no more data, then stopped and released; the finished event
     * fires with 1 even when no encoder existed.
     */
    private void onEncoderRelease() {
        synchronized (mEncoderLock) {
            if (mVideoEncoder != null) {
                mVideoEncoder.setNoMoredata();

                mVideoEncoder.stop();
                mVideoEncoder.release();
                mVideoEncoder = null;
            }
        }

        if (mFinishedEvent != null) {
            mFinishedEvent.onEvent(1);
        }
    }

    /**
     * Event 102 carries the path and the last encoded milliseconds; onEncoderEncode fires it after
     * each read while a callback is set.
     */
    private void onUpdateProgressEvent() {
        Bundle info = new Bundle();
        info.putInt("event", 102);
        info.putString("filePath", mFile);
        info.putLong("timestamp", mVideoTimeStamp);
        mVideoEventCallback.onEvent(info);
    }

    /**
     * Event 103 carries the path and the last encoded milliseconds under "len".
     */
    private void onStopEvent() {
        Bundle info = new Bundle();
        info.putInt("event", 103);
        info.putString("filePath", mFile);
        info.putInt("len", mVideoTimeStamp);
        mVideoEventCallback.onEvent(info);
    }

    /**
     * Does nothing while no encoder exists.
     */
    private void onEncoderEncode() {
        if (mVideoEncoder == null)
            return;

        byte[] sei = null;
        boolean sendSei = false;

        // The payload is copied under the lock, so sendSei can replace it while the encoder reads
        // without holding the lock.
        synchronized (mSeiLock) {
            if (null != seiBuffer && seiBuffer.length > 0 && seiSendTimes > 0) {
                sei = new byte[seiBuffer.length];
                System.arraycopy(seiBuffer, 0, sei, 0, seiBuffer.length);
                --seiSendTimes;

                // Event 13 fires on the frame that uses the last repeat.
                if ((seiSendTimes <= 0) && (null != mVideoEventCallback)) {
                    Bundle info = new Bundle();
                    info.putInt("event", 13);
                    mVideoEventCallback.onEvent(info);
                }

                sendSei = true;

            }
        }
        if (sendSei && null != sei) {

            mVideoEncoder.read(mMediaOptions, sei);
        } else {
            mVideoEncoder.read(mMediaOptions, null);
        }

        // The timestamp is taken from mMediaOptions after read and truncated to int milliseconds.
        if (null != mVideoEventCallback) {
            long videoDuringMs = mMediaOptions.getTimeStamp();
            if (mFirstVideoTimeStamp == 0) mFirstVideoTimeStamp = videoDuringMs;
            mVideoTimeStamp = (int) videoDuringMs;
            onUpdateProgressEvent();
        }
    }

    /**
     * glFinish runs before the swap so drawing is complete before the encoder takes the buffer;
     * for example, a frame 33 ms after the first gets about 33,000,000 ns, and on API 17 or lower
     * every time is 0.
     */
    private void onUpdateImage4Live(final Bitmap bmp) {
        mCurrentFrameTimestamp = System.currentTimeMillis();
        if (0 == mLastFrameTimestamp) {
            mLastFrameTimestamp = mCurrentFrameTimestamp;
        }
        try {
            if ((mEgl != null) && (mInputSurface != null)) {
                mInputSurface.makeCurrent();
                Bundle buffer = new Bundle();
                if (null != bmp)
                    buffer.putParcelable("bmp", bmp);

                mCameraView.control(25, buffer);

                GLES20.glFinish();

                if (startNanoTime == 0) {
                    startNanoTime = (Build.VERSION.SDK_INT > 17) ? SystemClock.elapsedRealtimeNanos() : 0;
                }
                long presentationTimeNs = (Build.VERSION.SDK_INT > 17) ? SystemClock.elapsedRealtimeNanos() : 0;
                this.mInputSurface.setPresentationTime(presentationTimeNs - startNanoTime);
                this.mInputSurface.swap();

                // Queued after the swap, so the drain follows the submitted frame.
                mEncodingHandler.sendEmptyMessage(MSG_HANDLER_ENCODE);
                mLastFrameTimestamp = mCurrentFrameTimestamp;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps as the bitmap variant, but it draws with view code 16 and an empty Bundle.
     */
    private void onUpdateImage4Live() {
        mCurrentFrameTimestamp = System.currentTimeMillis();
        if (0 == mLastFrameTimestamp) {
            mLastFrameTimestamp = mCurrentFrameTimestamp;
        }
        try {
            if (mEgl != null && mInputSurface != null) {
                mInputSurface.makeCurrent();

                Bundle buffer = new Bundle();

                mCameraView.control(16, buffer);

                GLES20.glFinish();

                if (startNanoTime == 0) {
                    startNanoTime = (Build.VERSION.SDK_INT > 17) ? SystemClock.elapsedRealtimeNanos() : 0;
                }
                long presentationTimeNs = (Build.VERSION.SDK_INT > 17) ? SystemClock.elapsedRealtimeNanos() : 0;
                this.mInputSurface.setPresentationTime(presentationTimeNs - startNanoTime);
                this.mInputSurface.swap();
                mEncodingHandler.sendEmptyMessage(MSG_HANDLER_ENCODE);
                mLastFrameTimestamp = mCurrentFrameTimestamp;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same timing as the live paths but without a try or frame timestamps; the process handler
     * catches any exception.
     */
    private void onUpdateImage4Record() {
        if (mEgl == null) return;
        if (mInputSurface == null) return;

        mInputSurface.makeCurrent();

        mCameraView.control(16, null);

        GLES20.glFinish();

        if (startNanoTime == 0) {
            startNanoTime = (Build.VERSION.SDK_INT > 17) ? SystemClock.elapsedRealtimeNanos() : 0;
        }
        long presentationTimeNs = (Build.VERSION.SDK_INT > 17) ? SystemClock.elapsedRealtimeNanos() : 0;
        mInputSurface.setPresentationTime(presentationTimeNs - startNanoTime);
        mInputSurface.swap();

        mEncodingHandler.sendEmptyMessage(MSG_HANDLER_ENCODE);
    }

    /**
     * Codes 501 to 506 go to the encoding handler and 601 to 604 to the process handler.
     */
    private static final int MSG_HANDLER_INIT_ENCODER = 501;
    private static final int MSG_HANDLER_RELEASE_ENCODER = 502;
    private static final int MSG_HANDLER_ENCODE = 503;
    private static final int MSG_HANDLER_UPDATE_ENCODER = 504;
    private static final int MSG_HANDLER_FLUSH = 505;
    private static final int MSG_HANDLER_SYNC = 506;
    private static final int MSG_HANDLER_SET_EGL_CONTEXT = 601;
    private static final int MSG_HANDLER_CAMERA_SURFACE_FRAME_AVAILABLE = 602;
    private static final int MSG_HANDLER_REQUEST_DRAW_IMMEDIATELY = 603;
    private static final int MSG_HANDLER_CAMERA_BITMAP_FRAME_AVAILABLE = 604;

    /**
     * Path given to start and reported in the progress and stop events.
     */
    private String mFile;

    //////////////////////////////////////////////////////////////////////////////////////////////////
    public void handleZoomByTexture(int distance) {
        ((CameraGLSurfaceView) mCameraView).handleZoomByTexture(distance);
    }

    public void setParam(String type, ArrayList<PluAdjusterVisitor> adjusters) {
        ((CameraGLSurfaceView) mCameraView).setParam(type, adjusters);
    }

    public void setParam(int key, int value) {
        ((CameraGLSurfaceView) mCameraView).setParam(key, value);
    }


    public void setTiEnable(boolean isTiEnable) {
        ((CameraGLSurfaceView) mCameraView).setTiEnable(isTiEnable);
    }

    public void setTiBeautyEnable(boolean enable) {
        ((CameraGLSurfaceView) mCameraView).setTiBeautyEnable(enable);
    }

    public void setTiFaceTrimEnable(boolean enable){
        ((CameraGLSurfaceView) mCameraView).setTiFaceTrimEnable(enable);
    }


    /////////////////////////////////////////////////////////////////////////////////////////////////

    public int getMaxZoom() {
        // Returns -1 before init, as do the other int forwarders below.
        return mCameraView != null ? ((CameraGLSurfaceView) mCameraView).getMaxZoom() : -1;
    }

    public void handleZoom(int zoom) {
        if (mCameraView != null)
            ((CameraGLSurfaceView) mCameraView).handleZoom(zoom);
    }

    public int readBufferPixelToBitmap() {
        return mCameraView != null ? ((CameraGLSurfaceView) mCameraView).readBufferPixelToBitmap() : -1;
    }

    /**
     * Forwards to the view when it exists; with no view the frame is dropped.
     */
    public void pushYUVFrame(byte[] yuvData, int dataLen, int width, int height, int rotation, float xOffset, float yOffset, float xScale, float yScale) {
        if (null != mCameraView)
            ((CameraGLSurfaceView) mCameraView).pushYUVFrame(yuvData, dataLen, width, height, rotation, xOffset, yOffset, xScale, yScale);
    }

    public void pushYUVFrame(byte[] y, byte[] u, byte[] v, int rotation, int width, int height, int yStride, int uStride, int vStride) {
        if (null != mCameraView)
            ((CameraGLSurfaceView) mCameraView).pushYUVFrame(y, u, v, rotation, width, height, yStride, uStride, vStride);
    }

    public void stopPushYUVFrame() {
        if (null != mCameraView)
            ((CameraGLSurfaceView) mCameraView).stopPushYUVFrame();
    }

    public void enableMixStream(boolean enable, int mixType) {
        if (null != mCameraView)
            ((CameraGLSurfaceView) mCameraView).enableMixStream(enable, mixType);
    }

    public int privacyMode(boolean state) {
        return mCameraView != null ? ((CameraGLSurfaceView) mCameraView).privacyMode(state) : -1;
    }

    /**
     * Affects the view only; the recording pause flag is separate.
     */
    public int pause(boolean state) {
        return mCameraView != null ? ((CameraGLSurfaceView) mCameraView).pause(state) : -1;
    }

    public void cameraPushEnable(boolean enable) {
        if (null != mCameraView)
            ((CameraGLSurfaceView) mCameraView).cameraPushEnable(enable);
    }
}
