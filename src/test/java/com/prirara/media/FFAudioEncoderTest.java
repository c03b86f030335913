/*
 * Exercises the native AAC encoder directly and through MediaAudioTrack. The first test encodes
 * one second of tone, wraps each raw frame in an ADTS header, and has ffmpeg decode the file to
 * check its length. The other tests run the track on the shadowed microphone: once into a real
 * RTMP sink checked by ffprobe, and once into capture sinks. The capture sinks show which sinks
 * each start writes to, and that release and an early stop return.
 */
package com.prirara.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The native AAC encoder. Robolectric runs all its tests, so the library is loaded by one
 * class loader only.
 */
@RunWith(RobolectricTestRunner.class)
public class FFAudioEncoderTest {
    @Test
    public void encodesToneToAacThatDecodesBack() throws Exception {
        FFAudioEncoder bad = new FFAudioEncoder();
        // 12345 is not an AAC sample rate, so init returns -1; release is still called on the
        // failed encoder.
        assertEquals(-1, bad.init(12345, 2, 20000));   // no AAC sample rate
        bad.release();
        FFAudioEncoder enc = new FFAudioEncoder();
        assertEquals(0, enc.init(44100, 2, 20000));
        byte[] cfg = enc.getConfig();
        // 0x12 is 00010 010, giving object type 2. With the top bit of byte 1 (0), the frequency
        // index reads 0100 = 4.
        assertEquals(0x12, cfg[0] & 0xFF);   // AAC-LC, 44.1 kHz
        assertEquals(0x10, cfg[1] & 0xFF);   // stereo
        // 44100 samples × 2 channels × 2 bytes make one second of PCM.
        byte[] pcm = new byte[44100 * 4];
        PublishKit.tone(pcm, 0, pcm.length, 0);
        List<byte[]> frames = new ArrayList<>();
        // Chunks of 4096 bytes are 1024 stereo samples, and output is drained after each put. The
        // last chunk is shorter.
        for (int off = 0; off < pcm.length; off += 4096) {
            enc.putData(Arrays.copyOfRange(pcm, off, Math.min(off + 4096, pcm.length)));
            for (byte[] f; (f = enc.getData()) != null; ) {
                frames.add(f);
            }
        }
        // flush pushes out the frames still held by the encoder, which are then drained.
        enc.flush();
        for (byte[] f; (f = enc.getData()) != null; ) {
            frames.add(f);
        }
        enc.release();
        // 44100 / 1024 ≈ 43.07, so one second yields at least 43 AAC frames.
        assertTrue(frames.size() >= 43);
        File aac = File.createTempFile("tone", ".aac");
        aac.deleteOnExit();
        try (OutputStream out = new FileOutputStream(aac)) {
            // The 13-bit length counts the 7-byte header too. For a 300-byte frame, len is 307,
            // giving bytes 0x80, 0x26 and 0x7F. 0x40 | 4<<2 sets profile LC and index 4, and 0x80
            // puts channel config 2. 0x1F and 0xFC set buffer fullness 0x7FF and one raw block.
            for (byte[] f : frames) {   // ADTS header: AAC-LC, 44.1 kHz, 2 channels
                int len = f.length + 7;
                out.write(new byte[]{(byte) 0xFF, (byte) 0xF1, (byte) (0x40 | (4 << 2)), (byte) (0x80 | (len >> 11)),
                        (byte) (len >> 3), (byte) (((len & 7) << 5) | 0x1F), (byte) 0xFC});
                out.write(f);
            }
        }
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-i", aac.getPath(), "-f", "s16le", "-").start();
        byte[] decoded = p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        // Decoded bytes / 4 / 44100 gives seconds. A 0.1 s tolerance absorbs encoder padding.
        assertEquals(1.0, decoded.length / 4.0 / 44100, 0.1);
    }

    @Test(timeout = 60000)
    public void audioTrackPublishesTheMicrophoneAsAac() throws Exception {
        PublishKit.toneMicrophone();
        File rec = PublishKit.recording("pub-audio");
        MediaRTMPSink sink = new MediaRTMPSink();
        assertEquals(0, sink.open(PublishKit.url(1935, "pub-audio"), false, true));
        MediaAudioTrack audio = new MediaAudioTrack(RuntimeEnvironment.getApplication(), null);
        audio.init(null, null);
        assertEquals(0, audio.start(44100, 2, 16, sink, false));
        // [1-9]\d+ needs at least two digits: "aac 9|" fails, "aac 12|" passes.
        String probe = PublishKit.probeUntil(rec, "aac [1-9]\\d+\\|");
        audio.stop();
        audio.release();
        sink.close();
        // matches rather than find also requires that no video stream was recorded.
        assertTrue(probe, probe.matches("aac [1-9]\\d+\\|"));
    }

    /** Keeps what the audio track writes: codec configs (flag 2), and a count of the frames. */
    static class CaptureSink extends MediaRTMPSink {
        final LinkedBlockingQueue<byte[]> configs = new LinkedBlockingQueue<>();
        final AtomicInteger frames = new AtomicInteger();

        /**
         * Returning 0 makes every write look successful to the track.
         */
        @Override
        public int write(byte[] data, int mediaType, int size, int flag, long pts) {
            if (flag == 2) {
                configs.add(data);
            } else {
                frames.incrementAndGet();
            }
            return 0;
        }
    }

    @Test(timeout = 60000)
    public void audioTrackEncodesTheChannelsAskedIntoTheSinksOfTheLastStart() throws Exception {
        PublishKit.toneMicrophone();
        CaptureSink multi = new CaptureSink(), single = new CaptureSink();
        MediaAudioTrack audio = new MediaAudioTrack(RuntimeEnvironment.getApplication(), null);
        audio.init(null, null);
        assertEquals(0, audio.start(44100, 1, 16, Collections.singletonList(multi), false));
        // 0x08 is 0000 1000, giving channel config 1 (mono).
        assertEquals(0x08, multi.configs.poll(10, TimeUnit.SECONDS)[1] & 0xFF);   // mono
        audio.stop();
        // The test treats a cleared encoder field as the end of the drain after stop.
        while (ReflectionHelpers.getField(audio, "mAudioEncoder") != null) {   // the encoder drains
            Thread.sleep(10);
        }
        assertEquals(0, audio.start(44100, 2, 16, single, false));
        assertEquals(0x10, single.configs.poll(10, TimeUnit.SECONDS)[1] & 0xFF);   // stereo
        while (single.frames.get() < 5) {
            Thread.sleep(10);
        }
        // After the second start has fed single, multi's count must stay still for 300 ms. Only
        // the last start's sinks get data.
        int toMulti = multi.frames.get();
        Thread.sleep(300);
        assertEquals(toMulti, multi.frames.get());
        // Release runs on its own thread so that join's 10 s limit can catch a hang.
        Thread release = new Thread(audio::release);   // while recording, without stop()
        release.start();
        release.join(10000);
        assertFalse(release.isAlive());
        MediaAudioTrack quick = new MediaAudioTrack(RuntimeEnvironment.getApplication(), null);
        quick.init(null, null);
        // start, stop and release run back to back, so stop may come before the track's threads
        // run.
        Thread startStop = new Thread(() -> { quick.start(44100, 2, 16, single, false); quick.stop(); quick.release(); });
        startStop.start();   // a stop() before the track's threads run
        startStop.join(10000);
        assertFalse(startStop.isAlive());
    }
}
