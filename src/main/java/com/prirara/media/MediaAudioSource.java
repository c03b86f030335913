/*
 * Base audio source that implements IMediaSource with default behaviour, which MediaAudioSourceMic
 * overrides. Its read(ByteBuffer, MediaOptions) takes PCM chunks from the front of a lock-guarded
 * queue. It stamps each chunk with a time derived from the running byte count and copies it into
 * the caller's buffer. The other read and the lifecycle methods return fixed defaults.
 */
package com.prirara.media;

import android.content.Context;
import android.media.MediaFormat;

import com.prirara.utils.IEvent;

import java.nio.ByteBuffer;
import java.util.ArrayList;

class MediaAudioSource implements IMediaSource {
    private static final String TAG = MediaAudioSource.class.getSimpleName();

    protected int mDestination;
    protected int mSampleRate;
    protected int mSampleBits;
    protected int mChannelCount;

    private MediaFormat mAudioFormat;

    private boolean mEndOfStream = false;
    private long mByteCount = 0;
    private long mCurrentTimestamp = 0;

    /**
     * Queue of PCM chunks consumed from the front; removal happens under mBuffersLock.
     */
    private ArrayList<byte[]> mBuffers = new ArrayList< byte[]>();
    private final Object mBuffersLock = new Object();

    protected MediaAudioSource() { }

    protected MediaAudioSource(Context context) { }

    int getDest() { return mDestination; }
    void setDest(int dest) { mDestination = dest; }

    int getSampleRate() { return mSampleRate; }
    int getSampleBits() { return mSampleBits; }
    int getChannelCount() { return mChannelCount; }

    byte[] getData() {
        return null;
    }

    int init(String path, int channelCount, int sampleRate, boolean isUsb) {
        return 0;
    }
    int init(int sampleRate, int channelCount, int sampleBits) {
        return 0;
    }

    void release() {

    }

    void setMute(boolean mute) {

    }

    long getCurrentPosition(){
        return 0;
    }

    void seek(int seekTime, int currPos) {

    }

    int getDuration() { return 0; }

    @Override
    public int start() { return 0; }

    @Override
    public void read(ByteBuffer buffer, MediaOptions mediaOptions) {
        if (buffer == null || mediaOptions == null) {
            return;
        }

        // End of stream is reported only once the flag is set and the queue is empty, so chunks
        // already queued are still delivered after the flag is set.
        if (mEndOfStream && mBuffers.size() == 0) {
            mediaOptions.setEndOfStream(true);
            return;
        }

        byte[] pcms = null;
        synchronized (mBuffersLock) {
            int size = mBuffers.size();
            // An empty queue returns with mediaOptions and the buffer both left as they were.
            if (size == 0) {
            	  return;
            }
            pcms = mBuffers.remove(0);
        }

        // set time (16-bit stereo, 44100 Hz)
        mCurrentTimestamp = (mByteCount += pcms.length) / 2 / 2 * 1000 * 1000 / 44100;
        // The byte count already includes this chunk, so the stamp marks its end: 4096 total bytes
        // /2 /2 = 1024 frames, and 1024*1000*1000/44100 = 23219 µs after integer division.
        mediaOptions.setTimeStamp(mCurrentTimestamp);

        // set format
        mediaOptions.setFormat(mAudioFormat);

        // set end of stream
        mediaOptions.setEndOfStream(false);

        // A chunk larger than the buffer is cut to capacity and the excess bytes are not kept; in
        // both branches position returns to 0 and limit marks the copied length.
        if (buffer.capacity() < pcms.length) {
            buffer.clear();
            buffer.put(pcms, 0, buffer.capacity());
            buffer.position(0);
            buffer.limit(buffer.capacity());
        } else {
            buffer.clear();
            buffer.put(pcms, 0, pcms.length);
            buffer.position(0);
            buffer.limit(pcms.length);
        }
    }

    /**
     * Returns null for every type.
     */
    static MediaAudioSource createAudioSource(int type) {
        return null;
    }
    @Override
    public byte[] read(MediaOptions mediaOptions) {
        return new byte[0];
    }

    @Override
    public int stop() { return 0; }

    @Override
    public boolean reachedEOF() { return false; }

    @Override
    public MediaFormat getFormat() { return null; }

    void setEventCallback(IEvent callback){

    }
}
