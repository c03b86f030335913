// Stand-in for com.prirara.filter.SNImageFilter, a wrapper of an outside effect SDK that can't be
// had. Without the SDK there is no effect to open: frames pass through unchanged and the
// parameters have nothing to act on.
package com.prirara.filter;

import com.plu.jkcracker.gpuimagefilterforandroid.PluAdjusterVisitor;

import java.util.ArrayList;

public class SNImageFilter {

    public void open(String filterName, String resourcePath) {
    }

    /**
     * Returns the texture to draw next: the input itself.
     */
    public int renderFrameTexture(int width, int height, int textureId) {
        return textureId;
    }

    public void setParam(ArrayList<PluAdjusterVisitor> adjusters) {
    }

    public void close() {
    }
}
