package com.jaltatia.stubs;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in (stubs/) for the microphone, the device behind AudioRecord. It replaces Robolectric's
 * ShadowAudioRecord, which is final, keeps no notification period and sends no position event.
 * Once recording starts, the microphone takes in samples at the record's sample rate, in real
 * time; as it passes each period set with setPositionNotificationPeriod it posts the event that the
 * platform's native layer would, through AudioRecord's own event path. A blocking read waits until
 * the samples asked for have been taken in. What it hears is a Sound (16-bit samples; silence
 * unless a test or the example sets one with hear). It initialises at the rates of setRates.
 */
@Implements(AudioRecord.class)
public class ShadowMicrophone implements DeviceClock.Device {
    /** What the microphone hears: the sample at an index (from 0, counted per channel). */
    public interface Sound {
        short sample(long index);
    }

    private static final int[] DEFAULT_RATES = {8000, 11025, 16000, 22050, 32000, 44100, 48000};
    private static volatile Sound sSound = index -> 0;
    private static volatile int[] sRates = DEFAULT_RATES;

    @RealObject
    private AudioRecord mRecord;

    private int mRate;
    private long mStartNanos;
    private long mTakenIn;      // samples per channel taken in since recording started
    private long mRead;         // samples (all channels) handed to reads
    private int mPeriod;
    private long mNextPeriod;
    private boolean mRecording;

    public static void hear(Sound sound) {
        sSound = sound;
    }

    /** The sample rates the microphone initialises at; none given = every usual rate. */
    public static void setRates(int... rates) {
        sRates = rates.length == 0 ? DEFAULT_RATES : rates.clone();
    }

    /**
     * Every argument is taken as given here, while the platform reports ERROR_BAD_VALUE for
     * recording parameters the hardware does not support, and its minimum size depends on the
     * device.
     */
    @Implementation
    protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
        // 20 ms of samples
        return sampleRate / 50 * channelCount * (audioFormat == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2);
    }

    @Implementation
    protected int native_setup(Object audioRecordThis, Object attributes, int[] sampleRate, int channelMask,
                               int channelIndexMask, int audioFormat, int buffSizeInBytes, int[] sessionId,
                               Parcel attributionSource, long nativeRecordInJavaObj, int maxSharedAudioHistoryMs,
                               int halInputFlags) {
        for (int rate : sRates) {
            if (rate == sampleRate[0]) {
                mRate = rate;
                return AudioRecord.SUCCESS;
            }
        }
        return -20; // AUDIORECORD_ERROR_SETUP_NATIVEINITFAILED
    }

    @Implementation
    protected int native_start(int syncEvent, int sessionId) {
        synchronized (this) {
            mStartNanos = System.nanoTime();
            mTakenIn = 0;
            mRead = 0;
            mNextPeriod = mPeriod;
            mRecording = true;
        }
        DeviceClock.start(this);
        return AudioRecord.SUCCESS;
    }

    @Implementation
    protected void native_stop() {
        DeviceClock.stop(this);
        synchronized (this) {
            mRecording = false;
            notifyAll();
        }
    }

    @Implementation
    protected void native_release() {
        native_stop();
    }

    @Implementation
    protected synchronized int native_set_pos_update_period(int updatePeriod) {
        mPeriod = updatePeriod;
        mNextPeriod = mTakenIn + updatePeriod;
        return AudioRecord.SUCCESS;
    }

    @Implementation
    protected int native_read_in_direct_buffer(Object buffer, int sizeInBytes, boolean isBlocking) {
        ByteBuffer out = ((ByteBuffer) buffer).duplicate().order(ByteOrder.LITTLE_ENDIAN);
        out.clear();
        return fill(out, Math.min(sizeInBytes, out.capacity()), isBlocking);
    }

    @Implementation
    protected int native_read_in_byte_array(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        return fill(ByteBuffer.wrap(audioData, offsetInBytes, sizeInBytes).slice().order(ByteOrder.LITTLE_ENDIAN),
                sizeInBytes, isBlocking);
    }

    /** Writes the samples heard, waiting (when blocking) until they have been taken in. */
    private int fill(ByteBuffer out, int sizeInBytes, boolean isBlocking) {
        int bytesPerSample = mRecord.getAudioFormat() == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2;
        int channels = Math.max(1, mRecord.getChannelCount());
        long wanted = sizeInBytes / bytesPerSample;
        long available;
        synchronized (this) {
            while (isBlocking && mRecording && mTakenIn * channels - mRead < wanted) {
                try {
                    wait(1);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
                takeIn();
            }
            available = Math.min(wanted, mTakenIn * channels - mRead);
            if (available <= 0) {
                return 0;
            }
            for (int i = 0; i < available; i++) {
                short sample = sSound.sample(mRead + i);
                if (bytesPerSample == 1) {
                    out.put((byte) ((sample >> 8) + 128));
                } else {
                    out.putShort(sample);
                }
            }
            mRead += available;
        }
        return (int) available * bytesPerSample;
    }

    private synchronized void takeIn() {
        if (mRecording) {
            mTakenIn = (System.nanoTime() - mStartNanos) * mRate / 1_000_000_000L;
        }
    }

    @Override
    public void tick() {
        int newPositions = 0;
        synchronized (this) {
            takeIn();
            while (mPeriod > 0 && mTakenIn >= mNextPeriod) {
                newPositions++;
                mNextPeriod += mPeriod;
            }
            notifyAll();
        }
        for (int i = 0; i < newPositions; i++) {
            DeviceClock.post(AudioRecord.class, mRecord, "NATIVE_EVENT_NEW_POS");
        }
    }
}
