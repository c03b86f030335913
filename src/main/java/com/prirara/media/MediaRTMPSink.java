/*
 * Publishes encoded audio and video frames to an RTMP server through a MediaRTMPChannel. write
 * queues each frame as a message for a background HandlerThread, where ProcessHandler updates the
 * input bandwidth estimate and routes the frame to writeAudio or writeVideo. Until the other
 * declared track has produced its first frame, frames are copied into per-track caches, which are
 * flushed in order before the next live send. A failed send clears the shared channel-state flag
 * and starts a Timer-driven loop that reopens the channel and resends the saved audio and video
 * configuration. Outbound bitrate samples from TrafficStatistic are averaged and reported through
 * the IEvent callback together with the input bandwidth.
 */
package com.prirara.media;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.prirara.utils.ByteBufferList;
import com.prirara.utils.IEvent;
import com.prirara.utils.ITrafficStatsTask;
import com.prirara.utils.TrafficStatistic;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MediaRTMPSink extends AMediaSink {
	final private String TAG = "MediaRTMPSink";

	private long mNativeHandle;
	private boolean mHasAudioTrack = false;
	private boolean mHasVideoTrack = false;
	private int mAudioTrackId = -1;
	private int mVideoTrackId = -1;
	/**
	 * Bytes counted since mInputBandwidthUpdateTime; updateInputBandwidth turns them into
	 * mInputBandwidth, in bits per second, once at least a second has passed.
	 */
	private long mInputIntervalBytes = 0;
	private long mInputBandwidthUpdateTime = 0;
	private int mInputBandwidth = 0;
	private boolean mIsOpen;
	/**
	 * Uptime of the last video frame handled while the channel was up. A value of 0 means there is
	 * no previous frame, so the next frame only records the time and skips the gap check.
	 */
	private long preUpTime = 0;
	/**
	 * Set after a failed send or a gap of over a second between video frames. While it is set,
	 * non-key video frames are dropped until a key frame arrives.
	 */
	private boolean mNeedKeyFrame = false;
	private int mPublishState = 0;
	/**
	 * Set to 0 after a successful open or reconnect, 1 while a reconnect is pending, and 5 after a
	 * failed open. handleMediaTagWriteError starts no reconnect while it is 3.
	 */
	private int mChannelState = -1;
	/**
	 * Keeps handleMediaTagWriteError from scheduling a second reconnect timer while one is
	 * pending.
	 */
	private boolean mReconnectedTimerIsWorking = false;
	/**
	 * Consecutive failed reconnect attempts; once it is past 5, the next timeout closes the sink.
	 */
	private int mReconnCount = 0;
	private IEvent mEventCallBack = null;
	/**
	 * Guards mRtmpChannelState, which the handler thread reads and the reconnect Timer thread
	 * sets.
	 */
	private final Object mRtmpChannelLock = new Object();
	private boolean mRtmpChannelState = false;
	private MediaRTMPChannel mRtmpChannel;
	/**
	 * Each cache is a buffer list paired with a BufferInfo list. Entries match by position, so
	 * both lists must grow and shrink together.
	 */
	private ByteBufferList mVideoDataList;
	private ByteBufferList mAudioDataList;
	private ArrayList<BufferInfo> mVideoDataInfoList;
	private ArrayList<BufferInfo> mAudioDataInfoList;
	private HandlerThread mThread;
	private ProcessHandler mHandler;
	private String mPubRtmpUrl;
	/**
	 * Shared counter: whichever track writes first gets id 0, and the other gets 1.
	 */
	private int trackID = -1;
	private int mTxBitsPerSecond;
	private TrafficStatistic mTrafficStatistics;
	/**
	 * The first audio frame and the latest codec-config video frame, kept so reconnect can send
	 * them again on a new connection.
	 */
	private ByteBuffer mAudioConfig = null;
	private ByteBuffer mVideoSpsPps = null;
	/**
	 * The last timestamps sent, which reconnect reuses when it resends the saved configuration.
	 */
	private int mAudioSendTimeStamp;
	private int mVideoSenddts;
	private int mVideoSendpts;
	private static final int MS_SEND_TIMEOUT = 1000;
	private ArrayList<Integer> mTxBitsPersSeconds;
	/**
	 * Created only by open(); setTimer schedules nothing while it is null.
	 */
	Timer mTimer = null;
	

	/**
	 * Handles each queued frame on the RtmpSinkProcess thread, so frames are sent one at a time in
	 * the order write queued them.
	 */
	private class ProcessHandler extends Handler {

		ProcessHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 801) {
				MediaData data = (MediaData) msg.obj;
				// Counted before any drop, so the input bandwidth includes frames that are never
				// sent.
				MediaRTMPSink.this.updateInputBandwidth(data._size);

				// type 0 is an audio tag, type 1 a video tag
				switch (data._type) {
				case 0:
					// Audio that arrives while the channel is down is dropped without an event.
					if (MediaRTMPSink.this.getRtmpChannelState() == true) {
						if (MediaRTMPSink.this.writeAudio(data._data,
								data._size, data._flag, data._timestamp) != 0) {
							// After a failed audio send, the next video frame sent must be a key
							// frame.
							MediaRTMPSink.this.preUpTime = 0;
							MediaRTMPSink.this.mNeedKeyFrame = true;

							// Only the change from up to down calls handleMediaTagWriteError, so
							// failures while the channel is down add no further reconnect
							// requests.
							if (MediaRTMPSink.this.getRtmpChannelState() == true) {
								MediaRTMPSink.this.setRtmpChannelState(false);

								MediaRTMPSink.this.handleMediaTagWriteError();

							}
						}
					}
					break;
				case 1:
					// Video that arrives while the channel is down is dropped, and event 11 is
					// posted with the URL.
					if (MediaRTMPSink.this.getRtmpChannelState() == false) {

						Bundle bundle = new Bundle();
						bundle.putInt("event", 11);
						bundle.putString("arg1", MediaRTMPSink.this.getRTMPUrl());
						MediaRTMPSink.this.notifyEvent(bundle);
					} else {

						if (MediaRTMPSink.this.preUpTime == 0) {
							MediaRTMPSink.this.preUpTime = SystemClock
									.uptimeMillis();
						} else {
							// Example: frames at uptimes 5000 and 6200 ms give a gap of 1200,
							// which is more than 1000, so this frame is accepted only if it is a
							// key frame.
							long frameGap = SystemClock.uptimeMillis()
									- MediaRTMPSink.this.preUpTime;
							if (frameGap > 1000) {
								MediaRTMPSink.this.mNeedKeyFrame = true;
							}
							MediaRTMPSink.this.preUpTime = SystemClock
									.uptimeMillis();
						}

						// A non-key frame is dropped with event 11. A key frame clears the flag
						// and is sent below.
						if (MediaRTMPSink.this.mNeedKeyFrame == true) {
							if (!data.isKeyFrame()) {
								Bundle bundle = new Bundle();
								bundle.putInt("event", 11);
								bundle.putString("arg1",
										MediaRTMPSink.this.getRTMPUrl());
								MediaRTMPSink.this.notifyEvent(bundle);
								return;
							}
							MediaRTMPSink.this.mNeedKeyFrame = false;
						}

						if (MediaRTMPSink.this.mNeedKeyFrame == false) {
							if (MediaRTMPSink.this.writeVideo(data._data,
									data._size, data._flag, data._timestamp) != 0) {
								MediaRTMPSink.this.preUpTime = 0;
								MediaRTMPSink.this.mNeedKeyFrame = true;
								if (MediaRTMPSink.this.getRtmpChannelState() == true) {
									MediaRTMPSink.this.setRtmpChannelState(false);

									MediaRTMPSink.this
											.handleMediaTagWriteError();
								}
							}
						}
					}
					break;
				}
			}
		}
	}
	
	/**
	 * TrafficStatistic feeds this one sample per period. Every sixth sample, it averages the
	 * samples and reports them as event 5.
	 */
	private class TrafficStats implements ITrafficStatsTask {
		@Override
		public void trafficStats(long timestamp, long txBitRate) {
			int txBits = (int) txBitRate;
			MediaRTMPSink.this.mTxBitsPersSeconds.add(txBits);
			int listCount = MediaRTMPSink.this.mTxBitsPersSeconds.size();
			// The list is cleared after each report, so this fires on exactly the sixth sample.
			// Example: six samples totalling 3,600,000 give mTxBitsPerSecond 600,000, reported as
			// arg1 600 beside the input bandwidth in arg2.
			if (listCount >= 6) {
				MediaRTMPSink.this.mTxBitsPerSecond = 0;
				for (int i = 0; i < listCount; i++) {
					MediaRTMPSink.this.mTxBitsPerSecond += MediaRTMPSink.this.mTxBitsPersSeconds
							.get(i);
				}
				MediaRTMPSink.this.mTxBitsPerSecond /= listCount;
				MediaRTMPSink.this.mTxBitsPersSeconds.clear();
				if (MediaRTMPSink.this.mEventCallBack != null) {
					Bundle bundle = new Bundle();
					bundle.putInt("event", 5);
					bundle.putInt("arg1", MediaRTMPSink.this.mTxBitsPerSecond
							/ 1000);
					bundle.putInt("arg2", MediaRTMPSink.this.mInputBandwidth);
					bundle.putString("arg3", MediaRTMPSink.this.mPubRtmpUrl);

					MediaRTMPSink.this.mEventCallBack.onEvent(bundle);
				}
			}

		}
	}
	/**
	 * Forwards every channel event code, including unknown ones, to the IEvent callback as
	 * "event", then logs its name. The received-data callbacks only log.
	 */
	private class RtmpCallBack implements IMediaRTMPCallback {

		@Override
		public void onEvent(int rtmpEvent) {

			Bundle bundle = new Bundle();
			bundle.putInt("event", rtmpEvent);
			MediaRTMPSink.this.notifyEvent(bundle);
			switch (rtmpEvent) {
			case 0:
				Log.d(TAG, "RtmpCallBack||onEvent ON_STRAM_BEGIN");		
				break;
			case 1:
				Log.d(TAG, "RtmpCallBack||onEvent ON_EOF_STREAM");				
				break;
			case 2:
				Log.d(TAG, "RtmpCallBack||onEvent ON_READ_PACKET_ERROR");				
				break;
			case 3:
				Log.d(TAG, "RtmpCallBack||onEvent ON_DRY_STREAM");				
				break;
			case 4:
				Log.d(TAG, "RtmpCallBack||onEvent ON_STRAM_NOT_ONLINE");
				break;
			default:
				Log.d(TAG, "RtmpCallBack||onEvent UNKOWN");			
				break;
			}

		}

		@Override
		public void onRecvAudioData(ByteBuffer audiodata, int datasize,
				int offset) {
			Log.d(TAG, "RtmpCallBack||onRecvAudioData len=" + audiodata.capacity());

		}

		@Override
		public void onAudioDataParam(int audioformat, int audiotype,
				int samplerate, int channel, int sample_fmt, int channel_layout) {

			Log.d(TAG, "RtmpCallBack||onAudioDataParam audioformat="
					+ audioformat 
					+ "audiotype=" + audiotype 
					+ "samplerate=" + samplerate
					+" channel=" + channel
					+" sample_fmt=" + sample_fmt);

		}

		@Override
		public void onRecvVideoData(ByteBuffer videodata, int datasize,
				boolean keyframe) {
			Log.d(TAG, "RtmpCallBack||onRecvVideoData sss len=" + videodata.capacity());
		}

		@Override
		public void onVideoDataParam(int videoformat) {
			Log.d(TAG, "RtmpCallBack||onVideoDataParam videoformat="+videoformat);

		}

		@Override
		public void onRecvVideoSpsData(ByteBuffer spsdata, int datasize,
				int offset) {
			Log.d(TAG, "RtmpCallBack||onRecvVideoSpsData len=" + spsdata.capacity());

		}

		@Override
		public void onRecvVideoPpsData(ByteBuffer ppsdata) {
			Log.d(TAG, "RtmpCallBack||onRecvVideoPpsData len=" + ppsdata.capacity());

		}

	}

	/**
	 * Example: 250,000 bytes over a 1250 ms window gives 2,000,000 bits, then 2000 after /1000,
	 * then 2,000,000 after *1000, and 1,600,000 bits per second after dividing by 1250. Dividing
	 * before multiplying truncates the bit count to whole thousands.
	 */
	private void updateInputBandwidth(int len) {
		this.mInputIntervalBytes += len;
		// The first call starts the window, so a single call cannot produce a rate.
		if (this.mInputBandwidthUpdateTime == 0) {
			this.mInputBandwidthUpdateTime = SystemClock.uptimeMillis();
		}
		long now = SystemClock.uptimeMillis();
		long interval = now - this.mInputBandwidthUpdateTime;
		if (interval >= 1000L) {
			this.mInputBandwidth = (int) (this.mInputIntervalBytes * 8L / 1000L
					* 1000L / interval);
			this.mInputIntervalBytes = 0;
			this.mInputBandwidthUpdateTime = SystemClock.uptimeMillis();
		}
	}

	public void setEventCallBack(IEvent call) {
		this.mEventCallBack = call;
	}

	public MediaRTMPSink() {
		mPublishState = 1;
		mTxBitsPersSeconds = new ArrayList<Integer>();
		// The statistic is only started by open(String, boolean, boolean) and stopped by close.
		mTrafficStatistics = new TrafficStatistic(new TrafficStats(),1000L);
	}

	@Override
	public void setEvent(IEvent event) {
	}

	/**
	 * Returns 0 without storing anything; the URL comes from setRTMPParams or the open overloads
	 * that take it.
	 */
	@Override
	public int setUrl(String url) {
		return 0;
	}

	@Override
	public void setRTMPParams(String url, boolean hasVideo, boolean hasAudio) {
		this.mPubRtmpUrl = url;
		this.mHasVideoTrack = hasVideo;
		this.mHasAudioTrack = hasAudio;
	}

	@Override
	public String getRTMPUrl() {
		return this.mPubRtmpUrl;
	}

	@Override
	public int addAudioSource(int bitPerSample, int format, int channelCount) {
		return 0;
	}

	@Override
	public int addVideoSource(int width, int height, int bitPerSample,
			int format) {
		return 0;
	}

	@Override
	public int open(int rate, int size) {
		return 0;
	}

	@Override
	public int open(String url, int frameWidth, int frameHeight,
			int frameRate, boolean encoderHasVideo, boolean encoderHasAudio) {
		return 0;
	}

	/**
	 * Needs setRTMPParams to have been called first. On success, this overload also creates the
	 * Timer that setTimer needs for reconnects.
	 */
	@Override
	public int open() {
		if (this.mPubRtmpUrl == null) {
			throw new NullPointerException("rtmp url is not set");
		}
		int ret = open(this.mPubRtmpUrl, this.mHasVideoTrack,
				this.mHasAudioTrack);
		if (ret != 0) {
			mChannelState = 5;
		} else {
			if (mTimer == null) {
				mTimer = new Timer();
			}
			mChannelState = 0;
		}
		return ret;
	}

	/**
	 * Builds a new channel on each call. If the channel fails to open, it is closed and its code
	 * returned, and mIsOpen stays false, so write keeps ignoring frames.
	 */
	@Override
	public int open(String rtmpUrl, boolean hasVideoTrack, boolean hasAudioTrack) {
		mIsOpen = false;
	
		this.mPubRtmpUrl = rtmpUrl;
		this.mHasAudioTrack = hasAudioTrack;
		this.mHasVideoTrack = hasVideoTrack;
		this.mRtmpChannel = new MediaRTMPChannel();
		this.mRtmpChannel.setRtmpCallback(new RtmpCallBack());
		int ret = this.mRtmpChannel.open(this.mPubRtmpUrl, 0);
		if (ret != 0) {
			this.mRtmpChannel.close();
			return ret;
		}
		// Marked up before the handler thread exists, so the first queued frame finds the channel
		// usable.
		setRtmpChannelState(true);
		this.mVideoDataList = new ByteBufferList();
		this.mAudioDataList = new ByteBufferList();
		this.mVideoDataInfoList = new ArrayList<BufferInfo>();
		this.mAudioDataInfoList = new ArrayList<BufferInfo>();
		this.mTrafficStatistics.start();
		// The thread must be started before its Looper is taken for the handler.
		this.mThread = new HandlerThread("RtmpSinkProcess");
		this.mThread.start();
		this.mHandler = new ProcessHandler(this.mThread.getLooper());
		mIsOpen = true;
		// Clears key-frame and reconnect state left from an earlier session.
		preUpTime = 0;
		mNeedKeyFrame = false;
		mReconnCount = 0;
		mReconnectedTimerIsWorking = false;
		return 0;
	}

	/**
	 * Same as open() except that it creates no Timer.
	 */
	@Override
	public int open(Context context) {
		int ret = open(this.mPubRtmpUrl, this.mHasVideoTrack,
				this.mHasAudioTrack);
		if (ret != 0) {
			mChannelState = 5;
		} else {
			mChannelState = 0;
		}
		return ret;
	}

	@Override
	public int open(Context context, String rtmpUrl, boolean hasVideoTrack,
			boolean hasAudioTrack) {
		int ret = open(rtmpUrl, hasVideoTrack, hasAudioTrack);
		if (ret != 0) {
			mChannelState = 5;
		} else {
			mChannelState = 0;
		}
		return ret;
	}

	/**
	 * Reuses the existing channel object instead of building a new one as open does.
	 */
	@Override
	public int reOpen() {
		return reconnect();
	}

	/**
	 * Tears down the channel and thread once per successful open. The publish state and Timer are
	 * reset even when the sink is not open.
	 */
	@Override
	public void close() {
		if (this.mIsOpen) {
			this.mIsOpen = false;
			this.mTrafficStatistics.stop();
			// Drops frames still queued before the looper quits. The caches are nulled afterwards,
			// which the flush loops check for.
			this.mHandler.removeMessages(801);
			this.mThread.quit();
			this.mVideoDataList = null;
			this.mAudioDataList = null;
			this.mVideoDataInfoList = null;
			this.mAudioDataInfoList = null;
			this.mRtmpChannel.close();

		}
		mPublishState = 3;
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	/**
	 * Null, empty or post-close input is ignored. Always returns 0, because sends happen later on
	 * the handler thread and their failures are reported through events.
	 */
	@Override
	public int write(byte[] data, int mediaType, int size, int flag, long pts) {
		if ((data == null) || (size == 0) || (!this.mIsOpen)) {
			return 0;
		}
		MediaData mediaData = new MediaData(data, size, flag, mediaType, pts);
		Message msg = Message.obtain();
		msg.what = 801;
		msg.obj = mediaData;
		mHandler.sendMessage(msg);


		return 0;
	}

	private void setRtmpChannelState(boolean state) {
		synchronized (mRtmpChannelLock) {
			mRtmpChannelState = state;
		}
	}

	private boolean getRtmpChannelState() {
		synchronized (mRtmpChannelLock) {
			return mRtmpChannelState;
		}
	}

	private void notifyEvent(Bundle info) {
		if (mEventCallBack != null) {
			mEventCallBack.onEvent(info);
		}
	}

	/**
	 * The first video frame claims the next track id. Until an expected audio track has its id,
	 * video is cached; after that, the cache is flushed before the live frame is sent. Returns -8
	 * on any send failure.
	 */
	private int writeVideo(byte[] data, int size, int flag, long pts) {
		if (!this.mHasVideoTrack) {
			return 0;
		}
		if (!isVideoTrackInited()) {
			this.mVideoTrackId = (++this.trackID);
		}
		if (waitAudioTrack()) {
			// The copy is exactly size bytes long, so flushCachedVideoData can pass bb.array()
			// whole.
			byte[] temp = new byte[size];
			System.arraycopy(data, 0, temp, 0, size);
			return cacheVideoData(ByteBuffer.wrap(temp), size, flag, pts);
		}
		if (flushCachedVideoData() != 0) {
			return -8;
		}
		if (sendVideo(data, size, flag, pts) != 0) {
			return -8;
		}
		return 0;
	}

	private boolean isVideoTrackInited() {
		return this.mVideoTrackId != -1;
	}

	private boolean waitAudioTrack() {
		return (this.mHasAudioTrack) && (this.mAudioTrackId == -1);
	}

	private int cacheVideoData(ByteBuffer data, int size, int flag, long pts) {
		this.mVideoDataList.put(data);
		BufferInfo info = new BufferInfo();
		info.set(0, size, pts, flag);
		this.mVideoDataInfoList.add(info);
		return 0;
	}

	/**
	 * Sends cached frames oldest first, each with its matching BufferInfo. It stops with -8 at the
	 * first failed send, leaving later entries cached. An exception is printed and returns 0.
	 */
	private int flushCachedVideoData() {
		try {
			while ((this.mVideoDataList != null)
					&& (!this.mVideoDataList.isEmpty())) {
				ByteBuffer bb = this.mVideoDataList.get();
				BufferInfo bi = this.mVideoDataInfoList.remove(0);
				if (sendVideo(bb.array(), bi.size, bi.flags,
						bi.presentationTimeUs) != 0) {
					return -8;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Mirrors writeVideo for audio, caching until an expected video track has its id, and returns
	 * -7 on failure.
	 */
	private int writeAudio(byte[] data, int size, int flag, long pts) {
		if (!this.mHasAudioTrack) {
			return 0;
		}
		if (!isAudioTrackInited()) {
			this.mAudioTrackId = (++this.trackID);
		}
		if (waitVideoTrack()) {
			byte[] temp = new byte[size];
			System.arraycopy(data, 0, temp, 0, size);
			return cacheAudioData(ByteBuffer.wrap(temp), size, flag, pts);
		}
		if (flushCachedAudioData() != 0) {
			return -7;
		}
		if (sendAudio(data, size, flag, pts) != 0) {
			return -7;
		}
		return 0;
	}

	private boolean isAudioTrackInited() {
		return this.mAudioTrackId != -1;
	}

	private boolean waitVideoTrack() {
		return (this.mHasVideoTrack) && (this.mVideoTrackId == -1);
	}

	private int cacheAudioData(ByteBuffer data, int size, int flag, long pts) {
		this.mAudioDataList.put(data);
		BufferInfo info = new BufferInfo();
		info.set(0, size, pts, flag);
		this.mAudioDataInfoList.add(info);
		return 0;
	}

	private int flushCachedAudioData() {
		try {
			while ((this.mAudioDataList != null)
					&& (!this.mAudioDataList.isEmpty())) {
				ByteBuffer bb = this.mAudioDataList.get();
				BufferInfo bi = this.mAudioDataInfoList.remove(0);
				if (sendAudio(bb.array(), bi.size, bi.flags,
						bi.presentationTimeUs) != 0) {
					return -7;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}

	private int sendAudio(byte[] frame, int size, int flag, long presentationTimeUs) {
		// the first audio frame is kept so it can be resent after a reconnect
		if (mAudioConfig == null) {
			mAudioConfig = ByteBuffer.allocate(size);
			mAudioConfig.put(frame, 0, size);
			((Buffer) mAudioConfig).flip();
		}
		// Example: pts 4294967396 gives 100. Results of 2^31 or more turn negative when cast to
		// int.
		mAudioSendTimeStamp = (int) (presentationTimeUs % 4294967296L);
		if (this.mRtmpChannel.sendAudio(10, 3, 1, 1, frame, size,
				mAudioSendTimeStamp) != 0) {
			return -7;
		}
		return 0;
	}

	private int sendVideo(byte[] data, int size, int flag, long pts) {
		// The same wrapped value is sent as both dts and pts.
		mVideoSenddts = (int) (pts % 4294967296L);
		mVideoSendpts = mVideoSenddts;
		// codec config (SPS/PPS) is kept so it can be resent after a reconnect
		if ((flag & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
			mVideoSpsPps = ByteBuffer.allocate(size);
			mVideoSpsPps.put(data, 0, size);
			((Buffer) mVideoSpsPps).flip();

		}
		if (this.mRtmpChannel.sendVideo(data, size, mVideoSenddts, mVideoSendpts) != 0) {
			return -8;
		}
		return 0;
	}

	/**
	 * Schedules one reconnect attempt 6 seconds later, unless the state is 3 or an attempt is
	 * already pending. Always returns 0.
	 */
	private int handleMediaTagWriteError() {
		if (mChannelState == 3) {
			return 0;
		}

		if (mReconnectedTimerIsWorking) {
			return 0;
		} else {
			Log.e(TAG, "reconnect handleMediaTagWriteError !!!!");
			mChannelState = 1;
			setTimer(6000);

			mReconnectedTimerIsWorking = true;
		}
		return 0;
	}

	/**
	 * Runs on the Timer thread. If a reconnect already succeeded, it only clears the pending
	 * state. Otherwise it posts event 62 and reopens, rescheduling after each failure. After six
	 * failed attempts, the seventh timeout finds the count at 6, closes the sink and posts event
	 * 63.
	 */
	private void reconnectTimerTimeoutHandler() {
		if (mChannelState == 0) {
			mReconnectedTimerIsWorking = false;
			mReconnCount = 0;
		} else {
			if (mReconnCount > 5) {
				close();
				Log.e(TAG, "reconnect count beyond 5 !!!!");

				Bundle bundle = new Bundle();

				bundle.putInt("event", 63);
				bundle.putString("arg1", mPubRtmpUrl);

				notifyEvent(bundle);

			} else {
				Log.e(TAG, "reconnect reconnectiing !!!!");
				Bundle bundle = new Bundle();

				bundle.putInt("event", 62);
				bundle.putString("arg1", mPubRtmpUrl);

				notifyEvent(bundle);

				int ret = reOpen();
				// Cleared before a possible reschedule, and success posts event 64.
				mReconnectedTimerIsWorking = false;
				if (ret != 0) {
					Log.e(TAG, "reconnect open failed !!!!");
					mChannelState = 1;
					setTimer(6000);
					mReconnCount++;
				} else {
					Log.e(TAG, "reconnect publish success !!!!");
					mChannelState = 0;
					mReconnCount = 0;
					bundle = new Bundle();

					bundle.putInt("event", 64);
					bundle.putString("arg1", mPubRtmpUrl);

					notifyEvent(bundle);
				}
			}
		}
	}

	/**
	 * Schedules a one-shot call to reconnectTimerTimeoutHandler. Returns 1, scheduling nothing,
	 * when no Timer exists.
	 */
	private int setTimer(int delayMillisecond) {
		if (mTimer == null) {
			return 1;
		}
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				reconnectTimerTimeoutHandler();
			}
		};

		mTimer.schedule(task, delayMillisecond);

		return 0;
	}

	/**
	 * Reopens the existing channel and resends the saved audio config and video codec config with
	 * the last sent timestamps. The flag is set back to true only after both succeed, so the
	 * handler drops video and audio until then. Returns 1 when opening fails or either config is
	 * missing, and -7 or -8 when a resend fails.
	 */
	public int reconnect() {
		if (mRtmpChannel.open(mPubRtmpUrl, 0) != 0) {
			mChannelState = 5;
			mRtmpChannel.close();
			return 1;
		} else {
			mChannelState = 0;

			if (mAudioConfig == null || mVideoSpsPps == null) {
				mRtmpChannel.close();
				return 1;
			} else {

				if (mRtmpChannel.sendAudio(10, 3, 1, 1,
						mAudioConfig.array(), mAudioConfig.remaining(),
						mAudioSendTimeStamp) != 0) {
					return -7;
				}
				if (mRtmpChannel.sendVideo(mVideoSpsPps.array(),
						mVideoSpsPps.remaining(), mVideoSenddts,
						mVideoSendpts) != 0) {
					return -8;
				}
				setRtmpChannelState(true);
			}

		}
		return 0;
	}
}
