/*
 * Captures microphone PCM through AudioRecord and hands it out in reads of up to 4096 bytes. init
 * works out a buffer size, falling back to mono, then builds the recorder and registers a receiver
 * for Bluetooth adapter and link changes. start begins recording and asks BluetoothUtil to open
 * SCO. read pulls a chunk and zeroes it when muted. stop marks end of stream, and release frees
 * the recorder, drops the receiver and closes SCO. Failures return 1, and some also send an IEvent
 * bundle.
 */
package com.prirara.media;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;

import com.prirara.utils.IEvent;

import java.util.Arrays;

/**
 * Microphone source backed by AudioRecord. mEndOfStream here hides the base-class field, so the
 * base read(ByteBuffer, ...) doesn't see it.
 */
class MediaAudioSourceMic extends MediaAudioSource {
    private final String TAG = MediaAudioSourceMic.class.getSimpleName();

    // audio
    private static final int PCM_BYTES_PER_PACKET = 1024 * 4;

    private Context      mContext;
    /**
     * Recording source; nothing in this class changes it.
     */
    private int          mAudioSource = MediaRecorder.AudioSource.MIC;
    private int          mBufferSizeInBytes = 0;
    private int          mChannels;
    private boolean      mMute = false;
    private boolean      mEndOfStream = false;
    private AudioRecord  mAudioRecord = null;
    private IEvent       mEventCallback = null;

    private BluetoothStateBroadcastReceive mReceive;

    MediaAudioSourceMic(Context context) {
        mContext = context;
    }

    /**
     * The receiver object survives between calls, and each call registers it with the filter built
     * below.
     */
    private void registerBluetoothReceiver() {

        if (mReceive == null) {
            mReceive = new BluetoothStateBroadcastReceive();
        }

        IntentFilter filter = new IntentFilter();
        // The first three strings equal the constants that onReceive switches on.
        filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        filter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
        filter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
        filter.addAction("android.bluetooth.BluetoothAdapter.STATE_OFF");
        filter.addAction("android.bluetooth.BluetoothAdapter.STATE_ON");

         mContext.registerReceiver(mReceive, filter);
    }

    private void unregisterBluetoothReceiver() {

        // The null check lets release run when init never registered the receiver, and clearing
        // the field prevents a second unregister.
        if (mReceive != null) {
            mContext.unregisterReceiver(mReceive);
            mReceive = null;
        }
    }

    /**
     * Passing false lets read return data again after stop has set the flag.
     */
    void setEndFlag(boolean flag) { mEndOfStream = flag; }

    /**
     * 设置为true时，采集到的数据以静音填充
     */
    @Override
    void setMute(boolean mute) { mMute = mute; }

    /** 设置事件回调 */
    @Override
    void setEventCallback(IEvent callback) { mEventCallback = callback; }

    @Override
    int init(int sampleRate, int channelCount, int sampleBits) {
        // A second init while a working recorder exists keeps the first settings and returns 0.
        // One that failed to initialize is released and made again.
        if (mAudioRecord != null) {
            if (mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                return 0;
            }
            mAudioRecord.release();
            mAudioRecord = null;
        }

        mSampleRate = sampleRate;
        mChannels = channelCount;
        mSampleBits = sampleBits;

        // find valid buffer size
        mBufferSizeInBytes = AudioRecord.getMinBufferSize(mSampleRate, mChannels, mSampleBits);
        // channelCount and sampleBits go straight to AudioRecord as its channel-mask and encoding
        // constants, not as counts. ERROR fails at once, while ERROR_BAD_VALUE retries with a mono
        // mask and, if that works, builds the recorder mono instead of the requested layout.
        if (mBufferSizeInBytes == AudioRecord.ERROR) {
            return 1;
        } else if (mBufferSizeInBytes == AudioRecord.ERROR_BAD_VALUE) {
            mBufferSizeInBytes = AudioRecord.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_IN_MONO, mSampleBits);
            if (mBufferSizeInBytes < 0) { return 1; }
            mChannels = AudioFormat.CHANNEL_IN_MONO;
        }

        // create
        try {
            // The recorder buffer is twice the reported minimum; a 3584-byte minimum, for example,
            // becomes 7168.
            mAudioRecord = new AudioRecord(mAudioSource, mSampleRate, mChannels, mSampleBits, mBufferSizeInBytes * 2);
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        }

        // A recorder that fails to initialize stays in mAudioRecord, is muted and raises event 9;
        // the next init releases and rebuilds it, and start returns 0 for it without recording.
        if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            mMute = true;
            Log.e(TAG,"AudioRecord->AudioRecord.STATE_INITIALIZED");
            onEventCallback("Error code is AudioRecord state is uninitialized");
            return 1;
        }

        // The Bluetooth receiver is registered only after init succeeds.
        registerBluetoothReceiver();
        return 0;
    }

    /**
     * Event 9 is the only event code this class raises; info carries the failure text.
     */
    private void onEventCallback(String info) {
        if (mEventCallback != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("event", 9);
            bundle.putString("info", info);
            mEventCallback.onEvent(bundle);
        }
    }

    @Override
    void release() {

        if (mAudioRecord != null) {
            mAudioRecord.release();
            mAudioRecord = null;
            Log.e(TAG,"release AudioRecord");
        }
        unregisterBluetoothReceiver();

       // SCO is closed on every release, even when start never opened it.
       BluetoothUtil.getInstance(mContext).closeSco();
        super.release();


    }

    @Override
    public int start() {
    	  // With no recorder, because init was not called or failed before construction, start
    	  // returns 1.
    	  if (mAudioRecord == null) {
            return 1;
        }

        if (mAudioRecord != null && mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
            try {
				Log.e(TAG,"startRecording AudioRecord");
                mAudioRecord.startRecording();
                // SCO is requested only after recording starts, and with state 0 only when a
                // headset is already connected; an exception from either call is reported as event
                // 9 with its message.
                BluetoothUtil.getInstance(mContext).openSco(0);
            } catch (Exception e) {
                onEventCallback(e.getMessage());
                return 1;
            }

        }

        return 0;
    }

    @Override
    public int stop() {

        // result stays 1 only when stopping throws, and a missing or uninitialized recorder still
        // yields 0; mEndOfStream is set first, so read reports end of stream even if stop fails.
        int result = 1;

        mEndOfStream = true;

        try {
            if (mAudioRecord != null && mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
				Log.e(TAG,"stop AudioRecord");
                mAudioRecord.stop();
            }
            result = 0;
        } catch (Exception ignored) { }

        return result;
    }

    @Override
    public boolean reachedEOF() { return mEndOfStream; }

    @Override
    public byte[] read(MediaOptions mediaOptions) {
        // After stop or setEndFlag(true), read returns null with end of stream set and never
        // touches the recorder.
        if (mEndOfStream) {
            mediaOptions.setEndOfStream(true);
            return null;
        }

        mediaOptions.setEndOfStream(false);

        // retrieve audio data
        byte[] cache = new byte[PCM_BYTES_PER_PACKET];
        // Reads up to 4096 bytes. A short read returns only the bytes read.
        int read = mAudioRecord.read(cache, 0, cache.length);
        // Zero, or a negative AudioRecord error code, returns null while end of stream stays
        // false.
        if (read <= 0) {
            return null;
        }

        // mute it
        if (mMute) { Arrays.fill(cache, (byte) 0); }

        // Muting zeroes the whole array first, so a short copy is zeros too; a 1000-byte read
        // returns a new 1000-byte array, while a full 4096-byte read returns cache itself.
        return read < cache.length ? Arrays.copyOf(cache, read) : cache;
    }

    @Override
    public MediaFormat getFormat() {
        return null;
    }
    
    public class BluetoothStateBroadcastReceive extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			
           BluetoothDevice remoteDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // When the adapter turns on, SCO is closed; other adapter states do nothing.
                    if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0) == BluetoothAdapter.STATE_ON) {
                        BluetoothUtil.getInstance(context).closeSco();
                    }
                    break;
              
                // A new ACL link passes state 2, so openSco skips the headset-profile check and
                // starts SCO at once; a disconnect closes it.
                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    BluetoothUtil.getInstance(context).openSco(2);
                    break;
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    BluetoothUtil.getInstance(context).closeSco();
                    break;
							}
        }
    }
}
