/*
 * Runs each camera frame through a chain of OpenGL ES filters and renders it twice: to the screen
 * in draw, and to an output surface in draw2Surface, which starts from the texture that draw last
 * stored in mOutputTextureID. Along the way the chain can apply named effect filters, a
 * face-driven Ti pass, privacy and pause frames, bitmap overlays, and a second YUV stream mixed in
 * at an offset and scale or side by side. Public setters that rebuild GL state post messages to a
 * private HandlerThread, whose ProcessorHandler calls the matching on* method. draw, draw2Surface
 * and the YUV and NV21 push methods run on the caller's threads, so shared state is split across
 * lock objects nested in a consistent order: surface-filter lock, then surface-texture lock, then
 * the data locks. Results and snapshots go back as Bundles through the IEvent callback, keyed by
 * an integer event code, and init, setInputSize and setOutputSize must all run before
 * setSourceSize sizes the filters.
 */
package com.prirara.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.prirara.filter.GPUImageFilter;
import com.prirara.filter.GPUImageFilterFactory;
import com.prirara.filter.GPUImageFilterRotationMuti;
import com.prirara.filter.GPUImageFilterYUV;
import com.prirara.filter.OpenGlUtils;
import com.prirara.filter.SNImageFilter;
import com.prirara.filter.TextureRotationUtil;
import com.prirara.filter.TiImageFilter;
import com.prirara.utils.IEvent;
import com.prirara.utils.ImageParams;
import com.prirara.utils.LogDebugUtil;
import com.plu.jkcracker.gpuimagefilterforandroid.PluAdjusterVisitor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

public class GLDrawer2D {

    private static final String TAG = "GLDrawer2D";
    /**
     * Null before init and after release(String); every posting method checks it, so calls made in
     * those windows are dropped silently.
     */
    private ProcessorHandler mHandler;
    public static final int HORIZONTAL_SCREEN_PUB_MODE = 0;//横屏推流
    public static final int VERTICAL_SCREEN_PUB_MODE = 1;//竖屏推流

    private HandlerThread mThread;
    private IEvent mEventCallback;
    private Context mContext;
    private int screenCount = 0;
    private int cameraFirstId;

    /**
     * Chooses whether setSourceSize swaps the preview width and height, and which rotation and
     * flip flags the camera conversion uses.
     */
    private int mPubMode = HORIZONTAL_SCREEN_PUB_MODE;

    private String mResourcePath;

    private Object mSurfaceTextureLock = new Object();

    private int usedTexId = -1;

    /**
     * Degrees of rotation for the surface output; 90 and 270 swap width and height in
     * setOutputSize and in the recording scale, so it must be set before setOutputSize.
     */
    private int mSurfaceOrientation;//输出到surface的方向

    /**
     * Set by readBufferPixelToBitmap() and cleared by draw after the screen frame is read back;
     * mSnapLock guards it, so at most one request is pending.
     */
    private boolean isSnap = false;
    private Object mSnapLock = new Object();

    /**
     * Written without a lock by privacyMode and pause, and read by draw on every frame.
     */
    private boolean isHide = false;
    private boolean isPause = false;

    /**
     * Packed frame of the second stream, used by mix types 0, 1 and 2; the three planar buffers
     * below feed mix type 3. Every field down to isStartPk is guarded by mYuvDataLock.
     */
    private byte[] mYuvData = null;
    private byte[] mYBuffer = null;
    private byte[] mUBuffer = null;
    private byte[] mVBuffer = null;
    private int mYuvWidth = 0;
    /**
     * Row length derived in pushYUVFrame from the packed buffer size; the mix type 0 upload uses
     * it as the texture width.
     */
    private int mYuvStride = 0;
    private int mYuvHeight = 0;
    private int mYuvRotation = 0;
    private Object mYuvDataLock = new Object();
    /**
     * Gates pushYUVFrame and every mix branch; only enableMixStream changes it.
     */
    private boolean isStartPk = false;

    /**
     * -1 while mixing is off; otherwise it holds the style passed to enableMixStream, which
     * selects the branch in draw and draw2Surface (0, 1 or 2 for the packed frame, 3 for the
     * planar one).
     */
    private int mixType = -1;

    private float xYYOffset = 0.0f;//对齐时候的x偏移
    private float yYYOffset = 0.0f;
    /**
     * Fractions of the output size, set by the packed pushYUVFrame; the composite filters receive
     * them together with the offsets, and the mix type 0 scale is computed from them.
     */
    private float xYYScale = 0.0f;
    private float yYYScale = 0.0f;
    // 人脸检测
    private byte[] mNv21Data = null;
    /**
     * Guards mNv21Data and mTiImageFilter, which draw creates lazily under this lock.
     */
    private Object mNv21DataLock = new Object();


    /**
     * Cleared by releaseGPUImageFilters and set again only by onCreateSurfaceFilter; while it is
     * false, draw2Surface draws nothing.
     */
    private boolean isScreenDrawSuccess = true;
    /**
     * Stays -1 until the first setOrientation call, so that call stores its value without posting
     * an update.
     */
    private int mOrientation = -1;

    float[] TEXCOORD_TEMP = new float[]{
            0.0f, 0.0f,
            0.0f, 0.0f,
            0.0f, 0.0f,
            0.0f, 0.0f,
    };

    /**
     * Created by initTexture4Camera and freed by deleteTex().
     */
    private int mCameraTexture = -1;

    /**
     * Camera 1 gets its own rotation and flip flags in setSourceSize and onUpdateMirrorFilter, and
     * is passed as true for both flags of the Ti pass.
     */
    private int mCameraID = -1;
    private boolean mSwitched = false;

    /**
     * Set once onCreateSurfaceFilter has built the recording pass; it enables that pass and event
     * 309 in draw2Surface.
     */
    private boolean mWithRotation = false;

    private GPUImageFilter mFilterOES2Sampler2D;
    private GPUImageFilter mFilterRotation;
    private int hide_tex = -1;
    private int pause_tex = -1;
    /**
     * Copy of the first non-null transform passed to draw; later matrices never replace it, and it
     * is the matrix that event 309 carries.
     */
    private float[] matrix = null;
    /**
     * Texture that draw converts from the packed frame for mix types 1 and 2, and that
     * draw2Surface reuses; -1 means no frame has been converted since the last enableMixStream.
     */
    private int yy_tex = -1;
    private int yy_tex2 = -1;
    private GPUImageFilterYUV mGPUImageFilterYUV = null;
    private GPUImageFilterYUV mGPUImageFilterYUV2 = null;
    private GPUImageFilterRotationMuti mYYRotationToSurface = null;
    private GPUImageFilterRotationMuti mYYRotationToSurface1 = null;
    private GPUImageFilterRotationMuti mYYRotationToSurface2 = null;
    private GPUImageFilter mYYFilterRotation = null;
    /**
     * Created lazily by the first draw, so the Ti setters do nothing before then.
     */
    private TiImageFilter mTiImageFilter = null;

    private Boolean isTiFilterLoad = false;
    int bmp_tex = -1;
    private GPUImageFilter mFilterRotationBmp = null;

    /**
     * Size of bmp_tex; a bitmap of any other size makes draw2Surface delete the texture and
     * allocate a new one.
     */
    private int bmpWidth = -1;
    private int bmpHeight = -1;

    /**
     * Size the mix rotation filter was last built for; when it differs from mYuvWidth and
     * mYuvHeight, the filter is rebuilt.
     */
    private int mYuvW = 0;
    private int mYuvH = 0;

    /**
     * Screen size from setInputSize; it sizes the screen output, the screen overlays and
     * snapshots.
     */
    private int mSurfaceWidth = 0;
    private int mSurfaceHeight = 0;
    /**
     * Surface size after the orientation swap in setOutputSize.
     */
    private int mOutputWidth = 0;
    private int mOutputHeight = 0;
    /**
     * Camera frame size after the publish-mode swap in setSourceSize; every intermediate texture
     * in draw has this size.
     */
    private int mPreviewWidth = 0;
    private int mPreviewHeight = 0;


    /**
     * Outermost lock, held while the surface output filters are created, drawn or released.
     */
    private Object mDraw2SurfaceFilterLock = new Object();
    private GPUImageFilter mFilterOutput2Screen = null;
    private GPUImageFilter mFilterOutput2Surface = null;
    private GPUImageFilter mFilterOutput2SurfaceBmp = null;
    private GPUImageFilter mFilterRotation4Recording = null;
    /**
     * ismirror flips the camera conversion, ScreenMirror flips the screen rotation pass, and
     * PushMirror flips the recording rotation pass.
     */
    private boolean ismirror;
    private boolean ScreenMirror;
    private boolean PushMirror;


    /**
     * Built overlay filters keyed by id, one map per output; each is built lazily from the params
     * entry with the same id.
     */
    private ArrayMap<String, GPUImageFilter> mImageFilters2Surface = new ArrayMap<>();
    private ArrayMap<String, GPUImageFilter> mImageFilters2Screen = new ArrayMap<>();
    /**
     * Overlay requests: the position comes from addImageFilter and the bitmap from
     * updateImageFilter. Removing an entry makes the next blend pass release its filter.
     */
    private ArrayMap<String, ImageParams> mImageParams2Surface = new ArrayMap<>();
    private ArrayMap<String, ImageParams> mImageParams2Screen = new ArrayMap<>();
    /**
     * Named effect filters, applied to the preview-size texture in the map's iteration order
     * during draw.
     */
    private ArrayMap<String, SNImageFilter> mImageFilters = new ArrayMap<>();
    /**
     * Ids queued by onRemoveImageFilter; draw closes and drops those filters before its next
     * effect pass.
     */
    private ArrayList<String> mRemoveFilters = new ArrayList<String>();
    private Object mImageFiltersLock = new Object();

    /**
     * Hand-off between the two outputs: draw stores the texture taken after the effects, the Ti
     * pass and the privacy swap, but before the screen rotation and overlays, and draw2Surface
     * starts from it.
     */
    private int mOutputTextureID = -1;

    /**
     * Direct buffers of 32 bytes, eight floats for four 2D vertices, in native byte order as GL
     * attribute pointers need; the constructor fills the vertex buffer once.
     */
    private FloatBuffer pVertex4Surface = ByteBuffer.allocateDirect(4 * 8).order(ByteOrder.nativeOrder()).asFloatBuffer();
    private FloatBuffer pTexCoord4Surface = ByteBuffer.allocateDirect(4 * 8).order(ByteOrder.nativeOrder()).asFloatBuffer();

    /**
     * Creates only the filters that are absent, so a repeated init keeps the existing ones. The
     * OES converter exists only for inputType 0; without it, draw passes the incoming texture ID
     * to the chain unchanged.
     */
    private void createFilter4InputSource(int inputType) {
        if (inputType == 0 && mFilterOES2Sampler2D == null) {
            mFilterOES2Sampler2D = GPUImageFilterFactory.createFilter(2);
        }
        if (mFilterOutput2Screen == null) {
            mFilterOutput2Screen = GPUImageFilterFactory.createFilter(200);
        }
        if (mFilterRotation == null) {
            mFilterRotation = GPUImageFilterFactory.createFilter(117);
        }
    }


    /**
     * position(0) rewinds the buffer after the put, so onDrawFrame reads the vertices from the
     * start.
     */
    public GLDrawer2D(int pubMode) {
        mPubMode = pubMode;
        pVertex4Surface.put(TextureRotationUtil.CUBE).position(0);
        ismirror = false;
        ScreenMirror = false;
        PushMirror = false;
    }

    /**
     * Records the surface orientation that setOutputSize, setSourceSize and the recording filter
     * setup read; call it before setOutputSize.
     */
    public void setVertex4Surface(int orientation, boolean mirror) {

        mSurfaceOrientation = orientation;
    }

    /**
     * 设置回包
     */
    public void setDrawerCallback(IEvent iEvent) {
        mEventCallback = iEvent;
    }

    /**
     * 对上层提供对获取摄像头数据，并传输到screen进行预览
     */
    public void init(int inputType) {
        // Filters are created on the caller's thread. The handler thread starts only once, and
        // later calls reuse it until release clears it.
        createFilter4InputSource(inputType);

        if (mThread == null) {
            mThread = new HandlerThread("d2dhthread");
            mThread.start();
            mHandler = new ProcessorHandler(mThread.getLooper());
        }
    }

    /**
     * Stops the handler thread: on API 18 and above quitSafely still handles messages that are
     * already due, while quit drops all pending ones. With mHandler null, every posting method
     * becomes a no-op until init runs again.
     */
    public void release(String taskId) {
        if (mThread != null) {
            if (Build.VERSION.SDK_INT >= 18) {
                mThread.quitSafely();
            } else {
                mThread.quit();
            }
            mHandler = null;
            mThread = null;
        }
    }


    /**
     * 真正对release
     */
    private void onRelease() {
        // Runs on the handler thread for EVENT_RELEASE; unlike releaseGPUImageFilters, it takes no
        // lock and leaves isScreenDrawSuccess as it is.
        if (mFilterOutput2Screen != null) {
            mFilterOutput2Screen.release();
            mFilterOutput2Screen = null;
        }
        if (mFilterOES2Sampler2D != null) {
            mFilterOES2Sampler2D.release();
            mFilterOES2Sampler2D = null;
        }
        if (mFilterRotation != null) {
            mFilterRotation.release();
            mFilterRotation = null;
        }
        if (mYYFilterRotation != null) {
            mYYFilterRotation.release();
            mYYFilterRotation = null;
        }
        if (mFilterRotation4Recording != null) {
            mFilterRotation4Recording.release();
            mFilterRotation4Recording = null;
        }
        if (mFilterOutput2Surface != null) {
            mFilterOutput2Surface.release();
            mFilterOutput2Surface = null;
        }
        if (mGPUImageFilterYUV != null) {
            mGPUImageFilterYUV.release();
            mGPUImageFilterYUV = null;
            // Marks the converted mix texture as gone, so draw2Surface skips mix types 1 and 2
            // until draw converts a new frame.
            yy_tex = -1;
        }
        if (mGPUImageFilterYUV2 != null) {
            mGPUImageFilterYUV2.release();
            mGPUImageFilterYUV2 = null;
        }
        if (mYYRotationToSurface != null) {
            mYYRotationToSurface.release();
            mYYRotationToSurface = null;
        }
        if (mYYRotationToSurface1 != null) {
            mYYRotationToSurface1.release();
            mYYRotationToSurface1 = null;
        }

        if (mImageFilters2Surface != null) {
            for (GPUImageFilter filter : mImageFilters2Surface.values()) {
                filter.release();
            }
            mImageFilters2Surface.clear();
        }
        if (mImageFilters2Screen != null) {
            for (GPUImageFilter filter : mImageFilters2Screen.values()) {
                filter.release();
            }
            mImageFilters2Screen.clear();
        }

        if (mTiImageFilter != null) {
            mTiImageFilter.release();
            mTiImageFilter = null;
            // Resetting the flag makes the next Ti render report event 311 again.
            isTiFilterLoad = false;
        }

        if (usedTexId != -1) {
            OpenGlUtils.deleteTexture(usedTexId);
        }
    }

    /**
     * Releases every filter under the surface lock and clears isScreenDrawSuccess first, so
     * draw2Surface stops drawing until onCreateSurfaceFilter sets it again. draw null-checks each
     * pass and skips the released ones.
     */
    public void releaseGPUImageFilters() {
        synchronized (mDraw2SurfaceFilterLock) {
            isScreenDrawSuccess = false;
            if (mFilterOutput2Screen != null) {
                mFilterOutput2Screen.release();
                mFilterOutput2Screen = null;
            }
            if (mFilterOES2Sampler2D != null) {
                mFilterOES2Sampler2D.release();
                mFilterOES2Sampler2D = null;
            }
            if (mFilterRotation != null) {
                mFilterRotation.release();
                mFilterRotation = null;
            }
            if (mFilterRotation4Recording != null) {
                mFilterRotation4Recording.release();
                mFilterRotation4Recording = null;
            }
            if (mFilterOutput2Surface != null) {
                mFilterOutput2Surface.release();
                mFilterOutput2Surface = null;
            }
            if (mGPUImageFilterYUV != null) {
                mGPUImageFilterYUV.release();
                mGPUImageFilterYUV = null;
                yy_tex = -1;
            }

            if (mGPUImageFilterYUV2 != null) {
                mGPUImageFilterYUV2.release();
                mGPUImageFilterYUV2 = null;
            }

            if (mYYRotationToSurface != null) {
                mYYRotationToSurface.release();
                mYYRotationToSurface = null;
            }
            if (mYYRotationToSurface1 != null) {
                mYYRotationToSurface1.release();
                mYYRotationToSurface1 = null;
            }
            if (mYYRotationToSurface2 != null) {
                mYYRotationToSurface2.release();
                mYYRotationToSurface2 = null;
            }
            if (mImageFilters2Surface != null) {
                for (GPUImageFilter filter : mImageFilters2Surface.values()) {
                    filter.release();
                }
                mImageFilters2Surface.clear();
            }
            if (mImageFilters2Screen != null) {
                for (GPUImageFilter filter : mImageFilters2Screen.values()) {
                    filter.release();
                }
                mImageFilters2Screen.clear();
            }
            if (mTiImageFilter != null) {
                mTiImageFilter.release();
                mTiImageFilter = null;
                isTiFilterLoad = false;
            }

            if (usedTexId != -1) {
                OpenGlUtils.deleteTexture(usedTexId);
            }
        }
    }

    /**
     * Screen size; setSourceSize returns early while either value is zero, so set it first.
     */
    public void setInputSize(int width, int height) {
        mSurfaceWidth = width;
        mSurfaceHeight = height;
    }

    /**
     * Posts an update only when the value changes after the first call. The handler re-applies
     * coordinates from mSurfaceOrientation and PushMirror, and the stored mOrientation is read the
     * next time setSourceSize or onUpdateMirrorFilter builds the camera coordinates.
     */
    public void setOrientation(int orientation) {
        if (mOrientation != -1 && mOrientation != orientation) {
            if (mHandler != null) {
                Message msg = Message.obtain();
                msg.what = GLDrawer2D.EVENT_UPDATE_ORIENTATION;
                msg.arg1 = orientation;
                mHandler.sendMessage(msg);
            }
        }
        mOrientation = orientation;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Sizes and initialises every pass of the screen chain, plus the recording pass if it already
     * exists. Vertical publish mode swaps the frame, so 1280x720 becomes a 720x1280 preview.
     * Returns before touching any filter while the preview or screen size is not positive.
     */
    public void setSourceSize(int width, int height) {
        if (mPubMode == HORIZONTAL_SCREEN_PUB_MODE) {
            mPreviewWidth = width;
            mPreviewHeight = height;
        } else {
            mPreviewWidth = height;
            mPreviewHeight = width;
        }
        if (mPreviewWidth <= 0 || mPreviewHeight <= 0 || mSurfaceWidth <= 0 || mSurfaceHeight <= 0) {
            return;
        }
        if (mFilterOES2Sampler2D != null) {
            float[] textureCoords;
            if (mPubMode == HORIZONTAL_SCREEN_PUB_MODE) {
                // Camera 1 and the other cameras get different flip flags. Horizontal mode adds 90
                // degrees, so orientation 270 gives (270 + 90) % 360 = 0.
                if (mCameraID == 1) {
                    textureCoords = TextureRotationUtil.getRotation((mOrientation + 90) % 360, false, ismirror);
                } else {
                    textureCoords = TextureRotationUtil.getRotation((mOrientation + 90) % 360, true, !ismirror);
                }
            } else {
                if (mCameraID == 1) {
                    textureCoords = TextureRotationUtil.getRotation(mOrientation % 360, ismirror, false);
                } else {
                    textureCoords = TextureRotationUtil.getRotation(mOrientation % 360, !ismirror, true);
                }
            }
            // Input and output both use the preview size, so the conversion does not resize; the
            // screen pass applies the scale to the screen.
            mFilterOES2Sampler2D.setInputSize(mPreviewWidth, mPreviewHeight);
            mFilterOES2Sampler2D.setOutputSize(mPreviewWidth, mPreviewHeight);
            mFilterOES2Sampler2D.setTextureCoordinate(textureCoords);
            mFilterOES2Sampler2D.init();
        }
        if (mFilterOutput2Screen != null) {
            mFilterOutput2Screen.setOutputSize(mSurfaceWidth, mSurfaceHeight);
            mFilterOutput2Screen.setTextureCoordinate(TextureRotationUtil.TEXTURE_NO_ROTATION);
            mFilterOutput2Screen.init();
        }
        if (mFilterRotation4Recording != null) {
            mFilterRotation4Recording.setInputSize(mPreviewWidth, mPreviewHeight);
            mFilterRotation4Recording.setOutputSize(mPreviewWidth, mPreviewHeight);
            float[] textureCoord = TextureRotationUtil.getRotation(mSurfaceOrientation, false, PushMirror);
            mFilterRotation4Recording.setTextureCoordinate(textureCoord);
            mFilterRotation4Recording.setVertexMVPMatrix(TextureRotationUtil.CUBE);
            mFilterRotation4Recording.init();
            // With the surface turned 90 or 270 degrees, the output dimensions are passed swapped,
            // so the frame is compared against the surface as it will be rotated.
            RatioScale scale = new RatioScale();
            if (mSurfaceOrientation == 90 || mSurfaceOrientation == 270) {
                calScale(mPreviewWidth, mPreviewHeight, mOutputHeight, mOutputWidth, scale);
            } else {
                calScale(mPreviewWidth, mPreviewHeight, mOutputWidth, mOutputHeight, scale);
            }
            // The y factor goes to parameter 36 and the x factor to parameter 37, the same pairing
            // that every scaled rotation pass in this class uses.
            mFilterRotation4Recording.setParam(36, scale.yScale);
            mFilterRotation4Recording.setParam(37, scale.xScale);
        }
        if (mFilterRotation != null) {
            mFilterRotation.setInputSize(mPreviewWidth, mPreviewHeight);
            mFilterRotation.setOutputSize(mPreviewWidth, mPreviewHeight);
            // Angle 0: this pass only applies ScreenMirror and the preview-to-screen scale.
            float[] textureCoord = TextureRotationUtil.getRotation(0, false, ScreenMirror);
            mFilterRotation.setTextureCoordinate(textureCoord);
            mFilterRotation.setVertexMVPMatrix(TextureRotationUtil.CUBE);
            mFilterRotation.init();
            RatioScale scale = new RatioScale();
            calScale(mPreviewWidth, mPreviewHeight, mSurfaceWidth, mSurfaceHeight, scale);
            mFilterRotation.setParam(36, scale.yScale);
            mFilterRotation.setParam(37, scale.xScale);
        }
    }

    /**
     * Pair of factors filled by calScale; 1.0 leaves that axis as it is.
     */
    private class RatioScale {
        float xScale = 1.0f;
        float yScale = 1.0f;
    }

    /**
     * Compares the height/width ratios and lowers one axis factor below 1. Source 1280x720
     * (0.5625) against destination 1080x1920 (about 1.78): the source is flatter, so yScale =
     * 720*1080/1920/1280 = 0.316 and xScale = 1. With the ratios the other way round, xScale gets
     * the reduction, and equal ratios leave both at 1.
     */
    private void calScale(int sourceWidth, int sourceHeight, int dstWidth, int dstHeight, RatioScale scale) {
        float widthRatio = 1.0f;
        float heightRatio = 1.0f;
        float sourceScaleRatio = (float) sourceHeight / (float) sourceWidth;
        float scaleRatio = (float) dstHeight / (float) dstWidth;
        if (sourceScaleRatio < scaleRatio) {
            heightRatio = (float) sourceHeight * (float) dstWidth / (float) dstHeight / (float) sourceWidth;
        } else if (sourceScaleRatio > scaleRatio) {
            widthRatio = (float) sourceWidth * (float) dstHeight / (float) dstWidth / (float) sourceHeight;
        }
        scale.xScale = widthRatio;
        scale.yScale = heightRatio;
    }

    /**
     * Returns a scaled copy and leaves the shared CUBE array that onHandleZoom passes in
     * untouched.
     */
    private float[] calCube(float[] cube, float scale) {
        float[] cube_new = new float[cube.length];
        for (int i = 0; i < cube.length; i++) {
            cube_new[i] = cube[i] * scale;
        }
        return cube_new;
    }

    /**
     * Stores the size as the unrotated frame sees it: with mSurfaceOrientation 90, a 720x1280 call
     * stores 1280x720. The orientation is read at call time, so a later orientation change does
     * not swap the size again.
     */
    public void setOutputSize(int width, int height) {

        if (mSurfaceOrientation == 90 || mSurfaceOrientation == 270) {
            mOutputWidth = height;
            mOutputHeight = width;
        } else {
            mOutputWidth = width;
            mOutputHeight = height;
        }
    }

    /**
     * Keeps the ID so that deleteTex() can free it later.
     */
    public int initTexture4Camera() {
        mCameraTexture = OpenGlUtils.initTexture4Camera();
        return mCameraTexture;
    }

    public void deleteTex(int tex) {
        OpenGlUtils.deleteTexture(tex);
    }

    public void deleteTex() {
        OpenGlUtils.deleteTexture(mCameraTexture);
    }

    /**
     * The build reads mSurfaceOrientation, PushMirror and the output and preview sizes as they are
     * when the handler processes the message.
     */
    public void createSurfaceFilter(int textureRotation) {
        if (mHandler != null) {
            Message msg = Message.obtain();
            msg.what = EVENT_CREATE_SURFACE_FILTER;
            msg.arg1 = textureRotation;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * mSwitched records only whether this call changed an ID that was already set; the first call,
     * and repeats of the same ID, leave it false.
     */
    public void setCameraID(int cameraID) {
        mSwitched = false;
        if (mCameraID != -1 && mCameraID != cameraID) {
            mSwitched = true;
        }

        mCameraID = cameraID;
    }

    private void onCreateSurfaceFilter(int textureRotation) {
        // Builds or re-initialises the surface output at the output size and the recording pass at
        // the preview size, so it must follow setOutputSize and setSourceSize.
        synchronized (mDraw2SurfaceFilterLock) {
            if (mFilterOutput2Surface == null) {
                mFilterOutput2Surface = GPUImageFilterFactory.createFilter(201);
            }
            mFilterOutput2Surface.setInputSize(mOutputWidth, mOutputHeight);
            mFilterOutput2Surface.setOutputSize(mOutputWidth, mOutputHeight);
            float[] textureCoord = TextureRotationUtil.TEXTURE_NO_ROTATION;
            // clear, put, then flip leaves the position at 0 and the limit at the number of
            // coordinates written, ready to be read; the filter itself receives the array.
            pTexCoord4Surface.clear();
            pTexCoord4Surface.position(0);
            pTexCoord4Surface.put(textureCoord);
            pTexCoord4Surface.flip();
            mFilterOutput2Surface.setTextureCoordinate(textureCoord);
            mFilterOutput2Surface.init();
            cameraFirstId = -1;


            if (mFilterRotation4Recording == null) {
                mFilterRotation4Recording = GPUImageFilterFactory.createFilter(117);
            }
            mFilterRotation4Recording.setInputSize(mPreviewWidth, mPreviewHeight);
            mFilterRotation4Recording.setOutputSize(mPreviewWidth, mPreviewHeight);
            float[] textureCoord2 = TextureRotationUtil.getRotation(mSurfaceOrientation, false, PushMirror);
            mFilterRotation4Recording.setTextureCoordinate(textureCoord2);
            mFilterRotation4Recording.setVertexMVPMatrix(TextureRotationUtil.CUBE);
            mFilterRotation4Recording.init();
            RatioScale scale = new RatioScale();
            if (mSurfaceOrientation == 90 || mSurfaceOrientation == 270) {
                calScale(mPreviewWidth, mPreviewHeight, mOutputHeight, mOutputWidth, scale);
            } else {
                calScale(mPreviewWidth, mPreviewHeight, mOutputWidth, mOutputHeight, scale);
            }
            mFilterRotation4Recording.setParam(36, scale.yScale);
            mFilterRotation4Recording.setParam(37, scale.xScale);

            // Surface overlay filters that already hold a bitmap are released and removed, so
            // blendPicture2Surface builds them again at the current output size.
            for (String key : mImageParams2Surface.keySet()) {
                if (mImageParams2Surface.get(key).bmp != null) {
                    GPUImageFilter filter = mImageFilters2Surface.get(key);
                    if (filter != null) {
                        filter.release();
                        mImageFilters2Surface.remove(key);
                    }
                }
            }
            // Together these flags re-enable the recording pass, event 309 and surface drawing.
            mWithRotation = true;
            isScreenDrawSuccess = true;
        }
    }

    /**
     * Handler side of setOrientation: re-applies the recording coordinates from
     * mSurfaceOrientation and PushMirror and resets the surface coordinates, without
     * re-initialising or resizing anything. After a camera switch it also creates the recording
     * pass if absent, unsized; setSourceSize sizes it.
     */
    void onUpdateSurfaceFilterInfo(int textureRotation) {
        synchronized (mDraw2SurfaceFilterLock) {
            if (mFilterRotation4Recording == null && mSwitched) {
                mFilterRotation4Recording = GPUImageFilterFactory.createFilter(117);
            }
            if (mFilterRotation4Recording != null) {
                float[] textureCoord = TextureRotationUtil.getRotation(mSurfaceOrientation, false, PushMirror);
                mFilterRotation4Recording.setTextureCoordinate(textureCoord);
                mFilterRotation4Recording.setVertexMVPMatrix(TextureRotationUtil.CUBE);
            }

            if (mFilterOutput2Surface != null) {
                float[] textureCoord = TextureRotationUtil.TEXTURE_NO_ROTATION;
                pTexCoord4Surface.clear();
                pTexCoord4Surface.position(0);
                pTexCoord4Surface.put(textureCoord);
                pTexCoord4Surface.flip();
                mFilterOutput2Surface.setTextureCoordinate(textureCoord);
            }
        }
    }

    public void deleteSurfaceFilter() {
        if (mHandler != null) {
            Message msg = Message.obtain();
            msg.what = EVENT_DELETE_SURFACE_FILTER;
            mHandler.sendMessage(msg);
        }
    }

    private void onDeleteSurfaceFilter() {
        // With the output filter gone, draw2Surface returns at its first check until
        // createSurfaceFilter runs again.
        synchronized (mDraw2SurfaceFilterLock) {
            if (mFilterOutput2Surface != null) {
                mFilterOutput2Surface.release();
                mFilterOutput2Surface = null;
            }
        }
    }

    /**
     * Unlike setOrientation, this posts nothing; filters pick up the value at their next build or
     * update.
     */
    void setSurfaceOrientation(int orientation) {
        mSurfaceOrientation = orientation;
    }

    public static void release() {
    }

    /**
     * Renders one camera frame to the bound screen target, so it must run on the thread whose GL
     * context is current. Each stage takes the texture the previous stage returned: conversion,
     * effect removals and effects, Ti, privacy, hand-off, screen rotation and overlays, mix,
     * pause, output, snapshot.
     */
    public void draw(int textureID, final float[] matrix) {
        // Only the first non-null matrix is kept, for event 309; the conversion still uses each
        // frame's own matrix.
        if (this.matrix == null && matrix != null) {
            this.matrix = matrix.clone();
        }
        if (mFilterOES2Sampler2D != null) {
            mFilterOES2Sampler2D.setTextureTransformMatrix(matrix);

            LogDebugUtil.error(TAG, "draw 1");
            textureID = mFilterOES2Sampler2D.draw(textureID);
        }

        synchronized (mSurfaceTextureLock) {
            synchronized (mImageFiltersLock) {
                if (mImageFilters != null) {
                    if (mRemoveFilters != null) {
                        // Removals queued by the handler are applied here, so each effect filter
                        // is closed on the drawing thread under the same lock its rendering uses.
                        for (String name : mRemoveFilters) {
                            SNImageFilter snImageFilter = mImageFilters.get(name);
                            if (snImageFilter != null) {
                                mImageFilters.remove(name);
                                snImageFilter.close();
                            }
                        }
                        mRemoveFilters.clear();
                    }

                    // Each effect reads the previous effect's output at preview size.
                    for (SNImageFilter snImageFilter : mImageFilters.values()) {
                        textureID = snImageFilter.renderFrameTexture(mPreviewWidth, mPreviewHeight, textureID);
                    }
                }
            }
            synchronized (mNv21DataLock) {
                if (mTiImageFilter == null) {
                    mTiImageFilter = new TiImageFilter();
                }
                // The Ti pass runs only once detectFace has supplied a frame. Width and height are
                // swapped back in horizontal mode, and camera 1 sets both flip flags.
                if (mNv21Data != null) {
                    textureID = mTiImageFilter.renderTexture2D(textureID, mPubMode == HORIZONTAL_SCREEN_PUB_MODE ? mPreviewHeight : mPreviewWidth, mPubMode == HORIZONTAL_SCREEN_PUB_MODE ? mPreviewWidth : mPreviewHeight, mCameraID == 1, mCameraID == 1, mOrientation);
                    // Event 311 is sent once per load; both release paths reset isTiFilterLoad.
                    if (!isTiFilterLoad && mEventCallback != null) {
                        isTiFilterLoad = true;
                        Bundle bundle = new Bundle();
                        bundle.putInt("event", 311);
                        mEventCallback.onEvent(bundle);
                    }
                }
                // Blocks until all queued GL commands have completed, before the next stage reads
                // the texture.
                GLES20.glFinish();
            }

            // Privacy mode substitutes a preview-size texture from initEffectTexture, allocated
            // once and reused, so both outputs get it instead of the camera image.
            if (isHide) {
                if (hide_tex < 0) {
                    hide_tex = OpenGlUtils.initEffectTexture(mPreviewWidth, mPreviewHeight, GLES20.GL_TEXTURE_2D);
                }
                mOutputTextureID = hide_tex;
                textureID = hide_tex;
            } else {
                // Stored before the screen rotation and overlays, so the surface output applies
                // its own orientation, mirror and overlays.
                mOutputTextureID = textureID;
            }
            if (mFilterRotation != null) {
                LogDebugUtil.error(TAG, "draw 2");
                textureID = mFilterRotation.draw(textureID);
            }
            textureID = blendPicture2Screen(textureID);
        }


//        yy_tex 为yuv转换后的纹理编号
        synchronized (mYuvDataLock) {
            // Mix types 1 and 2 convert the packed frame here on every screen frame, and
            // draw2Surface reuses yy_tex. Only type 1 composites it onto the screen, using the
            // screen size and the y offset and scale.
            if ((mixType == 1 || mixType == 2) && isStartPk && mYuvData != null && mYuvWidth != 0 && mYuvHeight != 0) {
                if (mGPUImageFilterYUV == null) {
                    mGPUImageFilterYUV = new GPUImageFilterYUV();
                }
                yy_tex = mGPUImageFilterYUV.draw(mYuvData, mYuvWidth, mYuvHeight);
                if (mixType == 1) {
                    if (mYYRotationToSurface1 == null) {
                        mYYRotationToSurface1 = new GPUImageFilterRotationMuti();
                    }
                    textureID = mYYRotationToSurface1.drawSideBySide(textureID, mSurfaceWidth, mSurfaceHeight, yy_tex, mYuvWidth, mYuvHeight, yYYOffset, yYYScale);
                }
                GLES20.glFinish();
            }
        }

        // While not paused, the held copy is deleted and pause_tex returns to -1. The first paused
        // frame copies the current texture, and every paused frame after that shows the copy.
        if (!isPause) {
            OpenGlUtils.deleteTexture(pause_tex);
            pause_tex = -1;
        } else {
            if (pause_tex == -1) {
                pause_tex = OpenGlUtils.initEffectTexture(mPreviewWidth, mPreviewHeight, GLES20.GL_TEXTURE_2D);
                OpenGlUtils.copyTexture(mPreviewWidth, mPreviewHeight, textureID, pause_tex);
            }
            textureID = pause_tex;
        }

        // Pause freezes only this output; draw2Surface reads mOutputTextureID, which is refreshed
        // on every frame.
        if (mFilterOutput2Screen != null) {
            LogDebugUtil.error(TAG, "draw 3");
            mFilterOutput2Screen.draw(textureID);
        }

        // The snapshot is read after the screen draw, from the currently bound framebuffer, at
        // screen size.
        synchronized (mSnapLock) {
            if (isSnap) {
                readBufferPixelToBitmap(mSurfaceWidth, mSurfaceHeight);
                isSnap = false;
            }
        }
        GLES20.glFinish();
    }

    /**
     * Three passes under mImageFiltersLock: build a filter for each request that has a bitmap but
     * no filter, release filters whose request was removed, then draw every filter in turn onto
     * the texture. A filter is built once per id, so a later bitmap for that id does not rebuild
     * it. A null factory result sends event 304 with reason 102 and returns the frame without
     * overlays.
     */
    private int blendPicture2Screen(int textureID) {
        synchronized (mImageFiltersLock) {
            if (mImageParams2Screen == null || mImageFilters2Screen == null) {
                return textureID;
            }

            for (String key : mImageParams2Screen.keySet()) {
                ImageParams params = mImageParams2Screen.get(key);
                if (params.bmp == null) {
                    continue;
                }
                GPUImageFilter filter = mImageFilters2Screen.get(key);
                if (filter != null) {
                    continue;
                }

                filter = GPUImageFilterFactory.createFilter(130);
                if (filter == null) {
                    notifyStatus2User(304, 102);
                    return textureID;
                }

                float[] textureCoord = TextureRotationUtil.TEXTURE_NO_ROTATION;
                filter.setTextureCoordinate(textureCoord);
                filter.setInputSize(mSurfaceWidth, mSurfaceHeight);
                filter.setOutputSize(mSurfaceWidth, mSurfaceHeight);
                // The screen height goes to parameter 43, and the request offsets go to parameters
                // 21 and 22.
                filter.setParam(43, mSurfaceHeight);
                filter.setParam(21, params.mXOffset);
                filter.setParam(22, params.mYOffset);
                filter.init();
                filter.updatePicture(params.bmp);
                mImageFilters2Screen.put(key, filter);
            }

            // Stale keys are collected first and removed afterwards, outside the iteration over
            // the key set.
            List<String> removeKeys = new ArrayList<String>();
            for (String key : mImageFilters2Screen.keySet()) {
                ImageParams params = mImageParams2Screen.get(key);
                if (params == null) {
                    removeKeys.add(key);
                }
            }
            for (String key : removeKeys) {
                GPUImageFilter filter = mImageFilters2Screen.get(key);
                if (filter != null) {
                    filter.release();
                }
                mImageFilters2Screen.remove(key);
            }

            for (GPUImageFilter filter : mImageFilters2Screen.values()) {
                textureID = filter.draw(textureID);
            }

            return textureID;
        }
    }

    /**
     * Reads w*h RGBA pixels at 4 bytes each (1080x1920 needs 8,294,400 bytes) into an ARGB_8888
     * bitmap, then flips it vertically because GL rows start at the bottom. The flipped copy goes
     * out as event 307 and the unflipped one is recycled. With no callback nothing is read, but
     * draw still clears the request.
     */
    private void readBufferPixelToBitmap(int screenWidth, int screenHeight) {
        if (mEventCallback != null) {
            ByteBuffer buffer = ByteBuffer
                    .allocateDirect(screenWidth * screenHeight * 4);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            GLES20.glReadPixels(0, 0, screenWidth, screenHeight, GLES20.GL_RGBA,
                    GLES20.GL_UNSIGNED_BYTE, buffer);
            buffer.rewind();
            Bitmap bitmap = Bitmap.createBitmap(screenWidth, screenHeight,
                    Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(buffer);
            Matrix flipMatrix = new Matrix();
            flipMatrix.setScale(1.0f, -1.0f);

            Bitmap flipped = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), flipMatrix, true);
            bitmap.recycle();
            Bundle bundle = new Bundle();
            bundle.putInt("event", 307);
            bundle.putParcelable("bitmap", flipped);
            mEventCallback.onEvent(bundle);
        }
    }

    public void setMatrix(float[] matrix, int offset) {
    }

    /**
     * Draws a bitmap to the surface instead of the camera chain. The texture is reallocated only
     * when the size changes, and the bitmap is recycled after upload, so the caller must not use
     * it again. A null bitmap redraws the last uploaded texture, if there is one. The output
     * filter is built once, at the output size current then.
     */
    public void draw2Surface(Bitmap bmp) {
        synchronized (mDraw2SurfaceFilterLock) {
            synchronized (mSurfaceTextureLock) {
                if (bmp != null) {
                    int w = bmp.getWidth();
                    int h = bmp.getHeight();

                    if (bmpWidth != w || bmpHeight != h) {
                        bmpWidth = w;
                        bmpHeight = h;
                        OpenGlUtils.deleteTexture(bmp_tex);
                        bmp_tex = OpenGlUtils.initEffectTexture(w, h, GLES20.GL_TEXTURE_2D);
                    }

                }

                if (bmp_tex != -1 && bmp != null) {
                    OpenGlUtils.loadTexture(bmp, bmp_tex);
                    if (!bmp.isRecycled()) {
                        bmp.recycle();
                    }
                }

                if (bmp_tex != -1) {
                    if (mFilterOutput2SurfaceBmp == null) {
                        mFilterOutput2SurfaceBmp = GPUImageFilterFactory.createFilter(201);
                        mFilterOutput2SurfaceBmp.setInputSize(mOutputWidth, mOutputHeight);
                        mFilterOutput2SurfaceBmp.setOutputSize(mOutputWidth, mOutputHeight);
                        float[] textureCoord = TextureRotationUtil.getRotation(0, true, false);
                        mFilterOutput2SurfaceBmp.setTextureCoordinate(textureCoord);
                        mFilterOutput2SurfaceBmp.init();
                    }
                    mFilterOutput2SurfaceBmp.onDrawFrame(bmp_tex, pVertex4Surface, null);
                }

                GLES20.glFinish();
            }
        }
    }

    /**
     * The frame comes from mOutputTextureID, set by the last draw, so this must run after draw on
     * the same GL context.
     */
    public void draw2Surface(int textureID, final float[] matrix) {
        synchronized (mDraw2SurfaceFilterLock) {
            if (mFilterOutput2Surface == null || !isScreenDrawSuccess) {
                return;
            }

            synchronized (mSurfaceTextureLock) {
                int tex = mOutputTextureID;
                // The recording pass applies the surface orientation, PushMirror, the zoom cube
                // and the preview-to-output scale.
                if (mWithRotation && mFilterRotation4Recording != null) {
                    tex = mFilterRotation4Recording.draw(tex);
                }
                // Event 309 passes the rotated texture, the output size and the first draw matrix
                // to the callback before mixing and overlays are added.
                if (mWithRotation && mEventCallback != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("event", 309);
                    bundle.putInt("imgW", mOutputWidth);
                    bundle.putInt("imgH", mOutputHeight);
                    bundle.putFloatArray("matrix", this.matrix);
                    bundle.putInt("tex", tex);
                    mEventCallback.onEvent(bundle);
                }

                synchronized (mYuvDataLock) {
                    // Mix type 0: the packed frame is uploaded with the stride as its width,
                    // rotated by mYuvRotation, scaled, and composited onto tex at the offsets and
                    // scales from pushYUVFrame.
                    if (mixType == 0 && isStartPk && mYuvData != null && mYuvWidth != 0 && mYuvHeight != 0) {
                        if (mGPUImageFilterYUV2 == null) {
                            mGPUImageFilterYUV2 = new GPUImageFilterYUV();
                        }
                        yy_tex2 = mGPUImageFilterYUV2.draw(mYuvData, mYuvStride, mYuvHeight);
                        // Rebuilt when the second stream's size changes; the coordinates are set
                        // again on every frame, so a rotation change takes effect without a
                        // rebuild.
                        if (mYYFilterRotation == null || mYuvW != mYuvWidth || mYuvH != mYuvHeight) {
                            mYuvW = mYuvWidth;
                            mYuvH = mYuvHeight;
                            if (mYYFilterRotation != null) {
                                mYYFilterRotation.release();
                                mYYFilterRotation = null;
                            }
                            mYYFilterRotation = GPUImageFilterFactory.createFilter(117);
                            mYYFilterRotation.setInputSize(mYuvWidth, mYuvHeight);
                            mYYFilterRotation.setOutputSize(mYuvStride, mYuvHeight);
                            float[] textureCoord = mYuvRotation == 90 ? TextureRotationUtil.getRotation(mYuvRotation, true, false) : TextureRotationUtil.getRotation(mYuvRotation, false, true);
                            mYYFilterRotation.setTextureCoordinate(textureCoord);
                            mYYFilterRotation.setVertexMVPMatrix(TextureRotationUtil.CUBE);
                            mYYFilterRotation.init();
                        }
                        float[] textureCoord = mYuvRotation == 90 ? TextureRotationUtil.getRotation(mYuvRotation, true, false) : TextureRotationUtil.getRotation(mYuvRotation, false, true);
                        mYYFilterRotation.setTextureCoordinate(textureCoord);
                        RatioScale scale = new RatioScale();
                        if (mPubMode == HORIZONTAL_SCREEN_PUB_MODE) {//横屏
                            // Horizontal mode, output 1280x720, both scales 0.5 and a 640x480
                            // frame: the source is 360x640 and the destination 480x640. Since 1.78
                            // > 1.33, xScale = 360*640/480/640 = 0.75 and yScale = 1.
                            calScale((int) (mOutputHeight * yYYScale), (int) (mOutputWidth * xYYScale), mYuvHeight, mYuvWidth, scale);
                        } else {
                            calScale((int) (mOutputWidth * xYYScale), (int) (mOutputHeight * yYYScale), mYuvHeight, mYuvWidth, scale);
                        }
                        mYYFilterRotation.setParam(36, scale.yScale);
                        mYYFilterRotation.setParam(37, scale.xScale);
                        int rotatedTex = mYYFilterRotation.draw(yy_tex2);

                        if (mYYRotationToSurface == null) {
                            mYYRotationToSurface = new GPUImageFilterRotationMuti();
                        }
                        tex = mYYRotationToSurface.draw(tex, mOutputWidth, mOutputHeight, rotatedTex, xYYOffset, yYYOffset, xYYScale, yYYScale);
                        GLES20.glFinish();
                    }
                }

                synchronized (mYuvDataLock) {
                    // Types 1 and 2 depend on the yy_tex that draw produces; while it is still -1
                    // after enableMixStream, this step is skipped.
                    if ((mixType == 1 || mixType == 2) && yy_tex != -1 && isStartPk && mYuvData != null && mYuvWidth != 0 && mYuvHeight != 0) {
                        if (mYYRotationToSurface2 == null) {
                            mYYRotationToSurface2 = new GPUImageFilterRotationMuti();
                        }
                        tex = mYYRotationToSurface2.drawSideBySide(tex, mOutputWidth, mOutputHeight, yy_tex, mYuvWidth, mYuvHeight, yYYOffset, yYYScale);
                        GLES20.glFinish();
                    }
                }

                synchronized (mYuvDataLock) {
                    // Mix type 3 uploads the three planar buffers, rotates and scales the result,
                    // and the output replaces tex, so the surface gets the second stream rather
                    // than the camera frame.
                    if (mixType == 3 && isStartPk && mYBuffer != null && mUBuffer != null && mVBuffer != null && mYuvWidth != 0 && mYuvHeight != 0) {
                        if (mGPUImageFilterYUV == null) {
                            mGPUImageFilterYUV = new GPUImageFilterYUV();
                        }
                        yy_tex = mGPUImageFilterYUV.draw(mYBuffer, mUBuffer, mVBuffer, mYuvWidth, mYuvHeight);
                        if (mYYFilterRotation == null || mYuvW != mYuvWidth || mYuvH != mYuvHeight) {
                            mYuvW = mYuvWidth;
                            mYuvH = mYuvHeight;
                            if (mYYFilterRotation != null) {
                                mYYFilterRotation.release();
                                mYYFilterRotation = null;
                            }
                            mYYFilterRotation = GPUImageFilterFactory.createFilter(117);
                            mYYFilterRotation.setInputSize(mYuvWidth, mYuvHeight);
                            mYYFilterRotation.setOutputSize(mYuvWidth, mYuvHeight);
                            float[] textureCoord = mYuvRotation == 90 ? TextureRotationUtil.getRotation(mYuvRotation, true, false) : TextureRotationUtil.getRotation(mYuvRotation, false, true);
                            mYYFilterRotation.setTextureCoordinate(textureCoord);
                            mYYFilterRotation.setVertexMVPMatrix(TextureRotationUtil.CUBE);
                            mYYFilterRotation.init();
                        }
                        float[] textureCoord = mYuvRotation == 90 ? TextureRotationUtil.getRotation(mYuvRotation, true, false) : TextureRotationUtil.getRotation(mYuvRotation, false, true);
                        mYYFilterRotation.setTextureCoordinate(textureCoord);
                        RatioScale scale = new RatioScale();
                        if (mPubMode == HORIZONTAL_SCREEN_PUB_MODE) {//横屏
                            // Both publish modes pass the same arguments: the output height
                            // against its width, compared with the frame's height against its
                            // width.
                            calScale(mOutputHeight, mOutputWidth, mYuvHeight, mYuvWidth, scale);
                        } else {
                            calScale(mOutputHeight, mOutputWidth, mYuvHeight, mYuvWidth, scale);
                        }
                        mYYFilterRotation.setParam(36, scale.yScale);
                        mYYFilterRotation.setParam(37, scale.xScale);
                        tex = mYYFilterRotation.draw(yy_tex);
                    }
                }

                // Overlays are applied last, on top of the recorded and mixed frame.
                tex = blendPicture2Surface(tex);
                mFilterOutput2Surface.onDrawFrame(tex, pVertex4Surface, null);
                GLES20.glFinish();
            }
        }
    }

    /**
     * Same three passes as blendPicture2Screen, but sized to the output instead of the screen;
     * onCreateSurfaceFilter drops built filters so they are rebuilt after the output size changes.
     */
    private int blendPicture2Surface(int textureID) {
        synchronized (mImageFiltersLock) {
            if (mImageParams2Surface == null || mImageFilters2Surface == null) {
                return textureID;
            }

            for (String key : mImageParams2Surface.keySet()) {
                ImageParams params = mImageParams2Surface.get(key);
                if (params.bmp == null) {
                    continue;
                }
                GPUImageFilter filter = mImageFilters2Surface.get(key);
                if (filter != null) {
                    continue;
                }

                filter = GPUImageFilterFactory.createFilter(130);
                if (filter == null) {
                    notifyStatus2User(304, 102);
                    return textureID;
                }
                float[] textureCoord = TextureRotationUtil.TEXTURE_NO_ROTATION;
                filter.setTextureCoordinate(textureCoord);
                filter.setInputSize(mOutputWidth, mOutputHeight);
                filter.setOutputSize(mOutputWidth, mOutputHeight);
                filter.setParam(43, mOutputHeight);
                filter.setParam(21, params.mXOffset);
                filter.setParam(22, params.mYOffset);
                filter.init();
                filter.updatePicture(params.bmp);
                mImageFilters2Surface.put(key, filter);
            }

            List<String> removeKeys = new ArrayList<String>();
            for (String key : mImageFilters2Surface.keySet()) {
                ImageParams params = mImageParams2Surface.get(key);
                if (params == null) {
                    removeKeys.add(key);
                }
            }
            for (String key : removeKeys) {
                GPUImageFilter filter = mImageFilters2Surface.get(key);
                if (filter != null) {
                    filter.release();
                }
                mImageFilters2Surface.remove(key);
            }

            for (GPUImageFilter filter : mImageFilters2Surface.values()) {
                textureID = filter.draw(textureID);
            }

            return textureID;
        }
    }

    int initTex() {
        return OpenGlUtils.initTexture4Camera();
    }

    /**
     * Sends the event code with a reason in arg1; with no callback set, the result is dropped.
     */
    private void notifyStatus2User(int type, int reason) {
        if (mEventCallback != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("event", type);
            bundle.putInt("arg1", reason);
            mEventCallback.onEvent(bundle);
        }
    }

    /**
     * Queues one snapshot for the next draw and returns -1 while one is still pending, 0
     * otherwise; the bitmap arrives later as event 307.
     */
    public int readBufferPixelToBitmap() {
        synchronized (mSnapLock) {
            if (isSnap) {
                return -1;
            } else {
                isSnap = true;
            }
        }

        return 0;
    }

    /**
     * Takes effect on the next draw, where both outputs then get the privacy texture; returns 0 on
     * every call.
     */
    public int privacyMode(boolean enable) {
        isHide = enable;

        return 0;
    }


    /**
     * Freezes the screen output from the next draw until it is disabled; returns 0 on every call.
     */
    public int pause(boolean enable) {
        isPause = enable;
        return 0;
    }

    /**
     * Keeps a copy of the second stream's frame for the mix passes; calls are ignored until
     * enableMixStream(true). yuvH must be non-zero, because the stride is divided by it.
     */
    public void pushYUVFrame(byte[] yuvData, int dataLen, int yuvW, int yuvH, int rotation, float xOffset, float yOffset, float xScale, float yScale) {
        synchronized (mYuvDataLock) {
            if (isStartPk) {
                if (mYuvData == null || mYuvData.length != dataLen) {
                    mYuvData = new byte[dataLen];
                }
                mYuvWidth = yuvW;
                mYuvHeight = yuvH;
                // Treats two thirds of the buffer as the Y plane: a 640x480 frame of 460800 bytes
                // gives 460800*2/3/480 = 640, and padded rows give a stride larger than yuvW.
                mYuvStride = dataLen * 2 / 3 / mYuvHeight;
                mYuvRotation = rotation;
                xYYOffset = xOffset;
                yYYOffset = yOffset;
                xYYScale = xScale;
                yYYScale = yScale;
                if (dataLen <= mYuvData.length) {
                    System.arraycopy(yuvData, 0, mYuvData, 0, dataLen);
                }
            }
        }
    }

    /**
     * Copies w*h luma bytes and a quarter of that for each chroma plane; 640x480 copies 307200 and
     * 76800 bytes, and shorter source arrays make arraycopy throw. Offsets and scales keep their
     * previous values.
     */
    public void pushYUVFrame(byte[] Y, byte[] U, byte[] V, int rotation, int w, int h, int YBuf_w, int UBuf_w, int VBuf_w) {
        synchronized (mYuvDataLock) {
            if (isStartPk) {
                int len = w * h;
                int qlen = len / 4;
                if (mYBuffer == null || mYBuffer.length != len) {
                    mYBuffer = new byte[len];
                }
                if (mUBuffer == null || mUBuffer.length != qlen) {
                    mUBuffer = new byte[qlen];
                }
                if (mVBuffer == null || mVBuffer.length != qlen) {
                    mVBuffer = new byte[qlen];
                }
                mYuvWidth = w;
                mYuvHeight = h;
                mYuvRotation = rotation;
                System.arraycopy(Y, 0, mYBuffer, 0, len);
                System.arraycopy(U, 0, mUBuffer, 0, qlen);
                System.arraycopy(V, 0, mVBuffer, 0, qlen);
            }
        }
    }

    /**
     * Zero dimensions make every mix branch skip; isStartPk, mixType and the packed buffer are
     * kept, so pushing frames again resumes mixing.
     */
    public void stopPushYUVFrame() {
        synchronized (mYuvDataLock) {
            mYuvWidth = 0;
            mYuvHeight = 0;
            mYBuffer = null;
            mUBuffer = null;
            mVBuffer = null;
            mYuvRotation = 0;
        }
    }


    /**
     * Resets all mix state and drops every buffer before storing the style; disabling sets mixType
     * to -1. Call it with true before pushYUVFrame stores anything.
     */
    public void enableMixStream(boolean enable, int style) {
        synchronized (mYuvDataLock) {
            isStartPk = enable;
            mYuvWidth = 0;
            mYuvHeight = 0;
            mYuvData = null;
            mYBuffer = null;
            mUBuffer = null;
            mVBuffer = null;
            yy_tex = -1;
            yy_tex2 = -1;
            mYuvRotation = 0;
            if (enable) {
                mixType = style;
            } else {
                mixType = -1;
            }
        }
    }

    /**
     * The message is built even without a handler, but it is sent only while the handler thread
     * exists.
     */
    public void handleZoom(int value) {
        Message msg = Message.obtain();
        msg.what = EVENT_HANDLE_ZOOM;
        Bundle bundle = new Bundle();
        bundle.putInt("zoom", value);
        msg.setData(bundle);
        if (mHandler != null) {
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Returns 1 - distance for a non-zero coordinate and distance for zero: coordinate 1 with
     * distance 0.2 gives 0.8, and coordinate 0 gives 0.2.
     */
    private float addDistance1(float coordinate, float distance) {

        return coordinate != 0 ? (1 - distance) : distance;
    }


    /**
     * Maps exactly 0 to 1 and any other value, such as 0.5, to 0.
     */
    private float flip(final float i) {

        return i == 0.0f ? 1.0f : 0.0f;
    }

    /**
     * Message codes for ProcessorHandler; the other codes are declared beside the methods that
     * post them.
     */
    private static final int EVENT_CREATE_SURFACE_FILTER = 3;
    private static final int EVENT_DELETE_SURFACE_FILTER = 4;
    private static final int EVENT_UPDATE_ORIENTATION = 18;
    private static final int EVENT_HANDLE_ZOOM = 25;
    private static final int EVENT_RELEASE = 14;
    private static final int EVENT_CALLBACK = 26;

    /**
     * Runs the on* methods on the handler thread one message at a time, so handler-side changes
     * never overlap each other; they still take the locks that draw uses on its own thread.
     */
    private class ProcessorHandler extends Handler {
        public ProcessorHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case EVENT_CREATE_SURFACE_FILTER:
                    onCreateSurfaceFilter(msg.arg1);
                    break;
                case EVENT_DELETE_SURFACE_FILTER:
                    onDeleteSurfaceFilter();
                    break;
                case EVENT_RELEASE:
                    onRelease();
                    break;
                case EVENT_UPDATE_ORIENTATION:
                    onUpdateSurfaceFilterInfo(msg.arg1);
                    break;
                case EVENT_ADD_IMAGE_FILTER: {
                    Bundle data = msg.getData();
                    if (data != null) {
                        onAddImageFilter(data.getString("template"), msg.arg1, msg.arg2, data.getBoolean("isScreen"));
                    }
                    break;
                }
                case EVENT_REMOVE_IMAGE_FILTER:
                    onRemoveImageFilter((String) msg.obj);
                    break;
                case EVENT_UPDATE_IMAGE_FILTER: {
                    Bundle data = msg.getData();
                    if (data != null) {
                        onUpdateImageFilter(data.getString("template"), (Bitmap) msg.obj);
                    }
                    break;
                }
                case EVENT_UPDATE_IMAGE_FILTER_PATH: {
                    Bundle data = msg.getData();
                    if (data != null) {
                        onUpdateImageFilter(data.getString("template"), (String) msg.obj);
                    }
                    break;
                }
                case EVENT_UPDATE_MIRROR_FILTER: {
                    Bundle data = msg.getData();
                    if (data != null) {
                        onUpdateMirrorFilter(data.getBoolean("mirror"));
                    }
                    break;
                }
                case EVENT_UPDATE_IMAGE_FILTER_FILTER: {
                    Bundle data = msg.getData();
                    if (data != null) {
                        onUpdateImageFilter(data.getString("key"), data.getString("filterName"), data.getString("resourcePath"));
                    }
                    break;
                }
                case EVENT_HANDLE_ZOOM: {
                    Bundle data = msg.getData();
                    if (data != null) {
                        onHandleZoom(data.getInt("zoom"));
                    }
                    break;
                }
                // Forwards a ready-made Bundle to the callback, from the handler thread.
                case EVENT_CALLBACK:
                    if (mEventCallback != null) {
                        Bundle data = msg.getData();
                        mEventCallback.onEvent(data);
                    }
                    break;
                case EVENT_UPDATE_MIRROR: {
                    Bundle data = msg.getData();
                    if (data != null) {
                        onUpdateMirror(data.getBoolean("mirror"), data.getInt("type"));
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * A zoom value n scales every vertex coordinate by 1 + 0.1n: 5 gives 1.5, 0 restores CUBE, and
     * -3 gives 0.7. The recording pass gets the same cube, but only while the screen pass exists.
     */
    private void onHandleZoom(int value) {
        synchronized (mSurfaceTextureLock) {
            if (mFilterRotation != null) {
                // 需要缩放的倍数
                float scale = (float) (1.0 + (0.1 * value));
                float[] cube = calCube(TextureRotationUtil.CUBE, scale);
                mFilterRotation.setVertexMVPMatrix(cube);
                if (mFilterRotation4Recording != null) {
                    mFilterRotation4Recording.setVertexMVPMatrix(cube);
                }
            }
        }
    }

    private static final int EVENT_ADD_IMAGE_FILTER = 19;
    private static final int EVENT_REMOVE_IMAGE_FILTER = 20;
    private static final int EVENT_UPDATE_IMAGE_FILTER = 21;
    private static final int EVENT_UPDATE_IMAGE_FILTER_PATH = 22;

    /**
     * 对外提供的接口
     */
    public void addImageFilter(String id, int x, int y, boolean inScreen) {
        // The offsets travel in arg1 and arg2; the id and the output choice travel in the Bundle.
        Message msg = Message.obtain();
        msg.what = EVENT_ADD_IMAGE_FILTER;
        msg.arg1 = x;
        msg.arg2 = y;
        Bundle bundle = new Bundle();
        bundle.putString("template", id);
        bundle.putBoolean("isScreen", inScreen);
        msg.setData(bundle);
        if (mHandler != null) {
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Registers only the position; nothing is drawn until updateImageFilter(id, bitmap) gives the
     * request a bitmap. An id already present in the chosen map reports 304 with 101, and success
     * reports 304 with 0; the same id may be registered once for each output.
     */
    public void onAddImageFilter(String id, int x, int y, boolean inScreen) {
        synchronized (mImageFiltersLock) {
            if (inScreen) {
                if (mImageParams2Screen == null) {
                    mImageParams2Screen = new ArrayMap<>();
                }
                if (mImageParams2Screen.containsKey(id)) {
                    notifyStatus2User(304, 101);
                    return;
                }
                ImageParams params = new ImageParams();
                params.mXOffset = x;
                params.mYOffset = y;
                mImageParams2Screen.put(id, params);
            } else {
                if (mImageParams2Surface == null) {
                    mImageParams2Surface = new ArrayMap<>();
                }
                if (mImageParams2Surface.containsKey(id)) {
                    notifyStatus2User(304, 101);
                    return;
                }

                ImageParams params = new ImageParams();
                params.mXOffset = x;
                params.mYOffset = y;
                mImageParams2Surface.put(id, params);
            }
        }

        notifyStatus2User(304, 0);
    }

    public void removeImageFilter(String id) {
        Message msg = Message.obtain();
        msg.what = EVENT_REMOVE_IMAGE_FILTER;
        msg.obj = id;
        if (mHandler != null) {
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Removes the id from both overlay maps, so the next blend pass releases their filters, and
     * queues an effect filter with that id for draw to close. The result reflects only the effect
     * queue: 103 when no effect has the id or it is already queued, even if overlay entries were
     * removed.
     */
    private void onRemoveImageFilter(String id) {
        int resultCode = 0;

        synchronized (mImageFiltersLock) {
            if (mImageParams2Surface != null && mImageParams2Surface.get(id) != null) {
                mImageParams2Surface.remove(id);
            }
            if (mImageParams2Screen != null && mImageParams2Screen.get(id) != null) {
                mImageParams2Screen.remove(id);
            }

            if (mImageFilters != null && mImageFilters.get(id) != null) {
                if (mRemoveFilters == null) {
                    mRemoveFilters = new ArrayList<>();
                }

                boolean isExist = false;
                for (String key : mRemoveFilters) {
                    if (key.equals(id)) {
                        isExist = true;
                    }
                }
                if (!isExist) {
                    mRemoveFilters.add(id);
                } else {
                    resultCode = 103;
                }
            } else {
                resultCode = 103;
            }
        }

        notifyStatus2User(305, resultCode);
    }

    public void updateImageFilter(String id, Bitmap bitmap) {
        Message msg = Message.obtain();
        msg.what = EVENT_UPDATE_IMAGE_FILTER;
        Bundle bundle = new Bundle();
        bundle.putString("template", id);
        msg.setData(bundle);
        msg.obj = bitmap;
        if (mHandler != null) {
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Sets the bitmap on each overlay request with this id and succeeds if either exists: found
     * only on the screen gives 0, found on the surface gives 0, found in neither gives 103. An
     * already built filter keeps its old picture until it is rebuilt.
     */
    private void onUpdateImageFilter(String id, Bitmap bitmap) {
        int resultCode = 0;

        synchronized (mImageFiltersLock) {
            // 只要有一处找到即算成功
            int screenResult;
            ImageParams params;
            if (mImageParams2Screen != null && (params = mImageParams2Screen.get(id)) != null) {
                params.bmp = bitmap;
                screenResult = 0;
            } else {
                screenResult = 103;
            }

            if (mImageParams2Surface != null && (params = mImageParams2Surface.get(id)) != null) {
                params.bmp = bitmap;
            } else {
                resultCode = screenResult;
            }
        }

        notifyStatus2User(303, resultCode);
    }


    public void updateImageFilter(String id, String dir) {
        Message msg = Message.obtain();
        msg.what = EVENT_UPDATE_IMAGE_FILTER_PATH;
        Bundle bundle = new Bundle();
        bundle.putString("template", id);
        msg.setData(bundle);
        msg.obj = dir;
        if (mHandler != null) {
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Unlike the bitmap version, this updates built filters directly, so an id whose filter has
     * not yet been built on either output reports 103.
     */
    private void onUpdateImageFilter(String id, String dir) {
        int resultCode = 0;

        synchronized (mImageFiltersLock) {
            int surfaceResult;
            GPUImageFilter filter;
            if (mImageFilters2Surface != null && (filter = mImageFilters2Surface.get(id)) != null) {
                filter.updatePicture(dir);
                surfaceResult = 0;
            } else {
                surfaceResult = 103;
            }

            if (mImageFilters2Screen != null && (filter = mImageFilters2Screen.get(id)) != null) {
                filter.updatePicture(dir);
            } else {
                resultCode = surfaceResult;
            }
        }

        notifyStatus2User(303, resultCode);
    }

    private static final int EVENT_UPDATE_MIRROR_FILTER = 23;

    public void updateMirrorFilter(boolean mirror) {
        Message msg = Message.obtain();
        msg.what = EVENT_UPDATE_MIRROR_FILTER;
        Bundle bundle = new Bundle();
        bundle.putBoolean("mirror", mirror);
        msg.setData(bundle);
        if (mHandler != null) {
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Recomputes the camera conversion coordinates with the same rule as setSourceSize, without
     * re-initialising the filter, then reports 302 with 0.
     */
    public void onUpdateMirrorFilter(boolean mirror) {
        synchronized (mSurfaceTextureLock) {
            if (ismirror != mirror) {
                ismirror = mirror;
            }

            if (mFilterOES2Sampler2D != null) {
                float[] textureCoord;
                if (mPubMode == HORIZONTAL_SCREEN_PUB_MODE) {
                    if (mCameraID == 1) {
                        textureCoord = TextureRotationUtil.getRotation((mOrientation + 90) % 360, false, ismirror);
                    } else {
                        textureCoord = TextureRotationUtil.getRotation((mOrientation + 90) % 360, true, !ismirror);
                    }
                } else {
                    if (mCameraID == 1) {
                        textureCoord = TextureRotationUtil.getRotation(mOrientation % 360, ismirror, false);
                    } else {
                        textureCoord = TextureRotationUtil.getRotation(mOrientation % 360, !ismirror, true);
                    }
                }
                Log.d(TAG, "onUpdateMirrorFilter: mOrientation is: " + mOrientation + ", ismirror: )" + ismirror + ", textureCoord: " + textureCoord);
                mFilterOES2Sampler2D.setTextureCoordinate(textureCoord);
            }
        }

        notifyStatus2User(302, 0);
    }


    private static final int EVENT_UPDATE_MIRROR = 27;

    public void updateMirror(boolean mirror, int pos) {
        Message msg = Message.obtain();
        msg.what = EVENT_UPDATE_MIRROR;
        Bundle bundle = new Bundle();
        bundle.putBoolean("mirror", mirror);
        bundle.putInt("type", pos);
        msg.setData(bundle);
        if (mHandler != null) {
            mHandler.sendMessage(msg);
        }
    }

    /**
     * pos 0 mirrors the recording pass and any other value mirrors the screen pass; coordinates
     * change only when the flag changes. The flag is stored even when the filter does not exist
     * yet, and it is used when the filter is built.
     */
    public void onUpdateMirror(boolean mirror, int pos) {
        synchronized (mSurfaceTextureLock) {
            if (pos == 0) {
                if (PushMirror != mirror) {
                    PushMirror = mirror;
                    if (mFilterRotation4Recording != null) {
                        float[] textureCoord = TextureRotationUtil.getRotation(mSurfaceOrientation, false, mirror);
                        mFilterRotation4Recording.setTextureCoordinate(textureCoord);
                    }
                }
            } else {
                if (ScreenMirror != mirror) {
                    ScreenMirror = mirror;
                    if (mFilterRotation != null) {
                        float[] textureCoord = TextureRotationUtil.getRotation(0, false, mirror);
                        mFilterRotation.setTextureCoordinate(textureCoord);
                    }
                }
            }
        }

        notifyStatus2User(302, 0);
    }


    private static final int EVENT_UPDATE_IMAGE_FILTER_FILTER = 24;

    /**
     * 对外提供的接口
     */
    public void updateImageFilter(String key, String filter, String dir) {
        Message msg = Message.obtain();
        msg.what = EVENT_UPDATE_IMAGE_FILTER_FILTER;
        Bundle bundle = new Bundle();
        bundle.putString("key", key);
        bundle.putString("filterName", filter);
        bundle.putString("resourcePath", dir);
        msg.setData(bundle);
        if (mHandler != null) {
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Opens a new effect filter under the key. An existing key is left untouched and still reports
     * 306 with 0, the same as success, so an effect can only be replaced after its removal has
     * been processed.
     */
    private void onUpdateImageFilter(String key, String filter, String dir) {
        int resultCode = 0;

        synchronized (mImageFiltersLock) {
            if (mImageFilters == null) {
                mImageFilters = new ArrayMap<>();
            }
            if (mImageFilters.containsKey(key)) {
                notifyStatus2User(306, 0);
                return;
            }
            SNImageFilter snImageFilter = new SNImageFilter();
            snImageFilter.open(filter, dir);
            mImageFilters.put(key, snImageFilter);
        }

        notifyStatus2User(306, resultCode);
    }

    /**
     * Runs on the caller's thread under mImageFiltersLock, so it waits while an effect pass is in
     * progress; returns 103 for an unknown id and 0 otherwise.
     */
    public int setParam(String id, ArrayList<PluAdjusterVisitor> filters) {
        synchronized (mImageFiltersLock) {
            if (mImageFilters == null) {
                mImageFilters = new ArrayMap<>();
            }
            if (!mImageFilters.containsKey(id)) {
                return 103;
            }
            mImageFilters.get(id).setParam(filters);
        }
        return 0;
    }

    /**
     * Dropped until draw has created the Ti filter; returns 0 in both cases.
     */
    public int setParam(int key, int value) {
        synchronized (mNv21DataLock) {
            if (mTiImageFilter != null) {
                mTiImageFilter.setParam(key, value);
            }
        }
        return 0;
    }

    /**
     * Unlike setParam, this takes no lock; calls made before the first draw do nothing.
     */
    public void setTiEnable(boolean enable) {
        if (mTiImageFilter != null) {
            mTiImageFilter.setTiEnable(enable);
        }
    }

    public void setTiBeautyEnable(boolean enable) {
        if (mTiImageFilter != null) {
            mTiImageFilter.setTiBeautyEnable(enable);
        }
    }

    public void setTiFaceTrimEnable(boolean enable) {
        if (mTiImageFilter != null) {
            mTiImageFilter.setTiFaceTrimEnable(enable);
        }
    }

    /**
     * The buffer is sized by the first frame and reused: a later, larger frame is not copied and
     * the old content stays, while a smaller one overwrites only the front. Once any frame has
     * arrived, draw runs the Ti pass on every frame.
     */
    public void detectFace(byte[] nv21) {
        synchronized (mNv21DataLock) {
            if (mNv21Data == null) {
                mNv21Data = new byte[nv21.length];
            }
            if (mNv21Data.length >= nv21.length) {
                System.arraycopy(nv21, 0, mNv21Data, 0, nv21.length);
            }
        }
    }
}
