// Stand-in for com.prirara.filter.TiImageFilter, a wrapper of an outside beauty/face SDK that
// can't be had. Without the SDK there is no effect to apply: frames pass through unchanged and the
// switches and parameters have nothing to act on.
package com.prirara.filter;

public class TiImageFilter {

    /**
     * Returns the texture to draw next: the input itself.
     */
    public int renderTexture2D(int textureId, int width, int height, boolean flipX, boolean flipY, int orientation) {
        return textureId;
    }

    public void setParam(int key, int value) {
    }

    public void setTiEnable(boolean enable) {
    }

    public void setTiBeautyEnable(boolean enable) {
    }

    public void setTiFaceTrimEnable(boolean enable) {
    }

    public void release() {
    }
}
