/*
 * Drives the start flow from the create panel to the pushing panel. It then checks what the
 * publisher was given, what the backend recorded for the room, and what the screen shows. A second
 * test shows that the open retry that follows a failed push stops once the activity is destroyed.
 * It does this by counting the request and result log lines.
 */
package com.mivaro.live.magic_live_ui.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.mivaro.live.magic_live_ui.R;
import com.mivaro.live.magic_live_ui.bean.CreateLiveRoomBean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/** Start -> createLiveRoom -> publish to both push URLs -> 513 -> addPushResult x2 -> openLiveRoom -> pushing panel. */
@RunWith(RobolectricTestRunner.class)
public class StartLiveTest {
    private LiveRoomHarness h;

    @After
    public void tearDown() {
        h.close();
    }

    @Test
    public void startLiveReachesThePushingPanel() throws Exception {
        h = new LiveRoomHarness("u1");
        SNNF_LiveActivity a = h.enterLive("u1", "3", true);
        h.startLive();

        CreateLiveRoomBean room = a.viewModel.getCreateLiveRoomBean().getValue();
        // The publisher gets both push URLs, in the order of the first and then the second
        // platform.
        assertArrayEquals(new String[]{room.getDyPushUrl(), room.getKsPushUrl()}, h.publisher.urls);
        JsonObject data = h.admin("/admin/room", "{\"roomId\":\"" + room.getRoomId() + "\"}").getAsJsonObject("data");
        assertEquals("open", data.get("state").getAsString());
        // Both platforms are marked "1" in pushStatus once the two push results are reported.
        assertEquals("{\"dy\":\"1\",\"ks\":\"1\"}", data.get("pushStatus").toString());

        assertFalse(a.findViewById(R.id.clCreate).isShown());
        assertEquals("主播A", ((TextView) a.findViewById(R.id.tvPusherName)).getText().toString());
        assertTrue(a.findViewById(R.id.llDyStatus).isShown());
        assertTrue(a.findViewById(R.id.llKsStatus).isShown());
    }

    /**
     * Counts the captured log lines under a tag whose message contains part, for example the
     * "\"409\"" answer or the openLiveRoom URL.
     */
    private static long logs(String tag, String part) {
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.contains(part)).count();
    }

    @Test
    public void noOpenRetryOutlivesTheScreen() throws Exception {
        h = new LiveRoomHarness("u1");
        h.enterLive("u1", "1", true);
        h.clickStart();
        // Waits only for the publish to start; the 513 result is sent by hand next, with a failure
        // code.
        LiveRoomHarness.waitFor(() -> h.publisher.starts > 0);
        // a failed push is reported; the room then answers 409 and the open is retried each second
        h.event(513, -1, null);
        LiveRoomHarness.waitFor(() -> logs("MagicLiveUIOkHttpResult", "\"409\"") > 0);
        // A short real-time pause and a looper run let the first open attempt finish before the
        // screen is torn down.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        h.controller.pause().stop().destroy();
        // Two seconds of looper time would cover about two retries at one per second if any were
        // still scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Only the first openLiveRoom request was logged, so no retry ran after destroy.
        assertEquals(1, logs("MagicLiveUI-OkHttpUrl", "openLiveRoom"));
    }
}
