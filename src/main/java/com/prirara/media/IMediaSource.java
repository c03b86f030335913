package com.prirara.media;

import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * A source of raw media, read packet by packet until it reports end of stream.
 */
interface IMediaSource {
    int start();

    int stop();

    void read(ByteBuffer buffer, MediaOptions mediaOptions);

    byte[] read(MediaOptions mediaOptions);

    boolean reachedEOF();

    MediaFormat getFormat();
}
