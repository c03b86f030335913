/*
 * Drives a LivePublisher under Robolectric with a recorder source whose every read yields bytes of
 * 7, so the first sample of a microphone read tells live input (7) from muted input (0). The first
 * test takes one publisher through mute, a Bluetooth headset linking up, audio-record stop and
 * resume, and release, checking the events its callback queues and the AudioManager's SCO state.
 * The second test feeds mono audio into getMixAudioFrame in two pieces and checks the buffered
 * stereo frames.
 */
package com.prirara.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.prirara.live.LivePublisher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Mute, audio-record stop/resume and Bluetooth SCO reach the microphone source. */
@RunWith(RobolectricTestRunner.class)
public class PublisherAudioTest {

    private static byte firstSample(MediaAudioSourceMic mic) {
        return mic.read(new MediaOptions())[0];
    }

    @Test(timeout = 60000)
    public void muteStopResumeAndScoReachTheMicrophone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Every read fills the whole requested range and then sleeps 20 ms, so the capture thread
        // is paced instead of spinning.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, (byte) 7);
                try {
                    Thread.sleep(20);
                } catch (InterruptedException ignored) {
                }
                return size;
            }
        });
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(am).setIsBluetoothScoAvailableOffCall(true);
        // Clears the cached static instance so the BluetoothUtil used here is built fresh, not one
        // left by an earlier test in the same process.
        ReflectionHelpers.setStaticField(BluetoothUtil.class, "mBluetoothUtil", null);

        final LinkedBlockingQueue<Integer> events = new LinkedBlockingQueue<>();
        LivePublisher publisher = new LivePublisher();
        assertEquals(0, publisher.init(app, 640, 480, 1, b -> events.add(b.getInt("event"))));
        MediaAudioTrack audio = ReflectionHelpers.getField(publisher, "mAudio");
        // The same start a publish makes, into a sink that is not open.
        assertEquals(0, audio.start(44100, 2, 16, new MediaRTMPSink(), false));
        MediaAudioSourceMic mic = ReflectionHelpers.getField(audio, "mAudioSource");
        assertEquals(7, firstSample(mic));

        publisher.setMicrophoneMute(true);
        // Mute need not show on the very next read, so the test polls every 20 ms for up to 5 s
        // before asserting.
        long end = System.currentTimeMillis() + 5000;
        while (firstSample(mic) != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(0, firstSample(mic));

        // A Bluetooth headset linking up turns SCO on once the SCO audio link reports connected.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        // The broadcasts are delivered on the main looper; idling it after each one makes the
        // receivers run before the next step.
        shadowOf(Looper.getMainLooper()).idle();
        app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(am.isBluetoothScoOn());

        // Stop and resume each queue one event; nextAudioEvent skips any other events that arrive
        // in between.
        publisher.stopAudioRecord(true);
        assertTrue(publisher.getAudioStatus());
        assertEquals(LivePublisher.EVENT_AUDIO_RECORD_STOP, (int) nextAudioEvent(events));
        publisher.stopAudioRecord(false);
        assertEquals(LivePublisher.EVENT_AUDIO_RECORD_RESUME, (int) nextAudioEvent(events));
        // The field is read again after resume, and the source found there is expected to give 7,
        // live input, not the earlier muted 0.
        MediaAudioSourceMic reopened = ReflectionHelpers.getField(audio, "mAudioSource");
        assertEquals(7, firstSample(reopened));

        publisher.stopPublish();
        publisher.release();
        assertFalse(am.isBluetoothScoOn());
    }

    @Test
    public void monoMixAudioIsWidenedWhole() {
        MediaAudioTrack audio = new MediaAudioTrack(RuntimeEnvironment.getApplication(), null);
        audio.stopAudioRecord(true);
        byte[] mono = new byte[8192];
        for (int i = 0; i < mono.length; i++) {
            mono[i] = (byte) i;
        }
        // The 8192 mono bytes go in as 1000 and then 7192, so the check below covers samples from
        // both calls.
        audio.getMixAudioFrame(Arrays.copyOfRange(mono, 0, 1000), 1, 44100);
        audio.getMixAudioFrame(Arrays.copyOfRange(mono, 1000, 8192), 1, 44100);
        List<MediaAudioTrack.AudioFrame> frames = ReflectionHelpers.getField(audio, "mReadBuffers");
        // Each 16-bit mono sample becomes a left and right pair, so 8192 bytes double to 16384,
        // expected as four frames of 4096.
        assertEquals(4, frames.size());   // 16384 bytes of stereo
        byte[] last = frames.get(3).getBuffer();
        // The last mono sample is the pair (byte) 8190, (byte) 8191; widened, it appears twice, as
        // left and right, in the last four bytes of frame 3.
        assertArrayEquals(new byte[]{(byte) 8190, (byte) 8191, (byte) 8190, (byte) 8191}, Arrays.copyOfRange(last, 4092, 4096));
    }

    private static Integer nextAudioEvent(LinkedBlockingQueue<Integer> events) throws InterruptedException {
        while (true) {
            // Gives null after 5 s with no event; the caller's (int) cast then throws
            // NullPointerException, failing the test instead of hanging it.
            Integer e = events.poll(5, TimeUnit.SECONDS);
            if (e == null || e == LivePublisher.EVENT_AUDIO_RECORD_STOP || e == LivePublisher.EVENT_AUDIO_RECORD_RESUME) {
                return e;
            }
        }
    }
}
