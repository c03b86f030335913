/*
 * Receiver of preview output: it is handed the preview's EGL context to share, then gets frames
 * either as a texture with its transform matrix and timestamp, or as a bitmap.
 */
package com.prirara.camera;

import android.graphics.Bitmap;
import android.opengl.EGLContext;

/**
 * 摄像头数据的接收方（编码端）
 */
public interface ICameraData {
    /** 预览的 EGL 环境已销毁，下一个环境到来时需重新建立共享 */
    void requestSetEglContext();

    void destroySharedContext();

    /** @return 0 表示已接受，非0时下一帧重试 */
    int updateSharedContext(EGLContext context);

    /** 预览纹理帧，timestamp 为纳秒 */
    void handleCameraData(int textureId, float[] transformMatrix, long timestamp);

    void handleCameraData(Bitmap bitmap);
}
