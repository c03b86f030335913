/*
 * With pushing under way, a publish error (event 514 with -22) closes the room, shows the create
 * panel again and a dialog offering a restart, and pressing it pushes into a new room. Losing the
 * network for 5 s of looper time does the same with a network message. The second test tears the
 * screen down while a loss is pending and expects no further dialog.
 */
package com.mivaro.live.magic_live_ui.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.mivaro.live.magic_live_ui.R;
import com.mivaro.live.magic_live_ui.widget.CommonDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** A publish error (514), or the network lost for 5 s, closes the room and offers "重新开播". */
@RunWith(RobolectricTestRunner.class)
public class DisconnectTest {
    private LiveRoomHarness h;

    @After
    public void tearDown() {
        h.close();
    }

    private Dialog awaitClosedWithRestartDialog() throws Exception {
        // Both conditions must hold together: the create panel is shown again and the server's
        // room state is "closed".
        LiveRoomHarness.waitFor(() -> h.activity.findViewById(R.id.clCreate).isShown() && "closed".equals(h.roomState()));
        Dialog dialog = LiveRoomHarness.lastCommonDialog();
        assertEquals("重新开播", ((TextView) dialog.findViewById(R.id.btnRight)).getText().toString());
        return dialog;
    }

    @Test
    public void publishErrorOrNetworkLossClosesTheRoomAndOffersRestart() throws Exception {
        h = new LiveRoomHarness("u1");
        SNNF_LiveActivity a = h.enterLive("u1", "1", true);
        h.startLive();
        String first = h.roomId();

        h.event(514, -22, null);
        awaitClosedWithRestartDialog().findViewById(R.id.btnRight).performClick();
        h.awaitPushing();
        // The restart creates a new room id rather than reusing the first one.
        assertNotEquals(first, h.roomId());

        LiveRoomHarness.loseNetwork(h.app);
        // The connectivity broadcast is sent by hand after the network is taken down.
        h.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Moves the main looper clock 5 s ahead, so the delayed loss handling runs without waiting
        // in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Dialog dialog = awaitClosedWithRestartDialog();
        assertEquals("网络已断开，请检查网络后重新开播", ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString());
    }

    /**
     * Counts the CommonDialogs shown so far, so the test can tell whether another one appeared.
     */
    private static long commonDialogs() {
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof CommonDialog).count();
    }

    @Test
    public void noStopOutlivesTheScreen() throws Exception {
        h = new LiveRoomHarness("u1");
        h.enterLive("u1", "1", true);
        h.startLive();
        LiveRoomHarness.loseNetwork(h.app);
        h.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        awaitClosedWithRestartDialog().findViewById(R.id.btnRight).performClick();
        h.awaitPushing();
        // One dialog so far, the one from the first loss.
        assertEquals(1, commonDialogs());

        // still offline: the screen ends within the 5 s
        h.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Pausing, stopping and destroying the screen inside the 5 s must leave no pending loss
        // handling; the count is still 1 after the clock passes that point.
        h.controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, commonDialogs());
    }
}
