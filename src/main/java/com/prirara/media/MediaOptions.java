package com.prirara.media;

import android.media.MediaCodec.BufferInfo;
import android.media.MediaFormat;

/**
 * Per-sample details handed between sources, encoders and tracks. The timestamp is in the unit
 * the writer uses (ms from the video encoder, us from the audio source).
 */
class MediaOptions {
    private int mMediaType;
    private long mTimeStamp;
    private boolean mEndOfStream;
    private int mFlag;
    private MediaFormat mFormat;
    private BufferInfo mBufferInfo;

    void setMediaType(int mediaType) { mMediaType = mediaType; }

    long getTimeStamp() { return mTimeStamp; }
    void setTimeStamp(long timeStamp) { mTimeStamp = timeStamp; }

    void setEndOfStream(boolean endOfStream) { mEndOfStream = endOfStream; }

    void setFlag(int flag) { mFlag = flag; }

    void setFormat(MediaFormat format) { mFormat = format; }

    void setBufferInfo(BufferInfo info) { mBufferInfo = info; }
}
