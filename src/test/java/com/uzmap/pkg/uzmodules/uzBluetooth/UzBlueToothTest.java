/*
 * Tests the UzBlueTooth module inside a Robolectric EntranceActivity: each test loads the module
 * into the activity's web view, drives it with connect, send and cancel calls, and collects every
 * callback result. connect turns the shadow adapter on with one bonded device and picks it in the
 * DeviceListActivity the module starts; link then plays the other phone by accepting on the
 * module's server socket and copying whatever the client socket writes into the accepted socket. A
 * sent string or file therefore loops back to the module's own receiving side, whose final
 * callback awaitReceived finds.
 */
package com.uzmap.pkg.uzmodules.uzBluetooth;

import static com.mivaro.live.magic_live_ui.ui.LiveRoomHarness.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.mivaro.live.magic_live_ui.R;
import com.uzmap.pkg.EntranceActivity;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/** Connect, send, receive and cancel, with Robolectric's Bluetooth shadows as the radio. */
@RunWith(RobolectricTestRunner.class)
public class UzBlueToothTest {
    private EntranceActivity host;
    private UZWebView webView;
    private UZModule module;
    private BluetoothAdapter adapter;
    private BluetoothDevice device;
    /**
     * received() iterates this list while callbacks may still arrive from the module's threads; a
     * copy-on-write list lets that iteration run on a snapshot.
     */
    private final List<JSONObject> callbacks = new CopyOnWriteArrayList<>();
    private final UZModuleContext.Listener listener = new UZModuleContext.Listener() {
        @Override
        public void onCallback(boolean success, JSONObject result, boolean delete) {
            callbacks.add(result);
        }
    };

    @Before
    public void setUp() throws Exception {
        host = Robolectric.buildActivity(EntranceActivity.class).setup().get();
        webView = host.getWebView();
        module = webView.loadModule("com.uzmap.pkg.uzmodules.uzBluetooth.UzBlueTooth");
        adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice("00:11:22:33:44:55");
    }

    @After
    public void tearDown() {
        webView.clean();
    }

    @Test
    public void connectWithBluetoothOffAsksToEnableThenReceives() throws Exception {
        // With Bluetooth still off, connect is expected to ask for it through
        // ACTION_REQUEST_ENABLE; turning the adapter on and answering RESULT_OK lets the module go
        // on to the device list.
        webView.call(module, "connect", new JSONObject(), listener);
        IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, started.intent.getAction());
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        shadowOf(host).receiveResult(started.intent, Activity.RESULT_OK, null);
        pickDevice();
        link();
        webView.call(module, "send", new JSONObject().put("type", "string").put("data", "hi"), listener);
        assertEquals("hi", awaitReceived().getString("msg"));
    }

    @Test
    public void connectPicksPairedDeviceAndStartsClient() throws Exception {
        connect();
        // Once pickDevice has seen the socket connect, the latest toast is expected to be the
        // module's connected message.
        assertEquals("已经连接上设备", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sentStringIsReceivedDecoded() throws Exception {
        connect();
        link();
        // Mixes Chinese and ASCII, so the text only round-trips when both sides use the same
        // charset, here the UTF-8 that connect passes as codeType.
        String text = "你好, Bluetooth";
        webView.call(module, "send", new JSONObject().put("type", "string").put("data", text), listener);
        JSONObject received = awaitReceived();
        assertEquals(text, received.getString("msg"));
    }

    @Test
    public void sentFileIsSavedUnderDownloads() throws Exception {
        byte[] bytes = writeFile(new File(host.getFilesDir(), "widget"), 10000);
        connect();
        link();
        sendFile("widget://Photo.bin");
        assertSaved(bytes);
    }

    /** A path under android_asset, as the app's bundled files have. */
    @Test
    public void sentAssetIsSavedUnderDownloads() throws Exception {
        File assets = new File(host.getFilesDir(), "android_asset");
        byte[] bytes = writeFile(assets, 10000);
        connect();
        link();
        sendFile("file://" + assets + "/Photo.bin");
        assertSaved(bytes);
    }

    @Test
    public void sendingAgainLetsTheFileBeforeFinish() throws Exception {
        // A 300000-byte file keeps the transfer going when the string send below is made; the
        // whole file is still expected to be saved.
        byte[] bytes = writeFile(new File(host.getFilesDir(), "widget"), 300000);
        connect();
        link();
        // The stand-in radio has one socket, closed with the first link: the next link waits for that, then fails.
        shadowOf(device.createRfcommSocketToServiceRecord(Utils.SERVICE_UUID)).blockConnect();
        sendFile("widget://Photo.bin");
        webView.call(module, "send", new JSONObject().put("type", "string").put("data", "next"), listener);
        assertSaved(bytes);
    }

    /** folder/Photo.bin with size random bytes. */
    private byte[] writeFile(File folder, int size) throws Exception {
        byte[] bytes = new byte[size];
        // A fixed seed gives the same content on every run, so a failure can be repeated.
        new Random(1).nextBytes(bytes);
        folder.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(folder, "Photo.bin"))) {
            out.write(bytes);
        }
        return bytes;
    }

    private void sendFile(String data) throws Exception {
        webView.call(module, "send", new JSONObject().put("type", "file").put("data", data), listener);
    }

    private void assertSaved(byte[] bytes) throws Exception {
        JSONObject received = awaitReceived();
        // The receiver reports the folder it saved into as msg, and the file is expected under the
        // lower-case name photo.bin although Photo.bin was sent.
        File downloads = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        assertEquals(downloads.getAbsolutePath(), received.getString("msg"));
        assertArrayEquals(bytes, Files.readAllBytes(new File(downloads, "photo.bin").toPath()));
    }

    @Test
    public void cancelStopsBothThreads() throws Exception {
        connect();
        link();
        // Taken before cancel so the same Thread objects are checked afterwards; each join waits
        // at most 2 s, so a thread that keeps running fails isAlive instead of hanging the test.
        Thread client = ReflectionHelpers.getField(module, "clientThread");
        Thread server = ReflectionHelpers.getField(module, "serverThread");
        webView.call(module, "cancel", new JSONObject(), listener);
        client.join(2000);
        server.join(2000);
        assertFalse(client.isAlive());
        assertFalse(server.isAlive());
    }

    /** Bluetooth on with one paired device: connect, then pickDevice. */
    private void connect() throws Exception {
        shadowOf(adapter).setEnabled(true);
        shadowOf(device).setName("Phone B");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        webView.call(module, "connect", new JSONObject().put("codeType", "UTF-8"), listener);
        pickDevice();
    }

    /** Picks the paired device in the list the module opened, then waits for the client. */
    private void pickDevice() throws Exception {
        // Runs the main looper so the module's request for the device list has been started before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, started.intent).setup().get();
        ListView view = list.findViewById(R.id.paired_devices);
        // Clicks row 0, the only bonded device; the list must answer RESULT_OK, and its result
        // intent goes back to the host as the answer to the module's request.
        view.performItemClick(view.getAdapter().getView(0, null, view), 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        shadowOf(host).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        // The device hands back the socket the module's client used, so its isConnected shows the
        // client has connected; waiting for a toast too means the module has reported it.
        final BluetoothSocket socket = device.createRfcommSocketToServiceRecord(Utils.SERVICE_UUID);
        waitFor(() -> socket.isConnected() && ShadowToast.getTextOfLatestToast() != null);
    }

    /** The other phone: connects to the module's server thread and relays what the client writes. */
    private void link() throws Exception {
        final ServerThread server = ReflectionHelpers.getField(module, "serverThread");
        // The server thread sets up its server socket on its own thread, so the test waits for the
        // field before faking an incoming connection.
        waitFor(() -> ReflectionHelpers.getField(server, "serverSocket") != null);
        BluetoothServerSocket serverSocket = ReflectionHelpers.getField(server, "serverSocket");
        // deviceConnected gives the socket the module's accept receives, as if device had
        // connected; this is the module's receiving end.
        BluetoothSocket accepted = shadowOf(serverSocket).deviceConnected(device);
        // from reads what the module's client writes, and to feeds the accepted socket's input, so
        // the relay carries client output to the server side.
        final InputStream from =
                shadowOf(device.createRfcommSocketToServiceRecord(Utils.SERVICE_UUID)).getOutputStreamSink();
        final OutputStream to = shadowOf(accepted).getInputStreamFeeder();
        Thread relay = new Thread() {
            @Override
            public void run() {
                byte[] buf = new byte[1024];
                try {
                    // Copies up to 1024 bytes at a time until end of stream, flushing each chunk
                    // so the receiver sees it at once.
                    for (int n; (n = from.read(buf)) != -1; ) {
                        to.write(buf, 0, n);
                        to.flush();
                    }
                } catch (Exception e) {
                    // the link is gone
                }
            }
        };
        // A daemon thread, so a relay still blocked in read does not keep the JVM alive after the
        // test.
        relay.setDaemon(true);
        relay.start();
    }

    /** The receiving side's final callback: it carries "msg", and progress 100. */
    private JSONObject awaitReceived() throws Exception {
        waitFor(() -> received() != null);
        return received();
    }

    private JSONObject received() {
        for (JSONObject c : callbacks) {
            // Progress callbacks are skipped: only a result with msg and progress 100 counts, and
            // optInt gives 0 when progress is absent, so such results never match.
            if (c.has("msg") && c.optInt("progress") == 100) {
                return c;
            }
        }
        return null;
    }
}
