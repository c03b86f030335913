/*
 * Java wrapper around a native AAC encoder that is held as an opaque long handle. The constructor
 * loads the audioEncoder library and creates the handle. init configures it, putData feeds raw
 * PCM, getData pulls encoded AAC, getConfig returns the MPEG-4 AAC configuration bytes, and
 * release frees it. Every method checks the handle first, so after release zeroes it they do
 * nothing and return 0 or null.
 */
package com.prirara.media;

public class FFAudioEncoder  {
    private final String TAG;

    FFAudioEncoder() {
        TAG = "FFAudioEncoder";
        System.loadLibrary("audioEncoder");
        // 创建编码器
        mEncoderHandler = createAudioEncoder();
    }

    String getName() { return "ffmpeg-aac"; }

    /**
     * When there is no native handle, init configures nothing and returns 0; otherwise the native
     * result is passed through unchanged.
     */
    int init(int sampleRate, int channelCount, int bitRate) {
        if (mEncoderHandler != 0) {
            // 初始化编码器
            // The native init returns -1 when the encoder can't be opened.
            return initAudioEncoder(mEncoderHandler, sampleRate, channelCount, bitRate);
        }
        return 0;
    }

    /**
     * The native release runs before delete, and the handle is then zeroed so that a second
     * release does nothing.
     */
    void release() {
        if (mEncoderHandler != 0) {
            releaseAudioEncoder(mEncoderHandler);
            deleteAudioEncoder(mEncoderHandler);
            mEncoderHandler = 0;
        }
    }

    void flush() {
        if (mEncoderHandler != 0) {
            flushAudioEncoder(mEncoderHandler);
        }
    }

    /**
     * The whole array is handed over as input, and the return is 0 whether or not a handle exists.
     */
    int putData(byte[] data) {
        if (mEncoderHandler != 0) {
            putPCM(mEncoderHandler, data, data.length);
        }
        return 0;
    }

    byte[] getData() {
        if (mEncoderHandler != 0) {
            return getAAC(mEncoderHandler);
        }
        return null;
    }

    byte[] getConfig() {
        if (mEncoderHandler != 0) {
            return getConfig(mEncoderHandler);
        }
        return null;
    }

    /*============================================
     * MARK: VVVVVVVVVVVVV  C++  VVVVVVVVVVVVV
     *============================================*/
    private long mEncoderHandler = 0;

    // 创建编码器
    private native long createAudioEncoder();
    // 删除编码器
    private native void deleteAudioEncoder(long handler);
    // 初始化
    private native int initAudioEncoder(long handler, int sampleRate, int channelCount, int bitRate);
    // 销毁编码器实例
    private native void releaseAudioEncoder(long handler);
    // 刷新缓存
    private native void flushAudioEncoder(long handler);
    // 投放原始数据
    private native void putPCM(long handler, byte[] data, int bytes);
    // 获取编码后的AAC数据
    private native byte[] getAAC(long handler);
    // 获取MPEG-4 AAC配置信息
    private native byte[] getConfig(long handler);

}
