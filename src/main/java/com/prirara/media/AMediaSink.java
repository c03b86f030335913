/*
 * Abstract contract for a media output pipe. A subclass is opened in one of several ways: by
 * context, by RTMP URL with audio and video switches, or by frame size. It then registers audio
 * and video source formats and receives samples through write until close. Methods that can fail
 * return an int error code, and setEvent hands over an IEvent.
 */
package com.prirara.media;

import android.content.Context;

import com.prirara.utils.IEvent;

public abstract class AMediaSink {

    /**
     * 打开一个管道
     * @param context 应用程序的上下文
     * @return 错误码
     */
    public abstract int open(Context context);

    public abstract int open(Context context, String rtmp, boolean video, boolean audio);
    public abstract String getRTMPUrl();
    public abstract void setRTMPParams(String rtmp, boolean video, boolean audio);

    /**
     * 关闭管道
     */
    public abstract void close();

    /**
     * 重新打开一个管道
     * @return 错误码
     */
    public abstract int reOpen();

    /**
     * 打开一个管道
     * @return 错误码
     */
    public abstract int open();
    public abstract int setUrl(String url);

    public abstract int open(String rtmp, boolean video, boolean audio);
    public abstract int open(int width, int height);
    /**
     * The publish switches here come in the order audio then video, which is the reverse of
     * open(String, boolean, boolean) above, so arguments must be matched by name.
     */
    public abstract int open(String rtmp, int width, int height, int gopSize, boolean audioPublish, boolean videoPublish);

    public abstract int addAudioSource(int sampleRate, int channelCount, int sampleBits);
    public abstract int addVideoSource(int width, int height, int rotation, int bitRate);
    public abstract void setEvent(IEvent event);

    public abstract int write(byte[] data, int mediaType, int size, int flag, long timestamp);
}
