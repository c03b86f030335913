/*
 * Java wrapper around a native video encoder referenced by a long handle, which is created right
 * after the constructor loads the videoEncoder library. open sets size, bitrate, frame rate and
 * GOP. encode passes raw frame bytes and an output ByteBuffer to native code, and close shuts the
 * encoder down.
 */
package com.prirara.media;

import android.util.Log;

import java.nio.ByteBuffer;

public class FFVideoEncoder
{
	private final String TAG ="FFVideoEncoder";
	FFVideoEncoder()
	{
		Log.e(TAG,"FFVideoEncoder");
		System.loadLibrary("videoEncoder");
		mEncoderHandler = 0;
		// 创建编码器
		mEncoderHandler = createVideoEncoder();
	}
	public int open(int width, int height,int bitrate, int framerate, int gop)
	{
		Log.e(TAG,"FFVideoEncoder open");
		if(mEncoderHandler != 0)
		{
			int ret=open(mEncoderHandler, width, height, bitrate, framerate, gop);
			Log.e(TAG,"FFVideoEncoder open->"+ret);
			return ret;
		}
		// -1 here means no native encoder was created.
		return -1;
	}
	
	public void close()
	{
		Log.e(TAG,"FFVideoEncoder close");
		if(mEncoderHandler != 0)
		{
			// The handle is not cleared here, so a later open reuses it.
			close(mEncoderHandler);
		}
	}
	public int encode(byte[] data, ByteBuffer h264)
	{
		Log.e(TAG,"FFVideoEncoder encode");
		// Without a handle, encode returns 0 and leaves h264 untouched.
		if(mEncoderHandler == 0)
		{
			return 0;
		}
		return encode(mEncoderHandler, h264, data);
	}
	
	private native long createVideoEncoder();
	private native int open(long handler, int width, int height,int bitrate, int framerate, int gop); 
	private native void close(long handler);
	private native int encode(long handler,Object h264, byte[] buffer);

	private long mEncoderHandler = 0;
}
