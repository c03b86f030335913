package com.prirara.filter;

import static com.prirara.filter.TextureRotationUtil.getRotation;
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** The coordinate tables GLDrawer2D builds for the back camera (orientation 90) and the front one (270). */
public class TextureRotationTest {
    @Test
    public void cameraTablesShowThePictureUpright() {
        // Landscape: (orientation + 90) % 360, back camera with both flips, front camera with none.
        assertArrayEquals(TextureRotationUtil.TEXTURE_NO_ROTATION, getRotation(180, true, true), 0);
        assertArrayEquals(TextureRotationUtil.TEXTURE_NO_ROTATION, getRotation(0, false, false), 0);
        // Portrait: both cameras turn the picture the same quarter turn.
        float[] quarter = {1, 0, 1, 1, 0, 0, 0, 1};
        assertArrayEquals(quarter, getRotation(90, true, true), 0);
        assertArrayEquals(quarter, getRotation(270, false, false), 0);
    }

    @Test
    public void mirrorFlipsTheShownPictureLeftRight() {
        float[] normal = getRotation(90, true, true);
        float[] mirrored = getRotation(90, false, true);
        assertArrayEquals(new float[]{normal[2], normal[3], normal[0], normal[1], normal[6], normal[7], normal[4], normal[5]}, mirrored, 0);
    }
}
