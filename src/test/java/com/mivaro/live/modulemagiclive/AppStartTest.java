/*
 * Checks that the host's application start stores the Application in HostApplicationHolder, so
 * that NetworkManager can read connectivity. It first sees the default connected network, then one
 * that loseNetwork marks disconnected for every network type.
 */
package com.mivaro.live.modulemagiclive;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.mivaro.live.magic_live_ui.HostApplicationHolder;
import com.mivaro.live.magic_live_ui.ui.LiveRoomHarness;
import com.mivaro.live.magic_live_ui.utils.NetworkManager;
import com.uzmap.pkg.uzcore.uzmodule.AppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The host's app start prepares the SDK, so NetworkManager reads the real connectivity. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void applicationCreateLetsNetworkManagerReadConnectivity() {
        Application app = RuntimeEnvironment.getApplication();
        new MagicLiveDelegate().onApplicationCreate(app, new AppInfo());

        assertSame(app, HostApplicationHolder.getInstance().getHostApplication());
        // Robolectric reports a connected network by default, so this holds before loseNetwork.
        assertTrue(NetworkManager.isNetworkAvailable());
        LiveRoomHarness.loseNetwork(app);
        assertFalse(NetworkManager.isNetworkAvailable());
    }
}
