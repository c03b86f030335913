package com.prirara.filter;

/**
 * Mixes a second picture (the remote frame) into a frame: the base is copied into a texture of
 * the given size and the other texture is drawn over a part of it.
 */
public class GPUImageFilterRotationMuti extends GPUImageFilter {

    public GPUImageFilterRotationMuti() {
        super(false, true);
        init();
    }

    /**
     * The overlay fills the rectangle whose top-left corner is (x, y) and whose size is
     * (scaleX, scaleY), all fractions of width and height. Returns the mixed texture.
     */
    public int draw(int base, int width, int height, int overlay, float x, float y, float scaleX, float scaleY) {
        setOutputSize(width, height);
        int texture = draw(base);
        if (texture != base) {
            drawInRect(overlay, TextureRotationUtil.TEXTURE_NO_ROTATION, Math.round(x * width),
                    Math.round((1 - y - scaleY) * height), Math.round(scaleX * width), Math.round(scaleY * height), false);
        }
        return texture;
    }

    /**
     * Side by side: the overlay (overlayWidth x overlayHeight) fills the right half of the band that
     * starts y from the top and is scaleY high (fractions of height), cropped about its centre to
     * keep its shape. Returns the mixed texture.
     */
    public int drawSideBySide(int base, int width, int height, int overlay, int overlayWidth, int overlayHeight, float y, float scaleY) {
        setOutputSize(width, height);
        int texture = draw(base);
        int rectWidth = width / 2;
        int rectHeight = Math.round(scaleY * height);
        if (texture == base || rectHeight <= 0 || overlayWidth <= 0 || overlayHeight <= 0) {
            return texture;
        }
        // The share of the overlay's width (below 1) or height (above 1: its inverse) that is shown.
        float keep = (float) rectWidth * overlayHeight / rectHeight / overlayWidth;
        float[] coords = TextureRotationUtil.TEXTURE_NO_ROTATION.clone();
        for (int i = 0; i < coords.length; i += 2) {
            if (keep < 1) {
                coords[i] = 0.5f + (coords[i] - 0.5f) * keep;
            } else {
                coords[i + 1] = 0.5f + (coords[i + 1] - 0.5f) / keep;
            }
        }
        drawInRect(overlay, coords, width - rectWidth, Math.round((1 - y - scaleY) * height), rectWidth, rectHeight, false);
        return texture;
    }
}
