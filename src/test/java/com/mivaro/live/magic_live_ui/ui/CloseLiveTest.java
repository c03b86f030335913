/*
 * Starts pushing, then checks that both back and the X ask for confirmation before ending. The
 * left button only dismisses the dialog; the right one closes the room at the server and finishes
 * the screen.
 */
package com.mivaro.live.magic_live_ui.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.TextView;

import com.mivaro.live.magic_live_ui.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Back or X while pushing asks first; confirming closes the room at the server and ends the screen. */
@RunWith(RobolectricTestRunner.class)
public class CloseLiveTest {
    private LiveRoomHarness h;

    @After
    public void tearDown() {
        h.close();
    }

    @Test
    public void closeAsksThenClosesTheRoomAndFinishes() throws Exception {
        h = new LiveRoomHarness("u1");
        SNNF_LiveActivity a = h.enterLive("u1", "3", true);
        h.startLive();

        // onKeyUp returning true means the back key was consumed to show the dialog rather than to
        // leave.
        assertTrue(a.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        Dialog ask = ShadowDialog.getLatestDialog();
        // btnLeft dismisses the dialog and neither closes the room nor ends the screen.
        ask.findViewById(R.id.btnLeft).performClick();
        assertFalse(ask.isShowing());
        assertFalse(a.isFinishing());

        a.findViewById(R.id.ivClose).performClick();
        ask = ShadowDialog.getLatestDialog();
        assertEquals("一大波观众正在赶来，确定关闭直播", ((TextView) ask.findViewById(R.id.tvTitle)).getText().toString());
        ask.findViewById(R.id.btnRight).performClick();
        // Finishing comes only after the close completes, so it is awaited rather than checked at
        // once; the harness then reports the room as closed.
        LiveRoomHarness.waitFor(a::isFinishing);
        assertEquals("closed", h.roomState());
    }
}
