/*
 * Drives CameraController against Robolectric's shadow cameras and reads its answers from a queue
 * that its event callback fills. Each test starts with one back camera at 90 degrees. The first
 * test adds a front camera at 270 degrees with flash modes, then opens, switches, lights, focuses,
 * stops and resumes. Other tests cover a missing camera index and the release of the open camera
 * when CameraRender reopens it.
 */
package com.prirara.camera;

import static com.prirara.media.PublishKit.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.hardware.Camera;
import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.util.concurrent.LinkedBlockingQueue;

/** The camera thread opens, switches, lights, focuses, stops and resumes the camera. */
@RunWith(RobolectricTestRunner.class)
public class CameraControlTest {
    /**
     * Receives every bundle that the controller reports; next takes entries from it by event
     * number.
     */
    private final LinkedBlockingQueue<Bundle> events = new LinkedBlockingQueue<>();
    private CameraController controller;

    @Before
    public void setUp() {
        // Clears camera info left by earlier tests so that only the cameras added here exist.
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        controller = new CameraController(RuntimeEnvironment.getApplication());
        controller.setCameraEventCallBack(events::add);
    }

    @After
    public void tearDown() {
        controller.release();
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    @Test
    public void openSwitchFlashFocusStopResume() throws Exception {
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        // The front camera is opened once only to set its supported flash modes, and then released
        // so that the controller can open it.
        Camera front = Camera.open(1);
        shadowOf(front.getParameters()).setSupportedFlashModes("off", "torch");
        front.release();

        controller.setCameraIndex(0);
        assertTrue(controller.setupCamera(1080, 1920, 540, 960));
        Bundle opened = next(events, 0);
        // A portrait request takes the widest supported preview size.
        assertEquals(640, opened.getInt("pw"));
        assertEquals(480, opened.getInt("ph"));
        // The degree reported is the back camera's orientation of 90 degrees.
        assertEquals(90, opened.getInt("degree"));
        // canSwitch is true because two cameras are registered.
        assertTrue(opened.getBoolean("canSwitch"));
        assertEquals(0, next(events, 7).getInt("arg1"));
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        controller.switchCamera();
        assertEquals(0, next(events, 5).getInt("arg1"));
        assertEquals(1, controller.getCameraIndex());
        // After the switch the controller reports the front camera's orientation of 270 degrees.
        assertEquals(270, controller.getCameraOrientation());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        controller.flashlightControl(true);
        controller.touchToFocus(100, 200, 1080, 1920);
        Bundle focus = next(events, 6);
        // The focus event echoes the touched x and y, which are 100 and 200.
        assertEquals(100, focus.getInt("arg1"));
        assertEquals(200, focus.getInt("arg2"));
        // Reopening camera 1 and reading its shadow parameters shows that the torch mode was
        // applied.
        assertEquals("torch", Camera.open(1).getParameters().getFlashMode());

        controller.stopCamera();
        assertEquals(0, next(events, 10).getInt("arg1"));
        // Opening camera 0 here moves the last-opened id to 0, so the check after resume shows
        // that camera 1 really was reopened.
        Camera.open(0).release();
        controller.resumeCamera();
        assertEquals(0, next(events, 5).getInt("arg1"));
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void missingCameraReportsOpenFailure() throws Exception {
        // Index 1 was not registered in setUp, so setup fails and reports an open failure.
        controller.setCameraIndex(1);
        assertFalse(controller.setupCamera(1080, 1920, 540, 960));
        next(events, 2);
        // With one camera there is nothing to switch to, but the request is still answered.
        controller.setCameraIndex(0);
        assertTrue(controller.setupCamera(1080, 1920, 540, 960));
        controller.switchCamera();
        // With only camera 0 there is nothing to switch to, so the answer's arg1 is -1.
        assertEquals(-1, next(events, 5).getInt("arg1"));
    }

    @Test
    public void reopeningReleasesTheOpenCamera() {
        CameraRender render = new CameraRender(RuntimeEnvironment.getApplication(), 540, 960, 1);
        render.setCameraRendererCallBack(surface -> { });
        render.onSurfaceChanged(null, 1080, 1920);
        // Reads the open Camera through the renderer's controller and handler fields by
        // reflection.
        Camera camera = getField(getField(getField(render, "mCameraController"), "mCameraHandler"), "mCamera");
        // what a new surface does (CameraGLSurfaceView.surfaceCreated)
        render.initCamera();
        // The camera that was open before initCamera is released.
        assertTrue(shadowOf(camera).isReleased());
        render.destroy();
    }
}
