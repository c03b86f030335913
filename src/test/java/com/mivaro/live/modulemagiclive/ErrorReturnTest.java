/*
 * Starts a harness with no known users, so createLiveRoom answers 901 for "nobody". The activity
 * finishes, and its result, passed back through the host to the module, reaches the script
 * callback as an errorCode object.
 */
package com.mivaro.live.modulemagiclive;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.mivaro.live.magic_live_ui.ui.LiveRoomHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/** createLiveRoom answers 901 (unknown user) -> the screen ends -> script gets error({errorCode}). */
@RunWith(RobolectricTestRunner.class)
public class ErrorReturnTest {
    private LiveRoomHarness h;

    @After
    public void tearDown() {
        h.close();
    }

    @Test
    public void unknownUserEndsTheScreenWithItsCode() throws Exception {
        h = new LiveRoomHarness();
        h.enterLive("nobody", "1", true);
        h.clickStart();
        LiveRoomHarness.waitFor(() -> h.activity.isFinishing());

        // The screen still finishes with RESULT_OK; the error code travels in the result intent.
        assertEquals(Activity.RESULT_OK, shadowOf(h.activity).getResultCode());
        h.returnResult();
        // callbacks holds exactly one JSON string, so the list prints as one element.
        assertEquals("[{\"errorCode\":901}]", h.callbacks.toString());
    }
}
