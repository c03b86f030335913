/*
 * Wraps an Android MediaCodec video encoder that is fed through an input Surface, and passes each
 * encoded buffer to one sink, a list of sinks, or both. Callers run init to check the API level
 * and mime type and to create and configure the codec, then start, then call read repeatedly until
 * it reports end of stream, and finally stop and release. setNoMoredata, stop and the codec's
 * end-of-stream flag end the drain loop through the shared input and output end flags. Sink
 * timestamps come from the wall clock, scaled by the recording speed under mLock, and sync() makes
 * the drain drop output until the next key frame.
 */
package com.prirara.media;

import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

class MediaVideoEncoder{

	public static final String TAG = "MediaVideoEncoder";
	private String mCodecName;
	/**
	 * Static, so the result of the first encoder's codec scan is shared by every later instance;
	 * the shown code only ever sets it to true.
	 */
	private static boolean mIsSupportedCodecWithMime;
	/**
	 * Static counter that stays above zero after the first scan, so listCodecsWithMime walks the
	 * codec list only once.
	 */
	private static int mListCodecCount;
	/**
	 * Static value equal to the last positive presentation time plus one; syncTimestamp
	 * substitutes it for a zero time.
	 */
	private static long mTimeStampOffset;

	private Surface 				mInputSurface 		= null;
	private MediaCodec 				mEncoder 			= null;
	private MediaFormat 			mInputFormat 		= null;
	private MediaFormat 			mOutputFormat		= null;
	/**
	 * Both end flags start true, so reachedEOS and read report end of stream until start clears
	 * them.
	 */
	private boolean 				mInputBufferEnd 	= true;
	private boolean 				mOutputBufferEnd 	= true;

	private BufferInfo 				mEncoderBufferInfo = null;
	private AMediaSink 							mSink = null;
	private List<AMediaSink> 					mSinks = null;
	private MediaOptions 			mMediaOptions 		= null;
	/**
	 * Set by sync(); while it is true, drainOutputBuffer releases encoded buffers without writing
	 * them.
	 */
	private boolean 				mNeedAKeyFrame 		= false;

	private Lock 					mLock 				= new ReentrantLock();
	private boolean					mNeedBaseTime;
	protected long 					mBaseTime;
	protected long 					mFirstFrameTimestamp;
	protected long 					mLastFrameTimestamp;
	protected float 				mRecordingSpeed 	= 1;

	/**
	 * Wall-clock microseconds at construction or at the last setRecordingSpeed; speed-scaled
	 * elapsed time is measured from here.
	 */
	private long                    mLastSystemTime     = System.nanoTime() / 1000L;
	
	int getHeight(){
		if(mInputFormat != null && Build.VERSION.SDK_INT >= 16){
			return mInputFormat.getInteger(MediaFormat.KEY_HEIGHT);
		}
		return 0;
	}
	
	int getWidth(){
		if(mInputFormat != null){
			return mInputFormat.getInteger(MediaFormat.KEY_WIDTH);
		}
		return 0;
	}

	boolean reachedEOS(){
		return mOutputBufferEnd;
	}

	MediaVideoEncoder() {
		mMediaOptions = new MediaOptions();
		mMediaOptions.setMediaType(1);
		mCodecName = "";
		mNeedBaseTime = true;
		mBaseTime = 0;
	}

	void setSink(AMediaSink sinker){
		mSink = sinker;
	}

	void setBaseInfo(boolean need){
		mNeedBaseTime = need;
	}

	String getName(){
		return mCodecName;
	}

	Surface getInputSurface(){
		return mInputSurface;
	}

	void sync(){
		mNeedAKeyFrame = true;
	}

	/**
	 * Polls drainOutputBuffer while it returns 24, so it blocks in 3 ms dequeue waits until a
	 * buffer, a format or buffer change, or end of stream is handled.
	 */
	void read(MediaOptions muxerOptions, byte[] head) {
		if(mOutputBufferEnd){
			muxerOptions.setEndOfStream(true);
			return;
		}
		int exit = 24;
		while(!mOutputBufferEnd && exit == 24){
			exit = drainOutputBuffer(head);
		}
		if(mOutputBufferEnd){
			muxerOptions.setEndOfStream(true);
			return;
		}
		// A drain that handled only a format or buffer change leaves the previous frame's
		// timestamp here.
		muxerOptions.setTimeStamp(mMediaOptions.getTimeStamp());
	}

	/**
	 * Returns 20 below API 18, 1 without a mime type, 22 if no encoder supports it, 23 if creation
	 * or configuration throws, otherwise 0; the surface and codec name are set only above API 18.
	 */
	synchronized int init(MediaFormat format, List<AMediaSink> sink){
		if(Build.VERSION.SDK_INT < 18){
			return 20;
		}
		mSinks = sink;
		Log.e(TAG, "videoEncoder init");
		mInputFormat = format;
		String mimetype = mInputFormat.getString(MediaFormat.KEY_MIME);
		if(mimetype == null){
			return 1;
		}
		listCodecsWithMime(mimetype);
		if(!mIsSupportedCodecWithMime){
			return 22;
		}
		try {
			Log.e(TAG, "mimetype is: " + mimetype);
			mEncoder = MediaCodec.createEncoderByType(mimetype);
			// The input surface has to be created after configure and before start, which is why
			// it is requested here.
			mEncoder.configure(mInputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			if(Build.VERSION.SDK_INT > 18){
				mInputSurface = mEncoder.createInputSurface();
				mCodecName = mEncoder.getName();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 23;
		}
		mEncoderBufferInfo = new BufferInfo();
		return 0;
	}

	/**
	 * Same steps as the list overload, but with a single sink and no logging.
	 */
	synchronized int init(MediaFormat format, AMediaSink sink){
		if(Build.VERSION.SDK_INT < 18){
			return 20;
		}
		mSink = sink;
		mInputFormat = format;
		String mimetype = mInputFormat.getString(MediaFormat.KEY_MIME);
		if(mimetype == null){
			return 1;
		}
		listCodecsWithMime(mimetype);
		if(!mIsSupportedCodecWithMime){
			return 22;
		}
		try {
			mEncoder = MediaCodec.createEncoderByType(mimetype);
			mEncoder.configure(mInputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			if(Build.VERSION.SDK_INT > 18){
				mInputSurface = mEncoder.createInputSurface();
				mCodecName = mEncoder.getName();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 23;
		}
		mEncoderBufferInfo = new BufferInfo();
		return 0;
	}

	/**
	 * Nulling the codec makes a later start return 25; every path returns 0.
	 */
	synchronized int release(){
		if(mEncoder != null){
			try {
				mEncoder.release();
				mEncoder = null;
			} catch (Exception e) {
				e.printStackTrace();
				return 0;
			}
		}
		return 0;
	}

	synchronized int start(){
		if(mEncoder == null){
			return 25;
		}
		// The end flags are cleared before the codec starts so that read and drainOutputBuffer
		// begin draining.
		mInputBufferEnd = false;
		mOutputBufferEnd = false;
		Log.e(TAG, "videoEncoder start");
		try {
			if(Build.VERSION.SDK_INT >= 16){
				mEncoder.start();
			}
		} catch (Exception e) {
			return 23;
		}
		return 0;
	}

	synchronized int stop(){
		if(mEncoder != null){
			// Setting both end flags first makes read report end of stream at once and stops
			// setBitrate from touching the codec.
			mInputBufferEnd = true;
			mOutputBufferEnd = true;
			try {
				mEncoder.stop();
			} catch (Exception e) {
				e.printStackTrace();
				return 0;
			}
		}
		return 0;
	}

	synchronized void flush(){
		if(mEncoder != null){
			mEncoder.flush();
		}
	}

	/**
	 * The stream does not end yet: the next dequeue timeout in drainOutputBuffer turns this flag
	 * into end of stream.
	 */
	synchronized void setNoMoredata(){
		mInputBufferEnd = true;
	}

	/**
	 * The new bitrate is applied live only on API 19 and above and only between start and end of
	 * stream; otherwise it is dropped.
	 */
	synchronized void setBitrate(int bitrate){
		if(Build.VERSION.SDK_INT >= 19){
			Bundle params = new Bundle();
			params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitrate);
			if(mEncoder != null){
				if(!mInputBufferEnd && !mOutputBufferEnd){
					mEncoder.setParameters(params);
				}
			}
		}
	}

	/**
	 * Checks once whether any encoder supports the given mime type.
	 */
	private void listCodecsWithMime(String mimetype) {

		// Only the first call scans; a later call with another mime type reuses the first result.
		if(mListCodecCount == 0) {
			int numCodecs = MediaCodecList.getCodecCount();
			for (int i = 0; i < numCodecs; i++) {
				MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
				if(codecInfo == null || !codecInfo.isEncoder()) {
					continue;
				}
				String[] types = null;
				if(codecInfo != null) {
					types = codecInfo.getSupportedTypes();
				}
				if(types != null) {
					for (int j = 0, len = types.length; j < len; j++) {
						if(types[j].equalsIgnoreCase(mimetype)) {
							mIsSupportedCodecWithMime = true;
						}
					}
				}

			}
			mListCodecCount++;
		}
	}

	/**
	 * Example: 40000 stores offset 40001 and returns 40000; a following 0 returns 40001; negative
	 * values pass through unchanged.
	 */
	private long syncTimestamp(long presentationTimeUs){
		if(presentationTimeUs > 0){
			mTimeStampOffset = presentationTimeUs + 1;
		}
		if(presentationTimeUs == 0){
			return mTimeStampOffset;
		}
		return presentationTimeUs;
	}

	/**
	 * Example: speed 2, origin 1,000,000, now 1,600,000, base 300,000 gives 600,000/2 + 300,000 =
	 * 600,000.
	 */
	private long getPTSUs() {
		long result = System.nanoTime() / 1000L;
		 mLock.lock();
		 if(mNeedBaseTime && mBaseTime == 0){
			 mBaseTime = result;
		 }
		//在第一次要编码时，记录首帧时间戳
		if(mFirstFrameTimestamp == 0){
		    mFirstFrameTimestamp = result;
        }
		 // Wall-clock time since the last speed change (or since this encoder was made) is scaled
		 // by the speed and added to the base time.
		 mLastFrameTimestamp = (long)((result-mLastSystemTime) / mRecordingSpeed) + mBaseTime;
		 mLock.unlock();
		 return mLastFrameTimestamp;
	 }

    /**
     * Rebasing to the last emitted stamp and the current time keeps the timeline continuous when
     * the speed changes.
     */
    public void setRecordingSpeed(float speed) {
		mLock.lock();
		mRecordingSpeed = speed;
		mLastSystemTime = System.nanoTime() / 1000L;
		mBaseTime = mLastFrameTimestamp;
		mLock.unlock();
    }

	/**
	 * Drains one encoder output buffer and writes it to the sinks.
	 * @return 24 when no output is ready yet, 26 at end of stream, otherwise 0
	 */
	private int drainOutputBuffer(byte[] head){

		// Returns 0 rather than 26 here; read checks the end flag itself.
		if(mOutputBufferEnd){
			return 0;
		}
		ByteBuffer[] encoderOutputBuffers = mEncoder.getOutputBuffers();
		// Waits up to 3000 microseconds for an output buffer.
		int encoderStatus = mEncoder.dequeueOutputBuffer(mEncoderBufferInfo, 3000L);
		if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
			if(mInputBufferEnd){
				mOutputBufferEnd = true;
				return 26;
			}else
				return 24;
		} else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
			encoderOutputBuffers = mEncoder.getOutputBuffers();
		} else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
			mOutputFormat = mEncoder.getOutputFormat();
		} else {
			ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
			if (encodedData == null) {
				throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
			}
			// Flags are recorded even for empty or dropped buffers.
			mMediaOptions.setFlag(mEncoderBufferInfo.flags);
			if (mEncoderBufferInfo.size != 0) {

				// The flag is cleared before the check below, so the key frame that satisfies
				// sync() is itself written.
				if(mNeedAKeyFrame && ((mEncoderBufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0)){
					mNeedAKeyFrame = false;
				}
				// 当是IFRAME但不是我们想要的，也就是说同步之前的IFRAME我们要抛去，这样才能保证后面的数据重新开始就是IFRAME
				if(!mNeedAKeyFrame){
					encodedData.position(mEncoderBufferInfo.offset);
					encodedData.limit(mEncoderBufferInfo.offset + mEncoderBufferInfo.size); 
					mEncoderBufferInfo.presentationTimeUs = syncTimestamp(mEncoderBufferInfo.presentationTimeUs);
					if(mSink != null || (mSinks != null && mSinks.size() > 0)){
						mMediaOptions.setFormat(mOutputFormat);
						mMediaOptions.setBufferInfo(mEncoderBufferInfo);
						// Sinks get milliseconds; the options timestamp subtracts the first-frame
						// microseconds divided by 1000, so 5000 ms minus 2,000,000 µs gives 3000.
						long timestamp = getPTSUs()/1000L;
						byte[] data = new byte[encodedData.remaining()];
						encodedData.get(data, 0, encodedData.remaining());
						mMediaOptions.setTimeStamp((long) (timestamp - mFirstFrameTimestamp/1000.0));
						// With a header, the header bytes come first and the reported length is
						// the buffer size plus the header length.
						if(head != null && head.length > 0 && mEncoderBufferInfo.size > 0){
							byte[] headAndData = new byte[data.length + head.length];
							System.arraycopy(head, 0, headAndData, 0, head.length);
							System.arraycopy(data, 0, headAndData, head.length, mEncoderBufferInfo.size);
							if(mSinks != null && mSinks.size() > 0){
								for(int i=0; i<mSinks.size(); i++){
									mSinks.get(i).write(headAndData, 1, mEncoderBufferInfo.size + head.length, mEncoderBufferInfo.flags, timestamp);
								}
							}
							if(mSink != null){
								mSink.write(headAndData, 1, mEncoderBufferInfo.size + head.length, mEncoderBufferInfo.flags, timestamp);
							}
						}else{
							if(mSinks != null && mSinks.size() > 0){
								for(int i=0; i<mSinks.size(); i++){
									mSinks.get(i).write(data, 1, mEncoderBufferInfo.size, mEncoderBufferInfo.flags, timestamp);
								}
							}
							if(mSink != null){
								mSink.write(data, 1, mEncoderBufferInfo.size, mEncoderBufferInfo.flags, timestamp);
							}
						}
					}
				}
			}
			// Runs for written and dropped buffers alike, so every dequeued buffer goes back to
			// the codec.
			mEncoder.releaseOutputBuffer(encoderStatus, false);
			if ((mEncoderBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
				mOutputBufferEnd = true;
				return 26;
			}     
		}
		return 0;
	}
}
