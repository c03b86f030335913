package com.mivaro.live.magic_live_ui.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.google.gson.JsonObject;
import com.mivaro.live.magic_live_ui.R;
import com.mivaro.live.magic_live_ui.bean.CreateLiveRoomBean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 3: start -> createLiveRoom -> publish to both push URLs -> 513 -> addPushResult x2 -> openLiveRoom -> pushing panel. */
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
        assertArrayEquals(new String[]{room.getDyPushUrl(), room.getKsPushUrl()}, h.publisher.urls);
        JsonObject data = h.admin("/admin/room", "{\"roomId\":\"" + room.getRoomId() + "\"}").getAsJsonObject("data");
        assertEquals("open", data.get("state").getAsString());
        assertEquals("{\"dy\":\"1\",\"ks\":\"1\"}", data.get("pushStatus").toString());

        assertFalse(a.findViewById(R.id.clCreate).isShown());
        assertEquals("主播A", ((TextView) a.findViewById(R.id.tvPusherName)).getText().toString());
        assertTrue(a.findViewById(R.id.llDyStatus).isShown());
        assertTrue(a.findViewById(R.id.llKsStatus).isShown());
    }
}
