package com.jaltatia.media;

import android.media.AudioFormat;

import com.jaltatia.foundation.TPLog;
import com.jaltatia.media.jni.JNITPAVFrameQueue;
import com.jaltatia.media.jni.TPAudioInfo;
import com.jaltatia.media.jni.TPMediaPlayer;

/**
 * TPMediaPlayer for sound recording
 *
 */

public class TPMediaPlayerSoundRecorder extends TPMediaPlayer {
    public static final int AUDIO_SAMPLE_DEFAULT   = 8000;
    public static final int AUDIO_NUM_CHANNELS_DEFAULT   = 1;
    public static final int AUDIO_NUM_BITS_DEFAULT   = 16;

    public static final int AUDIO_FORMAT_DEFAULT   = 2;

    private String mUri;

    private JNITPAVFrameQueue mAudioFrameQueue;
    private TPAudioRecorder mAudioRecorder;

    public TPMediaPlayerSoundRecorder(String uri) {
        super();
        mUri = uri;
    }

    public void start() {
        mAudioRecorder.start();
    }

    /**
     * The steps are ordered: the player thread, output, media info and encoder queue must all
     * exist before the recorder starts feeding frames. A false return stops the encoder output and
     * the player thread again and leaves mAudioRecorder null, so start and stop must not be called
     * afterwards.
     */
    public boolean initAudioRecorder() {

        // 1. init thread
        setPlayMode(1);
        startThread();

        // 2. set data output
        setDataOutUri(0, mUri, 4);

        // 3. set audio media info
        TPAudioInfo audioInfo =new TPAudioInfo(TPAudioInfo.TP_AVCODEC_PCM_ALAW, AUDIO_SAMPLE_DEFAULT, AUDIO_NUM_CHANNELS_DEFAULT, AUDIO_NUM_BITS_DEFAULT);
        encodeSetMediaInfo(audioInfo, null);

        // 4. set audio frame queue
        mAudioFrameQueue = new JNITPAVFrameQueue();
        // The queue must match the recorder's channel count, which is mono here.
        mAudioFrameQueue.allocAudioBuffers(JNITPAVFrameQueue.AV_SAMPLE_FMT_S16, 1024, AUDIO_NUM_CHANNELS_DEFAULT);

        setEncoderFrameQueue(mAudioFrameQueue, null);

        encoderConfigSpeech(1, mAudioFrameQueue);
        procSetNS(0, 0, true);
        procSetEqualizer(0, 0, true);
        procSetAGC(0, 0, true);

        // 5. data out start
        encodeDataOutStart();

        // 6. create tpaudiorecorder
        try {
            // The rate is at least 8000 Hz. If the device cannot record at 8000 Hz, a higher rate
            // may be picked, while the encoder info stays at 8000 Hz.
            mAudioRecorder = TPAudioRecorder.newInstanse(mAudioFrameQueue, AUDIO_SAMPLE_DEFAULT, AUDIO_NUM_CHANNELS_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);
            return true;
        } catch (Exception e) {
            TPLog.e(TAG, "Failed to create audio recorder");
            encodeDataOutStop();
            joinThread();
            return false;
        }
    }

    /**
     * The encoder output and the player thread are stopped first, then capture is stopped.
     * References are dropped so that a new initAudioRecorder can rebuild them.
     */
    @Override
    public void stop() {

        encodeDataOutStop();
        joinThread();

        mAudioRecorder.stop();
        mAudioRecorder = null;
        mAudioFrameQueue = null;
    }


}
