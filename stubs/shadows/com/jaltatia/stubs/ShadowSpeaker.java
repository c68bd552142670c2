package com.jaltatia.stubs;

import android.media.AudioFormat;
import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;

/**
 * Stand-in (stubs/) for the speaker, the device behind AudioTrack, which Robolectric's
 * ShadowAudioTrack does not play: it takes the bytes (ShadowAudioTrack's data listeners still hear
 * them) but no play head moves and no position event is sent. Here a playing track's head moves at
 * the track's sample rate, never past the frames written (a static track plays its data once to
 * the end), and as it passes each period set with setPositionNotificationPeriod and the marker set
 * with setNotificationMarkerPosition, the event is posted as the platform's native layer does,
 * through AudioTrack's own event path to the handler its listener was given.
 */
@Implements(AudioTrack.class)
public class ShadowSpeaker extends ShadowAudioTrack implements DeviceClock.Device {
    @RealObject
    private AudioTrack mTrack;

    private long mFramesWritten;
    private double mHead;
    private long mLastTickNanos;
    private int mPeriod;
    private long mNextPeriod;
    private int mMarker;
    private boolean mMarkerReached;
    private float mVolume = 1f;

    /** The gain last set, left channel. */
    public synchronized float volume() {
        return mVolume;
    }

    private int frameSize() {
        int encoding = mTrack.getAudioFormat();
        int bytes = encoding == AudioFormat.ENCODING_PCM_8BIT ? 1 : encoding == AudioFormat.ENCODING_PCM_FLOAT ? 4 : 2;
        return bytes * Math.max(1, mTrack.getChannelCount());
    }

    private synchronized void written(int bytes) {
        if (bytes > 0) {
            mFramesWritten += bytes / frameSize();
        }
    }

    @Implementation
    @Override
    protected int native_write_byte(byte[] audioData, int offsetInBytes, int sizeInBytes, int format, boolean isBlocking) {
        int written = super.native_write_byte(audioData, offsetInBytes, sizeInBytes, format, isBlocking);
        written(written);
        return written;
    }

    @Implementation
    @Override
    protected int native_write_native_bytes(ByteBuffer audioData, int positionInBytes, int sizeInBytes, int format, boolean blocking) {
        int written = super.native_write_native_bytes(audioData, positionInBytes, sizeInBytes, format, blocking);
        written(written);
        return written;
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        synchronized (this) {
            return (int) mHead;
        }
    }

    @Implementation
    protected void native_start() {
        synchronized (this) {
            mLastTickNanos = System.nanoTime();
        }
        DeviceClock.start(this);
    }

    @Implementation
    protected void native_pause() {
        tick();
        DeviceClock.stop(this);
    }

    @Implementation
    protected void native_stop() {
        native_pause();
    }

    @Implementation
    protected void native_release() {
        DeviceClock.stop(this);
    }

    /** As the platform's native layer does, a playing track ignores a flush. */
    @Implementation
    @Override
    protected void flush() {
        if (mTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            return;
        }
        super.flush();
        synchronized (this) {
            mFramesWritten = 0;
            mHead = 0;
            mNextPeriod = mPeriod;
        }
    }

    @Implementation
    protected int native_reload_static() {
        synchronized (this) {
            mHead = 0;
            mNextPeriod = mPeriod;
        }
        return AudioTrack.SUCCESS;
    }

    @Implementation
    protected synchronized int native_set_marker_pos(int marker) {
        mMarker = marker;
        mMarkerReached = false;
        return AudioTrack.SUCCESS;
    }

    @Implementation
    protected synchronized int native_set_pos_update_period(int period) {
        mPeriod = period;
        mNextPeriod = (long) mHead + period;
        return AudioTrack.SUCCESS;
    }

    @Implementation
    protected synchronized void native_setVolume(float left, float right) {
        // Only the left gain is kept and the right one is ignored, while the platform applies each
        // channel's gain on its own.
        mVolume = left;
    }

    /** Moves the head by the time passed, then posts the events it passed. */
    @Override
    public void tick() {
        int newPositions = 0;
        boolean marker = false;
        synchronized (this) {
            long now = System.nanoTime();
            mHead = Math.min(mFramesWritten, mHead + (now - mLastTickNanos) * mTrack.getSampleRate() / 1e9);
            mLastTickNanos = now;
            while (mPeriod > 0 && mHead >= mNextPeriod) {
                newPositions++;
                mNextPeriod += mPeriod;
            }
            if (mMarker > 0 && !mMarkerReached && mHead >= mMarker) {
                mMarkerReached = marker = true;
            }
        }
        for (int i = 0; i < newPositions; i++) {
            DeviceClock.post(AudioTrack.class, mTrack, "NATIVE_EVENT_NEW_POS");
        }
        if (marker) {
            DeviceClock.post(AudioTrack.class, mTrack, "NATIVE_EVENT_MARKER");
        }
    }
}
