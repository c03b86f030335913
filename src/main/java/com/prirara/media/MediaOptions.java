package com.prirara.media;

import android.media.MediaCodec.BufferInfo;
import android.media.MediaFormat;

/**
 * Per-sample details handed between sources, encoders and tracks. The timestamp is in the unit
 * the writer uses (ms from the video encoder, us from the audio source).
 */
class MediaOptions {
    private long mTimeStamp;

    // Only the timestamp is read back; the writers' other details are not kept.
    void setMediaType(int mediaType) { }

    long getTimeStamp() { return mTimeStamp; }
    void setTimeStamp(long timeStamp) { mTimeStamp = timeStamp; }

    void setEndOfStream(boolean endOfStream) { }

    void setFlag(int flag) { }

    void setFormat(MediaFormat format) { }

    void setBufferInfo(BufferInfo info) { }
}
