/*
 * Checks that the live screen's camera-switch and mic buttons reach the publisher, and that
 * publisher events update the per-platform status rows. The harness opens the screen with platform
 * "3", which pushes to both URLs. It swaps in a RecordingPublisher that counts switches and
 * records each mute flag. Events are fed in as bundles that carry the push URL, so each status row
 * reacts only to events for its own URL.
 */
package com.mivaro.live.magic_live_ui.ui;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivaro.live.magic_live_ui.R;
import com.mivaro.live.magic_live_ui.bean.CreateLiveRoomBean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Camera switch and mic reach the publisher; bitrate (533) and dropped frames (543) per platform. */
@RunWith(RobolectricTestRunner.class)
public class LiveControlsTest {
    private LiveRoomHarness h;

    /**
     * Stops the backend server and resets the Rx scheduler hooks, so the next test does not
     * inherit this one's clocks.
     */
    @After
    public void tearDown() {
        h.close();
    }

    @Test
    public void controlsReachThePublisherAndStatusRowsFollowItsEvents() throws Exception {
        h = new LiveRoomHarness("u1");
        SNNF_LiveActivity a = h.enterLive("u1", "3", true);
        // This click on the create screen already counts, because enterLive swapped in the
        // recording publisher before returning.
        a.findViewById(R.id.ivCreateCameraSwitch).performClick();
        h.startLive();
        a.findViewById(R.id.llPusherCameraSwitch).performClick();
        a.findViewById(R.id.llPusherMic).performClick();
        // Two clicks toggle the mic, so the recorded mute flags are true then false.
        a.findViewById(R.id.llPusherMic).performClick();
        assertEquals(2, h.publisher.cameraSwitches);
        assertEquals(Arrays.asList(true, false), h.publisher.mutes);

        CreateLiveRoomBean room = a.viewModel.getCreateLiveRoomBean().getValue();
        h.event(533, 800, room.getDyPushUrl());
        assertEquals("抖音: 800 KB/S", ((TextView) a.findViewById(R.id.tvDyStatus)).getText().toString());
        // The second row got no event for its URL, so it keeps its bare label.
        assertEquals("快手", ((TextView) a.findViewById(R.id.tvKsStatus)).getText().toString());

        // Fifteen dropped-frame events for the second URL are enough to turn its icon red.
        for (int i = 0; i < 15; i++) {
            h.event(543, room.getKsPushUrl(), null);
        }
        ImageView ks = (ImageView) a.findViewById(R.id.ivKsStatus);
        // PorterDuffColorFilter compares by colour and mode, so a filter built the same way
        // matches the icon's filter; waitFor keeps running the looper until the change shows.
        PorterDuffColorFilter red = new PorterDuffColorFilter(Color.parseColor("#FF2D2D"), PorterDuff.Mode.SRC_ATOP);
        LiveRoomHarness.waitFor(() -> red.equals(ks.getColorFilter()));
    }
}
