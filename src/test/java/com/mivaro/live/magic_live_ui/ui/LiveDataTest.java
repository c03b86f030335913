/*
 * Checks that the timed real-data poll fills the pusher screen's comment and viewer lists, and
 * that the rank dialog shows one platform's list or a tip. The backend gets one comment and six
 * rank entries through its admin endpoints before the poll runs. The pollClock is then advanced
 * past the poll interval, and the view assertions run on the main looper. The test then opens the
 * dialog from a viewer row and switches its tab.
 */
package com.mivaro.live.magic_live_ui.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.mivaro.live.magic_live_ui.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The real-data poll fills comments and viewers; the rank dialog shows the top 5 or the tip. */
@RunWith(RobolectricTestRunner.class)
public class LiveDataTest {
    private LiveRoomHarness h;

    @After
    public void tearDown() {
        h.close();
    }

    @Test
    public void pollShowsCommentsViewersAndRanks() throws Exception {
        h = new LiveRoomHarness("u1");
        SNNF_LiveActivity a = h.enterLive("u1", "1", true);
        h.startLive();
        // The room id and platform fragment is shared by every admin call so that all the entries
        // land in this room.
        String room = "\"roomId\":\"" + h.roomId() + "\",\"platform\":\"1\"";
        h.admin("/admin/comment", "{" + room + ",\"userName\":\"小明\",\"message\":\"小明：主播好\"}");
        // Six entries are posted, one more than the dialog lists, so the cap of five can be seen.
        for (int i = 1; i <= 6; i++) {
            h.admin("/admin/rank", "{" + room + ",\"nickname\":\"粉丝" + i + "\"}");
        }
        RecyclerView comments = (RecyclerView) a.findViewById(R.id.pusherCommentRecycler);
        RecyclerView users = (RecyclerView) a.findViewById(R.id.pusherUserRecycler);
        // Before any poll result arrives, the empty-state tip is visible.
        assertTrue(a.findViewById(R.id.tvPusherTip).isShown());

        // poll advances the computation clock by 10 s, which covers the 5 s poll at least once,
        // and then drains the main looper.
        h.poll();
        LiveRoomHarness.waitFor(() -> comments.getChildCount() == 1 && users.getChildCount() == 3);
        TextView comment = (TextView) comments.getChildAt(0).findViewById(R.id.tvComment);
        assertEquals("小明：主播好", comment.getText().toString());
        // A single colour span covers the first two characters, which is where the two-character
        // user name sits before the colon.
        assertEquals(1, ((Spanned) comment.getText()).getSpans(0, 2, ForegroundColorSpan.class).length);
        assertFalse(a.findViewById(R.id.tvPusherTip).isShown());

        users.getChildAt(0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView ranks = (RecyclerView) dialog.findViewById(R.id.recyclerView);
        TextView tip = (TextView) dialog.findViewById(R.id.tvTip);
        // The first platform's tab is selected when the dialog opens.
        assertTrue(dialog.findViewById(R.id.tvDy).isSelected());
        assertEquals(5, ranks.getAdapter().getItemCount());
        assertFalse(tip.isShown());

        dialog.findViewById(R.id.tvKs).performClick();
        assertTrue(dialog.findViewById(R.id.tvKs).isSelected());
        // On the second tab the list is empty and the tip shows the not-opened text for that
        // platform.
        assertEquals(0, ranks.getAdapter().getItemCount());
        assertEquals("你的快手平台暂未开通直播", tip.getText().toString());
        assertTrue(tip.isShown());
    }
}
