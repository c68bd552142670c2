/*
 * Plays decoded audio frames through an Android AudioTrack on a dedicated thread and keeps track
 * of which PTS is currently audible. The run loop first applies any requested render mode, volume,
 * volume coefficient or flush. It then takes the first ready frame from the frame queue, rebuilds
 * the track when the PCM format changes, writes the samples, and records each frame's PTS and
 * sample count. Position notifications arrive on a separate handler thread and consume that record
 * every period to derive the current PTS, which getSyncInfo reports. handleMsg runs on the
 * caller's thread: it only writes the "new" fields and then blocks until the run loop has copied
 * them into the "current" ones.
 */
package com.jaltatia.media.rendercomponent.Audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;

import com.jaltatia.applibs.util.TPBasicUtil;
import com.jaltatia.applibs.util.TPByteArray;
import com.jaltatia.applibs.util.TPMessage;
import com.jaltatia.media.common.MyHandlerThread;
import com.jaltatia.media.common.SyncInfo;
import com.jaltatia.media.common.TPAVFrameQueue;
import com.jaltatia.media.jni.JNITPAVFrameQueue;
import com.jaltatia.media.jni.TPAVFrame;

import java.util.LinkedList;
import java.util.Queue;

import static com.jaltatia.media.rendercomponent.RenderComponent.LogD;

/**
 * Registered as its own playback position listener in configure, so the callbacks arrive on the
 * handler thread started by run rather than on this thread.
 */
public class AudioOutThread extends Thread implements AudioTrack.OnPlaybackPositionUpdateListener {

    private int mSeqNumOfRC;
    private int mProgramIndex;

    /**
     * Replaced by handleMsg only while playback is paused, so the run loop never reads from a
     * queue that is being swapped.
     */
    private TPAVFrameQueue mAudioFrameQueue;

    private AudioTrack mAudioTrack;
    /**
     * Guards creating, releasing and nulling the track, so the pause in waitForStateUnified never
     * acts on a track the run loop is releasing.
     */
    private final Object mAudioTrackLock;

    /**
     * Each cur/new pair works as a handshake: handleMsg writes the new value, the run loop applies
     * it and copies it into cur, and waitForStateUnified waits for the two to match.
     */
    private volatile int mCurRenderMode;
    private volatile int mNewRenderMode;
    private volatile float mCurVolume;
    private volatile float mNewVolume;
    private volatile float mCurVolumeCoefficient;
    private volatile float mNewVolumeCoefficient;
    /**
     * Set by handleMsg and cleared by the run loop once the track and PTS record have been
     * flushed.
     */
    private volatile boolean mFlushing;
    private int mCurSampleRate;
    private int mCurChannelCount;
    private int mCurNumberOfBits;
    /**
     * Ticks per second of frame PTS values; it is taken from each frame and used to convert played
     * samples into PTS ticks.
     */
    private long mCurTimeScale;

    /**
     * One notification period, set in configure to a hundredth of the sample rate.
     */
    private int mSamplesPerNotificationPeriod;
    private Handler mHandler;
    /**
     * Samples played beyond the start of the head entry of mPTSQueue, so it is always smaller than
     * that entry's sample count.
     */
    private int mSamplesConsumed;
    private long mAudioStartTime;       // android Audio start time (real time)
    private final Queue<AudioStreamBean> mPTSQueue;
    private long mCurrentPTS;          // 当前播放的音频帧的PTS
    /**
     * Total samples of written frames whose entries are still queued, including the partly played
     * head entry.
     */
    private int mBufferdSamples;
    private final Object mBufferdSamplesLock;

    private SyncInfo mSyncInfo;

    public AudioOutThread(TPAVFrameQueue audioFrameQueue, int seqNumOfRC,
                          int programIndex, int renderMode, float volume) {
        this.mSeqNumOfRC = seqNumOfRC;
        this.mProgramIndex = programIndex;
        this.mAudioFrameQueue = audioFrameQueue;

        this.mCurVolume = volume;
        this.mNewVolume = volume;
        this.mCurRenderMode = renderMode;
        this.mNewRenderMode = renderMode;
        this.mCurVolumeCoefficient = 1.0f;
        this.mNewVolumeCoefficient = 1.0f;

        this.mFlushing = false;
        this.mPTSQueue = new LinkedList<>();
        this.mCurrentPTS = -1;
        this.mSamplesConsumed = 0;
        this.mAudioStartTime = 0;
        this.mBufferdSamples = 0;
        this.mCurTimeScale = 90000;
        this.mBufferdSamplesLock = new Object();
        this.mAudioTrackLock = new Object();

        this.mSyncInfo = new SyncInfo(SyncInfo.SYNCINFO_PTS_INITIAL_VALUE, SyncInfo.SYNCINFO_BUFFER_DURATION_INITIAL_VALUE,
                SyncInfo.SYNCINFO_PTS_INITIAL_VALUE, SyncInfo.SYNCINFO_BUFFER_DURATION_INITIAL_VALUE);

        LogD(this.mSeqNumOfRC, this.mProgramIndex, "construct AudioTrackThread");
    }

    public SyncInfo getSyncInfo() {
        // audio start time, current audio PTS and the duration (ms) of samples still buffered in the track
        mSyncInfo.setAVStartTime(mAudioStartTime, SyncInfo.SYNCINFO_TYPE_AUDIO);
        if (mCurSampleRate != 0) {
            // Example: at 48000 Hz, with 4800 samples buffered and 480 already consumed, the
            // result is 1000 * 4320 / 48000 = 90 ms still waiting in the track.
            mSyncInfo.updateAudioInfo(mCurrentPTS, 1000 * (mBufferdSamples - mSamplesConsumed) / mCurSampleRate);
        }
        return mSyncInfo;
    }

    public TPMessage handleMsg(TPMessage msg) {

        if (null == msg) {
            return null;
        }

        TPByteArray array = msg.array();
        // Payload fields are read starting 4 bytes into the array.
        array.seek(4);

        switch (msg.getID()) {

            // Audio Render Source Change
            case 15: {
                // Message 15 only acts when param0 is 2; it then shares the queue-change handling
                // of message 31.
                if (2 != msg.getParam0()) {
                    break;
                }
            }
            // fall through
            case 31: {
                // The new queue's native pointer sits 8 bytes further on; a pointer of 0 means
                // there is no audio queue.
                array.advance(8);
                long audioFrameQueue = array.getLong();
                if ((0 != audioFrameQueue) && (audioFrameQueue != mAudioFrameQueue.getNativePointer())) {

                    LogD(mSeqNumOfRC, mProgramIndex, "change audioFrameQueue");

                    int oldRCMode = mCurRenderMode;

                    // Playing or muted output is first paused with mode 2, and the call waits
                    // until the run loop has applied it. This stops the loop from reading frames
                    // while the queue reference changes.
                    if ((mCurRenderMode == 1 || mCurRenderMode == 3)) {
                        mNewRenderMode = 2;
                        waitForStateUnified();
                    }

                    mAudioFrameQueue = new JNITPAVFrameQueue(audioFrameQueue);

                    // Only true when the pause above happened, so the earlier mode is restored and
                    // awaited before the call returns.
                    if (oldRCMode != mCurRenderMode) {
                        mNewRenderMode = oldRCMode;
                        waitForStateUnified();
                    }
                } else if (0 == audioFrameQueue) {
                    LogD(mSeqNumOfRC, mProgramIndex, "stop audioOutThread");
                    // Mode 4 makes the run loop release the track and exit.
                    mNewRenderMode = 4;
                }
            }
            break;

            case 27: {
                mNewRenderMode = array.getInt();
            }
            break;

            case 17:
                if (!mFlushing) {
                    mFlushing = true;
                }
                break;

            // param0 picks the target: 2 sets the user volume and 5 sets the multiplying
            // coefficient.
            case 68026434:
                if (msg.getParam0() == 2) {
                    mNewVolume = (float) array.getDouble();
                } else if (msg.getParam0() == 5) {
                    mNewVolumeCoefficient = (float) array.getDouble();
                }
                break;

            default:
                break;
        }

        // Blocks the caller until the run loop has applied every pending change, or the thread has
        // ended.
        waitForStateUnified();

        return null;
    }


    public void run() {

        int bytesStored = 0;
        TPAVFrame curFrame = null;
        byte[] audioBuffer = null;

        // get HandlerThread
        MyHandlerThread handlerThread = new MyHandlerThread("audio track callback");
        handlerThread.start();
        // Polls every 1 ms until the handler thread has created its Handler; configure needs it to
        // register the listener.
        while (true) {
            if (null != handlerThread.mHandler) break;
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                LogD(mSeqNumOfRC, mProgramIndex, "Wait for getting mHandler, while sleep is interrupted." + e);
                handlerThread.quit();
                return;
            }
        }
        mHandler = handlerThread.mHandler;
        LogD(mSeqNumOfRC, mProgramIndex, "handler is got, start audio track writing loop");

        while (!Thread.currentThread().isInterrupted()) {

            // 相应 mNewRenderMode，AudioTrack 进行相应操作
            if (mCurRenderMode != mNewRenderMode) {

                switch (mNewRenderMode) {
                    // Restores the user volume as well, undoing the minimum volume set by muted
                    // mode 3.
                    case 1:
                        if (mAudioTrack != null) {
                            mAudioTrack.play();
                            setVolume(mCurVolume);
                        }
                        break;

                    case 2:
                        if (mAudioTrack != null) {
                            mAudioTrack.pause();
                        }
                        break;

                    // Muted mode keeps the track playing and consuming frames at the lowest
                    // volume, so the timing keeps advancing.
                    case 3:
                        if (mAudioTrack != null) {
                            setVolume(AudioTrack.getMinVolume());
                        }
                        break;

                    // Mode 4 pauses, flushes and releases the track, and mode 5 only stops it;
                    // after either one, the check further down ends the loop.
                    case 4:
                    case 5:
                        if (mAudioTrack != null) {
                            synchronized (mAudioTrackLock) {
                                if (mNewRenderMode == 5) {
                                    mAudioTrack.stop();
                                } else {
                                    mAudioTrack.pause();
                                    mAudioTrack.flush();
                                    mAudioTrack.release();
                                }

                                mAudioTrack = null;

                            }
                        }
                        break;
                }
                // Updated even when there is no track, so a waiting handleMsg can still return.
                mCurRenderMode = mNewRenderMode;
            }

            // In muted mode 3 the track stays at the minimum volume; mode 1 sets the volume again.
            if (mCurVolume != mNewVolume) {
                if (mCurRenderMode != 3) setVolume(mNewVolume);
                mCurVolume = mNewVolume;
            }

            // Marked as applied only once the track has it, which is what handleMsg waits for.
            if (mCurVolumeCoefficient != mNewVolumeCoefficient) {
                if (mCurRenderMode != 3) setVolume(mCurVolume);
                mCurVolumeCoefficient = mNewVolumeCoefficient;
            }

            if (mFlushing) {
                LogD(mSeqNumOfRC, mProgramIndex, "flush audio track");
                if (mAudioTrack != null) {
                    // A playing track ignores flush, so it is paused for the flush and played again.
                    boolean playing = mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
                    mAudioTrack.pause();
                    mAudioTrack.flush();
                    if (playing) mAudioTrack.play();
                    // The notification period is set again after the flush, and the PTS record is
                    // cleared, so timing restarts from the next frame written.
                    mAudioTrack.setPositionNotificationPeriod(mSamplesPerNotificationPeriod);
                }
                clearPTSQueue();
                mFlushing = false;
            }

            // Only playing and muted modes take frames; in pause mode 2, frames stay in the queue
            // untouched.
            if ((mCurRenderMode == 1) || (mCurRenderMode == 3)) {

                curFrame = mAudioFrameQueue.firstReadyFrame();
            } else if (mCurRenderMode == 4 || mCurRenderMode == 5) {

                LogD(mSeqNumOfRC, mProgramIndex, "AudioOutThread: jump out while");
                break; // exit thread
            } else {
                curFrame = null;
            }

            if (null != curFrame) {
                if (mCurTimeScale != curFrame.ptsTimeScale) {
                    mCurTimeScale = curFrame.ptsTimeScale;
                }

                // Any difference in rate, bits or channels drops the old track, so the block below
                // builds a new one for this frame.
                if (mAudioTrack != null && bChangedAudioFormat(curFrame.samplingFrequency,
                        curFrame.numberOfBits, curFrame.numberOfChannels)) {

                    LogD(mSeqNumOfRC, mProgramIndex, "need change audio track");
                    synchronized (mAudioTrackLock) {
                        mAudioTrack.release();
                        mAudioTrack = null;
                    }
                }

                if (mAudioTrack == null) {
                    // try assign or re-assign audio track

                    mCurSampleRate = curFrame.samplingFrequency;
                    mCurNumberOfBits = curFrame.numberOfBits;
                    mCurChannelCount = curFrame.numberOfChannels;
                    synchronized (mAudioTrackLock) {
                        // On failure mAudioTrack stays null, so this frame is skipped and the next
                        // frame tries again.
                        if (!configure(curFrame.samplingFrequency, curFrame.numberOfBits, curFrame.numberOfChannels)) {

                            LogD(mSeqNumOfRC, mProgramIndex, "configure audio track failed, width = "
                                    + mCurSampleRate + ", ChannelCount = " + mCurChannelCount + ", BitRate = " + mCurNumberOfBits);
                        } else {

                            LogD(mSeqNumOfRC, mProgramIndex, "configure audio track successfully, width = "
                                    + mCurSampleRate + ", ChannelCount = " + mCurChannelCount + ", BitRate = " + mCurNumberOfBits);
                        }
                    }
                }

                if (mAudioTrack != null) {
                    bytesStored = curFrame.audioStream.remaining();
                    // From API 21 the ByteBuffer is written directly with blocking. Older versions
                    // copy it into a byte array that is reused while frame sizes stay the same.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mAudioTrack.write(curFrame.audioStream, bytesStored, AudioTrack.WRITE_BLOCKING);
                    } else {
                        if ((null == audioBuffer) || (audioBuffer.length != bytesStored)) {
                            audioBuffer = new byte[bytesStored];
                        }
                        curFrame.audioStream.get(audioBuffer);
                        mAudioTrack.write(audioBuffer, 0, audioBuffer.length);
                    }
                    // put info into PTS queue
                    AudioStreamBean bean = new AudioStreamBean();
                    bean.pts = curFrame.pts;
                    bean.numberSamples = curFrame.numberSamples;
                    synchronized (mBufferdSamplesLock) {
                        mPTSQueue.offer(bean);
                        mBufferdSamples += bean.numberSamples;
                    }

                }
                // Advanced even when no track exists, which drops the frame instead of stalling
                // the queue.
                mAudioFrameQueue.advance();
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                // Sets the interrupt flag again so the loop condition ends the thread.
                Thread.currentThread().interrupt();
            }

        }

        // Stops the callback thread once the loop has ended.
        handlerThread.quit();
    }

    public void onMarkerReached(AudioTrack track) { }

    public void onPeriodicNotification(AudioTrack track) {
        // update playback time stamp
        if (0 == mAudioStartTime) {
            // backdated by one notification period, in ms
            mAudioStartTime = TPBasicUtil.tpgettime() - 1000L * mSamplesPerNotificationPeriod / mCurSampleRate;
        }
        // The queue and the counts are shared with the output thread, which offers and clears
        // them under the same lock.
        synchronized (mBufferdSamplesLock) {
            // Each period adds to the consumed count, and fully played head entries are retired
            // along with their samples. The remainder inside the first unfinished entry is turned
            // into a PTS offset.
            mSamplesConsumed += mSamplesPerNotificationPeriod;
            long oldPTS = mCurrentPTS;
            AudioStreamBean bean;
            while ((bean = mPTSQueue.peek()) != null) {
                mSamplesConsumed -= bean.numberSamples;
                if (0 <= mSamplesConsumed) {
                    mPTSQueue.poll();
                    mBufferdSamples -= bean.numberSamples;
                } else {
                    mSamplesConsumed += bean.numberSamples;
                    // Example: head entry pts 90000 with 1024 samples, time scale 90000, rate
                    // 48000, consumed 480: 480 - 1024 < 0, so the count is restored and the PTS
                    // becomes 90000 + 480 * 90000 / 48000 = 90900.
                    mCurrentPTS = bean.pts + mSamplesConsumed * mCurTimeScale / mCurSampleRate;
                    break;
                }
            }
            // The frame queue's producer side is signalled only when the audible PTS has actually
            // moved.
            if (oldPTS != mCurrentPTS) {
                mAudioFrameQueue.notifyProducer();
            }
        }
    }

    // The coefficient last asked for is applied; the run loop marks it as current afterwards.
    private void setVolume(float volume) {
        if (mAudioTrack != null) {
            if (Build.VERSION.SDK_INT >= 21) {
                // The coefficient multiplies the user volume; for example, a volume of 0.8 and a
                // coefficient of 0.5 give 0.4.
                mAudioTrack.setVolume(volume * mNewVolumeCoefficient);
            } else {
                mAudioTrack.setStereoVolume(volume * mNewVolumeCoefficient,
                        volume * mNewVolumeCoefficient);
            }
        }
    }


    private boolean configure(int samplingFrequency, int numOfBits, int numOfChannels) {

        int channelConfig;

        // Channel counts other than 1 and 2 fall back to the platform default channel mask.
        switch (numOfChannels) {
            case 1:
                channelConfig = AudioFormat.CHANNEL_OUT_MONO;
                break;

            case 2:
                channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
                break;

            default:
                channelConfig = AudioFormat.CHANNEL_OUT_DEFAULT;
                break;
        }

        int audioFormat;

        // Sample sizes other than 8 bits are treated as 16-bit PCM, and the recorded bit count
        // becomes 16.
        switch (numOfBits) {
            case 8:
                audioFormat = AudioFormat.ENCODING_PCM_8BIT;
                break;

            case 16:
                audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                break;

            default:
                numOfBits = 16;
                audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                break;
        }

        int minBufferSize = AudioTrack.getMinBufferSize(mCurSampleRate, channelConfig, audioFormat);

        try {
            // The buffer is four times the platform minimum for this format, in streaming mode.
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                    mCurSampleRate,
                    channelConfig,
                    audioFormat,
                    minBufferSize * 4,
                    AudioTrack.MODE_STREAM);
        } catch (IllegalArgumentException e) {
            mAudioTrack = null;
            return false;
        }

        mCurSampleRate = samplingFrequency;
        mCurNumberOfBits = numOfBits;
        mCurChannelCount = numOfChannels;

        LogD(mSeqNumOfRC, mProgramIndex, "CurSampleRate = " + mCurSampleRate
                + ", CurNumberOfBits = " + mCurNumberOfBits
                + ", CurChannelCount = " + mCurChannelCount);

        // Callbacks are posted to mHandler, so onPeriodicNotification runs on the handler thread.
        mAudioTrack.setPlaybackPositionUpdateListener(this, mHandler);
        // notify every 10 ms of played samples
        mSamplesPerNotificationPeriod = mCurSampleRate / 100;
        mAudioTrack.setPositionNotificationPeriod(mSamplesPerNotificationPeriod);

        // A new track has played nothing yet, so the PTS record of the previous track is
        // discarded.
        clearPTSQueue();
        mAudioTrack.play();
        // A track created in muted mode starts at the minimum volume.
        if (mCurRenderMode == 3) {
            setVolume(AudioTrack.getMinVolume());
        } else {
            setVolume(mCurVolume);
        }
        return true;
    }

    private boolean bChangedAudioFormat(int samplingFrequency, int numOfBits, int numOfChannels) {
        // True if any one of the three format values differs from the values of the current track.
        return (samplingFrequency != mCurSampleRate)
                || (numOfChannels != mCurChannelCount)
                || (numOfBits != mCurNumberOfBits);
    }

    /**
     * One entry per frame written: its PTS and how many samples it put into the track.
     */
    private class AudioStreamBean {
        public long pts;
        public long numberSamples;
    }

    private void clearPTSQueue() {
        synchronized (mBufferdSamplesLock) {
            mPTSQueue.clear();
            // -1 marks that no PTS is known until the next notification resolves one.
            mCurrentPTS = -1;
            mSamplesConsumed = 0;
            mBufferdSamples = 0;
        }
    }

    // 当RC状态切换时，进行状态统一
    private void waitForStateUnified() {

        // pause the track at once when a stop is requested
        if ((mNewRenderMode == 4) && (mCurRenderMode != mNewRenderMode)) {
            // The lock keeps the run loop from releasing or nulling the track during this pause.
            synchronized (mAudioTrackLock) {
                if (mAudioTrack != null) {
                    mAudioTrack.pause();
                }
            }
        }

        // Polls every 1 ms until every new value matches its current value and no flush is
        // pending.
        while (true) {
            // Once the output thread has ended, nobody applies the new state.
            if (((mCurRenderMode == mNewRenderMode)
                    && (mCurVolume == mNewVolume)
                    && (mFlushing == false)
                    && (mCurVolumeCoefficient == mNewVolumeCoefficient)) || !isAlive()) {

                break;
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                LogD(mSeqNumOfRC, mProgramIndex, "Wait for target RenderMode = " + mNewRenderMode +
                        ", and Volume = " + mNewVolume + "While sleep is interrupted." + e);
                // On interrupt the flag is restored and the wait ends, even if the state has not
                // been applied yet.
                Thread.currentThread().interrupt();  // set interruption state
                break;
            }
        }
    }
}
