package com.prirara.media;

import static com.prirara.media.PublishKit.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.media.MediaCodec;
import android.os.Bundle;
import android.os.Handler;

import com.prirara.live.LivePublisher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * sendSei puts the message, wrapped in the SEI JSON, before the next encoded frames that
 * reach the server, and reports success once all tries are sent. GL does not run here, so the test
 * does the drawing thread's part: it hands the encoder H.264 (the shadow codec passes it through)
 * and posts one encode request per frame.
 */
@RunWith(RobolectricTestRunner.class)
public class SeiTest {
    @Test(timeout = 90000)
    public void seiReachesTheRecordedStream() throws Exception {
        PublishKit.toneMicrophone();
        PublishKit.registerH264Encoder();
        LinkedBlockingQueue<Bundle> events = new LinkedBlockingQueue<>();
        LivePublisher publisher = new LivePublisher();
        assertEquals(0, publisher.init(RuntimeEnvironment.getApplication(), 640, 480, 1, events::add));
        publisher.startPublish(PublishKit.url(1935, "pub-sei"));
        assertEquals(0, next(events, LivePublisher.EVENT_START_PUBLISH_RESULT).getInt("arg1"));

        assertEquals(0, publisher.sendSei("{\"gift\":\"rose\"}"));
        assertEquals(-1, publisher.sendSei("{}"));
        // the sink holds video back until audio has come, and sends what it held with later video
        while ((int) getField(getField(publisher, "mSink"), "mAudioTrackId") == -1) {
            Thread.sleep(10);
        }
        MediaVideoTrack track = getField(publisher, "mVideo");
        MediaCodec codec = getField(getField(track, "mVideoEncoder"), "mEncoder");
        Handler encoding = getField(track, "mEncodingHandler");
        List<MediaData> units = PublishKit.h264Units();
        // the codec config, then the ten frames five times; each encode takes one of the 50 SEI tries
        for (int i = 0; i < 51; i++) {
            MediaData unit = units.get(i == 0 ? 0 : 1 + (i - 1) % 10);
            int in = codec.dequeueInputBuffer(1000000);
            codec.getInputBuffer(in).put(unit._data, 0, unit._size);
            codec.queueInputBuffer(in, 0, unit._size, i * 66000L, unit._flag);
            encoding.sendEmptyMessage(503);
            CountDownLatch drawn = new CountDownLatch(1);
            encoding.post(drawn::countDown);
            drawn.await();
        }
        next(events, LivePublisher.EVENT_PUSH_SEI_SUCCESS);

        String sei = "(?s).*\\{\"SeiType\":5,\"SeiData\":\\{\"UUID\":\"[-0-9a-f]{36}\",\"UnRegData\":\\{\"gift\":\"rose\"}}}.*";
        String flv = "";
        for (int i = 0; i < 100 && !flv.matches(sei); i++) {
            Thread.sleep(100);
            flv = new String(Files.readAllBytes(PublishKit.recording("pub-sei").toPath()), StandardCharsets.ISO_8859_1);
        }
        assertTrue(flv.matches(sei));
        publisher.stopPublish();
        next(events, LivePublisher.EVENT_STOP_PUBLISH_RESULT);
        publisher.release();
    }
}
