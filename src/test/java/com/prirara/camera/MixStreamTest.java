/*
 * Checks that YUV frames pushed through LivePublisher reach GLDrawer2D only while mixing is
 * enabled. Reflection reads the drawer's fields after each push. An I420 frame under mix type 0 is
 * stored with its stride, height, rotation and scale. Separate Y, U and V planes under mix type 3
 * are stored too. stopPushYUVFrame clears the width, and disabling mixing sets mixType to -1 and
 * stops frames from being kept.
 */
package com.prirara.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.util.ReflectionHelpers.getField;

import com.prirara.live.LivePublisher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * Pushed YUV frames and the mix switch reach GLDrawer2D, which keeps the remote frame for
 * the next drawn frame (drawing needs GL, which does not run here).
 */
@RunWith(RobolectricTestRunner.class)
public class MixStreamTest {
    @Test(timeout = 30000)
    public void pushedFramesAreKeptForMixingOnlyWhileEnabled() {
        LivePublisher publisher = new LivePublisher();
        // init returns 0 for a 640x480 publisher with a callback that ignores every event.
        assertEquals(0, publisher.init(RuntimeEnvironment.getApplication(), 640, 480, 1, b -> { }));
        GLDrawer2D drawer = getField(((CameraGLSurfaceView) publisher.getSurfaceView()).getRenderer(), "mDrawer");
        // An I420 frame of 320x180 needs 320*180 luma bytes plus a quarter of that for each of U
        // and V: 57600 + 14400 + 14400 = 86400 bytes.
        byte[] i420 = new byte[320 * 180 * 3 / 2];
        Arrays.fill(i420, (byte) 7);

        publisher.pushYUVFrame(i420, i420.length, 320, 180, 90, 0.1f, 0.2f, 0.5f, 0.4f);
        // Mixing is off, so the frame is not kept.
        assertNull(getField(drawer, "mYuvData"));

        publisher.enableMixStream(true, 0);
        publisher.pushYUVFrame(i420, i420.length, 320, 180, 90, 0.1f, 0.2f, 0.5f, 0.4f);
        assertEquals(0, (int) getField(drawer, "mixType"));
        assertArrayEquals(i420, getField(drawer, "mYuvData"));
        assertEquals(320, (int) getField(drawer, "mYuvStride"));
        assertEquals(180, (int) getField(drawer, "mYuvHeight"));
        assertEquals(90, (int) getField(drawer, "mYuvRotation"));
        // yYYScale takes the last float argument, 0.4.
        assertEquals(0.4f, (float) getField(drawer, "yYYScale"), 0);

        // planar frames (mix type 3)
        byte[] y = new byte[64], u = new byte[16], v = new byte[16];
        Arrays.fill(u, (byte) 1);
        publisher.enableMixStream(true, 3);
        publisher.pushYUVFrame(y, u, v, 270, 8, 8, 8, 4, 4);
        assertArrayEquals(u, getField(drawer, "mUBuffer"));
        // mYuvWidth is the 8 passed as the frame width.
        assertEquals(8, (int) getField(drawer, "mYuvWidth"));

        publisher.stopPushYUVFrame();
        // stopPushYUVFrame resets the stored width to 0.
        assertEquals(0, (int) getField(drawer, "mYuvWidth"));
        publisher.enableMixStream(false, 3);
        assertEquals(-1, (int) getField(drawer, "mixType"));
        publisher.pushYUVFrame(i420, i420.length, 320, 180, 90, 0.1f, 0.2f, 0.5f, 0.4f);
        // The earlier frame is gone and the push made with mixing off was not stored.
        assertNull(getField(drawer, "mYuvData"));
        publisher.release();
    }
}
