/*
 * Captures PCM audio from a microphone or file source, encodes it and writes the encoded packets
 * to one sink or a list of sinks. Two worker threads share the work: ReadThread pulls buffers from
 * the source into mReadBuffers with millisecond timestamps, and RecordThread feeds them one at a
 * time to an encoder and writes the output. Both threads start in init() and then block until a
 * start() overload wakes them. The flags mState (thread lifetime), mbExit (session end) and mPause
 * are handed between threads through Condition objects. In mix mode, set by stopAudioRecord(true),
 * the microphone is closed and getMixAudioFrame() packs outside PCM into 4096-byte frames on the
 * same queue.
 */
package com.prirara.media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;

import com.prirara.utils.Condition;
import com.prirara.utils.FileReader;
import com.prirara.utils.IEvent;
import com.prirara.utils.ISimpleEvent;
import com.prirara.utils.MediaUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaAudioTrack {
    private static final String TAG = "MediaAudioTrack";
    /**
     * PLAY and MIC share 0, and RECORD and FILE share 1. Only MIC and FILE are ever assigned to
     * mSourceType, and only FILE is tested, to limit how far a file source reads ahead.
     */
    private static final int PLAY = 0;
    private static final int MIC = 0;
    private static final int RECORD = 1;
    private static final int FILE = 1;
    /**
     * 4096 bytes of 16-bit stereo is 1024 sample frames, which at the 44100 Hz that mix mode
     * requires last about 23.2 ms, so silent packets are produced at roughly real-time pace.
     */
    private static final int MS_PER_PACKET = 23;

    private ISimpleEvent mFinishedEvent;
    private MediaAudioSourceMic mAudioSource;
    private IEvent mAudioCallBack;
    private AMediaSink mMediaSink;

    private int mSampleRate;// 采样率
    private int mSampleBits;// 采样精度
    private int mChannels;// 声道数
    private int mChannel;// 声道配置
    /**
     * Holds MIC or FILE for the running session; ReadThread checks it on each pass.
     */
    private int mSourceType;
    private int mSourceDestion;
    private Context mContext;

    /**
     * Keeps both worker threads alive: set true by init(), cleared by release(), and checked by
     * each outer loop after every wake.
     */
    private boolean mState;
    private boolean mbInit;
    /**
     * Set by pause(). ReadThread blocks on mReadPause at its next check and clears the flag itself
     * once woken.
     */
    private boolean mPause;
    /**
     * True while a session runs, so stop() can return at once when nothing was started.
     */
    private boolean mbStart;
    /**
     * True when no session runs. start() clears it, and stop() or a restart sets it. It ends
     * ReadThread's inner loop at once and ends RecordThread's drain after some empty polls.
     */
    private boolean mbExit;

    private ReadThread mReadThread;
    private RecordThread mRecordThread;
    /**
     * Wakes ReadThread for a new session or for shutdown.
     */
    private Condition mReadWait = new Condition();
    /**
     * Blocks ReadThread while paused; resume() and stop() signal it.
     */
    private Condition mReadPause = new Condition();
    /**
     * ReadThread signals this when its session loop ends; stop() and the start() overloads wait on
     * it before they release the source.
     */
    private Condition mSetSource = new Condition();
    /**
     * Wakes RecordThread for a new session or for shutdown.
     */
    private Condition mRecordWait = new Condition();
    /**
     * The microphone start() overloads set either this list or mMediaSink and null the other, so
     * each encoded packet goes to the sinks of that session.
     */
    private List<AMediaSink> mMediaSinks;
    private FFAudioEncoder mAudioEncoder;
    private float mSpeed;
    private IEvent mAudioPlayerListener = null;

    private final Object mEncodeBufferLock = new Object();
    /**
     * FIFO of PCM frames filled by ReadThread and getMixAudioFrame() and drained from the head by
     * RecordThread; changes to it are made under mReadBufferLock.
     */
    private ArrayList<AudioFrame> mReadBuffers = new ArrayList<AudioFrame>();
    private final Object mReadBufferLock = new Object();
    /**
     * Added to the source position in getCurrentPosition(); updated by seek() and by the file
     * start() that takes a sink.
     */
    private int mMusicStartPosition;
    /**
     * Passed to the source on seek; -1 until a file start() with a sink stores its duration.
     */
    private int mMusicStopPosition;
    private boolean mChangeSpeed = false;
    /**
     * Read by RecordThread when it builds the encoder for each session, so a change applies from
     * the next session.
     */
    private int mBitrate;
    private boolean addAdts = false;

    // 录屏时放入的音频buffer和时间戳
    private boolean mStopMix = false;
    /**
     * Set once mixed PCM has arrived, which stops ReadThread from queuing silent frames;
     * stopAudioRecord() clears it.
     */
    private boolean mGetMixFrame = false;
    /**
     * Base in microseconds for frame timestamps: (now_us - base) / 1000 gives milliseconds since
     * the base. A frame read 1.5 s after a microphone start gets 1500. Only the microphone start()
     * overloads reset it.
     */
    private long mLastSystemTime = System.nanoTime() / 1000;

    private long mByteCount = 0;
    private long timestamp = 0;
    private long mSoundTouchID = 0;
    /**
     * Created only by the file start() that takes a sink, and released by stop() or before a new
     * track is built.
     */
    private AudioTrack mAudioTrack = null;
    private int mMinBufSize = 0;

    /**
     * Builds both worker threads without starting them. mbExit starts true, so no session is
     * running until start().
     */
    public MediaAudioTrack(Context context, ISimpleEvent callback) {
        mContext = context;
        mFinishedEvent = callback;

        mReadThread = new ReadThread();
        mReadThread.setName("audio-read");
        mRecordThread = new RecordThread();
        mRecordThread.setName("audio-record");

        mbInit = false;
        mPause = false;
        mbExit = true;

        mSpeed = 1.0f;

        mMusicStartPosition = 0;
        mMusicStopPosition = -1;
        mBitrate = 20000;
    }

    /**
     * Sets up the same state as the constructor above, but leaves mContext null; that value is
     * what gets passed to the microphone sources this object creates.
     */
    public MediaAudioTrack(ISimpleEvent callback) {
        mFinishedEvent = callback;

        mReadThread = new ReadThread();
        mReadThread.setName("audio-read");
        mRecordThread = new RecordThread();
        mRecordThread.setName("audio-record");

        mbInit = false;
        mPause = false;
        mbExit = true;

        mSpeed = 1.0f;

        mMusicStartPosition = 0;
        mMusicStopPosition = -1;
        mBitrate = 20000;
    }

    /**
     * Given to each microphone source when it is created, so it must be set before start() to
     * reach that session. init() replaces it as well.
     */
    public void setAudioCallBack(IEvent callback) {
        mAudioCallBack = callback;
    }

    /**
     * Only reaches the current source. A source created later by start() or by the read loop is
     * not given this setting.
     */
    public void setMicrophoneMute(boolean mute) {
        if (null != mAudioSource) {
            mAudioSource.setMute(mute);
        }
    }

    /**
     * 控制播放速度,变速比例
     *
     * @param param 变速的比率
     */
    public void control(int type, float param) {
        // Type 11 is the only type acted on; it drops the frames that are waiting in mReadBuffers.
        if (type == 11) { // 变速
            onChangeSoundSpeed(param);
        }
    }

    public void setSpeed(float speed) {
        mSpeed = speed;
        mChangeSpeed = true;

    }

    /**
     * The source seeks within the current stop position, and the new offset replaces the start
     * position. After seek(5000), a source position of 200 is reported as 5200.
     */
    public void seek(int msec) {
        //seek到音频文件的绝对位置
        if (mAudioSource != null) {
            mAudioSource.seek(msec, mMusicStopPosition);
        }
        mMusicStartPosition = msec;
    }

    public void setBitrate(int bitRate) {
        mBitrate = bitRate;
    }
    // 播放控制end

    public void pause() {
        mPause = true;
    }

    /**
     * Wakes the blocked ReadThread, which clears mPause itself.
     */
    private void resume() {
        mReadPause.notifyX();
    }

    public boolean getPlayerState() {
        return mPause;
    }

    /**
     * Source position plus the start offset, or 0 when no source exists.
     */
    public long getCurrentPosition() { // 返回的是当前录制帧时间戳
        if (mAudioSource != null) {
            mAudioSource.getCurrentPosition();
            return mAudioSource.getCurrentPosition() + mMusicStartPosition;
        }
        return 0;
    }

    public int getDuration() {
        int duration = 0;
        // 获取当前音频的长度
        if (mAudioSource != null && (mAudioSource.getDest() == 0 || mAudioSource.getDest() == 2)) {
            duration = mAudioSource.getDuration();
        }
        return duration;
    }

    /**
     * Runs once until release(). A second call returns 0 without replacing the listeners. The
     * listener receives events 11 and 12 when mix mode closes or reopens the microphone. Both
     * threads then block until start() wakes them.
     */
    public int init(IEvent playerListener, IEvent callback) {
        if (mbInit == true) {
            return 0;
        }
        mbInit = true;
        mState = true;

        mAudioPlayerListener = playerListener;
        mAudioCallBack = callback;

        if (mReadThread != null) {
            mReadThread.start();
        }
        if (mRecordThread != null) {
            mRecordThread.start();
        }
        return 0;
    }

    public void release() {
        if (!mbInit) {
            return;
        }

        // A running session is stopped first, because the worker loops only look at mbExit. mState
        // is cleared before the waits are signalled, so each woken thread sees it and leaves run().
        stop();
        mState = false;
        mbInit = false;
        if (mReadThread != null) {
            mReadWait.notifyX();
            MediaUtils.exitThread(mReadThread);
            mReadThread = null;
        }
        if (mRecordThread != null) {
            mRecordWait.notifyX();
            MediaUtils.exitThread(mRecordThread);
            mRecordThread = null;
        }
    }

    /**
     * Returns 1 for an unsupported rate, channel count or an empty sink list, 3 if the microphone
     * fails to start, and 0 on success. Samples are always 2 bytes, whatever bitsPerSample says.
     */
    public synchronized int start(int sampleRate, int channels, int bitsPerSample, List<AMediaSink> sinks, boolean addADTS) {
        addAdts = addADTS;
        if (!checkSampleRate(sampleRate)) {
            return 1;
        }

        if (!checkChannel(channels)) {
            return 1;
        }

        if (sinks == null || sinks.size() == 0) {
            return 1;
        }

        // A running session is ended first. A paused reader is woken so it can see mbExit, and the
        // call blocks until the reader signals mSetSource.
        if (!mbExit) {
            mbExit = true;
            if (mPause) {
                resume();
            }
            mSetSource.waitX();
        }

        if (mAudioSource != null) {
            mAudioSource.stop();
            mAudioSource.release();
        }

        // Frames left from the earlier session are dropped so the new encoder never receives them.
        clearBuffers();

        mSampleRate = sampleRate;
        mSampleBits = 2;
        // Input channel masks, since this source records.
        mChannel = (channels == 2) ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        mChannels = channels;

        mAudioSource = new MediaAudioSourceMic(mContext);
        mSourceType = MIC;
        mSourceDestion = 1;
        mAudioSource.setEventCallback(mAudioCallBack);
        mAudioSource.setDest(mSourceDestion);
        mAudioSource.init(mSampleRate, mChannel, mSampleBits);
        if (mAudioSource.start() != 0) {
            return 3;
        }

        mMediaSinks = sinks;
        mMediaSink = null;

        // mbExit is cleared before the threads are woken, then the timestamp base is reset so the
        // first frame of this session is stamped near 0.
        mbExit = false;
        mReadWait.notifyX();
        mRecordWait.notifyX();
        mbStart = true;
        mByteCount = 0;
        mLastSystemTime = System.nanoTime() / 1000;
        timestamp = 0;
        return 0;
    }

    /**
     * Same as the list overload, but every encoded packet goes to this one sink.
     */
    public synchronized int start(int sampleRate, int channels, int bitsPerSample, AMediaSink sink, boolean addADTS) {
        addAdts = addADTS;
        if (!checkSampleRate(sampleRate)) {
            return 1;
        }

        if (!checkChannel(channels)) {
            return 1;
        }

        if (sink == null) {
            return 1;
        }

        if (!mbExit) {
            mbExit = true;
            if (mPause) {
                resume();
            }
            mSetSource.waitX();
        }

        if (mAudioSource != null) {
            mAudioSource.stop();
            mAudioSource.release();
        }

        clearBuffers();

        mSampleRate = sampleRate;
        mSampleBits = 2;
        mChannel = (channels == 2) ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        mChannels = channels;

        mAudioSource = new MediaAudioSourceMic(mContext);

        mSourceType = MIC;
        mSourceDestion = 1;
        mAudioSource.setEventCallback(mAudioCallBack);
        mAudioSource.setDest(mSourceDestion);
        mAudioSource.init(mSampleRate, mChannel, mSampleBits);
        if (mAudioSource.start() != 0) {
            return 3;
        }

        mMediaSink = sink;
        mMediaSinks = null;

        mbExit = false;
        mReadWait.notifyX();
        mRecordWait.notifyX();
        mbStart = true;
        mByteCount = 0;
        mLastSystemTime = System.nanoTime() / 1000;
        timestamp = 0;
        return 0;
    }

    /**
     * Returns 1 if the file does not exist. The format fields come from the opened source rather
     * than from arguments. Destination 0 is one of the two values getDuration() accepts. No sink
     * is assigned here.
     */
    public synchronized int start(String path, int offset, int duration) {
        if (!FileReader.fileExist(path)) {
            return 1;
        }

        if (!mbExit) {
            mbExit = true;
            if (mPause) {
                resume();
            }
            mSetSource.waitX();
        }

        if (mAudioSource != null) {
            mAudioSource.stop();
            mAudioSource.release();
        }

        clearBuffers();

        mSourceType = FILE;
        mSourceDestion = 0;
        mAudioSource.setDest(0);
        mAudioSource.init(path, offset, duration, true);

        mSampleRate = mAudioSource.getSampleRate();
        // Output channel masks, since file audio is set up for playback.
        mChannel = (mAudioSource.getChannelCount() == 2) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        mChannels = mAudioSource.getChannelCount();
        mSampleBits = mAudioSource.getSampleBits();
        mChannels = mAudioSource.getChannelCount();

        mbExit = false;
        mReadWait.notifyX();
        mRecordWait.notifyX();
        mbStart = true;
        return 0;
    }

    public synchronized int start(String path, int offset, int duration, AMediaSink sink) {
        if (!FileReader.fileExist(path)) {
            return 1;
        }

        if (sink == null) {
            return 1;
        }

        // While paused, the existing source is kept: only the sink and format fields are
        // refreshed, and reading resumes from where it stopped.
        if (mPause) {
            mMediaSink = sink;
            mSampleRate = mAudioSource.getSampleRate();
            mSampleBits = mAudioSource.getSampleBits();
            mChannel = (mAudioSource.getChannelCount() == 2) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
            mChannels = mAudioSource.getChannelCount();

            resume();
            mRecordWait.notifyX();
            mbStart = true;
            return 0;
        }

        // No resume is needed here, because the paused case has already returned above.
        if (!mbExit) {
            mbExit = true;
            mSetSource.waitX();
        }

        if (mAudioSource != null) {
            mAudioSource.stop();
            mAudioSource.release();
        }

        clearBuffers();

        mSourceType = FILE;
        mSourceDestion = 1;
        // Destination 2 lets getDuration() report the file length. The offset and duration saved
        // below are used by getCurrentPosition() and seek().
        mAudioSource.setDest(2);
        mAudioSource.init(path, offset, duration, true);

        mSampleRate = mAudioSource.getSampleRate();
        mSampleBits = mAudioSource.getSampleBits();
        mChannel = (mAudioSource.getChannelCount() == 2) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        mChannels = mAudioSource.getChannelCount();
        mMediaSink = sink;

        mMusicStartPosition = offset;
        mMusicStopPosition = duration;
        // Must follow the format fields, since the track is built from mSampleRate and mChannel.
        initAudioTrack();
        mbExit = false;
        mReadWait.notifyX();
        mRecordWait.notifyX();
        mbStart = true;
        return 0;
    }

    public void stop() {
        // Does nothing unless a session is running.
        if (mbStart == false) {
            return;
        }

        mbExit = true;
        if (mAudioSource != null) {
            mAudioSource.stop();
        }
        // A paused reader would stay blocked on mReadPause and never reach mSetSource, so it is
        // woken first.
        if (mPause) {
            mReadPause.notifyX();
        }

        // Blocks until ReadThread leaves its session loop, so the source is released only after
        // reads stop. RecordThread is not waited for; it drains on its own.
        mSetSource.waitX();

        if (mAudioSource != null) {
            mAudioSource.release();
            mAudioSource = null;
        }
        releaseAudioTrack();
        mbStart = false;
    }

    private void initAudioTrack() {
        // A track left from an earlier file start is released first. A failed size query returns
        // with no AudioTrack. The track buffer is twice the reported minimum.
        releaseAudioTrack();
        mMinBufSize = AudioTrack.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        if (mMinBufSize == AudioTrack.ERROR_BAD_VALUE || mMinBufSize == AudioTrack.ERROR) {
            return;
        }

        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                mSampleRate,
                mChannel,
                AudioFormat.ENCODING_PCM_16BIT,
                mMinBufSize * 2,
                AudioTrack.MODE_STREAM);

        mAudioTrack.play();
    }

    /**
     * Nulling the field makes a second call do nothing; stop() and initAudioTrack() both rely on
     * this.
     */
    private void releaseAudioTrack() {
        if (mAudioTrack != null) {
            mAudioTrack.flush();
            mAudioTrack.stop();
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }

    /**
     * Only the queued PCM is cleared here.
     */
    private void onChangeSoundSpeed(float speed) {
        clearBuffers();
    }


    /**
     * The lock is taken because ReadThread, RecordThread and getMixAudioFrame() all change this
     * list.
     */
    private void clearBuffers() {
        synchronized (mReadBufferLock) {
            mReadBuffers.clear();
        }
    }

    /**
     * Each wake on mReadWait serves one session. The outer loop lasts as long as the object, and
     * the inner loop lasts one session.
     */
    private class ReadThread extends Thread {

        @Override
        public State getState() {
            return super.getState();
        }

        @Override
        public void run() {
            while (mState) {
                mReadWait.waitX();
                if (!mState) {
                    break;
                }

                // With no source, for example after stop() released it, the thread goes back to
                // waiting.
                if (mAudioSource == null) {
                    continue;
                }

                MediaOptions options = new MediaOptions();
                // start() cleared mbExit before waking the threads, so a stop() that comes before
                // this thread runs is not undone. stop() sets it back to true and then waits on mSetSource.
                while (!mbExit) {
                    //屏幕录制时关闭麦克风
                    if (mStopMix) {
                        // The microphone is released once. Because the field is then null, event
                        // 11 is sent a single time per switch into mix mode.
                        if (mAudioSource != null) {
                            mAudioSource.stop();
                            mAudioSource.release();
                            mAudioSource = null;
                            if (mAudioPlayerListener != null) {
                                Bundle data = new Bundle();
                                data.putInt("event", 11);
                                mAudioPlayerListener.onEvent(data);
                            }
                        }
                        //如果还没有混音的buffer，需要生成一帧0
                        try {
                            Thread.sleep(MS_PER_PACKET);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Until mixed data arrives, a 4096-byte zero frame is queued every pass so
                        // the encoder keeps producing output.
                        if (!mGetMixFrame) {
                            byte[] data = new byte[BYTES_PER_PACKET_TO_ENCODE];
                            Arrays.fill(data, (byte) 0);
                            synchronized (mReadBufferLock) {
                                long tsNew = (System.nanoTime() / 1000 - mLastSystemTime) / 1000;
                                AudioFrame frame = new AudioFrame(data, tsNew);
                                mReadBuffers.add(frame);
                            }
                        }
                        continue;
                    }

                    // Reached when mix mode has ended: the microphone is rebuilt with the last
                    // format and event 12 is reported. If it fails to start, the session flags are
                    // cleared and run() returns.
                    if (mAudioSource == null) {
                        mAudioSource = new MediaAudioSourceMic(mContext);
                        mSourceType = MIC;
                        mSourceDestion = 1;
                        mAudioSource.setEventCallback(mAudioCallBack);
                        mAudioSource.setDest(1);
                        mAudioSource.init(mSampleRate, mChannel, mSampleBits);
                        if (mAudioSource.start() != 0) {
                            mbStart = false;
                            mbExit = true;
                            return;
                        }
                        if (mAudioPlayerListener != null) {
                            Bundle data = new Bundle();
                            data.putInt("event", 12);
                            mAudioPlayerListener.onEvent(data);
                        }
                    }

                    // Blocks until resume() or stop(). The flag is cleared here, so one resume
                    // ends one pause.
                    if (mPause) {
                        mReadPause.waitX();
                        mPause = false;
                    }

                    // A file source reads ahead only while 3 or fewer frames are queued; at 4 it
                    // sleeps 1 ms and checks again. A microphone source is not limited this way.
                    if (mSourceType == FILE) {
                        if (mReadBuffers.size() > 3) {
                            MediaUtils.sleep(1);
                            continue;
                        }
                    }

                    // A null read means no data is ready yet; the loop sleeps 1 ms and tries
                    // again.
                    byte[] buffer = mAudioSource.read(options);
                    if (buffer != null) {
                        synchronized (mReadBufferLock) {
                            long tsNew = (System.nanoTime() / 1000 - mLastSystemTime) / 1000;
                            AudioFrame frame = new AudioFrame(buffer, tsNew);
                            mReadBuffers.add(frame);
                        }
                    } else {
                        MediaUtils.sleep(1);
                    }
                }
                // Tells a waiting stop() or start() that this session's reads are over.
                mSetSource.notifyX();
            }
        }
    }

    /**
     * Pairs a PCM buffer with its millisecond timestamp. The buffer is stored as given, without a
     * copy.
     */
    class AudioFrame {
        private byte[] buffer;
        private long timestamp;

        public AudioFrame(byte[] data, long timestamp) {
            buffer = data;
            this.timestamp = timestamp;
        }

        byte[] getBuffer() {
            return buffer;
        }

        long getTimestamp() {
            return timestamp;
        }
    }

    /**
     * Each wake on mRecordWait runs one session with a new encoder built from the current rate,
     * channel count and bitrate.
     */
    private class RecordThread extends Thread {
        @Override
        public void run() {
            while (mState) {
                mRecordWait.waitX();
                if (!mState) {
                    break;
                }

                //从这里进行指定的编码
                mAudioEncoder = new FFAudioEncoder();
                // A failed init is reported as event 9, as the microphone reports its errors.
                if (mAudioEncoder.init(mSampleRate, mChannels, mBitrate) != 0 && mAudioCallBack != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("event", 9);
                    bundle.putString("info", "audio encoder init failed");
                    mAudioCallBack.onEvent(bundle);
                }
                // When the encoder gives a config, it is written to every sink before any audio.
                byte[] config = mAudioEncoder.getConfig();
                if (config != null) {
                    if (mMediaSinks != null && mMediaSinks.size() > 0) {
                        for (int i = 0; i < mMediaSinks.size(); i++) {
                            // The codec config goes to every sink first, as audio (type 0) with
                            // flag 2 and timestamp 0, before any audio.
                            mMediaSinks.get(i).write(config, 0, config.length, 2, 0);
                        }
                    }

                    if (mMediaSink != null) {
                        mMediaSink.write(config, 0, config.length, 2, 0);
                    }
                }

                // Counts polls with no output once mbExit is set. The count is not reset when
                // output arrives, so the 11th such poll ends the session, after at least ten more
                // 10 ms sleeps.
                int emptyReadCount = 0;
                long ts = 0;
                AudioFrame audioFrame = null;
                while (true) {
                    audioFrame = null;

                    // At most one frame is taken per pass, always from the head, so frames keep
                    // their arrival order.
                    synchronized (mReadBufferLock) {
                        if (mReadBuffers.size() > 0) {
                            audioFrame = mReadBuffers.remove(0);
                        }
                    }

                    if (audioFrame != null) {
                        mAudioEncoder.putData(audioFrame.getBuffer());
                        // Each output packet is stamped with the timestamp of the most recent
                        // frame fed in, not with the frame it came from.
                        ts = audioFrame.getTimestamp();
                    }

                    // A null result means the encoder has nothing ready; this is also how the
                    // drain after stop is detected.
                    byte[] data = mAudioEncoder.getData();
                    if (data == null) {
                        if (mbExit == true) {
                            emptyReadCount += 1;
                            if (emptyReadCount > 10) {
                                break;
                            }
                        }
                        MediaUtils.sleep(10);
                        continue;
                    }

                    if (mMediaSink != null || (mMediaSinks != null && mMediaSinks.size() > 0)) {//不做pts处理及拼包
                        if (mMediaSinks != null && mMediaSinks.size() > 0) {
                            for (int i = 0; i < mMediaSinks.size(); i++) {
                                // Audio packets use flag 0, while the config was sent with flag 2.
                                mMediaSinks.get(i).write(data, 0, data.length, 0, ts);
                            }
                        }

                        if (mMediaSink != null) {
                            mMediaSink.write(data, 0, data.length, 0, ts);
                        }
                    }
                    // Each pass handles one frame and then sleeps 10 ms.
                    MediaUtils.sleep(10);
                }

                if (mAudioEncoder != null) {
                    mAudioEncoder.release();
                    mAudioEncoder = null;
                }

                // Sent once per session, after the encoder is released.
                if (mFinishedEvent != null) {
                    mFinishedEvent.onEvent(0);
                }
            }
        }
    }

    // turn a single channel buffer into a pseudo stereo one to record in stereo
    byte[] single2Double(byte[] buffer, int read) {
        // Every 2-byte sample is written twice, so the output is twice as long: bytes [a,b,c,d]
        // become [a,b,a,b,c,d,c,d]. The read count is expected to be a whole number of 2-byte
        // samples.
        byte[] new_buffer = new byte[read * 2];

        for (int i = 0; i < read; i += 2) {
            new_buffer[i * 2] = buffer[i];
            new_buffer[i * 2 + 1] = buffer[i + 1];
            new_buffer[i * 2 + 2] = buffer[i];
            new_buffer[i * 2 + 3] = buffer[i + 1];
        }
        return new_buffer;
    }

    private boolean checkChannel(int channels) {
        // Only mono and stereo are accepted.
        if (channels == 1 || channels == 2) {
            return true;
        }
        return false;
    }

    private boolean checkSampleRate(int sampleRate) {
        // Only these five rates are accepted; any other rate makes start() return 1.
        if (sampleRate == 44100 ||
                sampleRate == 48000 ||
                sampleRate == 22050 ||
                sampleRate == 11025 ||
                sampleRate == 8000) {
            return true;
        }
        return false;
    }

    // 录屏时混入的音频，按4096字节一帧拼包
    private byte[] rawdata = null;
    private final int BYTES_PER_PACKET_TO_ENCODE = 4096;
    private int pos = 0;

    /**
     * @param data         PCM数据
     * @param channelCount PCM通道数
     * @param sampleRate   PCM采样率
     */
    public void getMixAudioFrame(byte[] data, int channelCount, int sampleRate) {
        if (sampleRate != 44100) {
            return;
        }

        // A mono input is widened to stereo. Data longer than a packet goes in packet-sized pieces,
        // because the packing below carries at most one packet over.
        if (channelCount == 1) {
            data = single2Double(data, data.length);
        }
        if (data.length > BYTES_PER_PACKET_TO_ENCODE) {
            for (int off = 0; off < data.length; off += BYTES_PER_PACKET_TO_ENCODE) {
                // Each piece is passed as stereo, since widening has already been done.
                getMixAudioFrame(Arrays.copyOfRange(data, off, Math.min(off + BYTES_PER_PACKET_TO_ENCODE, data.length)), 2, sampleRate);
            }
            return;
        }
        // Shares mReadBuffers, pos and the mix flags with ReadThread and stopAudioRecord(), so all
        // of it runs under one lock.
        synchronized (mReadBufferLock) {
            // Data is ignored unless mix mode is on.
            if (!mStopMix) {
                return;
            }
            mGetMixFrame = true;
            if (rawdata == null)
                rawdata = new byte[BYTES_PER_PACKET_TO_ENCODE];
            //pos是当前rawdata数组中位置的标记
            int data_len = data.length;
            // Overflow case: with pos 3000 and 2000 new bytes, 1096 bytes complete the packet,
            // which is queued, then the other 904 start the next packet and pos becomes 904.
            if ((pos + data_len) > BYTES_PER_PACKET_TO_ENCODE) {
                System.arraycopy(data, 0, rawdata, pos, BYTES_PER_PACKET_TO_ENCODE - pos);
                long tsNew = (System.nanoTime() / 1000 - mLastSystemTime) / 1000;
                // Cloned because rawdata is reused for the next packet.
                byte[] readData = rawdata.clone();
                AudioFrame frame = new AudioFrame(readData, tsNew);
                mReadBuffers.add(frame);
                //还有剩的
                System.arraycopy(data, BYTES_PER_PACKET_TO_ENCODE - pos, rawdata, 0, data_len - (BYTES_PER_PACKET_TO_ENCODE - pos));
                pos = (data_len - (BYTES_PER_PACKET_TO_ENCODE - pos));
            } else {
                // Room left, so the bytes are appended: pos 1000 plus 1000 bytes gives pos 2000.
                if ((pos + data_len) < BYTES_PER_PACKET_TO_ENCODE) {
                    System.arraycopy(data, 0, rawdata, pos, data_len);
                    pos = pos + data_len;
                } else {
                    System.arraycopy(data, 0, rawdata, pos, data_len);
                    long tsNew = (System.nanoTime() / 1000 - mLastSystemTime) / 1000;
                    byte[] readData = rawdata.clone();
                    AudioFrame frame = new AudioFrame(readData, tsNew);
                    mReadBuffers.add(frame);
                    pos = 0;
                }
            }
        }
    }

    /**
     * true switches to mix mode, where ReadThread closes the microphone and frames come from
     * getMixAudioFrame(). false goes back to the microphone. Both reset the partial packet and the
     * flag that stops silence.
     */
    public void stopAudioRecord(Boolean stop) {
        synchronized (mReadBufferLock) {
            mStopMix = stop;
            mGetMixFrame = false;
            pos = 0;
        }
    }

    /**
     * Read under the same lock that stopAudioRecord() writes under.
     */
    public boolean getAudioStatus() {
        synchronized (mReadBufferLock) {
            return mStopMix;
        }
    }

    //录屏end

}
