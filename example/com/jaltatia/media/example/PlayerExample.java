/*
 * Builds a ten-frame y4m clip in a temporary file, plays it with TPMediaPlayer under Robolectric,
 * and prints how many frames reached the renderer, the last progress and whether playback
 * finished. The class is its own listener. onVideoViewAdd hands the new view a SurfaceTexture so
 * drawing can start, progress callbacks update mLastProgress, and onVideoFinished sets mFinished,
 * which ends the wait loop in run().
 */
package com.jaltatia.media.example;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;

import com.jaltatia.media.common.TPTextureVideoView;
import com.jaltatia.media.jni.TPMediaPlayer;
import com.jaltatia.stubs.ShadowJNIGLProgram;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The library's example: plays a small y4m with TPMediaPlayer and prints what it saw. Robolectric
 * is the host (mvn -B -Pexample test); the native engine and renderer are the stand-ins of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample implements TPMediaPlayer.OnVideoChangeListener {
    private TPTextureVideoView mView;
    /**
     * Starts at -1 so the printout shows when no progress callback arrived.
     */
    private int mLastProgress = -1;
    private boolean mFinished;

    @Test
    public void run() throws Exception {
        // 10 frames of 64 x 48 at 25 frames a second, from dark to light grey
        ByteArrayOutputStream y4m = new ByteArrayOutputStream();
        y4m.writeBytes("YUV4MPEG2 W64 H48 F25:1 Ip A1:1 C420jpeg\n".getBytes(StandardCharsets.US_ASCII));
        for (int i = 0; i < 10; i++) {
            // One 4:2:0 picture is 64 × 48 = 3072 luma bytes plus two quarter-size chroma planes
            // of 768 each, so 4608 bytes. Luma goes 16, 36, … 196 over the ten frames, and chroma
            // 128 keeps every frame grey.
            byte[] picture = new byte[64 * 48 * 3 / 2];
            Arrays.fill(picture, 0, 64 * 48, (byte) (16 + 20 * i));
            Arrays.fill(picture, 64 * 48, picture.length, (byte) 128);
            y4m.writeBytes("FRAME\n".getBytes(StandardCharsets.US_ASCII));
            y4m.writeBytes(picture);
        }
        File file = File.createTempFile("example", ".y4m");
        Files.write(file.toPath(), y4m.toByteArray());

        // Counted before the player exists, so the renderer this player creates is the one at
        // index renderersBefore.
        int renderersBefore = ShadowJNIGLProgram.renderers().size();
        TPMediaPlayer player = new TPMediaPlayer(this, RuntimeEnvironment.getApplication(), file.getPath(), 0);
        player.play();
        long deadline = System.currentTimeMillis() + 10000;
        // Idling the main looper lets the player's posted work and callbacks run; the loop stops
        // on onVideoFinished or after 10 seconds.
        while (!mFinished && System.currentTimeMillis() < deadline) {
            // the app's main thread
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Zero when no renderer was created; otherwise the number of presentation times that
        // renderer recorded.
        int framesShown = ShadowJNIGLProgram.renderers().size() > renderersBefore
                ? ShadowJNIGLProgram.renderers().get(renderersBefore).framePts.size() : 0;
        System.out.println("frames shown: " + framesShown + " of 10, last progress: " + mLastProgress
                + " ms, finished: " + mFinished);
        file.delete();
    }

    @Override
    public void onVideoViewAdd(TPTextureVideoView videoView, TPMediaPlayer mediaPlayer) {
        mView = videoView;
        // what the window system does when the view is shown
        mView.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
    }

    @Override
    public void onVideoViewRemove() {
    }

    @Override
    public void onVideoProgressUpdate(int progress) {
        mLastProgress = progress;
    }

    @Override
    public void onVideoUTCTimeUpdate(long utcTime) {
    }

    @Override
    public void onVideoFinished() {
        mFinished = true;
        // Covers the case where finishing is reported before any view was added.
        if (mView != null) {
            mView.release();
        }
    }
}
