package com.prirara.filter;

/**
 * Vertex and texture coordinates for a full-frame quad, in the vertex order bottom-left,
 * bottom-right, top-left, top-right. Textures drawn by the filters keep GL's orientation
 * (t = 0 at the bottom of the picture), so TEXTURE_NO_ROTATION shows them upright.
 */
public class TextureRotationUtil {

    public static final float[] CUBE = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };

    public static final float[] TEXTURE_NO_ROTATION = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
    };

    /**
     * Coordinates that show the picture turned counter-clockwise by rotation degrees (multiples of
     * 90). The flips act on the source picture: flipVertical turns it upside down (t = 1 - t),
     * flipHorizontal mirrors it (s = 1 - s). A new array is returned each time.
     */
    public static float[] getRotation(int rotation, boolean flipVertical, boolean flipHorizontal) {
        float[] coords = TEXTURE_NO_ROTATION.clone();
        for (int turns = ((rotation % 360 + 360) % 360) / 90; turns > 0; turns--) {
            // Each sampling point moves a quarter turn clockwise about the centre: (s, t) -> (t, 1 - s).
            for (int i = 0; i < coords.length; i += 2) {
                float s = coords[i];
                coords[i] = coords[i + 1];
                coords[i + 1] = 1.0f - s;
            }
        }
        for (int i = 0; i < coords.length; i += 2) {
            if (flipHorizontal) {
                coords[i] = 1.0f - coords[i];
            }
            if (flipVertical) {
                coords[i + 1] = 1.0f - coords[i + 1];
            }
        }
        return coords;
    }
}
