package com.prirara.media;

import android.media.MediaCodec;

/**
 * One encoded frame queued from MediaRTMPSink.write() to its process thread. Type 0 is audio,
 * type 1 video; the flag holds the MediaCodec buffer flags and the timestamp is in ms.
 */
class MediaData {
	final byte[] _data;
	final int _size;
	final int _flag;
	final int _type;
	final long _timestamp;

	MediaData(byte[] data, int size, int flag, int type, long timestamp) {
		_data = data;
		_size = size;
		_flag = flag;
		_type = type;
		_timestamp = timestamp;
	}

	boolean isKeyFrame() {
		return (_flag & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
	}
}
