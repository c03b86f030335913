package com.prirara.media;

import java.nio.ByteBuffer;

/**
 * Events and received media of an RTMP channel. Event codes: 0 stream begin, 1 end of stream,
 * 2 read packet error, 3 dry stream, 4 stream not online.
 */
public interface IMediaRTMPCallback {
	void onEvent(int rtmpEvent);

	void onRecvAudioData(ByteBuffer audioData, int dataSize, int offset);

	void onAudioDataParam(int audioFormat, int audioType, int sampleRate, int channel,
			int sampleFmt, int channelLayout);

	void onRecvVideoData(ByteBuffer videoData, int dataSize, boolean keyFrame);

	void onVideoDataParam(int videoFormat);

	void onRecvVideoSpsData(ByteBuffer spsData, int dataSize, int offset);

	void onRecvVideoPpsData(ByteBuffer ppsData);
}
