package com.prirara.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Shared by the publishing tests: the local RTMP server (.ci/rtmp-server.sh), a tone for the
 * microphone, H.264 as the encoder hands it on, and ffprobe.
 */
public final class PublishKit {
    public static final String HOST = System.getProperty("rtmp.host", "localhost");
    private static final File RECORDINGS = new File(System.getProperty("rtmp.recordings", "/tmp/rtmp/rec"));
    /** Stream names get a suffix, so that runs sharing the server do not meet. */
    private static final String RUN = "-" + System.currentTimeMillis() % 1000000;

    public static String url(int port, String name) {
        return "rtmp://" + HOST + ":" + port + "/live/" + name + RUN;
    }

    /** Where the server records stream name. */
    public static File recording(String name) {
        return new File(RECORDINGS, name + RUN + ".flv");
    }

    /** Microphone reads give a 440 Hz tone, 44.1 kHz 16-bit stereo, at the pace of real time. */
    public static void toneMicrophone() {
        final long[] samples = {0, 0};   // count, start time
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                long due;
                synchronized (samples) {
                    if (samples[0] == 0) {
                        samples[1] = System.nanoTime();
                    }
                    tone(data, offset, size, samples[0]);
                    samples[0] += size / 4;
                    due = samples[1] + samples[0] * 1000000000L / 44100;
                }
                try {
                    Thread.sleep(Math.max(0, (due - System.nanoTime()) / 1000000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    static void tone(byte[] pcm, int offset, int size, long first) {
        for (int i = 0; i + 3 < size; i += 4) {
            short s = (short) (Math.sin(2 * Math.PI * 440 * (first + i / 4) / 44100.0) * 16000);
            for (int c = 0; c < 4; c += 2) {
                pcm[offset + i + c] = (byte) s;
                pcm[offset + i + c + 1] = (byte) (s >> 8);
            }
        }
    }

    /** Lists an H.264 encoder, so the video track starts (it gets no frames: GL does not run here). */
    public static void registerH264Encoder() {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "video/avc");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.encoder")
                .setIsEncoder(true).setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(true)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build()).build());
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
        // the encoder list is scanned once per process
        ReflectionHelpers.setStaticField(MediaVideoEncoder.class, "mListCodecCount", 0);
    }

    /**
     * media/sample.h264 (10 frames) cut as MediaVideoEncoder hands it to the sinks: SPS+PPS with
     * flag 2, then one frame per buffer, flag 1 on key frames; type 1, timestamps 66 ms apart.
     */
    static List<MediaData> h264Units() throws Exception {
        byte[] h264 = resource("media/sample.h264");
        List<MediaData> units = new ArrayList<>();
        ByteArrayOutputStream unit = new ByteArrayOutputStream();
        int frames = 0;
        for (int i = 3, nal = -1; i <= h264.length; i++) {
            boolean end = i == h264.length;
            if (!end && !(h264[i - 1] == 1 && h264[i - 2] == 0 && h264[i - 3] == 0)) {
                continue;
            }
            if (nal >= 0) {
                int type = h264[nal] & 0x1f;
                unit.write(new byte[]{0, 0, 1}, 0, 3);
                unit.write(h264, nal, (end ? i : i - 3) - nal);
                if (type == 1 || type == 5 || type == 8) {
                    byte[] data = unit.toByteArray();
                    units.add(new MediaData(data, data.length, type == 8 ? 2 : type & 1, 1, frames * 66L));
                    unit.reset();
                    frames += type == 8 ? 0 : 1;
                }
            }
            nal = i;
        }
        return units;
    }

    /**
     * Writes media/sample.h264 to the sink as the video encoder would, from startMs on. The sink
     * holds video back until the audio track has written, and sends what it held with the next
     * video frame: the camera gives a steady stream, this only ten frames, so they wait for audio.
     */
    public static void writeVideo(AMediaSink sink, long startMs) throws Exception {
        while ((int) ReflectionHelpers.getField(sink, "mAudioTrackId") == -1) {
            Thread.sleep(10);
        }
        for (MediaData d : h264Units()) {
            sink.write(d._data, 1, d._size, d._flag, startMs + d._timestamp);
        }
    }

    /**
     * Hands each sink H.264 as the video encoder would (camera frames reach the encoder through GL,
     * which does not run here), then checks that the server records each stream with the
     * publisher's own AAC audio and the video, and takes no second publisher of the name.
     */
    public static void checkPublishing(List<AMediaSink> sinks, String... names) throws Exception {
        for (AMediaSink sink : sinks) {
            writeVideo(sink, 0);
        }
        for (String name : names) {
            String probe = probeUntil(recording(name), "aac [1-9]\\d*\\|h264 10\\|");
            assertTrue(name + ": " + probe, probe.matches("aac [1-9]\\d*\\|h264 10\\|"));
            assertNotEquals(0, new MediaRTMPChannel().open(url(1935, name), 0));
        }
    }

    /** The server has let the streams go: each name can be published again. */
    public static void checkEnded(String... names) {
        for (String name : names) {
            MediaRTMPChannel channel = new MediaRTMPChannel();
            assertEquals(name, 0, channel.open(url(1935, name), 0));
            channel.close();
        }
    }

    static byte[] resource(String name) throws Exception {
        try (InputStream in = PublishKit.class.getClassLoader().getResourceAsStream(name)) {
            return in.readAllBytes();
        }
    }

    /** The streams of a recording, sorted, as "codec frames|": e.g. "aac 36|h264 10|". */
    public static String ffprobe(File f) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-show_entries",
                "stream=codec_name,nb_read_frames", "-of", "csv=p=0:s=\\ ", f.getPath()).start();
        TreeSet<String> streams = new TreeSet<>();
        for (Scanner s = new Scanner(p.getInputStream()); s.hasNextLine(); ) {
            streams.add(s.nextLine().trim() + "|");
        }
        p.waitFor();
        return String.join("", streams);
    }

    /** Waits up to 20 s for the listener event given, skipping others. */
    public static Bundle next(BlockingQueue<Bundle> events, int event) throws InterruptedException {
        for (Bundle b; (b = events.poll(20, TimeUnit.SECONDS)) != null; ) {
            if (b.getInt("event") == event) {
                return b;
            }
        }
        throw new AssertionError("no event " + event);
    }

    /** Polls ffprobe for up to 10 s until the recording matches regex; returns the last answer. */
    public static String probeUntil(File f, String regex) throws Exception {
        String probe = "";
        for (int i = 0; i < 100 && !probe.matches(regex); i++) {
            Thread.sleep(100);
            probe = ffprobe(f);
        }
        return probe;
    }
}
