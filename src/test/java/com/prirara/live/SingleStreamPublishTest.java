/*
 * Covers a single-URL publish from start to stop, and a MediaVideoTrack used without the
 * publisher. The first test reaches the private sink by reflection, feeds it video, fires a sink
 * event by hand, and reads the listener queue up to the stop result. The second test blocks the
 * track's processing handler with a latch, so that a camera frame is still waiting when release
 * runs. It then checks that the blocked caller returns and that the encoder field is cleared.
 */
package com.prirara.live;

import static com.prirara.media.PublishKit.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;

import com.prirara.media.AMediaSink;
import com.prirara.media.MediaRTMPSink;
import com.prirara.media.MediaVideoTrack;
import com.prirara.media.PublishKit;
import com.prirara.utils.IEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** startPublish(url) publishes to the one URL; stopPublish ends it. */
@RunWith(RobolectricTestRunner.class)
public class SingleStreamPublishTest {
    @Test(timeout = 90000)
    public void theUrlReceivesTheStream() throws Exception {
        PublishKit.toneMicrophone();
        PublishKit.registerH264Encoder();
        LinkedBlockingQueue<Bundle> events = new LinkedBlockingQueue<>();
        LivePublisher publisher = new LivePublisher();
        assertEquals(0, publisher.init(RuntimeEnvironment.getApplication(), 640, 480, 1, events::add));
        publisher.startPublish(PublishKit.url(1935, "pub-single"));
        assertEquals(0, next(events, LivePublisher.EVENT_START_PUBLISH_RESULT).getInt("arg1"));
        // checkPublishing takes a list, so the single sink is wrapped.
        AMediaSink sink = ReflectionHelpers.getField(publisher, "mSink");
        PublishKit.checkPublishing(Collections.singletonList(sink), "pub-single");

        // The sink's event 6 reaches the listener as 257 and starts nothing.
        Bundle six = new Bundle();
        six.putInt("event", 6);
        // This calls the sink's callback as though its channel had reported event 6.
        ReflectionHelpers.<IEvent>getField(sink, "mEventCallBack").onEvent(six);
        publisher.stopPublish();
        Bundle b;
        // Every event up to the stop result is read, and any start-publish result fails the test.
        // If nothing arrives for 20 s, poll returns null and the test fails.
        while ((b = events.poll(20, TimeUnit.SECONDS)).getInt("event") != LivePublisher.EVENT_STOP_PUBLISH_RESULT) {
            assertNotEquals(LivePublisher.EVENT_START_PUBLISH_RESULT, b.getInt("event"));
        }
        assertEquals(0, b.getInt("arg1"));
        PublishKit.checkEnded("pub-single");
        publisher.release();
    }

    /**
     * The video track alone: a restart with start() keeps the track's size; release() without
     * stop() releases the encoder and lets go of a pushed frame that was still queued.
     */
    @Test(timeout = 30000)
    public void restartedTrackKeepsItsSizeAndReleaseEndsItsWork() throws Exception {
        PublishKit.registerH264Encoder();
        MediaVideoTrack track = new MediaVideoTrack(RuntimeEnvironment.getApplication(), null, 640, 480);
        track.init(1, null, null, 1);
        // The sink is never opened; only the track's start and restart are under test.
        assertEquals(0, track.start(null, 640, 480, false, new MediaRTMPSink()));
        track.stop();
        // The argument-free start must reuse the earlier size, which getWidth confirms as 640.
        assertEquals(0, track.start());
        Object encoder = ReflectionHelpers.getField(track, "mVideoEncoder");
        assertEquals(640, (int) ReflectionHelpers.callInstanceMethod(encoder, "getWidth"));

        // the process thread is busy, so the pushed frame is still queued when release() comes
        CountDownLatch busy = new CountDownLatch(1);
        // This task holds the handler thread until busy counts down, so later posts stay queued.
        ReflectionHelpers.<Handler>getField(track, "mCameraDataProcessHandler").post(() -> {
            try {
                busy.await();
            } catch (InterruptedException ignored) {
                // ends the wait
            }
        });
        // handleCameraData runs on its own thread because it is expected to block. The loop waits
        // until that thread is WAITING.
        Thread camera = new Thread(() -> track.handleCameraData(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        camera.start();
        while (camera.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        // Release comes while the frame is queued. Only afterwards does countDown free the
        // handler.
        track.release();
        busy.countDown();
        camera.join(5000);
        assertFalse(camera.isAlive());
        // The encoder field may clear after release returns, so it is polled for up to 100 × 10 ms
        // = 1 s.
        for (int i = 0; i < 100 && ReflectionHelpers.getField(track, "mVideoEncoder") != null; i++) {
            Thread.sleep(10);
        }
        assertNull(ReflectionHelpers.getField(track, "mVideoEncoder"));
    }
}
