/*
 * Exercises TPFramePlayer, TPThumbnailGenerator and TPGLRenderView against generated y4m clips in
 * a temporary folder, under Robolectric in native graphics mode. Playback is observed through the
 * first renderer ShadowJNIGLProgram records after the test instance was made: its frame
 * presentation times, pixels, zoom and mode values. Status callbacks go into thread-safe lists and
 * are waited on with await, since playback runs on other threads. The GL view test calls the
 * GL-thread callbacks directly on the test thread.
 */
package com.jaltatia.media;

import static com.jaltatia.media.jni.TPMediaPlayerTest.await;
import static com.jaltatia.media.jni.TPMediaPlayerTest.firstRendererAfter;
import static com.jaltatia.media.jni.TPMediaPlayerTest.y4m;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.view.View;
import android.widget.FrameLayout;

import com.jaltatia.applibs.util.TPByteArrayJNI;
import com.jaltatia.media.jni.TPAVFrame;
import com.jaltatia.media.jni.TPFramePlayer;
import com.jaltatia.stubs.ShadowJNIGLProgram;
import com.jaltatia.stubs.ShadowTPAVFrame;
import com.jaltatia.stubs.ShadowTPFramePlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FramePlayerTest {
    /**
     * Clip size in pixels; the view surfaces are ten times larger, 160 × 120.
     */
    static final int W = 16, H = 12;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Captured per test instance, so renderer() returns the first renderer this test created, not
     * one left from an earlier test.
     */
    private final int renderersBefore = ShadowJNIGLProgram.renderers().size();

    private String clip(int frames) throws Exception {
        File file = folder.newFile("clip" + frames + ".y4m");
        Files.write(file.toPath(), y4m(frames, 25));
        return file.getPath();
    }

    private ShadowJNIGLProgram.Renderer renderer() {
        return firstRendererAfter(renderersBefore);
    }

    @Test
    public void framePlayerShowsTheFramesInOrderPausesResumesAndReportsItsStatus() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TPFramePlayer player = new TPFramePlayer(activity, new TPFramePlayer.TPFramePlayerConfigParam(0, W, H, 1f, 30));
        List<Integer> statuses = new CopyOnWriteArrayList<>();
        player.setStatusChangedListener((status, errorCode) -> {
            // Packs status and error into one number, status × 10 + errorCode, so a single
            // contains() checks both; this holds while error codes stay below 10.
            statuses.add(status * 10 + errorCode);
            return 0;
        });
        View background = new View(activity);
        FrameLayout layout = new FrameLayout(activity);
        layout.addView(background);
        layout.addView(player.getView());
        activity.setContentView(layout);
        // This is the view the player hides once frames are drawn, which is checked further down.
        player.setBackground(background);
        // Hands the view a surface as the window system would, sized ten times the clip.
        player.getView().onSurfaceTextureAvailable(new SurfaceTexture(0), W * 10, H * 10);

        player.play(clip(8), TPFramePlayer.TPFRAME_SRC_FMT_TS);
        ShadowJNIGLProgram.Renderer renderer = renderer();
        await("two frames", () -> renderer.framePts.size() >= 2);
        player.pause();
        // The 50 ms lets a frame already on its way land before the count is taken; the count must
        // then hold for 150 ms.
        long settled = System.currentTimeMillis() + 50;
        await("the pause to settle", () -> System.currentTimeMillis() > settled);
        int held = renderer.framePts.size();
        long until = System.currentTimeMillis() + 150;
        await("a while", () -> System.currentTimeMillis() > until);
        assertEquals(held, renderer.framePts.size());
        await("the background hidden", () -> background.getVisibility() == View.GONE);

        player.resume();
        await("the end", () -> statuses.contains(ShadowTPFramePlayer.STATUS_STOPPED * 10));
        assertEquals(ShadowTPFramePlayer.STATUS_PLAYING * 10, (int) statuses.get(0));
        // 280 matches 7 × 40 ms, the eighth frame at 25 frames a second when counting from 0.
        await("the last frame", () -> renderer.framePts.contains(280L));
        // Presentation times must rise strictly, so no frame was shown twice or out of order
        // across the pause and resume.
        for (int i = 1; i < renderer.framePts.size(); i++) {
            assertTrue(renderer.framePts.get(i) > renderer.framePts.get(i - 1));
        }
        // Allows up to two of the eight frames to be skipped.
        assertTrue(renderer.framePts.size() >= 6);

        // A path that does not exist must end in an error status carrying ERROR_OPEN.
        player.play(new File(folder.getRoot(), "missing.y4m").getPath(), TPFramePlayer.TPFRAME_SRC_FMT_CS);
        await("the error", () -> statuses.contains(ShadowTPFramePlayer.STATUS_ERROR * 10 + ShadowTPFramePlayer.ERROR_OPEN));
        player.release();
    }

    @Test
    public void extractsOneJpegPerFrameFromAFileAndFromTheStreamPlayed() throws Exception {
        String path = clip(3);
        TPFramePlayer player = new TPFramePlayer(RuntimeEnvironment.getApplication(), new TPFramePlayer.TPFramePlayerConfigParam(0, W, H, 1f, 1));
        List<byte[]> images = player.getImagesFromFile(0, path, TPFramePlayer.TPFRAME_SRC_FMT_TS);
        assertEquals(3, images.size());
        for (int i = 0; i < 3; i++) {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(images.get(i)));
            assertEquals(W, image.getWidth());
            assertEquals(H, image.getHeight());
            // The centre pixel's low byte rises by 10 per frame from 20, within 3 to allow for
            // JPEG loss.
            assertEquals(20 + 10 * i, image.getRGB(W / 2, H / 2) & 0xff, 3);
        }
        // With 2 as the first argument, only 2 of the 3 frames come back.
        assertEquals(2, player.getImagesFromFile(2, path, TPFramePlayer.TPFRAME_SRC_FMT_TS).size());
        assertNull(player.getImagesFromFile(0, path + ".missing", TPFramePlayer.TPFRAME_SRC_FMT_TS));

        List<Integer> statuses = new CopyOnWriteArrayList<>();
        player.setStatusChangedListener((status, errorCode) -> {
            statuses.add(status);
            return 0;
        });
        player.play(path, TPFramePlayer.TPFRAME_SRC_FMT_TS);
        await("the end", () -> statuses.contains(ShadowTPFramePlayer.STATUS_STOPPED));
        // After playback ends, the played stream yields one image per frame as well.
        assertEquals(3, player.getImagesFromTs(0).size());
        player.release();
    }

    @Test
    public void thumbnailOfTheFirstFrameAndNoneForAMissingFile() throws Exception {
        TPThumbnailGenerator generator = new TPThumbnailGenerator();
        TPAVFrame frame = new TPAVFrame();
        assertTrue(generator.CaptureImage(clip(2), frame));
        Bitmap bitmap = TPThumbnailGenerator.getBitmapFromFrame(frame);
        assertEquals(W, bitmap.getWidth());
        assertEquals(H, bitmap.getHeight());
        // Opaque grey at level 0x14, that is 20, the same level the first frame shows in the JPEG
        // and GL checks.
        assertEquals(0xff141414, bitmap.getPixel(3, 3));
        assertFalse(generator.CaptureImage(new File(folder.getRoot(), "none.y4m").getPath(), new TPAVFrame()));
    }

    @Test
    public void glSurfaceViewDrawsZoomsTakesANewScaleModeAndRedrawsOnlyOnADisplayModeChange() {
        int[] redraws = new int[1];
        TPGLRenderView view = new TPGLRenderView(RuntimeEnvironment.getApplication()) {
            @Override
            public void requestRender() {
                redraws[0]++;
            }
        };
        // the GL thread's calls, played by the host
        view.onSurfaceCreated(null, null);
        view.onSurfaceChanged(null, W * 10, H * 10);
        TPAVFrame frame = new TPAVFrame();
        byte[] picture = y4m(1, 25);
        // Loads the last picture of a one-frame clip, its final 16 × 12 × 3 / 2 = 288 bytes, into
        // the frame's native data.
        ShadowTPAVFrame.putPicture(frame.getNativeAVFramePointer(), 10, W, H,
                java.util.Arrays.copyOfRange(picture, picture.length - W * H * 3 / 2, picture.length));
        view.renderFrame(frame);
        view.onDrawFrame(null);
        ShadowJNIGLProgram.Renderer renderer = renderer();
        assertEquals(20, renderer.argb[0] & 0xff);

        // Action 0 puts two fingers 40 apart (60 to 100) and returns zoom state 0; action 1 moves
        // them 80 apart (40 to 120) and returns 1.
        assertEquals(0, view.doubleTouch(0, 60, 60, 100, 60));
        assertEquals(1, view.doubleTouch(1, 40, 60, 120, 60));
        TPByteArrayJNI params = new TPByteArrayJNI(view.getDisplayParamsLength());
        view.getDisplayParams(params);
        assertEquals(0, params.getInt());
        params.getDouble();
        params.getDouble();
        // The params start with an int followed by doubles; the third double is the scale, 80 / 40
        // = 2.
        assertEquals(2.0, params.getDouble(), 1e-6);

        int before = redraws[0];
        view.setDisplayMode(0);
        // Mode 0 is the current mode, so no redraw is requested; mode 4 requests exactly one.
        assertEquals(before, redraws[0]);
        view.setDisplayMode(4);
        assertEquals(before + 1, redraws[0]);
        view.onDrawFrame(null);
        // The new mode reaches the renderer only at the next draw.
        assertEquals(4, renderer.displayMode);
        assertEquals(0, view.cancelZoom());

        view.setScaleMode(1, 0f, 0);
        view.onDrawFrame(null);
        // As with the display mode, the scale mode takes effect on the following draw.
        assertEquals(1, renderer.scaleMode);
    }
}
