package com.prirara.filter;

public class GPUImageFilterFactory {

    /**
     * 2: camera (OES) texture to a 2D texture, using the SurfaceTexture matrix; 117: rotation,
     * mirror, fit (setParam 36/37) and zoom into a texture; 130: bitmap overlay (setParam 21/22 x/y
     * from the top-left, 43 frame height) over the input, into a texture; 200: to the screen;
     * 201: to the encoder's surface. Null for any other type.
     */
    public static GPUImageFilter createFilter(int type) {
        switch (type) {
            case 2:
                return new GPUImageFilter(true, true);
            case 117:
                return new GPUImageFilter(false, true);
            case 130:
                return new GPUImageOverlayFilter();
            case 200:
            case 201:
                return new GPUImageFilter(false, false);
            default:
                return null;
        }
    }
}
