/*
 * Runs camera work on a dedicated HandlerThread by turning each call into a Message with a numeric
 * code and posting it to a CameraHandler bound to that thread's looper. Most calls return as soon
 * as the message is queued. setupCamera and releaseCamera block the caller in waitForNotify until
 * the handler signals. Getters and zoom calls go to the handler directly on the caller's thread,
 * bypassing the queue.
 */
package com.prirara.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Message;
import android.view.SurfaceHolder;

import com.prirara.utils.IEvent;
import com.prirara.utils.LogDebugUtil;

/**
 * 摄像机操控器
 */
class CameraController {
    /**
     * Created on mHandlerThread's looper, so every posted message runs there in the order it was
     * sent.
     */
    private CameraHandler mCameraHandler;
    private HandlerThread mHandlerThread = new HandlerThread("CameraHandler");


    CameraController(Context context) {
        // The thread must be started before getLooper is called, because HandlerThread returns no
        // looper for a thread that has not started.
        mHandlerThread.start();
        mCameraHandler = new CameraHandler(mHandlerThread.getLooper(), context);
    }

    void release() {
        // The stop-preview message is queued ahead of the release message, and releaseCamera waits
        // for the handler's signal, so the camera is released before the thread is told to quit.
        stopCameraPreview();
        releaseCamera();
        // quitSafely only exists from API 18, i.e. SDK_INT > 17. Older devices call the handler's
        // own release first and then quit, which drops any messages still pending.
        if (Build.VERSION.SDK_INT > 17) {
            mHandlerThread.quitSafely();
        } else {
            mCameraHandler.release();
            mHandlerThread.quit();
        }
    }

    void setCameraEventCallBack(IEvent event) {
        mCameraHandler.setCameraEventCallBack(event);
    }

    void setCameraEventCallBack2(ICameraEvent event) {
        mCameraHandler.setCameraEventCallBack2(event);
    }

    void initCameraUnderAPI19(int index, int orientation, SurfaceHolder holder) {
        // Code 1011 carries the camera index in arg1, the orientation in arg2 and the
        // SurfaceHolder in obj. Nothing waits for it to run.
        Message message = Message.obtain();
        message.what = 1011;
        message.arg1 = index;
        message.arg2 = orientation;
        message.obj = holder;
        mCameraHandler.sendMessage(message);
    }

    void releaseCameraUnderAPI19() {
        // Queues the same two codes as stopCameraPreview and releaseCamera, in that order, but
        // returns without waiting for the handler's signal.
        mCameraHandler.sendEmptyMessage(1004);
        mCameraHandler.sendEmptyMessage(1006);
    }

    void initCamera(SurfaceTexture surfaceTexture) {
        mCameraHandler.sendMessage(mCameraHandler.obtainMessage(1000, surfaceTexture));
    }

    /**
     * The expected preview size travels in a Bundle under "expectedWidth" and "expectedHeight".
     * The caller blocks until the handler signals, then reports whether the camera actually
     * opened.
     */
    boolean setupCamera(int cameraIndex, int cameraOrientation, int w, int h) {
        Message message = Message.obtain();
        message.what = 1001;
        message.arg1 = cameraIndex;
        message.arg2 = cameraOrientation;
        Bundle bundle = new Bundle();
        bundle.putInt("expectedWidth", w);
        bundle.putInt("expectedHeight", h);
        message.setData(bundle);
        mCameraHandler.sendMessage(message);
        LogDebugUtil.error("JN", "等待摄像头通知");
        mCameraHandler.waitForNotify();
        LogDebugUtil.error("JN", "已经等到摄像头通知");

        return mCameraHandler.isCameraOpened();
    }

     void stopCameraPreview() {
        mCameraHandler.sendEmptyMessage(1004);
    }

     void releaseCamera() {
        mCameraHandler.sendEmptyMessage(1006);
        mCameraHandler.waitForNotify();
    }

     void switchCamera() {
        mCameraHandler.sendEmptyMessage(1005);
    }

     void stopCamera() {
        mCameraHandler.sendEmptyMessage(1012);
    }

     void resumeCamera() {
        mCameraHandler.sendEmptyMessage(1013);
    }

    void setPreviewCallback(Camera.PreviewCallback cb) {
        Message message = Message.obtain();
        message.what = 1010;
        message.obj = cb;
        mCameraHandler.sendMessage(message);
    }

     void flashlightControl(boolean flashState) {
        Message message = Message.obtain();
        message.what = 1007;
        // Maps the boolean onto CameraUtils.TURN_ON or TURN_OFF in arg1.
        message.arg1 = flashState ? CameraUtils.TURN_ON : CameraUtils.TURN_OFF;
        mCameraHandler.sendMessage(message);
    }

     /**
      * Sends the tap point together with the view size, so the handler receives both the point and
      * the bounds it lies in.
      */
     void touchToFocus(int xpos, int ypos, int w, int h) {
        Message message = Message.obtain();
        message.what = 1008;
        Bundle bundle = new Bundle();
        bundle.putInt("xpos", xpos);
        bundle.putInt("ypos", ypos);
        bundle.putInt("w", w);
        bundle.putInt("h", h);
        message.setData(bundle);
        mCameraHandler.sendMessage(message);
    }

     /**
      * Read straight from the handler on the calling thread, so the value may not yet reflect
      * messages that are still queued.
      */
     int getCameraIndex() {
        return mCameraHandler.getCameraIndex();
    }

     void setCameraIndex(int index) {
        mCameraHandler.setCameraIndex(index);
    }

     int getCameraOrientation() {
        return mCameraHandler.getCameraOrientation();
    }

     int getPreviewWidth() {
        return mCameraHandler.getPreviewWidth();
    }

     int getPreviewHeight() {
        return mCameraHandler.getPreviewHeight();
    }

    public int getMaxZoom() {
        // Returns -1 when there is no handler.
        if (mCameraHandler != null) {
            return mCameraHandler.getMaxZoom();
        }
        return -1;
    }

    public void handleZoom(int value) {
        if (mCameraHandler != null) {
            mCameraHandler.handleZoom(value);
        }
    }
}
