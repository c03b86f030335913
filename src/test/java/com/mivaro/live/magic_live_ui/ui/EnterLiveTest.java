/*
 * Opens the live screen through the harness and checks its create panel for platform "2". It also
 * checks permission handling: denying one permission shows a warning whose positive button ends
 * the screen. Losing the network, and pressing back while permissions are not granted, must not
 * crash. setUp builds a harness for user u1 and tearDown closes it.
 */
package com.mivaro.live.magic_live_ui.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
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

import java.time.Duration;

/** enterLive opens the live room's create panel; a denied permission warns and ends it. */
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
        // An array, so the anonymous callback can change the count.
        int[] resumed = {0};
        h.app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(Activity activity) { if (activity instanceof SNNF_LiveActivity) resumed[0]++; }
            @Override public void onActivityCreated(Activity activity, Bundle state) { }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
        SNNF_LiveActivity a = h.enterLive("u1", "2", true);
        // Exactly one resume, so entering does not bring the screen up twice.
        assertEquals(1, resumed[0]);

        assertEquals("周末正在直播", ((TextView) a.findViewById(R.id.tvCreateName)).getText().toString());
        // For platform "2" the Ks icon shows and the Dy icon is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.ivCreateDy).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ivCreateKs).getVisibility());
        assertTrue(a.findViewById(R.id.btnStartLive).isShown());
        assertFalse(a.findViewById(R.id.clPusher).isShown());
        // Waits for the cover bitmap to load in the view model before the screen is closed.
        LiveRoomHarness.waitFor(() -> a.viewModel.getCoverBitmap() != null);
        // not pushing: X ends the screen at once
        a.findViewById(R.id.ivClose).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void deniedPermissionShowsTheWarningAndFinishes() throws Exception {
        // With false the screen asks for permissions, and the test answers that request itself.
        SNNF_LiveActivity a = h.enterLive("u1", "1", false);
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        // The default zeros are PERMISSION_GRANTED, so only the second permission is denied.
        int[] results = new int[request.requestedPermissions.length];
        results[1] = PackageManager.PERMISSION_DENIED;
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("请前往设置中打开相关权限，否则功能无法正常运行！", shadowOf(dialog).getMessage().toString());
        // The warning alone does not end the screen; only its button does.
        assertFalse(a.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void networkLossAndBackWithoutThePermissionsDoNotCrash() throws Exception {
        SNNF_LiveActivity a = h.enterLive("u1", "1", false);
        LiveRoomHarness.loseNetwork(h.app);
        h.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // 5 s of looper time lets the loss handling run while permissions are still unanswered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        // 0 means granted; the second permission is denied again, as in the previous test.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, PackageManager.PERMISSION_DENIED, 0});
        // The warning is cancelled rather than confirmed.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        // onKeyUp returning false means back is not consumed in this state.
        assertFalse(a.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
    }
}
