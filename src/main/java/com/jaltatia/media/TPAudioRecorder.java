/*
 * Captures microphone PCM through an Android AudioRecord and pushes it into a TPAVFrameQueue as
 * timestamped audio frames. The factories try the rates in SAMPLE_RATES until a constructor,
 * through prepare, opens a working AudioRecord; prepare also sizes the buffers and turns on echo
 * cancellation and noise suppression where the platform offers them. start launches a handler
 * thread for periodic position callbacks and starts the RecordThread. The first callback sets the
 * base timestamp, and the reader stores nothing until then. stop must follow start: it ends
 * recording, waits for the reader, then releases the recorder, the effects and the handler thread.
 */
package com.jaltatia.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;

import com.jaltatia.applibs.util.TPBasicUtil;
import com.jaltatia.foundation.TPLog;
import com.jaltatia.media.common.MyHandlerThread;
import com.jaltatia.media.common.TPAVFrameQueue;
import com.jaltatia.media.jni.JNITPAVFrameQueue;
import com.jaltatia.media.jni.TPAVFrame;

public class TPAudioRecorder implements  AudioRecord.OnRecordPositionUpdateListener {
    private static final String TAG = TPAudioRecorder.class.getSimpleName();

    /**
     * Ascending order matters: the factories take the first rate that opens, so the lowest usable
     * rate (at or above the desired one) wins.
     */
    private static final int[] SAMPLE_RATES = new int[] { 8000, 16000, 44100};
    private final static boolean DRY_RUN                        =   false;

    /**
     * Length of audio per read; at 8000 Hz this gives a frame period of 80 samples.
     */
    private final static int DEFAULT_OUT_PUT_INTERVAL           =   10; // ms

    private final static int DEFAULT_CHANNEL_CONFIG             =   AudioFormat.CHANNEL_IN_MONO;
    private final static int DEFAULT_CHANNEL_COUNT              =   1;
    private final static int DEFAULT_AUDIO_FORMAT               =   AudioFormat.ENCODING_PCM_16BIT;
    private final static int DEFAULT_AUDIO_SOURCE               =   MediaRecorder.AudioSource.MIC;

    private int                     mAudioSource;
    private int                     mSampleRate;
    private int                     mChannelConfig;
    private int                     mChannelCount;
    private int                     mAudioFormat;
    private int                     mSampleSize;

    private int                     mOutputInterval             =   0;   // ms
    /**
     * Samples per channel in one read. mBufferSize is the AudioRecord buffer in bytes, and
     * mReadBuffSize is the bytes requested by each read.
     */
    private int                     mFramePeriod                =   0;
    private int                     mBufferSize                 =   0;
    private int                     mReadBuffSize               =   0;

    private TPAVFrameQueue          mOutFrameQueue              =   null;

    private volatile boolean        mEnabled                    =   false;

    private AudioRecord             mAudioRecord                =   null;

    private AcousticEchoCanceler    mAcousticEchoCanceler       =   null;
    private NoiseSuppressor         mNoiseSuppressor            =   null;

    private long                    mStartTime                  =   0;

    /**
     * frame.time counts units of 1/mTimeScale seconds, and the base value comes from
     * tpgetmicrosecond.
     */
    private int                     mTimeScale                  =   1000000;     // denominator of timestamp

    /**
     * Written by the first position callback on the handler thread, then read and advanced by the
     * reader thread, hence volatile; zero means the base time is not set yet.
     */
    private volatile long           mNextFrameStartTime         =   0;

    /**
     * Milliseconds covered by one position notification, used to back-date the first timestamp.
     */
    private long                    mTimePerNotificationPeriod;

    RecordThread                    mRecordThread;

    private MyHandlerThread mHandlerThread;

    static {
        System.loadLibrary("c++_shared");
        System.loadLibrary("TPMediaKit");
    }

    /**
     * Always mono 16-bit from the microphone; each rate is tried in turn, a failing one is logged,
     * and the exception is thrown only when every rate failed.
     */
    public static TPAudioRecorder newInstanse(TPAVFrameQueue outFrameQueue) throws Exception {
        TPAudioRecorder recorder = null;
        int i = 0;
        do {
            try {
                recorder = new TPAudioRecorder(MediaRecorder.AudioSource.MIC, SAMPLE_RATES[i], AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, outFrameQueue);
                TPLog.i(TAG, "Getting recordering instance:" + SAMPLE_RATES[i]);
                break;
            } catch (Exception e) {
                recorder = null;
                TPLog.e(TAG, "Failed to get recorder:" + SAMPLE_RATES[i], e);
            }
        } while((++i) < SAMPLE_RATES.length);

        if(recorder == null)
            throw new Exception("Permission denied or no avail recorder");

        return recorder;

    }

    public static TPAudioRecorder newInstanse(TPAVFrameQueue outFrameQueue, int desiredSampleRate) throws Exception {
        return newInstanse(outFrameQueue, desiredSampleRate, DEFAULT_CHANNEL_COUNT, DEFAULT_AUDIO_FORMAT);
    }

    /**
     * A channelCount other than 1 or 2 maps to CHANNEL_IN_DEFAULT, which prepare counts as one
     * channel. Only rates at or above desiredSampleRate are tried: 16000 tries 16000 then 44100,
     * and anything above 44100 tries none and throws.
     */
    public static TPAudioRecorder newInstanse(TPAVFrameQueue outFrameQueue, int desiredSampleRate, int channelCount, int format) throws Exception {
        TPAudioRecorder recorder = null;

        int channelConfig;
        switch (channelCount) {
            case 1:
                channelConfig = AudioFormat.CHANNEL_IN_MONO;
                break;
            case 2:
                channelConfig = AudioFormat.CHANNEL_IN_STEREO;
                break;
            default:
                channelConfig = AudioFormat.CHANNEL_IN_DEFAULT;
                break;
        }

        int i = 0;
        do {
            if(SAMPLE_RATES[i] >= desiredSampleRate) {
                try {
                    recorder = new TPAudioRecorder(MediaRecorder.AudioSource.MIC, SAMPLE_RATES[i], channelConfig, format, outFrameQueue);
                    TPLog.i(TAG, "Getting recordering instance:" + SAMPLE_RATES[i]);
                    break;
                } catch (Exception e) {
                    recorder = null;
                    TPLog.e(TAG, "Failed to get recorder:" + SAMPLE_RATES[i], e);
                }
            }
        } while((++i) < SAMPLE_RATES.length);

        if(recorder == null)
            throw new Exception("Permission denied or no avail recorder");

        return recorder;
    }

    public TPAudioRecorder(int audioSource, int sampleRate, int channelConfig, int audioFormat, TPAVFrameQueue outFrameQueue) throws Exception {

        mAudioSource        =       audioSource;
        mSampleRate         =       sampleRate;
        mChannelConfig      =       channelConfig;
        mAudioFormat        =       audioFormat;
        mOutputInterval     =       DEFAULT_OUT_PUT_INTERVAL;

        mOutFrameQueue      =       outFrameQueue;

        mEnabled            =       false;

        prepare();
    }

    private void prepare() throws Exception {

        // Any encoding other than 16-bit PCM is treated as 8 bits per sample.
        if(mAudioFormat == AudioFormat.ENCODING_PCM_16BIT)
            mSampleSize = 16;
        else
            mSampleSize = 8;

        // An unknown config throws here, before any AudioRecord exists, so the factory simply
        // moves on to the next rate.
        switch(mChannelConfig) {
            case AudioFormat.CHANNEL_IN_DEFAULT:
            case AudioFormat.CHANNEL_CONFIGURATION_MONO:
            case AudioFormat.CHANNEL_IN_MONO:
                mChannelCount = 1;
                break;
            case AudioFormat.CHANNEL_CONFIGURATION_STEREO:
            case AudioFormat.CHANNEL_IN_STEREO:
            case AudioFormat.CHANNEL_IN_FRONT_BACK:
                mChannelCount = 2;
                break;
            default:
                throw new Exception("Invalid channel config");
        }

        // buffer holds two frame periods
        mFramePeriod = mSampleRate * mOutputInterval / 1000;
        // Example at 8000 Hz, mono, 16-bit: mFramePeriod = 8000*10/1000 = 80 samples, and
        // mBufferSize = 80*2*1*16/8 = 320 bytes.
        mBufferSize = mFramePeriod * 2 * mChannelCount * mSampleSize / 8;

        // When the platform minimum is larger, the buffer grows to it and the frame period is
        // recomputed so the buffer still holds two periods; a 640-byte minimum for mono 16-bit
        // gives 640/(2*1*2) = 160 samples.
        if(mBufferSize < AudioRecord.getMinBufferSize(mSampleRate, mChannelConfig, mAudioFormat)) {
            mBufferSize = AudioRecord.getMinBufferSize(mSampleRate, mChannelConfig, mAudioFormat);
            TPLog.d(TAG, "Using min buffer size:" + mBufferSize);
            // reset audio buffer
            mFramePeriod = mBufferSize / (2 * mChannelCount * mSampleSize / 8);
        }

        // The AudioRecord constructor does not throw on bad parameters, so getState is checked
        // instead. That exception, after the failed recorder is released, is what makes the
        // factory try the next rate.
        mAudioRecord = new AudioRecord(mAudioSource, mSampleRate, mChannelConfig, mAudioFormat, mBufferSize);

        if(mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            mAudioRecord.release();
            throw new Exception("AudioRecord initialization failed:" + mAudioRecord.getState());
        }

        if(AcousticEchoCanceler.isAvailable()){
            mAcousticEchoCanceler = AcousticEchoCanceler.create(mAudioRecord.getAudioSessionId());
            if (mAcousticEchoCanceler != null) {
                mAcousticEchoCanceler.setEnabled(true);

            }
        }

        if(NoiseSuppressor.isAvailable()){
            mNoiseSuppressor = NoiseSuppressor.create(mAudioRecord.getAudioSessionId());
            if (mNoiseSuppressor != null) {
                mNoiseSuppressor.setEnabled(true);

            }
        }



        // One frame period in bytes, so each read is half the buffer: 80*1*16/8 = 160 bytes (10
        // ms) in the 8000 Hz example.
        mReadBuffSize = mFramePeriod * mChannelCount * mSampleSize / 8;

        // Created here but started in start; a Thread can be started only once, so an instance
        // supports one start.
        mRecordThread = new RecordThread();
    }

    /**
     * The handler is created on the new thread, so start polls every 1 ms until mHandler is
     * published. If the sleep is interrupted, start quits the handler thread and returns 0 without
     * recording.
     */
    public int start() {

        mHandlerThread = new MyHandlerThread("audio track callback");
        mHandlerThread.start();
        do {
            if (mHandlerThread.mHandler != null)
                break;
            // wait for Handler thread
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                TPLog.d(TAG, "Wait for getting mHandler, while sleep is interrupted."+e);
                mHandlerThread.quit();
                return 0;
            }
        } while (mHandlerThread != null);

        // Position callbacks run on the handler thread, not on the caller or the reader.
        mAudioRecord.setRecordPositionUpdateListener(this, mHandlerThread.mHandler);

        // 10 ms of sample frames per notification: 8000/100 = 80, and 80*1000/8000 = 10 ms; at
        // 44100 it is 441 frames and again 10 ms.
        int periodFrames = mSampleRate / 100; // 10ms
        mTimePerNotificationPeriod = periodFrames * 1000 / mSampleRate;
        mAudioRecord.setPositionNotificationPeriod(periodFrames);

        // Set before the reader starts, so its loop does not exit at once.
        mEnabled = true;

        mAudioRecord.startRecording();


        mRecordThread.start();

        TPLog.d(TAG, "Audio recorder start");
        return 0;
    }

    /**
     * Only valid after start, since it joins the reader and quits the handler thread. The reader
     * is joined before release, so it never reads from a released AudioRecord.
     */
    public int stop() {
        mAudioRecord.stop();
        mEnabled = false;
        try {
            mRecordThread.join();
        } catch (InterruptedException e) {
            TPLog.d(TAG, "", e);
        }
        mAudioRecord.release();

        if (AcousticEchoCanceler.isAvailable()&& mAcousticEchoCanceler != null) {
            mAcousticEchoCanceler.release();
        }
        if (NoiseSuppressor.isAvailable()&& mNoiseSuppressor != null) {
            mNoiseSuppressor.release();
        }
        TPLog.d(TAG, "Audio recorder stopped");

        mHandlerThread.quit();
        return 0;
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public int getSampleSize() {
        return mSampleSize;
    }

    public int getChannelCount() {
        return mChannelCount;
    }

    public int getAudioFormat() {
        return mAudioFormat;
    }

    public int getChannelConfig() {
        return mChannelConfig;
    }

    public int getOutputInterval() {
        return mOutputInterval;
    }

    public int getFramePeriod() {
        return mFramePeriod;
    }

    @Override
    public void onMarkerReached(AudioRecord recorder) {

    }

    /**
     * Only the first callback acts. It back-dates the start by one notification period (1000 * 10
     * ms = 10000 µs), since the callback fires after that much audio is already captured; with a
     * clock of 5000000 the first frame is stamped 4990000. Later timestamps advance by the amount
     * of data read, not by the clock.
     */
    @Override
    public void onPeriodicNotification(AudioRecord recorder) {
        if(mStartTime == 0) {
            mStartTime = TPBasicUtil.tpgetmicrosecond() - 1000L * mTimePerNotificationPeriod;
            mNextFrameStartTime = mStartTime;
        }
    }

    private class RecordThread extends Thread {

        public RecordThread() {
            super("tp-recorder");
        }

        @Override
        public void run() {
            TPAVFrame frame;
            int len = 0;
            byte[] dropBuff = new byte[mReadBuffSize];
            TPLog.d(TAG, "Recording...");

            // Until the first callback sets mNextFrameStartTime, this loop spins without reading
            // or sleeping.
            while(mEnabled) {
                if(mNextFrameStartTime > 0) {
                    // appendPos yields a writable slot in the output queue, or null when none is
                    // free; in that case the data is still read, into dropBuff, and thrown away.
                    if(!DRY_RUN && (frame = mOutFrameQueue.appendPos(JNITPAVFrameQueue.TRACK_AUDIO)) != null) {
                        len = mAudioRecord.read(frame.audioStream, mReadBuffSize);
                        if (len > 0) {
                            frame.samplingFrequency = mSampleRate;
                            frame.numberOfBits = mSampleSize;
                            frame.numberOfChannels = mChannelCount;

                            // Samples across all channels: 160 bytes of 16-bit audio give 80.
                            frame.numberSamples = len / (mSampleSize / 8);
                            frame.linesize = len;

                            frame.time = mNextFrameStartTime;
                            frame.timeScale = mTimeScale;
                            frame.ptsTimeScale = mTimeScale;

                            frame.format = 20;

                            // Advances by the duration just read, in time-scale units, using long
                            // arithmetic so len*8*1000000 cannot overflow: 160*8*1000000/16/1/8000
                            // = 10000 µs. The division truncates to whole units.
                            mNextFrameStartTime = mNextFrameStartTime + (len * 8L * mTimeScale / mSampleSize / mChannelCount/ mSampleRate);

                            // The frame is filled, synced, committed with append, and only then is
                            // the consumer woken.
                            frame.syncToNative();

                            mOutFrameQueue.append();
                            mOutFrameQueue.notifyConsumer();
                        }
                    } else {
                        // Reading into dropBuff keeps the recorder drained while the queue has no
                        // free slot.
                        len = mAudioRecord.read(dropBuff, 0, mReadBuffSize);
                        TPLog.d(TAG, "dropping data: " + len + ", mReadBuffSize = " + mReadBuffSize);
                    }
                }
            }

            TPLog.d(TAG, "Record exited");
        }
    }
}
