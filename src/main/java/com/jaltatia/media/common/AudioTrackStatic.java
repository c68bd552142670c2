/*
 * Plays one in-memory PCM clip through an AudioTrack in static mode and reports the end through a
 * listener. Callers set the sample rate, bit depth, channel count and bytes with the chainable
 * setters, then call start. start builds a track sized to the whole clip, writes it once, sets an
 * end marker and plays. pause, play and rePlay act on that track and do nothing before start
 * succeeds or after release.
 */
package com.jaltatia.media.common;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import com.jaltatia.foundation.TPLog;

public class AudioTrackStatic {
    private static final String TAG = AudioTrackStatic.class.getSimpleName();

    /**
     * Byte count subtracted from the clip length when the end marker is placed on API levels below
     * 23.
     */
    public static final int AUDIO_REDUNDANCE = 300;

    private AudioTrack mAudioTrack;
    private int mSampleRate = 16000;
    private int mNumberOfBits = 16;
    private int mChannelCount = 1;
    private byte[] mPCMBytes;
    private AudioTrackStaticListener mListener;

    public interface AudioTrackStaticListener {
        void onFinish();
    }


    public AudioTrackStatic setListener(AudioTrackStaticListener listener) {
        mListener = listener;
        return this;
    }

    public AudioTrackStatic setAudioParams(int sampleRate, int numberOfBits, int channelCount) {
        mSampleRate = sampleRate;
        mNumberOfBits = numberOfBits;
        mChannelCount = channelCount;
        return this;
    }

    public AudioTrackStatic setPCMBytes(byte[] PCMBytes) {
        mPCMBytes = PCMBytes;
        return this;
    }

    /**
     * Returns false only when the AudioTrack constructor throws IllegalArgumentException; a null
     * byte array throws NullPointerException at its length, which is not caught.
     */
    public boolean start() {
        int channelConfig;
        switch (mChannelCount) {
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
        switch (mNumberOfBits) {
            case 8:
                audioFormat = AudioFormat.ENCODING_PCM_8BIT;
                break;
            case 16:
                audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                break;
            default:
                audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                // An unsupported depth such as 24 falls back to 16-bit, and the field is rewritten
                // so the marker's frame size matches the encoding.
                mNumberOfBits = 16;
                break;
        }

        AudioTrack.getMinBufferSize(mSampleRate, channelConfig, audioFormat);

        try {
            // In static mode the buffer size is the clip length, so the whole clip must fit and is
            // written in one call before play.
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                    mSampleRate,
                    channelConfig,
                    audioFormat,
                    mPCMBytes.length,
                    AudioTrack.MODE_STATIC);
        } catch (IllegalArgumentException ex) {
            Log.d(TAG, "" + ex);
            mAudioTrack = null;
            return false;
        }

        mAudioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
            @Override
            public void onMarkerReached(AudioTrack track) {
                // The field is checked because release may have cleared it by the time the
                // callback runs.
                TPLog.d(TAG, "onMarkerReached, position = " + (mAudioTrack != null ? mAudioTrack.getPlaybackHeadPosition() : 0));
                if (mListener != null) {
                    mListener.onFinish();
                }
            }

            @Override
            public void onPeriodicNotification(AudioTrack track) {
                TPLog.d(TAG, "onPeriodicNotification");
            }
        });

        // Static data has to be written before play; the whole array goes in from offset 0.
        mAudioTrack.write(mPCMBytes, 0, mPCMBytes.length);
        // The marker is counted in frames of bits/8 * channels bytes, so 32000 bytes of 16-bit
        // mono gives frame 16000.
        if (Build.VERSION.SDK_INT >= 23) {
            mAudioTrack.setNotificationMarkerPosition(mPCMBytes.length / (mNumberOfBits / 8 * mChannelCount));
        } else {
            // Here the marker is set AUDIO_REDUNDANCE bytes early: (32000-300)/2 = 15850 for 16-bit
            // mono. If the buffer is shorter than 300 bytes the marker goes negative.
            mAudioTrack.setNotificationMarkerPosition((mPCMBytes.length - AUDIO_REDUNDANCE) / (mNumberOfBits / 8 * mChannelCount));
        }
        mAudioTrack.play();

        return true;
    }


    public void pause() {
        if (mAudioTrack != null) {
            mAudioTrack.pause();
        }
    }

    public void play() {
        if (mAudioTrack != null) {
            mAudioTrack.play();
        }
    }

    /**
     * On API 23 and up the same track is rewound with reloadStaticData and the marker is set
     * again. Older levels release the track and run start again, which rebuilds it and rewrites
     * the data.
     */
    public void rePlay() {
        if (mAudioTrack != null) {
            if (Build.VERSION.SDK_INT >= 23) {
                mAudioTrack.pause();
                mAudioTrack.reloadStaticData();
                mAudioTrack.setNotificationMarkerPosition(mPCMBytes.length / (mNumberOfBits / 8 * mChannelCount));
                mAudioTrack.play();
            } else {
                release();
                start();
            }
        }
    }

    /**
     * Clearing the field makes later pause, play and rePlay calls do nothing until start builds a
     * new track.
     */
    public void release() {
        if (mAudioTrack != null) {
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }

}
