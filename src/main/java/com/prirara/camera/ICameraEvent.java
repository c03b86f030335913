/*
 * Implementers get a single int code per call, with no other payload.
 */
package com.prirara.camera;

/**
 * 摄像头状态变化通知，事件码见 CameraUtils.EVENT_*
 */
interface ICameraEvent {
    void onEvent(int event);
}
