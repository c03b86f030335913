/*
 * Opens the live screen through LiveRoomHarness and sends event 540. It expects an alert with the
 * camera-failure message, whose positive button ends the activity; tearDown closes the harness
 * after the test.
 */
package com.mivaro.live.magic_live_ui.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The camera failed to open (540) -> a dialog -> the screen ends. */
@RunWith(RobolectricTestRunner.class)
public class CameraFailureTest {
    private LiveRoomHarness h;

    @After
    public void tearDown() {
        h.close();
    }

    @Test
    public void cameraFailureShowsDialogThenFinishes() throws Exception {
        h = new LiveRoomHarness("u1");
        SNNF_LiveActivity a = h.enterLive("u1", "1", true);
        h.event(540, 0, null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("摄像头打开失败，直播结束", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so that work queued by the click runs before isFinishing is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }
}
