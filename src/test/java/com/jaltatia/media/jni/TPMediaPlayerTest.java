/*
 * Drives TPMediaPlayer end to end under Robolectric with generated y4m and wav files, a stream
 * source and a missing file. It watches the results through three channels: the App listener's
 * callbacks, the renderers that ShadowJNIGLProgram records (their frame PTS lists, pixels and
 * display settings), and the PCM that ShadowAudioTrack reports. Tests block in await, which idles
 * the main looper so callbacks posted there run while the player works. The renderer count taken
 * when each test instance is built separates this test's renderers from earlier ones.
 */
package com.jaltatia.media.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.jaltatia.applibs.util.TPByteArrayJNI;
import com.jaltatia.media.common.TPTextureVideoView;
import com.jaltatia.stubs.ShadowJNIGLProgram;
import com.jaltatia.stubs.StreamSource;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TPMediaPlayerTest {
    /**
     * Frame size in pixels; the view's surface is ten times this, 160 by 120.
     */
    static final int W = 16, H = 12;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** What the app hears through OnVideoChangeListener. */
    class App implements TPMediaPlayer.OnVideoChangeListener {
        TPTextureVideoView view;
        /**
         * Callbacks may arrive off the test thread while await polls, hence the concurrent list
         * and the volatile flags.
         */
        final List<Integer> progress = new CopyOnWriteArrayList<>();
        volatile boolean finished, removed;

        @Override
        public void onVideoViewAdd(TPTextureVideoView videoView, TPMediaPlayer mediaPlayer) {
            view = videoView;
            // the window system gives an added view its surface
            view.onSurfaceTextureAvailable(new SurfaceTexture(0), W * 10, H * 10);
        }

        @Override
        public void onVideoViewRemove() {
            removed = true;
        }

        @Override
        public void onVideoProgressUpdate(int p) {
            progress.add(p);
        }

        @Override
        public void onVideoUTCTimeUpdate(long utcTime) {
        }

        @Override
        public void onVideoFinished() {
            finished = true;
        }

        int lastProgress() {
            // -1 means no progress has been reported yet.
            return progress.isEmpty() ? -1 : progress.get(progress.size() - 1);
        }
    }

    private final App app = new App();
    private TPMediaPlayer player;

    @After
    public void tearDown() {
        if (player != null && !app.finished) {
            player.release();
        }
        if (app.view != null) {
            app.view.release();
        }
    }

    /** Waits as the app's main thread does, running what is posted to it. */
    public static void await(String what, BooleanSupplier condition) {
        // Gives up after 5 s; each pass runs the main looper's pending tasks, then sleeps 2 ms so
        // other threads can progress.
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A y4m of grey frames: frame i has luma 20 + 10 i. */
    public static byte[] y4m(int frames, int fps) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The header gives the size, a rate of fps:1, progressive frames, square pixels and 4:2:0
        // sampling; at 25 fps each frame lasts 40 ms.
        out.writeBytes(("YUV4MPEG2 W" + W + " H" + H + " F" + fps + ":1 Ip A1:1 C420jpeg\n").getBytes(StandardCharsets.US_ASCII));
        for (int i = 0; i < frames; i++) {
            out.writeBytes("FRAME\n".getBytes(StandardCharsets.US_ASCII));
            // A 4:2:0 picture is 16*12 = 192 luma bytes plus 96 chroma bytes, 288 in all; chroma
            // 128 keeps it grey.
            byte[] picture = new byte[W * H * 3 / 2];
            Arrays.fill(picture, 0, W * H, (byte) (20 + 10 * i));
            Arrays.fill(picture, W * H, picture.length, (byte) 128);
            out.writeBytes(picture);
        }
        return out.toByteArray();
    }

    private String file(String name, byte[] bytes) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), bytes);
        return file.getPath();
    }

    private TPMediaPlayer start(String path) {
        player = new TPMediaPlayer(app, RuntimeEnvironment.getApplication(), path, 0);
        player.play();
        return player;
    }

    /**
     * Taken when JUnit builds the test instance, before any player exists, so indexes from this
     * count on belong to this test.
     */
    private final int renderersBefore = ShadowJNIGLProgram.renderers().size();

    /** The first renderer made after there were before, once it has built a frame. */
    public static ShadowJNIGLProgram.Renderer firstRendererAfter(int before) {
        // Waits until the renderer at index before exists and has shown at least one frame, so
        // callers can read framePts[0].
        await("a renderer", () -> ShadowJNIGLProgram.renderers().size() > before
                && !ShadowJNIGLProgram.renderers().get(before).framePts.isEmpty());
        return ShadowJNIGLProgram.renderers().get(before);
    }

    private ShadowJNIGLProgram.Renderer renderer() {
        return firstRendererAfter(renderersBefore);
    }

    /**
     * Requires strictly rising PTS, so a repeated or backward frame fails, and requires a final
     * PTS of last.
     */
    private static void assertFramesInOrder(List<Long> shown, long last) {
        for (int i = 1; i < shown.size(); i++) {
            assertTrue("frames out of order: " + shown, shown.get(i) > shown.get(i - 1));
        }
        assertEquals(last, (long) shown.get(shown.size() - 1));
    }

    @Test
    public void playsAY4mToItsEnd() throws Exception {
        start(file("clip.y4m", y4m(6, 25)));
        await("the view", () -> app.view != null);
        ShadowJNIGLProgram.Renderer renderer = renderer();
        await("the end", () -> app.finished);
        // Six frames at 25 fps carry PTS 0, 40, ..., 200 and end at 240 ms, the expected final
        // progress.
        assertEquals(0L, (long) renderer.framePts.get(0));
        assertFramesInOrder(renderer.framePts, 200);
        // At least five of the six frames must be shown, so one may be dropped.
        assertTrue(renderer.framePts.size() >= 5);
        assertEquals(240, app.lastProgress());
        // The last frame, i = 5, has luma 20 + 50 = 70, read from the low byte of the first pixel.
        assertEquals(20 + 50, renderer.argb[0] & 0xff);
    }

    @Test
    public void pauseHoldsPlayResumesSeekJumpsStopEndsAndRepeatPlaysAgain() throws Exception {
        start(file("long.y4m", y4m(25, 25)));
        ShadowJNIGLProgram.Renderer renderer = renderer();
        // 120 ms is three frames into the one-second clip.
        await("progress", () -> app.lastProgress() >= 120);
        player.pause();
        // 40 ms, one frame's length, passes before the held values are read.
        long settled = System.currentTimeMillis() + 40;
        await("the pause to settle", () -> System.currentTimeMillis() > settled);
        int heldProgress = app.lastProgress();
        int heldFrames = renderer.framePts.size();
        long until = System.currentTimeMillis() + 150;
        await("a while", () -> System.currentTimeMillis() > until);
        // After 150 ms more, neither the progress nor the frame count may have moved.
        assertEquals(heldProgress, app.lastProgress());
        assertEquals(heldFrames, renderer.framePts.size());

        player.play();
        await("playing again", () -> app.lastProgress() > heldProgress);
        player.seek(800);
        await("the seek", () -> app.lastProgress() >= 800);
        // The frame at 800, or the next one at 840, must be shown after the seek.
        assertTrue(renderer.framePts.contains(800L) || renderer.framePts.contains(840L));
        // Nothing between 200 ms past the pause point and 800 may be shown, so the seek must have
        // skipped those frames.
        assertFalse(renderer.framePts.stream().anyMatch(pts -> pts > heldProgress + 200 && pts < 800));

        player.stop();
        await("the end", () -> app.finished);
        player.release();
        // Release is expected to have told the app to remove its view.
        assertTrue(app.removed);

        // a second player, in repeat mode, plays the file again after its end
        app.finished = false;
        // Three frames at 50 fps: PTS 0, 20 and 40.
        player = new TPMediaPlayer(app, RuntimeEnvironment.getApplication(), file("short.y4m", y4m(3, 50)), 0);
        player.setRepeatMode(true, 20);
        player.play();
        await("a second pass", () -> {
            List<Long> shown = ShadowJNIGLProgram.latest() == null ? List.of() : ShadowJNIGLProgram.latest().framePts;
            // A second pass shows up as a 0 that comes after the first 40 in the shown list.
            return shown.lastIndexOf(0L) > shown.indexOf(40L) && shown.indexOf(40L) >= 0;
        });
        // In repeat mode, reaching the end does not call onVideoFinished.
        assertFalse(app.finished);
        player.stop();
        await("the end", () -> app.finished);
    }

    @Test
    public void playsTheWavPcmThroughAudioTrack() throws Exception {
        // 8000 Hz 16-bit mono is 16000 bytes a second, so 3200 bytes last 200 ms, the expected
        // final progress.
        byte[] pcm = new byte[8000 * 2 / 5];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (byte) (i * 7);
        }
        ByteBuffer wav = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        // A 44-byte RIFF header: PCM format 1, one channel, 8000 Hz, byte rate 16000, block align
        // 2 and 16 bits, followed by the data chunk.
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.length).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length).put(pcm);
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, bytes, format) -> {
            // The listener may run on another thread, so its writes and the final read share a
            // lock.
            synchronized (played) {
                played.writeBytes(bytes);
            }
        };
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            start(file("tone.wav", wav.array()));
            await("the end", () -> app.finished);
            synchronized (played) {
                assertTrue(Arrays.equals(pcm, played.toByteArray()));
            }
            assertEquals(200, app.lastProgress());
        } finally {
            // The listener is registered through a static method, so it is removed even if an
            // assertion fails.
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Each event must be consumed by the view, and posted work runs before the next event.
        assertTrue(app.view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void touchesOnTheViewTapZoomAndCanBeLeftToTheView() throws Exception {
        start(file("touch.y4m", y4m(100, 25)));
        await("the view", () -> app.view != null);
        renderer();
        AtomicInteger taps = new AtomicInteger(), doubleTaps = new AtomicInteger(), pinches = new AtomicInteger();
        player.setOnSingleTabListener(taps::incrementAndGet);
        player.setOnDoubleTabListener(new TPMediaPlayer.OnDoubleTapListener() {
            @Override
            public boolean needHandleDoubleTap(float x, float y) {
                return true;
            }

            @Override
            public void onDoubleTapEvent() {
                doubleTaps.incrementAndGet();
            }

            @Override
            public void onDoubleTouchZoom() {
                pinches.incrementAndGet();
            }
        });

        touch(MotionEvent.ACTION_DOWN, 40, 30);
        touch(MotionEvent.ACTION_UP, 40, 30);
        // The single tap is expected only after the main looper's clock has moved 400 ms on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(1, taps.get());

        assertEquals(0, player.getZoomStatus());
        touch(MotionEvent.ACTION_DOWN, 80, 60);
        touch(MotionEvent.ACTION_UP, 80, 60);
        // The second tap follows the first by 60 ms and is expected to count as a double tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        touch(MotionEvent.ACTION_DOWN, 80, 60);
        touch(MotionEvent.ACTION_UP, 80, 60);
        assertEquals(1, doubleTaps.get());
        // needHandleDoubleTap returns true, so the double tap is expected to raise the zoom status
        // from 0 to 1.
        assertEquals(1, player.getZoomStatus());

        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        // Two fingers start at x 60 and 100 and spread by 20 pixels each per step, reaching 20 and
        // 140, which is expected to report a pinch.
        for (int step = 0; step < 3; step++) {
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            at[0].x = 60 - 20 * step;
            at[1].x = 100 + 20 * step;
            at[0].y = at[1].y = 60;
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            // Step 0 lands the second finger with pointer index 1; later steps move both fingers,
            // with event times one millisecond apart.
            app.view.dispatchTouchEvent(MotionEvent.obtain(now, now + step, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        assertTrue(pinches.get() > 0);

        player.setIfHandleTouchEvent(false);
        long down = SystemClock.uptimeMillis();
        // With touch handling turned off, the view no longer consumes a down.
        assertFalse(app.view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 40, 30, 0)));
    }

    @Test
    public void displaySettingsReachTheRenderer() throws Exception {
        player = new TPMediaPlayer(app, RuntimeEnvironment.getApplication(), file("fish.y4m", y4m(100, 25)), 0);
        // 36 bytes: an int at offset 0, then four doubles at offsets 4 to 28; the test expects the
        // third double, 2.0, as the renderer's scale.
        TPByteArrayJNI params = new TPByteArrayJNI(36);
        params.putInt(3);
        com.jaltatia.applibs.util.NativeMemory.at(params.getBufferPointer() + 4).putDouble(0.0).putDouble(0.0).putDouble(2.0).putDouble(0.0);
        // Set before play, so the first renderer already carries mode 3.
        player.setInitialDisplayMode(3, params);
        player.setDisplayInfo(new TPDisplayInfoFishEye(true, false, 0f, W / 2f, H / 2f, H / 4f));
        player.play();
        ShadowJNIGLProgram.Renderer renderer = renderer();
        assertEquals(3, renderer.displayMode);
        assertEquals(2f, renderer.scale, 0);
        assertNotNull(renderer.displayInfo);
        // The middle of the 160 by 120 surface, 80,60, counts as video area, while a point at its
        // corner does not.
        assertTrue(app.view.isInVideoArea(W * 5, H * 5));
        assertFalse(app.view.isInVideoArea(1, 1));

        player.setDisplayMode(6);
        // A mode change after play reaches the renderer later, so it is awaited.
        await("display mode 6", () -> renderer.displayMode == 6);
    }

    @Test
    public void playsADataSourceLikeAFile() {
        // Four frames at 50 fps, read from a stream, end on PTS 60.
        player = new TPMediaPlayer(app, RuntimeEnvironment.getApplication(), StreamSource.register(new ByteArrayInputStream(y4m(4, 50))));
        player.play();
        await("the end", () -> app.finished);
        assertFramesInOrder(renderer().framePts, 60);
    }

    @Test
    public void aMissingFileEndsThroughTheStoppedPathWithNoFrame() {
        start(new File(folder.getRoot(), "missing.y4m").getPath());
        await("the end", () -> app.finished);
        // A missing file must end without adding a view, reporting progress or making a renderer.
        assertEquals(null, app.view);
        assertTrue(app.progress.isEmpty());
        assertEquals(renderersBefore, ShadowJNIGLProgram.renderers().size());

        // a player built with no arguments, then init(): no listener, and data source 0 ends at once
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions escaping any thread, the player's own included, are collected here instead of
        // being lost; the old handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            TPMediaPlayer bare = new TPMediaPlayer();
            bare.init();
            bare.play();
            // joinThread waits for the player's thread, and the looper idle runs anything it
            // posted, before the crashes are checked.
            bare.joinThread();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(List.of(), crashes);
    }
}
