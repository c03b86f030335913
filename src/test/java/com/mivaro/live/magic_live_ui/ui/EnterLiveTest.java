package com.mivaro.live.magic_live_ui.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.mivaro.live.magic_live_ui.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 2: enterLive opens the live room's create panel; a denied permission warns and ends it. */
@RunWith(RobolectricTestRunner.class)
public class EnterLiveTest {
    private LiveRoomHarness h;

    @Before
    public void setUp() throws Exception {
        h = new LiveRoomHarness("u1");
    }

    @After
    public void tearDown() {
        h.close();
    }

    @Test
    public void enterLiveOpensTheCreatePanelOfItsPlatform() throws Exception {
        SNNF_LiveActivity a = h.enterLive("u1", "2", true);

        assertEquals("周末正在直播", ((TextView) a.findViewById(R.id.tvCreateName)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.ivCreateDy).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ivCreateKs).getVisibility());
        assertTrue(a.findViewById(R.id.btnStartLive).isShown());
        assertFalse(a.findViewById(R.id.clPusher).isShown());
        LiveRoomHarness.waitFor(() -> a.viewModel.getCoverBitmap() != null);
        // not pushing: X ends the screen at once
        a.findViewById(R.id.ivClose).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void deniedPermissionShowsTheWarningAndFinishes() throws Exception {
        SNNF_LiveActivity a = h.enterLive("u1", "1", false);
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        results[1] = PackageManager.PERMISSION_DENIED;
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("请前往设置中打开相关权限，否则功能无法正常运行！", shadowOf(dialog).getMessage().toString());
        assertFalse(a.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }
}
