package com.prirara.filter;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/**
 * The coordinate tables GLDrawer2D builds for the camera, mirror and bitmap paths.
 */
public class TextureRotationTest {
    private static final float[] UPRIGHT = TextureRotationUtil.TEXTURE_NO_ROTATION;

    private static void assertCoords(float[] expected, float[] actual) {
        assertArrayEquals(expected, actual, 0.0f);
    }

    @Test
    public void rotationTurnsThePictureCounterClockwise() {
        // The picture's top-left corner (0, 1) lands at the bottom-left vertex.
        assertCoords(new float[]{0, 1, 0, 0, 1, 1, 1, 0}, TextureRotationUtil.getRotation(90, false, false));
        assertCoords(new float[]{1, 1, 0, 1, 1, 0, 0, 0}, TextureRotationUtil.getRotation(180, false, false));
        assertCoords(TextureRotationUtil.getRotation(270, false, false), TextureRotationUtil.getRotation(-90, false, false));
    }

    @Test
    public void flipsActOnTheSourcePicture() {
        // Mirror (third argument) flips s; the bitmap upload flip (second argument) flips t.
        assertCoords(new float[]{1, 0, 0, 0, 1, 1, 0, 1}, TextureRotationUtil.getRotation(0, false, true));
        assertCoords(new float[]{0, 1, 1, 1, 0, 0, 1, 0}, TextureRotationUtil.getRotation(0, true, false));
        // With both flips a quarter turn becomes three quarters.
        assertCoords(TextureRotationUtil.getRotation(270, false, false), TextureRotationUtil.getRotation(90, true, true));
    }

    @Test
    public void cameraTablesAgreeForBothCameras() {
        // Back camera (orientation 90) and front camera (270) as setSourceSize turns them, unmirrored.
        assertCoords(UPRIGHT, TextureRotationUtil.getRotation((90 + 90) % 360, true, true));
        assertCoords(UPRIGHT, TextureRotationUtil.getRotation((270 + 90) % 360, false, false));
        assertCoords(TextureRotationUtil.getRotation(90, true, true), TextureRotationUtil.getRotation(270, false, false));
        // Mirroring the back camera in portrait flips the shown picture left-right (s of the output).
        float[] mirrored = TextureRotationUtil.getRotation(90, false, true);
        float[] normal = TextureRotationUtil.getRotation(90, true, true);
        assertCoords(new float[]{normal[2], normal[3], normal[0], normal[1], normal[6], normal[7], normal[4], normal[5]}, mirrored);
    }

    @Test
    public void resultIsANewArray() {
        TextureRotationUtil.getRotation(0, false, false)[0] = 5;
        assertCoords(new float[]{0, 0, 1, 0, 0, 1, 1, 1}, UPRIGHT);
    }
}
