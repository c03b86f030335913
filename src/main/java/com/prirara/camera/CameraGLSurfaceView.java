/*
 * Displays the camera through an OpenGL ES 2 GLSurfaceView whose drawing is done by a CameraRender
 * built in setupSurfaceView. The view uses when-dirty rendering, and a background RenderThread
 * calls requestRender every 50 ms unless rendering is paused. surfaceCreated and surfaceDestroyed
 * start the camera and tear the renderer down, toggling the pause flag that thread reads.
 * control() turns integer event codes plus Bundle arguments into renderer calls. The public
 * methods forward to the renderer and do nothing when setupSurfaceView has not yet created it.
 */
package com.prirara.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.prirara.utils.IEvent;
import com.plu.jkcracker.gpuimagefilterforandroid.PluAdjusterVisitor;

import java.util.ArrayList;

/**
 * 自定义的GLSurfaceview
 */
public class CameraGLSurfaceView extends GLSurfaceView implements SurfaceTexture.OnFrameAvailableListener, ICameraView, IGestureListener {
    private final String TAG = "CameraGLSurfaceView";
    private CameraRender mRenderer;
    /**
     * Volatile because RenderThread reads these while UI and surface callbacks write them.
     * renderFlag keeps the loop alive, and renderPaused suppresses render requests between
     * surfaceDestroyed and the next surfaceCreated.
     */
    private volatile boolean renderFlag = false,renderPaused = false;
    private boolean initCamera = false;
    private GestureDetector mGesture;
    private RenderThread mRenderThread;
    /**
     * Set only by the four-argument constructor. The attribute-set constructor leaves these and
     * mPubMode at 0.
     */
    private int mExpectedCameraPreviewWidth;
    private int mExpectedCameraPreviewHeight;
    private Context mContext;
    private ICameraData mCameraDataCallback;
    private IEvent mCameraEvent = null;
    /**
     * Remembered from event 13 so that a later event 10 can reuse it with only a new rotation.
     */
    private boolean mIsFirstPartOfMP4s;
    private int mPubMode;

    public CameraGLSurfaceView(Context context, int expectedWidth, int expectedHeight, int pubMode) {
        super(context);
        mContext = context;
        setEGLContextClientVersion(2);
        mExpectedCameraPreviewWidth = expectedWidth;
        mExpectedCameraPreviewHeight = expectedHeight;
        mGesture = new GestureDetector(mContext, new GestureListener(this));
        mPubMode = pubMode;
    }

    public CameraGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setEGLContextClientVersion(2);
        mGesture = new GestureDetector(mContext, new GestureListener(this));
    }

    CameraRender getRenderer() {
        return mRenderer;
    }

    @Override
    public void setCameraDataCallback(ICameraData callback) {
        mCameraDataCallback = callback;
    }

    @Override
    public void setupSurfaceView(int index, IEvent cameraEvent, IEvent renderEvent) {
        mRenderer = new CameraRender(mContext.getApplicationContext(), mExpectedCameraPreviewWidth, mExpectedCameraPreviewHeight, mPubMode);
        mRenderer.setDefaultCameraIndex(index);
        mRenderer.setCameraEventCallBack(cameraEvent);
        mCameraEvent = cameraEvent;
        mRenderer.setRenderEventCallback(renderEvent);
        mRenderer.setCameraDataCallback(mCameraDataCallback);
        mRenderer.setSurfaceView(this);
        // The renderer hands back its SurfaceTexture through this callback so the view can
        // register itself as the frame listener.
        mRenderer.setCameraRendererCallBack(new IFrameAvailable() {
            @Override
            public void setOnFrameAvailableListener(SurfaceTexture surface) {
                surface.setOnFrameAvailableListener(CameraGLSurfaceView.this);
            }
        });
        setRenderer(mRenderer);
        // Frames are drawn only on requestRender, which RenderThread supplies about every 50 ms.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        setPreserveEGLContextOnPause(true);
        mRenderThread = new RenderThread();
        mRenderThread.setName("video-render");
        renderFlag = true;
        mRenderThread.start();
    }

    @Override
    public void control(int event, Bundle bundle) {
        if (mRenderer == null) {
            return;
        }
        switch (event) {
            case 21:
                if (bundle != null) {
                    mRenderer.updateMirrorFilter(bundle.getBoolean("mirror"));
                }
                break;
            case 17:
                if (null != bundle) {
                    String filterKey = bundle.getString("template");
                    int xOffset = bundle.getInt("mXOffset");
                    int yOffset = bundle.getInt("mYOffset");
                    boolean isScreen = bundle.getBoolean("isScreen");
                    mRenderer.addImageFilter(filterKey, xOffset, yOffset, isScreen);
                }
                break;
            case 18:
                if (null != bundle) {
                    String filterKey = bundle.getString("template");
                    mRenderer.removeImageFilter(filterKey);
                }
                break;
            case 19:
                if (null != bundle) {
                    Bitmap bitmap = bundle.getParcelable("bitmap");
                    if (null != bitmap) {
                        String key = bundle.getString("template");
                        mRenderer.updateImageFilter(key, bitmap);
                    }
                }
                break;
            case 25:
                mRenderer.draw2Surface((Bitmap) bundle.getParcelable("bmp"));
                break;
            case 20:
                if (null != bundle) {
                    mRenderer.updateImageFilter(bundle.getString("template"), bundle.getString("path"));
                }
                break;

            case 22:
                if (null != bundle) {
                    mRenderer.updateImageFilter(bundle.getString("key"), bundle.getString("filterName"), bundle.getString("resourcePath"));
                }
                break;

            case 16:
                mRenderer.draw2Surface();
                break;

            case 14:
                mRenderer.createSurfaceFilter(bundle.getInt("arg1"));
                break;

            case 3:
                mRenderer.resumeCamera();
                break;

            case 9:
                bundle.getFloat("speed");
                break;

            case 0:
                mRenderer.switchCamera();
                break;

            case 1:
                // A missing bundle turns the flash off.
                mRenderer.flashlightControl(bundle != null && bundle.getBoolean("flashState"));
                break;

            case 12:
                int width = bundle.getInt("arg1");
                int height = bundle.getInt("arg2");
                mRenderer.setEncoderSize(width, height);
                break;

            case 13:
                int orientation = bundle.getInt("arg1");
                mIsFirstPartOfMP4s = bundle.getBoolean("isFirstPartofMP4s");
                mRenderer.setVertex4Surface(orientation, mIsFirstPartOfMP4s);
                break;

            case 10:
                if (bundle != null) {
                    int rotation = bundle.getInt("rotation");
                    mRenderer.setVertex4Surface(rotation, mIsFirstPartOfMP4s);
                }
                break;

            case 24:
                if (bundle != null) {
                    boolean mirror = bundle.getBoolean("mirror");
                    int type = bundle.getInt("type");
                    mRenderer.updateMirror(mirror, type);
                }
                break;

            case 2:
                mRenderer.stopCamera();
                break;

            case 15:
                mRenderer.deleteSurfaceFilter();
                break;
        }
    }

    @Override
    public boolean onListen(int x, int y) {
        // Taps with y greater than the view height are rejected with false. Otherwise the point
        // and the view size go to the renderer, and true is returned even when there is no
        // renderer yet.
        if (y > getHeight()) {
            return false;
        }


        if (mRenderer != null) {
            mRenderer.touchToFocus(x, y, getWidth(), getHeight());
        }
        return true;
    }


    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // The gesture detector sees each event first, and the base class handles only what it does
        // not consume.
        return mGesture.onTouchEvent(e) || super.onTouchEvent(e);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mRenderer != null) {
            mRenderer.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mRenderer != null) {
            mRenderer.onPause();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Clears the pause before super.surfaceCreated, so RenderThread resumes requests and the
        // camera is initialised before the GL thread gets its new surface.
        renderPaused = false;
        if(mRenderer != null){
            mRenderer.initCamera();

        }
        super.surfaceCreated(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The base class handles the surface loss first, then the renderer is paused, notified,
        // stripped of its GL resources and destroyed in that order. The data callback is asked to
        // set its EGL context again, and listeners receive a Bundle with event 13 and arg1 0.
        super.surfaceDestroyed(holder);
        if (mRenderer != null) {
            mRenderer.onPause();
            mRenderer.onDestroyed();
            mRenderer.deleteGLResource(this);
            mRenderer.destroy();
            if(mCameraDataCallback != null){
                mCameraDataCallback.requestSetEglContext();
            }
        }
        // Stops RenderThread from requesting frames for a surface that no longer exists.
        renderPaused = true;
        if (mCameraEvent != null) {
            Bundle data = new Bundle();
            data.putInt("event", 13);
            data.putInt("arg1", 0);
            mCameraEvent.onEvent(data);
        }
    }

    /**
     * Each pass sleeps 50 ms, so there are at most about 20 render requests per second. Exceptions
     * from requestRender are caught so the loop survives them. renderFlag is checked once per
     * pass, so the thread can run up to one sleep after onDestroy.
     */
    private class RenderThread extends Thread {
        @Override
        public void run() {
            while (renderFlag) {
                try {
                    sleep(50);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                if (mRenderer != null) {
                    if(!renderPaused){
                        try{
                            requestRender();
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Arriving frames do not trigger drawing; the RenderThread timer does.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
    }

    @Override
    public void onDestroy() {
        renderPaused = false;
        renderFlag = false;
    }

    /**
     * This and the following setters forward to the renderer only when it exists, so calls made
     * before setupSurfaceView are dropped.
     */
    public void handleZoomByTexture(int value) {
        if (mRenderer != null) {
            mRenderer.handleZoomByTexture(value);
        }
    }

    /**
     * 设置美颜参数
     * @param key 特效名称
     * @param adjuster 美颜参数组合
     */
    public void setParam(String key, ArrayList<PluAdjusterVisitor> adjuster) {
        if (mRenderer != null) {
            mRenderer.setParam(key, adjuster);
        }
    }

    public void setParam(int which, int value) {
        if (mRenderer != null) {
            mRenderer.setParam(which, value);

        }
    }

    public void setTiEnable(boolean enable) {
        if (mRenderer != null) {
            mRenderer.setTiEnable(enable);
        }
    }

    public void setTiBeautyEnable(boolean enable) {
        if (mRenderer != null) {
            mRenderer.setTiBeautyEnable(enable);
        }
    }

    public void setTiFaceTrimEnable(boolean enable) {
        if (mRenderer != null) {
            mRenderer.setTiFaceTrimEnable(enable);
        }
    }

    /**
     * Returns -1 when setupSurfaceView has not created the renderer.
     */
    public int getMaxZoom() {
        if (mRenderer != null) {
            return mRenderer.getMaxZoom();
        }
        return -1;
    }

    public void handleZoom(int value) {
        if (mRenderer != null) {
            mRenderer.handleZoom(value);
        }
    }

    /**
     * 读取GL缓冲数据
     */
    public int readBufferPixelToBitmap() {
        // Returns -1 when there is no renderer, otherwise whatever the renderer reports.
        int result = -1;
        if (mRenderer != null) {
            result = mRenderer.readBufferPixelToBitmap();
        }
        return result;
    }

    /**
     * Takes one packed YUV buffer plus placement offsets and scales. The overload below takes
     * separate Y, U and V planes with their strides.
     */
    public void pushYUVFrame(byte[] yuvData, int dataLen, int width, int height, int rotation, float xOffset, float yOffset, float xScale, float yScale) {

        if (mRenderer != null) {
            mRenderer.pushYUVFrame(yuvData, dataLen, width, height, rotation, xOffset, yOffset, xScale, yScale);
        }
    }

    public void pushYUVFrame(byte[] yBuffer, byte[] uBuffer, byte[] vBuffer, int rotation, int width, int height, int yStride, int uStride, int vStride) {
        if (mRenderer != null) {
            mRenderer.pushYUVFrame(yBuffer, uBuffer, vBuffer, rotation, width, height, yStride, uStride, vStride);
        }
    }

    public void stopPushYUVFrame() {
        if (mRenderer != null) {
            mRenderer.stopPushYUVFrame();
        }
    }

    /**
     * Forwarded only when the renderer exists; mixType is passed through unchanged.
     */
    public void enableMixStream(boolean enable, int mixType) {
        if (mRenderer != null) {
            mRenderer.enableMixStream(enable, mixType);
        }
    }

    /**
     * 隐身模式
     *
     * @return 没有渲染器时返回-1
     */
    public int privacyMode(boolean flag) {
        int enable = -1;
        if (mRenderer != null) {
            enable = mRenderer.privacyMode(flag);
        }
        return enable;
    }

    /**
     * 暂停
     *
     * @return 没有渲染器时返回-1
     */
    public int pause(boolean flag) {
        int enable = -1;
        if (mRenderer != null) {
            enable = mRenderer.pause(flag);
        }
        return enable;
    }

    /**
     * 控制是否推送摄像头数据
     */
    public void cameraPushEnable(boolean flag){
        // Ignored until setupSurfaceView has created the renderer.
        if(mRenderer != null){
            mRenderer.cameraPushEnable(flag);
        }
    }

}
