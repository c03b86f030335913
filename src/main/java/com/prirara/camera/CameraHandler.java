/*
 * Runs every camera operation on one looper thread. Callers post message codes, and handleMessage
 * stores the surface texture, preview callback and flash choice, or opens, switches, reopens or
 * releases the device. openCamera always releases first and then rebuilds the parameters from the
 * last sizes, flash state and callback, so a switch or resume reuses what earlier messages set.
 * Results go out through a Bundle listener and through a second listener that gets only init and
 * switch notices. A Condition lets another thread block until an open or release finishes.
 */
package com.prirara.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.prirara.utils.Condition;
import com.prirara.utils.IEvent;

import java.util.Collections;
import java.util.List;

/**
 * Owns the android.hardware.Camera and does all camera work on the controller's thread, one
 * message at a time: 1000 texture, 1001 open and preview, 1004 stop preview, 1005 switch, 1006
 * release, 1007 flash, 1008 tap focus, 1010 preview callback, 1012 stop, 1013 resume. 1001 and
 * 1006 signal waitForNotify when done.
 * Events to the IEvent listener ("event" key): 0 opened ("pw", "ph", "degree", "canSwitch"),
 * 7 open result ("arg1" 0), 8 ready, 2 open failed, 5 switched or resumed ("arg1" 0, or -1 when
 * there is no other camera; "arg2" camera index), 6 focus ("arg1" x, "arg2" y), 10 stopped.
 * The getters may be read from any thread.
 */
class CameraHandler extends Handler {
    private static final String TAG = "CameraHandler";

    /**
     * Used only to build the throwaway View for the tap-area math.
     */
    private final Context mContext;
    /**
     * Non-null only while a device is held; every path that touches the camera checks it first.
     */
    private Camera mCamera;
    /**
     * Set by 1000 and passed unchanged to setPreviewTexture on every open, so 1000 has to arrive
     * before 1001 for the preview to reach the texture.
     */
    private SurfaceTexture mSurfaceTexture;
    /**
     * Kept so it is attached again after every reopen; 1010 with a null obj detaches it.
     */
    private Camera.PreviewCallback mPreviewCallback;
    private IEvent mCameraEvent;
    private ICameraEvent mCameraEvent2;
    private final Condition mCondition = new Condition();

    /**
     * Read by openCamera, so a change through setCameraIndex takes effect at the next open.
     */
    private volatile int mCameraIndex = 0;
    private volatile int mCameraOrientation;
    private volatile int mPreviewWidth;
    private volatile int mPreviewHeight;
    /**
     * 0 means no zoom; handleZoom clamps requests into 0..mMaxZoom.
     */
    private volatile int mMaxZoom;
    private volatile boolean mIsCameraOpened;
    /**
     * Kept across reopens, so the torch comes back on after a switch or resume.
     */
    private boolean mFlashOn;

    // 1001 carries the surface size in arg1/arg2 and the expected preview size in its bundle.
    private int mSurfaceWidth;
    private int mSurfaceHeight;
    private int mExpectedWidth;
    private int mExpectedHeight;

    CameraHandler(Looper looper, Context context) {
        super(looper);
        mContext = context;
    }

    void setCameraEventCallBack(IEvent event) {
        mCameraEvent = event;
    }

    void setCameraEventCallBack2(ICameraEvent event) {
        mCameraEvent2 = event;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1000:
                mSurfaceTexture = (SurfaceTexture) msg.obj;
                break;
            case 1001: {
                Bundle data = msg.getData();
                // Cached because 1005 and 1013 reopen the camera with these sizes and carry none
                // of their own.
                mSurfaceWidth = msg.arg1;
                mSurfaceHeight = msg.arg2;
                mExpectedWidth = data.getInt("expectedWidth");
                mExpectedHeight = data.getInt("expectedHeight");
                // On success the Bundle listener gets event 0, then 7, then 8, and the second
                // listener gets EVENT_INIT; on failure the only event is 2.
                if (openCamera()) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("event", 0);
                    bundle.putInt("pw", mPreviewWidth);
                    bundle.putInt("ph", mPreviewHeight);
                    bundle.putInt("degree", mCameraOrientation);
                    bundle.putBoolean("canSwitch", Camera.getNumberOfCameras() > 1);
                    notifyEvent(bundle);
                    notifyEvent(7, 0, mCameraIndex);
                    notifyEvent(8, 0, mCameraIndex);
                    if (mCameraEvent2 != null) {
                        mCameraEvent2.onEvent(CameraUtils.EVENT_INIT);
                    }
                } else {
                    notifyEvent(2, -1, mCameraIndex);
                }
                // Signalled after both success and failure, so a caller in waitForNotify is
                // released whether or not the open worked.
                mCondition.notifyX();
                break;
            }
            case 1004:
                if (mCamera != null) {
                    // Only stops the preview; the device stays held and mIsCameraOpened is
                    // unchanged.
                    mCamera.stopPreview();
                }
                break;
            case 1005:
                switchCamera();
                break;
            case 1006:
                releaseCamera();
                mCondition.notifyX();
                break;
            case 1007:
                // The flag is stored even with no camera, so the next open applies it.
                mFlashOn = msg.arg1 == CameraUtils.TURN_ON;
                if (mCamera != null) {
                    try {
                        Camera.Parameters params = mCamera.getParameters();
                        // When the mode is not supported, setParameters is skipped and the current
                        // flash mode stays.
                        if (applyFlash(params)) {
                            mCamera.setParameters(params);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "flash failed", e);
                    }
                }
                break;
            case 1008:
                focus(msg.getData());
                break;
            case 1010:
                // Stored even with no camera; openCamera attaches it at the next open.
                mPreviewCallback = (Camera.PreviewCallback) msg.obj;
                if (mCamera != null) {
                    mCamera.setPreviewCallback(mPreviewCallback);
                }
                break;
            case 1012:
                // Unlike 1006, this reports event 10 and does not signal the Condition.
                releaseCamera();
                notifyEvent(10, 0, mCameraIndex);
                break;
            case 1013:
                // Also ends the busy period that a stop request starts in the publisher.
                if (mCamera == null && !openCamera()) {
                    notifyEvent(2, -1, mCameraIndex);
                    break;
                }
                if (mCameraEvent2 != null) {
                    mCameraEvent2.onEvent(CameraUtils.EVENT_SWITCH);
                }
                notifyEvent(5, 0, mCameraIndex);
                break;
        }
    }

    private void switchCamera() {
        int count = Camera.getNumberOfCameras();
        // With fewer than two cameras nothing is reopened, and event 5 carries arg1 -1.
        if (count < 2) {
            notifyEvent(5, -1, mCameraIndex);
            return;
        }
        // Cycles the index, for example 1 of 2 wraps to 0; the new index stays even if the open
        // then fails.
        mCameraIndex = (mCameraIndex + 1) % count;
        if (!openCamera()) {
            notifyEvent(2, -1, mCameraIndex);
            return;
        }
        if (mCameraEvent2 != null) {
            mCameraEvent2.onEvent(CameraUtils.EVENT_SWITCH);
        }
        notifyEvent(5, 0, mCameraIndex);
    }

    /**
     * Opens the camera at mCameraIndex with the preview size CameraUtils picks and starts the
     * preview into the texture. Any failure leaves the camera released.
     */
    private boolean openCamera() {
        // Releasing first closes any held device, so a switch or reopen never holds two cameras at
        // once.
        releaseCamera();
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(mCameraIndex, info);
            mCamera = Camera.open(mCameraIndex);
            Camera.Parameters params = mCamera.getParameters();
            Camera.Size size = CameraUtils.getOptimalPreviewSize(params, mExpectedWidth, mExpectedHeight,
                    mSurfaceWidth, mSurfaceHeight);
            params.setPreviewSize(size.width, size.height);
            List<String> focusModes = params.getSupportedFocusModes();
            // Continuous video focus is set only when the device offers it; otherwise the device
            // default stays.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            if (mFlashOn) {
                // Only the torch-on state is applied at open, and an unsupported torch is skipped.
                applyFlash(params);
            }
            mCamera.setParameters(params);
            // Reads the parameters again, so the stored preview size is the one the device
            // accepted, not only the one requested.
            params = mCamera.getParameters();
            mPreviewWidth = params.getPreviewSize().width;
            mPreviewHeight = params.getPreviewSize().height;
            mMaxZoom = params.isZoomSupported() ? params.getMaxZoom() : 0;
            mCameraOrientation = info.orientation;
            // Texture and callback are attached before startPreview, so the first frames already
            // reach them.
            mCamera.setPreviewTexture(mSurfaceTexture);
            mCamera.setPreviewCallback(mPreviewCallback);
            mCamera.startPreview();
            mIsCameraOpened = true;
            return true;
        } catch (Exception e) {
            Log.e(TAG, "open camera " + mCameraIndex + " failed", e);
            releaseCamera();
            return false;
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            try {
                // The callback is detached before stopping, so no frame is delivered while the
                // camera is being released.
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
            } catch (Exception e) {
                Log.e(TAG, "stop preview failed", e);
            }
            // Runs even if stopping the preview threw, so the device is still freed.
            mCamera.release();
            mCamera = null;
        }
        // Cleared even when no camera is held, so the flag is false after any failed open.
        mIsCameraOpened = false;
    }

    /**
     * Torch on or off as mFlashOn says. Returns false when the camera has no such flash mode.
     */
    private boolean applyFlash(Camera.Parameters params) {
        // Turning the flash off is checked the same way, so a camera that reports no flash modes
        // returns false for both states.
        String mode = mFlashOn ? Camera.Parameters.FLASH_MODE_TORCH : CameraUtils.FLASH_MODE_OFF;
        List<String> modes = params.getSupportedFlashModes();
        if (modes == null || !modes.contains(mode)) {
            return false;
        }
        params.setFlashMode(mode);
        return true;
    }

    private void focus(Bundle data) {
        if (mCamera == null) {
            return;
        }
        // The tap point arrives under xpos and ypos, the view's size under w and h.
        int x = data.getInt("xpos");
        int y = data.getInt("ypos");
        try {
            // calculateTapArea reads only the view's size.
            View view = new View(mContext);
            view.layout(0, 0, data.getInt("w"), data.getInt("h"));
            Camera.Parameters params = mCamera.getParameters();
            if (params.getMaxNumFocusAreas() > 0) {
                // Areas are set only when the device supports at least one; metering passes 1.5f
                // where focus passes 1f.
                params.setFocusAreas(Collections.singletonList(
                        new Camera.Area(CameraUtils.calculateTapArea(view, y, x, 1f), 1000)));
            }
            if (params.getMaxNumMeteringAreas() > 0) {
                params.setMeteringAreas(Collections.singletonList(
                        new Camera.Area(CameraUtils.calculateTapArea(view, y, x, 1.5f), 1000)));
            }
            List<String> focusModes = params.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            // Any running autofocus is cancelled before the new areas apply, then a single
            // autofocus pass starts with no completion callback.
            mCamera.cancelAutoFocus();
            mCamera.setParameters(params);
            mCamera.autoFocus(null);
        } catch (Exception e) {
            Log.e(TAG, "focus failed", e);
            return;
        }
        // Event 6 is sent only after a successful focus request; with no camera, or on failure,
        // nothing is reported.
        notifyEvent(6, x, y);
    }

    private void notifyEvent(int event, int arg1, int arg2) {
        Bundle bundle = new Bundle();
        bundle.putInt("event", event);
        bundle.putInt("arg1", arg1);
        bundle.putInt("arg2", arg2);
        notifyEvent(bundle);
    }

    private void notifyEvent(Bundle bundle) {
        // With no listener set, the event is dropped.
        if (mCameraEvent != null) {
            mCameraEvent.onEvent(bundle);
        }
    }

    /** Blocks until 1001 or 1006 has been handled; a signal given earlier is not lost. */
    void waitForNotify() {
        mCondition.waitX();
    }

    /** Releases the camera on the caller's thread, for loopers that cannot quit safely. */
    void release() {
        // Unlike 1006, this does not signal the Condition, and it leaves the cached sizes and
        // flash state for a later open.
        releaseCamera();
    }

    boolean isCameraOpened() {
        return mIsCameraOpened;
    }

    int getCameraIndex() {
        return mCameraIndex;
    }

    void setCameraIndex(int index) {
        // Only read at the next open; a camera that is already open keeps running.
        mCameraIndex = index;
    }

    int getCameraOrientation() {
        return mCameraOrientation;
    }

    int getPreviewWidth() {
        return mPreviewWidth;
    }

    int getPreviewHeight() {
        return mPreviewHeight;
    }

    /** 0 when the camera has no zoom. */
    int getMaxZoom() {
        return mMaxZoom;
    }

    void handleZoom(final int value) {
        // Posted so the change runs between other handler messages; the camera check happens when
        // the runnable executes, and the camera may be gone by then.
        post(new Runnable() {
            @Override
            public void run() {
                if (mCamera == null || mMaxZoom <= 0) {
                    return;
                }
                try {
                    Camera.Parameters params = mCamera.getParameters();
                    // Clamps the request, so value 50 with mMaxZoom 30 becomes 30 and -5 becomes
                    // 0.
                    params.setZoom(Math.max(0, Math.min(value, mMaxZoom)));
                    mCamera.setParameters(params);
                } catch (Exception e) {
                    Log.e(TAG, "zoom failed", e);
                }
            }
        });
    }
}
