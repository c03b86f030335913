/*
 * Preview view contract: it sets the data receiver and sets up the surface with event callbacks,
 * forwards lifecycle calls, and takes int-coded control requests.
 */
package com.prirara.camera;

import android.os.Bundle;

import com.prirara.utils.IEvent;

/**
 * 摄像头预览视图
 */
public interface ICameraView {
    void setCameraDataCallback(ICameraData callback);

    void setupSurfaceView(int index, IEvent cameraEvent, IEvent renderEvent);

    /** 按事件码执行操作，参数放在 bundle 里 */
    void control(int event, Bundle bundle);

    void onResume();

    void onPause();

    void onDestroy();
}
