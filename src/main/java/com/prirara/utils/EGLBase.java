package com.prirara.utils;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

/**
 * An EGL14 GLES 2.0 context sharing textures and programs with another context (the camera
 * preview's), with window surfaces on an encoder's input Surface or a SurfaceTexture. A recordable
 * context (EGL_RECORDABLE_ANDROID) can feed a MediaCodec input surface.
 */
public class EGLBase {
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private EGLDisplay mDisplay;
    private EGLContext mContext;
    private EGLConfig mConfig;

    public EGLBase(EGLContext sharedContext, boolean withDepthBuffer, boolean recordable) {
        mDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (EGL14.EGL_NO_DISPLAY.equals(mDisplay) || !EGL14.eglInitialize(mDisplay, version, 0, version, 1)) {
            throw new RuntimeException("eglInitialize failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
        // Without recordable the list ends at the EGL_NONE put in its place.
        int[] attributes = {
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_DEPTH_SIZE, withDepthBuffer ? 16 : 0,
                recordable ? EGL_RECORDABLE_ANDROID : EGL14.EGL_NONE, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if (!EGL14.eglChooseConfig(mDisplay, attributes, 0, configs, 0, 1, count, 0) || count[0] <= 0) {
            throw new RuntimeException("eglChooseConfig failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
        mConfig = configs[0];
        mContext = EGL14.eglCreateContext(mDisplay, mConfig, sharedContext != null ? sharedContext : EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        if (mContext == null || EGL14.EGL_NO_CONTEXT.equals(mContext)) {
            throw new RuntimeException("eglCreateContext failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
    }

    /**
     * A window surface on a Surface, SurfaceTexture or SurfaceHolder.
     */
    public EglSurface createFromSurface(Object surface) {
        EGLSurface eglSurface = EGL14.eglCreateWindowSurface(mDisplay, mConfig, surface, new int[]{EGL14.EGL_NONE}, 0);
        if (eglSurface == null || EGL14.EGL_NO_SURFACE.equals(eglSurface)) {
            throw new RuntimeException("eglCreateWindowSurface failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
        return new EglSurface(eglSurface);
    }

    /**
     * Destroys the context; release the surfaces first.
     */
    public void release() {
        if (!EGL14.EGL_NO_DISPLAY.equals(mDisplay)) {
            EGL14.eglMakeCurrent(mDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroyContext(mDisplay, mContext);
            EGL14.eglReleaseThread();
            // The display is reference counted: this matches the eglInitialize above.
            EGL14.eglTerminate(mDisplay);
        }
        mDisplay = EGL14.EGL_NO_DISPLAY;
        mContext = EGL14.EGL_NO_CONTEXT;
    }

    public class EglSurface {
        private EGLSurface mSurface;

        private EglSurface(EGLSurface surface) {
            mSurface = surface;
        }

        public void makeCurrent() {
            if (!EGL14.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext)) {
                throw new RuntimeException("eglMakeCurrent failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
            }
        }

        public void swap() {
            EGL14.eglSwapBuffers(mDisplay, mSurface);
        }

        /**
         * The presentation time of the next swapped frame, in nanoseconds.
         */
        public void setPresentationTime(long nanoseconds) {
            EGLExt.eglPresentationTimeANDROID(mDisplay, mSurface, nanoseconds);
        }

        public void release() {
            if (!EGL14.EGL_NO_SURFACE.equals(mSurface)) {
                EGL14.eglMakeCurrent(mDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                EGL14.eglDestroySurface(mDisplay, mSurface);
            }
            mSurface = EGL14.EGL_NO_SURFACE;
        }
    }
}
