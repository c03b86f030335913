package com.prirara.live;

import static com.prirara.media.PublishKit.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.prirara.media.AMediaSink;
import com.prirara.media.PublishKit;
import com.prirara.utils.IEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The link to the server drops while publishing: the sink retries every 6 s (612) and
 * succeeds (613); with the server gone, the sixth failed try ends in a publish error (514). Published
 * again, a dropped link is retried again. A write error that a sink reports arms the
 * publisher's own timer, which reopens only a single sink that is still publishing.
 */
@RunWith(RobolectricTestRunner.class)
public class ReconnectTest {
    /** A TCP relay to the RTMP server that the test can cut. */
    private static class Relay {
        final ServerSocket server = new ServerSocket(0);
        final List<Socket> links = new CopyOnWriteArrayList<>();
        volatile boolean down;

        Relay() throws IOException {
            new Thread(() -> {
                try {
                    while (true) {
                        Socket in = server.accept();
                        if (down) {
                            in.close();
                            continue;
                        }
                        Socket out = new Socket(PublishKit.HOST, 1935);
                        links.add(in);
                        links.add(out);
                        pipe(in, out);
                        pipe(out, in);
                    }
                } catch (IOException ignored) {
                    // closed
                }
            }).start();
        }

        void pipe(Socket from, Socket to) {
            new Thread(() -> {
                try {
                    from.getInputStream().transferTo(to.getOutputStream());
                } catch (IOException ignored) {
                    // cut
                }
                cut();
            }).start();
        }

        void cut() {
            for (Socket s : links) {
                try {
                    s.close();
                } catch (IOException ignored) {
                    // already closed
                }
            }
            links.clear();
        }
    }

    @Test(timeout = 120000)
    public void droppedLinkIsReconnectedThenGivenUp() throws Exception {
        PublishKit.toneMicrophone();
        PublishKit.registerH264Encoder();
        Relay relay = new Relay();
        String url = PublishKit.url(relay.server.getLocalPort(), "pub-reconnect");
        File rec = PublishKit.recording("pub-reconnect");
        LinkedBlockingQueue<Bundle> events = new LinkedBlockingQueue<>();
        LivePublisher publisher = new LivePublisher();
        assertEquals(0, publisher.init(RuntimeEnvironment.getApplication(), 640, 480, 1, events::add));
        publisher.setPushStreams(new String[]{url}, true, true);
        publisher.startMultiStreamPublish();
        assertEquals(0, next(events, LivePublisher.EVENT_START_PUBLISH_RESULT).getInt("arg1"));
        List<AMediaSink> sinks = ReflectionHelpers.getField(publisher, "mPushSinks");
        PublishKit.writeVideo(sinks.get(0), 0);
        String probe = PublishKit.probeUntil(rec, "aac \\d+\\|h264 10\\|");
        assertTrue(probe, probe.endsWith("h264 10|"));

        relay.cut();
        assertEquals(url, next(events, LivePublisher.EVENT_PUBLISH_RECONNECTING).getString("arg1"));
        assertEquals(url, next(events, LivePublisher.EVENT_PUBLISH_SUCCESS).getString("arg1"));
        // a new publish: the server records the stream again from its start
        probe = PublishKit.probeUntil(rec, "aac [1-9]\\d*\\|.*");
        assertTrue(probe, probe.startsWith("aac"));

        relay.down = true;
        relay.cut();
        int tries = 0;
        Bundle b, bandwidth = null;
        while ((b = events.poll(20, TimeUnit.SECONDS)) != null && b.getInt("event") != LivePublisher.EVENT_PUBLISH_ERROR) {
            tries += b.getInt("event") == LivePublisher.EVENT_PUBLISH_RECONNECTING ? 1 : 0;
            bandwidth = b.getInt("event") == LivePublisher.EVENT_UPDATE_BANDWIDTH_RESULT ? b : bandwidth;
        }
        assertEquals(url, b.getString("arg1"));
        assertEquals(6, tries);
        // The open sink's sent-bitrate figure (six 1 s periods averaged) reached the listener meanwhile.
        assertEquals(url, bandwidth.getString("arg3"));

        publisher.stopPublish();
        next(events, LivePublisher.EVENT_STOP_PUBLISH_RESULT);
        relay.down = false;
        publisher.startMultiStreamPublish();
        assertEquals(0, next(events, LivePublisher.EVENT_START_PUBLISH_RESULT).getInt("arg1"));
        Thread.sleep(1000);
        relay.cut();
        do {
            b = events.poll(20, TimeUnit.SECONDS);
        } while (b.getInt("event") != LivePublisher.EVENT_PUBLISH_RECONNECTING && b.getInt("event") != LivePublisher.EVENT_PUBLISH_ERROR);
        assertEquals(LivePublisher.EVENT_PUBLISH_RECONNECTING, b.getInt("event"));
        assertEquals(url, next(events, LivePublisher.EVENT_PUBLISH_SUCCESS).getString("arg1"));
        publisher.stopPublish();
        publisher.release();
    }

    /** The sink reports a write error (event 2) as its channel's events reach the publisher. */
    private static void writeError(AMediaSink sink) {
        Bundle b = new Bundle();
        b.putInt("event", 2);
        ReflectionHelpers.<IEvent>getField(sink, "mEventCallBack").onEvent(b);
    }

    /** The timer's tick, 6 s on: a reconnect try (527) or the log line of a tick that ends the cycle. */
    private static Bundle tick(LinkedBlockingQueue<Bundle> events) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        for (Bundle b; (b = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (b.getInt("event") == LivePublisher.EVENT_RECONNECT_SERVER
                    || "rtmp handle Rtmp ReconnectTimer".equals(b.getString("arg1"))) {
                return b;
            }
        }
        throw new AssertionError("no reconnect tick");
    }

    @Test(timeout = 120000)
    public void writeErrorTimerWithoutSingleSinkAndAfterStop() throws Exception {
        PublishKit.toneMicrophone();
        PublishKit.registerH264Encoder();
        LinkedBlockingQueue<Bundle> events = new LinkedBlockingQueue<>();
        LivePublisher publisher = new LivePublisher();
        assertEquals(0, publisher.init(RuntimeEnvironment.getApplication(), 640, 480, 1, events::add));

        // multi-stream: there is no single sink for the timer to reopen
        publisher.setPushStreams(new String[]{PublishKit.url(1935, "pub-werr-multi")}, true, true);
        publisher.startMultiStreamPublish();
        assertEquals(0, next(events, LivePublisher.EVENT_START_PUBLISH_RESULT).getInt("arg1"));
        writeError(ReflectionHelpers.<List<AMediaSink>>getField(publisher, "mPushSinks").get(0));
        assertEquals(LivePublisher.EVENT_WRITE_LOG, tick(events).getInt("event"));
        publisher.release();

        // initialised again, a single stream stopped before the tick: the tick does not reopen it
        assertEquals(0, publisher.init(RuntimeEnvironment.getApplication(), 640, 480, 1, events::add));
        publisher.startPublish(PublishKit.url(1935, "pub-werr-single"));
        assertEquals(0, next(events, LivePublisher.EVENT_START_PUBLISH_RESULT).getInt("arg1"));
        writeError(ReflectionHelpers.getField(publisher, "mSink"));
        publisher.stopPublish();
        next(events, LivePublisher.EVENT_STOP_PUBLISH_RESULT);
        assertNotEquals(LivePublisher.EVENT_RECONNECT_SERVER, tick(events).getInt("event"));
        publisher.release();
    }
}
