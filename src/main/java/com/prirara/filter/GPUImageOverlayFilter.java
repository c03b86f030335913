package com.prirara.filter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.nio.FloatBuffer;

/**
 * Copies its input, then blends a bitmap over it at its own pixel size. setParam 21/22 place the
 * bitmap's top-left corner in pixels from the frame's top-left; 43 is the frame height they are
 * measured in (the output height when unset).
 */
class GPUImageOverlayFilter extends GPUImageFilter {
    private volatile Bitmap mPendingPicture;
    private volatile int mX, mY, mFrameHeight;
    private int mPictureTexture = OpenGlUtils.NO_TEXTURE;
    private int mPictureWidth, mPictureHeight;

    GPUImageOverlayFilter() {
        super(false, true);
    }

    @Override
    public void setParam(int key, float value) {
        switch (key) {
            case 21:
                mX = (int) value;
                break;
            case 22:
                mY = (int) value;
                break;
            case 43:
                mFrameHeight = (int) value;
                break;
            default:
                super.setParam(key, value);
        }
    }

    /**
     * The bitmap is uploaded on the next draw, on the drawing thread.
     */
    @Override
    public void updatePicture(Bitmap bitmap) {
        mPendingPicture = bitmap;
    }

    @Override
    public void updatePicture(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap != null) {
            mPendingPicture = bitmap;
        }
    }

    @Override
    public int onDrawFrame(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        int texture = super.onDrawFrame(textureId, vertexBuffer, textureBuffer);
        if (texture == textureId) {
            return texture;
        }
        Bitmap picture = mPendingPicture;
        if (picture != null && !picture.isRecycled()) {
            mPendingPicture = null;
            mPictureTexture = OpenGlUtils.loadTexture(picture, mPictureTexture);
            mPictureWidth = picture.getWidth();
            mPictureHeight = picture.getHeight();
        }
        if (mPictureTexture != OpenGlUtils.NO_TEXTURE) {
            int frameHeight = mFrameHeight > 0 ? mFrameHeight : mOutputHeight;
            // The bitmap's first row was uploaded at t = 0, so it is drawn flipped to stand upright.
            drawInRect(mPictureTexture, TextureRotationUtil.getRotation(0, true, false),
                    mX, frameHeight - mY - mPictureHeight, mPictureWidth, mPictureHeight, true);
        }
        return texture;
    }

    @Override
    public void release() {
        super.release();
        OpenGlUtils.deleteTexture(mPictureTexture);
        mPictureTexture = OpenGlUtils.NO_TEXTURE;
    }
}
