package com.prirara.live;

import static com.prirara.media.PublishKit.next;
import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.prirara.media.PublishKit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;

/** Job 18: startPublish(url) publishes to the one URL; stopPublish ends it. */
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
        PublishKit.checkPublishing(Collections.singletonList(ReflectionHelpers.getField(publisher, "mSink")), "pub-single");

        publisher.stopPublish();
        assertEquals(0, next(events, LivePublisher.EVENT_STOP_PUBLISH_RESULT).getInt("arg1"));
        PublishKit.checkEnded("pub-single");
        publisher.release();
    }
}
