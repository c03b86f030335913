package com.prirara.media;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** Frames written as the tracks write them reach the server, none lost. */
@RunWith(RobolectricTestRunner.class)
public class MediaRTMPSinkTest {
    @Test(timeout = 60000)
    public void framesWrittenAsTheTracksWriteThemAreRecorded() throws Exception {
        byte[] adts = PublishKit.resource("media/sample.aac");
        File rec = PublishKit.recording("pub-sink");
        MediaRTMPSink sink = new MediaRTMPSink();
        assertEquals(0, sink.open(PublishKit.url(1935, "pub-sink"), true, true));
        // as MediaAudioTrack: the AudioSpecificConfig with flag 2, then raw AAC frames (type 0, ms)
        int prof = ((adts[2] & 0xff) >> 6) + 1, sr = (adts[2] >> 2) & 15;
        int ch = ((adts[2] & 1) << 2) | ((adts[3] & 0xff) >> 6);
        byte[] asc = {(byte) ((prof << 3) | (sr >> 1)), (byte) (((sr & 1) << 7) | (ch << 3))};
        sink.write(asc, 0, asc.length, 2, 0);
        int pos = 0, audioFrames = 0;
        List<MediaData> units = PublishKit.h264Units();
        for (MediaData video : units) {
            sink.write(video._data, 1, video._size, video._flag, video._timestamp);
            // the audio frames up to this video frame's time (all after the last one)
            long until = video == units.get(units.size() - 1) ? Long.MAX_VALUE : video._timestamp;
            while (pos < adts.length && audioFrames * 1024000L / 44100 <= until) {
                int len = ((adts[pos + 3] & 3) << 11) | ((adts[pos + 4] & 0xff) << 3) | ((adts[pos + 5] & 0xe0) >> 5);
                byte[] frame = Arrays.copyOfRange(adts, pos + 7, pos + len);
                sink.write(frame, 0, frame.length, 0, audioFrames++ * 1024000L / 44100);
                pos += len;
            }
        }
        String probe = PublishKit.probeUntil(rec, "aac 36\\|h264 10\\|");
        sink.close();   // close() drops queued frames, so it comes after the wait
        assertEquals("aac 36|h264 10|", probe);
    }
}
