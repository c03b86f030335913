/*
 * Drives a LivePublisher through two multi-stream rounds against the local RTMP server, with each
 * listener Bundle added to a queue that next() reads. The first round starts, checks that both
 * streams are recorded, then stops and releases. The second round calls init again and releases
 * while still publishing. After each round, checkEnded shows that the server has freed the stream
 * names.
 */
package com.prirara.live;

import static com.prirara.media.PublishKit.next;
import static com.prirara.media.PublishKit.url;
import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.prirara.media.PublishKit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * setPushStreams + startMultiStreamPublish publish to every URL; stopPublish ends them,
 * and so does release while publishing after a second init.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiStreamPublishTest {
    /**
     * The 90 s limit bounds the waits in next() (20 s each) and in the ffprobe polling.
     */
    @Test(timeout = 90000)
    public void everyUrlReceivesTheStream() throws Exception {
        PublishKit.toneMicrophone();
        // Both shadows are needed so that the audio and video tracks can start under Robolectric.
        PublishKit.registerH264Encoder();
        LinkedBlockingQueue<Bundle> events = new LinkedBlockingQueue<>();
        LivePublisher publisher = new LivePublisher();
        assertEquals(0, publisher.init(RuntimeEnvironment.getApplication(), 640, 480, 1, events::add));
        publisher.setPushStreams(new String[]{url(1935, "pub-multi1"), url(1935, "pub-multi2")}, true, true);
        publisher.startMultiStreamPublish();
        assertEquals(0, next(events, LivePublisher.EVENT_START_PUBLISH_RESULT).getInt("arg1"));
        // The sinks are read by reflection so that H.264 can be written into them directly.
        PublishKit.checkPublishing(ReflectionHelpers.getField(publisher, "mPushSinks"), "pub-multi1", "pub-multi2");

        publisher.stopPublish();
        assertEquals(0, next(events, LivePublisher.EVENT_STOP_PUBLISH_RESULT).getInt("arg1"));
        PublishKit.checkEnded("pub-multi1", "pub-multi2");
        publisher.release();

        // initialised again and released while publishing, without a stop
        assertEquals(0, publisher.init(RuntimeEnvironment.getApplication(), 640, 480, 1, events::add));
        // The new names keep the first round's recordings and server state apart.
        publisher.setPushStreams(new String[]{url(1935, "pub-multi3"), url(1935, "pub-multi4")}, true, true);
        publisher.startMultiStreamPublish();
        assertEquals(0, next(events, LivePublisher.EVENT_START_PUBLISH_RESULT).getInt("arg1"));
        // There is no stopPublish here, so release itself must end both streams.
        publisher.release();
        PublishKit.checkEnded("pub-multi3", "pub-multi4");
    }
}
