/*
 * Connects a GLSurfaceView's GL thread, an Android camera and a GLDrawer2D. On the first
 * onSurfaceChanged it creates an external texture wrapped in a SurfaceTexture, opens the camera
 * onto it through CameraController, and passes the surface size, preview size and orientation to
 * the drawer. Each onDrawFrame then latches the newest camera image and draws it. When a camera
 * data callback is set, it also passes the texture id, transform matrix and timestamp on, first
 * sharing the current EGL context once per surface change. Raw preview bytes arrive separately in
 * onPreviewFrame for face detection and a render event, while mCameraCreateFlag gates all drawing
 * and initCamera clears it to force a full rebuild.
 */
package com.prirara.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Bundle;

import com.prirara.utils.IEvent;
import com.prirara.utils.LogDebugUtil;
import com.plu.jkcracker.gpuimagefilterforandroid.PluAdjusterVisitor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Passed to CameraController as its second event callback and as its preview callback, so the
 * controller drives onEvent and onPreviewFrame.
 */
class CameraRender implements GLSurfaceView.Renderer,SurfaceTexture.OnFrameAvailableListener,ICameraEvent,Camera.PreviewCallback {
    private static final String TAG = "CameraRender";

    // 预期相机图像大小
    private int mExpectedCameraPreviewWidth;
    /**
     * Requested size, handed to setupCamera together with the surface size; the preview size
     * actually used is read back from the controller afterwards.
     */
    private int mExpectedCameraPreviewHeight;

    // 相机控制类
    private CameraController mCameraController;
    // 相机纹理
    private SurfaceTexture mSurfaceTexture;
    // 普通绘制帮助类
    private GLDrawer2D mDrawer;

    // 相机是否被创建成功
    private boolean mCameraCreateFlag;

    // 录制进行中时的视频宽
    private int mRecordWidth;
    // 录制进行中时的视频高
    private int mRecordHeight;

    // 屏幕大小
    private int mSurfaceWidth;
    /**
     * Recorded only on the first surface change after construction or initCamera; updateViewport
     * reads them.
     */
    private int mSurfaceHeight;

    // 输出texture_id
    private int mOutTextureId = -1;

    // 是否是第一帧
    private boolean mSurfaceChanged = false;
    /**
     * Filled from the SurfaceTexture after each updateTexImage and passed with the texture to the
     * drawer and the camera data callback.
     */
    private final float[] mStMatrix = new float[16];

    //额外的矩阵
    private final float[] mMvpMatrix = new float[16];

    /**
     * Saved by destroy, so initCamera can reopen the same camera after the controller has been set
     * to null.
     */
    int mCameraIndex = 0;

    private Context mContext;
    /**
     * Set by onEvent and consumed by the next onDrawFrame, which re-sends the preview size to the
     * drawer on the GL thread.
     */
    private boolean       mSwitchedCamera     = false;

    // 相机事件回调
    private IEvent mCameraEvent;
    private IEvent mRenderEvent;
    private IFrameAvailable mFrameAvailableCallback;
    private ICameraData mCameraDataCallback;
    private GLSurfaceView mGlSurfaceView;
    private boolean               isCameraSourceEnable; // 是否传递数据（摄像头数据）

    /**
     * 构造函数
     * @param context
     * @param cameraPreviewWidth
     * @param cameraPreviewHeight
     * @param pubMode
     */
    CameraRender(Context context, int cameraPreviewWidth, int cameraPreviewHeight, int pubMode) {
        mContext = context;

        mExpectedCameraPreviewWidth = cameraPreviewWidth;
        mExpectedCameraPreviewHeight = cameraPreviewHeight;

        mCameraController = new CameraController(mContext);
        mCameraController.setCameraEventCallBack2(this);

        mDrawer = new GLDrawer2D(pubMode);
        mDrawer.setContext(mContext);

        isCameraSourceEnable = true;
    }

    /**
     * 外部设置事件监听回调
     * @param cameraEvent
     */
    void setCameraEventCallBack(IEvent cameraEvent) {
        mCameraEvent = cameraEvent;
        // Kept as well as forwarded, so initCamera can register the same listener on the
        // controller it builds.
        mCameraController.setCameraEventCallBack(cameraEvent);
    }

    void setRenderEventCallback(IEvent event){
        mRenderEvent = event;
    }

    void setCameraRendererCallBack(IFrameAvailable frameAvailableCallback) {
        mFrameAvailableCallback = frameAvailableCallback;
    }

    /**
     * Makes the next drawn frame hand the current EGL context to the camera data callback again.
     */
    void setSurfaceChanged(){
        mSurfaceChanged = true;
    }

    void setCameraDataCallback(ICameraData cameraDataCallback){
        mCameraDataCallback = cameraDataCallback;
    }

    void setSurfaceView(GLSurfaceView surfaceView){
        mGlSurfaceView = surfaceView;
    }

    void setEncoderSize(int width,int height){
        mDrawer.setOutputSize(width, height);
    }

    void setVertex4Surface(int orientation, boolean needTransform) {
        mDrawer.setVertex4Surface(orientation,needTransform);
    }

    void createSurfaceFilter(int sessionId){
        mDrawer.createSurfaceFilter(sessionId);
    }
    void deleteSurfaceFilter(){
        mDrawer.deleteSurfaceFilter();
    }
    void draw2Surface() {
        mDrawer.draw2Surface(0, null);
    }

    void draw2Surface(Bitmap logobitmap) {
        mDrawer.draw2Surface(logobitmap);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config){
        // Camera frames reach GL through a SurfaceTexture, which needs external OES textures, so a
        // device without the extension fails here at creation time.
        String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
        if (!extensions.contains("OES_EGL_image_external") ){
            throw new RuntimeException("This system does not support OES_EGL_image_external.");
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height){
        LogDebugUtil.error(TAG, "onSurfaceChanged width->" + width + "  height->" + height + "      mCameraCreateFlag:" + mCameraCreateFlag);
        // The first change after construction or initCamera builds the camera and texture; later
        // changes, for example a rotation, only reset the viewport and the drawer's sizes.
        if(!mCameraCreateFlag){
            mSurfaceWidth = width;
            mSurfaceHeight = height;
            GLES20.glViewport(0, 0, width, height);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            // The preview callback is set before initCamera and setupCamera, so preview frames
            // reach onPreviewFrame from the first one.
            mCameraController.setPreviewCallback(this);
            mDrawer.setDrawerCallback(mRenderEvent);
            int outTexId = mDrawer.initTexture4Camera();
            // Only a setup that follows initCamera finds an old SurfaceTexture; it is released and
            // its texture deleted while mOutTextureId still holds the old id.
            if (mSurfaceTexture != null) {
                mSurfaceTexture.release();
                mDrawer.deleteTex(mOutTextureId);
            }
            mSurfaceTexture = new SurfaceTexture(outTexId);
            mSurfaceTexture.setOnFrameAvailableListener(this);

            // Dereferenced without a null check, so setCameraRendererCallBack must be called
            // before the first surface change.
            mFrameAvailableCallback.setOnFrameAvailableListener(mSurfaceTexture);
            // Assigned only after the old texture was deleted above, which needed the previous id.
            mOutTextureId = outTexId;
            // The drawer's thread takes overlay and filter requests, which listeners send as soon as
            // the camera below reports it is open.
            mDrawer.init(0);
            mCameraController.initCamera(mSurfaceTexture);
            // A false result leaves the flag clear, so onDrawFrame keeps returning early and the
            // next surface change retries the whole setup.
            mCameraCreateFlag = mCameraController.setupCamera(width, height, mExpectedCameraPreviewWidth, mExpectedCameraPreviewHeight);
            LogDebugUtil.error(TAG, "设置mCameraCreateFlag为:" + mCameraCreateFlag);

            // Input size is the surface, source size is the preview size the controller actually
            // chose, which may differ from the expected one.
            mDrawer.setInputSize(width, height);
            mDrawer.setCameraID(mCameraController.getCameraIndex());
            mDrawer.setOrientation(mCameraController.getCameraOrientation());
            mDrawer.setSourceSize(mCameraController.getPreviewWidth(),mCameraController.getPreviewHeight());
            // The new GL surface means the consumer must receive the current context before it can
            // use the texture.
            mSurfaceChanged = true;
        } else{
            // Sizes are refreshed but the camera and texture are kept, so the stream continues
            // across rotations.
            if(mDrawer != null && mCameraController != null) {
                GLES20.glViewport(0, 0, width, height);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                mDrawer.setInputSize(width, height);
                mDrawer.setSourceSize(mCameraController.getPreviewWidth(), mCameraController.getPreviewHeight());
            }
        }
    }

    @Override
    public void onDrawFrame(GL10 gl){
        LogDebugUtil.error(TAG,"onDrawFrame11" + "     mCameraCreateFlag:" + mCameraCreateFlag + "     mSwitchedCamera:" + mSwitchedCamera + "        mSurfaceTexture:" + (mSurfaceTexture == null));

        // Exceptions are printed and the frame is skipped, so nothing propagates into
        // GLSurfaceView's render thread.
        try {
            if(!mCameraCreateFlag) {
                return;
            }

            // After a camera switch the preview size can change; it is updated here so the drawer
            // only sees it on its own GL thread.
            if(mSwitchedCamera){
                mSwitchedCamera = false;
                mDrawer.setSourceSize(mCameraController.getPreviewWidth(),mCameraController.getPreviewHeight());
            }

            if(mSurfaceTexture != null) {
                // Latches the newest camera image into mOutTextureId on this GL thread; the matrix
                // is read afterwards because it belongs to the latched image.
                mSurfaceTexture.updateTexImage();
                mSurfaceTexture.getTransformMatrix(mStMatrix);
            }

            LogDebugUtil.error(TAG,"onDrawFrame22");
            mDrawer.draw(mOutTextureId, mStMatrix);

            if(mCameraDataCallback != null) {
                // Runs once per surface change. While pushing is disabled the flag stays set, so
                // sharing happens as soon as pushing is re-enabled.
                if (mSurfaceChanged && isCameraSourceEnable) {
                    mSurfaceChanged = false;
                    // Only API 19 and above share the context; on older versions the flag is
                    // cleared without any call.
                    if(Build.VERSION.SDK_INT > 18) {
                        EGLContext eglContext = EGL14.eglGetCurrentContext();
                        // 返回非0时下一帧重新尝试更新共享上下文
                        mSurfaceChanged = mCameraDataCallback.updateSharedContext(eglContext) != 0;
                    }
                }

                // Called on every drawn frame while pushing is enabled, using the timestamp of the
                // image latched above.
                if(mSurfaceTexture != null && isCameraSourceEnable) {
                    mCameraDataCallback.handleCameraData(mOutTextureId, mStMatrix, mSurfaceTexture.getTimestamp());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * When false, frames are still drawn on screen but neither the context nor any frame reaches
     * the camera data callback.
     */
    public void cameraPushEnable(boolean enable){
        isCameraSourceEnable = enable;
    }
    /**
     * Nothing happens here; onDrawFrame pulls the newest image itself with updateTexImage.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture){
    }

    /**
     * 打开（切换）相机方法
     */
    void initCamera() {
        // Re-registers both event callbacks on the new controller, which opens the camera the
        // previous one had (the default index, or the one switched to). Clearing the flag makes
        // the next onSurfaceChanged set up the camera and texture again.
        int cameraIndex = mCameraController != null ? mCameraController.getCameraIndex() : mCameraIndex;
        // The previous controller's camera is released first, so the new one can open it.
        if (mCameraController != null) {
            mCameraController.release();
        }
        mCameraController = new CameraController(mContext);
        mCameraController.setCameraIndex(cameraIndex);
        mCameraController.setCameraEventCallBack(mCameraEvent);
        mCameraController.setCameraEventCallBack2(this);
        mCameraCreateFlag = false;
    }

    @Override
    public void onEvent(int event) {
        // Every event code is handled alike: orientation and camera id go to the drawer now, while
        // the preview size waits for the next frame through mSwitchedCamera.
        if(mCameraController != null && mDrawer != null) {
            mDrawer.setOrientation(mCameraController.getCameraOrientation());
            mDrawer.setCameraID(mCameraController.getCameraIndex());
            mSwitchedCamera = true;
        }
    }

    private void updateViewport() {
        /**
         * view的宽高
         */
        int viewWidth = mSurfaceWidth;
        int viewHeight = mSurfaceHeight;
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        /**
         * 相机的宽高
         */
        double cameraWidth = mSurfaceWidth;
        double cameraHeight = mSurfaceHeight;
        double scaleCamera = cameraWidth / cameraHeight;
        // Zero sizes return before the matrix is reset, leaving the full-surface viewport set
        // above.
        if (cameraWidth == 0 || cameraHeight == 0) {
            return;
        }
        Matrix.setIdentityM(mMvpMatrix, 0);
        /**
         * view的宽高比
         */
        double scaleView = (double) viewWidth / viewHeight;

        // A view wider than the source ratio keeps its height and gets a narrower viewport centred
        // horizontally; otherwise the width is kept and the height is reduced and centred
        // vertically.
        if (scaleView > scaleCamera) {
            int adjustWidth = (int) (viewHeight * scaleCamera);
            int gap = (viewWidth - adjustWidth) / 2;
            GLES20.glViewport(gap, 0, adjustWidth, viewHeight);
        } else {
            int adjustHeight = (int) (viewWidth / scaleCamera);
            int gap = (viewHeight - adjustHeight) / 2;
            GLES20.glViewport(0, gap, viewWidth, adjustHeight);
        }
        mDrawer.setMatrix(mMvpMatrix, 0);
    }

    void destroySurfaceFilter(){
        if(mCameraDataCallback != null){
            // Lets the camera data consumer drop the EGL context it received through
            // updateSharedContext.
            mCameraDataCallback.destroySharedContext();
        }
    }

    /**
     * 切换相机(变与不变)
     */
    void switchCamera() {
        if (mCameraController != null) {
            mCameraController.switchCamera();
        }
    }

    /**
     * 停止相机预览
     */
    void stopCamera() {
        if (mCameraController != null) {
            mCameraController.stopCamera();
        }
    }

    /**
     * 继续相机预览
     */
    void resumeCamera() {
        if (mCameraController != null) {
            mCameraController.resumeCamera();
        }
    }

    /**
     * 设置打开相机的默认值
     */
    void setDefaultCameraIndex(int defaultCameraIndex) {
        if (mCameraController != null) {
            mCameraController.setCameraIndex(defaultCameraIndex);
        }
    }

    /**
     * 控制闪光灯的开关
     * @param flashState
     */
    void flashlightControl(boolean flashState) {
        if (mCameraController != null) {
            mCameraController.flashlightControl(flashState);
        }
    }

    /**
     * 触摸聚焦
     * @param x
     * @param y
     * @param width
     * @param height
     */
    void touchToFocus(int x, int y, int width, int height) {
        if (mCameraController != null) {
            mCameraController.touchToFocus(x, y, width, height);
        }
    }

    /**
     * 释放相机所有资源
     */
    void destroy() {
        // Needs a live controller; the index is saved before release so a later initCamera reopens
        // the same camera.
        mCameraIndex = mCameraController.getCameraIndex();
        mCameraController.release();
        mCameraController = null;
        mDrawer.release("videoclip");
    }

    void onDestroyed(){
        if(mSurfaceTexture != null) {
            mSurfaceTexture.release();
        }
        // With the texture gone, onDrawFrame skips updateTexImage and handleCameraData, and the
        // next setup has nothing old to release.
        mSurfaceTexture = null;
    }

    void onPause() {
    }

    void onResume() {
    }

    /**
     * 不能立即销毁纹理，需要将纹理放入队列当中，再将其删除
     * @param glSurfaceView
     */
    void deleteGLResource(GLSurfaceView glSurfaceView){
        // queueEvent runs the deletion on the GL thread, whose context owns the drawer's textures
        // and filters.
        glSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                mDrawer.releaseGPUImageFilters();
                mDrawer.deleteTex();
            }
        });
    }

    /**
     * 用于在屏幕上显示人脸特效
     * @param data
     * @param camera
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        try {
            // Face detection and the render event run only while both the drawer and the
            // controller exist, so nothing runs after destroy.
            if (mDrawer != null && mCameraController != null && data != null) {
                mDrawer.detectFace(data);
                /**
                 * 将预览数据通过渲染事件回调传出
                 */
                if(mRenderEvent != null) {
                    // The preview buffer goes out under the key "rgba", together with the
                    // controller's current preview size and orientation, so listeners can
                    // interpret it.
                    Bundle bundle = new Bundle();
                    bundle.putInt("event", 310);
                    bundle.putByteArray("rgba", data);
                    bundle.putInt("imgW", mCameraController.getPreviewWidth());
                    bundle.putInt("imgH", mCameraController.getPreviewHeight());
                    bundle.putInt("rotation", mCameraController.getCameraOrientation());
                    mRenderEvent.onEvent(bundle);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 保存图片的Bitmap到sd卡
     * @throws IOException
     */
    private void saveBitmap(Bitmap bitmap,String strFilePath,String name) throws IOException{
        // The path and name are joined without a separator, so strFilePath must end with one; an
        // existing file is deleted before writing.
        File    file        = new File(strFilePath + name);
        if(file.exists()) {
            file.delete();
        }

        FileOutputStream    fileOutputStream            =   null;
        try {
            fileOutputStream = new FileOutputStream(file);
            // PNG is lossless, so the quality value has no effect on the output.
            if(bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)){
                fileOutputStream.flush();
                fileOutputStream.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 添加水印特效
     * @param lutImageFilterName
     * @param x
     * @param y
     */
    void addImageFilter(String lutImageFilterName, int x, int y, boolean inScreen) {
        mDrawer.addImageFilter(lutImageFilterName, x, y, inScreen);
    }

    /**
     * 移除水印特效
     * @param lutImageFilterName
     */
    void removeImageFilter(String lutImageFilterName) {
        mDrawer.removeImageFilter(lutImageFilterName);
    }

    /**
     * 更新水印资源
     * @param lutImageFilterName
     * @param bitmap
     */
    void updateImageFilter(String lutImageFilterName, Bitmap bitmap) {
        mDrawer.updateImageFilter(lutImageFilterName, bitmap);
    }

    void updateImageFilter(String lutImageFilterName, String filePath) {
        mDrawer.updateImageFilter(lutImageFilterName, filePath);
    }

    void updateMirrorFilter(boolean bMirror) {
        mDrawer.updateMirrorFilter(bMirror);
    }

    void updateMirror(boolean bMirror,int orientation){
        mDrawer.updateMirror(bMirror,orientation);
    }

    /**
     * 更新水印资源
     * @param lutImageFilterName
     */
    void updateImageFilter(String lutImageFilterName, String filterName, String resourcePath) {
        mDrawer.updateImageFilter(lutImageFilterName, filterName, resourcePath);
    }

    /**
     * Zooms by scaling the texture in the drawer, whereas handleZoom below asks the camera itself
     * to zoom.
     */
    public void handleZoomByTexture(int progress) {
        mDrawer.handleZoom(progress);
    }

    public void setParam(String lutImageFilterName, ArrayList<PluAdjusterVisitor> beautySettings ){
        mDrawer.setParam(lutImageFilterName, beautySettings);
    }

    public void setParam(int key, int value) {
        mDrawer.setParam(key, value);
    }

    public void setTiEnable(boolean bTiEnable) {
        if(mDrawer != null) {
            mDrawer.setTiEnable(bTiEnable);
        }
    }

    public void setTiBeautyEnable(boolean bBeautyEnable) {
        if(mDrawer != null) {
            mDrawer.setTiBeautyEnable(bBeautyEnable);
        }
    }

    public void setTiFaceTrimEnable(boolean bFaceTrimEnable) {
        if (mDrawer != null) {
            mDrawer.setTiFaceTrimEnable(bFaceTrimEnable);
        }
    }

    public int getMaxZoom() {
        if (mCameraController != null) {
            return mCameraController.getMaxZoom();
        }
        // Returned after destroy has set the controller to null.
        return -1;
    }

    public void handleZoom(int progress) {
        if(mCameraController != null) {
            mCameraController.handleZoom(progress);
        }
    }

    public int readBufferPixelToBitmap() {
        return mDrawer.readBufferPixelToBitmap();
    }

    public int privacyMode(boolean bPrivacy){
        return mDrawer.privacyMode(bPrivacy);
    }

    public int pause(boolean bPause){
        return mDrawer.pause(bPause);
    }

    /**
     * 推数据到混屏
     *
     * @param yuvData
     * @param dataLen
     * @param width
     * @param height
     * @param rotation
     * @param xOffset
     * @param yOffset
     * @param xScale
     * @param yScale
     */
    public void pushYUVFrame(byte[] yuvData, int dataLen, int width, int height, int rotation, float xOffset, float yOffset, float xScale, float yScale) {
        if (mDrawer != null) {
            // Packed frame, placed into the mixed picture by the given offsets and scales.
            mDrawer.pushYUVFrame(yuvData, dataLen, width, height, rotation, xOffset, yOffset, xScale, yScale);
        }
    }
    /**
     * Planar variant with separate Y, U and V buffers and a stride for each plane.
     */
    public void pushYUVFrame(byte[] y, byte[] u, byte[] v, int rotation, int width, int height, int yStride, int uStride, int vStride) {
        if (mDrawer != null) {
            mDrawer.pushYUVFrame(y, u, v, rotation, width, height, yStride, uStride, vStride);
        }
    }

    public void stopPushYUVFrame() {
        if (mDrawer != null) {
            mDrawer.stopPushYUVFrame();
        }
    }

    public void enableMixStream(boolean enable, int mixType) {
        if (mDrawer != null) {
            mDrawer.enableMixStream(enable, mixType);
        }
    }
}
