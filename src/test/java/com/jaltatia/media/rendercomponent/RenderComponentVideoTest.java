/*
 * Drives a RenderComponent from the player-engine side under Robolectric with native graphics, and
 * checks what its shadow renderer draws. EngineLink supplies the four message queues, and a
 * view-factory callback records each TPTextureVideoView the component creates. Each test sends
 * numbered messages through link.ask, appends I420 frames to a JNITPAVFrameQueue and samples the
 * renderer's 16 x 12 screen. Pixels are compared with a per-channel tolerance, not exactly. setUp
 * builds and starts the component before any message; tearDown releases the component and then
 * every recorded view.
 */
package com.jaltatia.media.rendercomponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;

import com.jaltatia.applibs.util.TPByteArrayJNI;
import com.jaltatia.applibs.util.TPMessage;
import com.jaltatia.applibs.util.TPMessageJNI;
import com.jaltatia.applibs.util.TPMessageQueueJNI;
import com.jaltatia.media.common.TPTextureVideoView;
import com.jaltatia.media.jni.JNIDewarpParameter;
import com.jaltatia.media.jni.JNITPAVFrameQueue;
import com.jaltatia.media.jni.TPAVFrame;
import com.jaltatia.media.jni.TPDisplayInfoFishEye;
import com.jaltatia.stubs.EngineLink;
import com.jaltatia.stubs.ShadowJNIGLProgram;
import com.jaltatia.stubs.ShadowTPAVFrame;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import static com.jaltatia.media.jni.TPMediaPlayerTest.await;
import static com.jaltatia.media.jni.TPMediaPlayerTest.firstRendererAfter;
import static com.jaltatia.stubs.EngineLink.message;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RenderComponentVideoTest {
    /**
     * PROGRAM is the program id put in the messages, and W x H is the video size; play gives the
     * view a surface five times larger, 80 x 60.
     */
    static final int PROGRAM = 3, W = 16, H = 12;
    static final int RED = 0xffff0000, GREEN = 0xff00ff00, BLUE = 0xff0000ff, WHITE = 0xffffffff;

    /**
     * Holds the snapshot JPEGs and is emptied after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private EngineLink link;
    private RenderComponent component;
    /**
     * The factory callback adds views while the test polls the list with await, so it may be read
     * and written at once; the copy-on-write list allows that.
     */
    private final List<TPTextureVideoView> views = new CopyOnWriteArrayList<>();
    private JNITPAVFrameQueue video;

    @Before
    public void setUp() {
        link = new EngineLink();
        // Each queue wraps one of EngineLink's native queue handles, and the lambda is the view
        // factory, which only records the view.
        component = new RenderComponent(new TPMessageQueueJNI(link.toRC4RE), new TPMessageQueueJNI(link.fromRC4RE),
                new TPMessageQueueJNI(link.toRC4PE), new TPMessageQueueJNI(link.fromRC4PE),
                (view, programId, rc) -> views.add(view), RuntimeEnvironment.getApplication());
        // The thread must run before any message, since link.ask waits for the component's answer.
        component.startThread();
        video = new JNITPAVFrameQueue();
    }

    @After
    public void tearDown() {
        component.release();
        for (TPTextureVideoView view : views) {
            view.release();
        }
    }

    /** I420 picture of four quadrants: top red and green, bottom blue and white. */
    static byte[] quadrants(int w, int h, int... colours) {
        // I420 layout: the full Y plane, then U and V at a quarter of its size each. For 16 x 12
        // that is 192 + 48 + 48 = 288 bytes.
        byte[] yuv = new byte[w * h * 3 / 2];
        for (int row = 0; row < h; row++) {
            for (int column = 0; column < w; column++) {
                // Picks colours[0] for top-left, [1] for top-right, [2] for bottom-left and [3]
                // for bottom-right.
                int rgb = colours[(row < h / 2 ? 0 : 2) + (column < w / 2 ? 0 : 1)];
                int r = rgb >> 16 & 0xff, g = rgb >> 8 & 0xff, b = rgb & 0xff;
                // BT.601 luma. For red, 0.299 * 255 = 76.2, which rounds to 76.
                yuv[row * w + column] = (byte) Math.round(0.299 * r + 0.587 * g + 0.114 * b);
                // Each 2 x 2 block of pixels shares one chroma sample, so the four pixels of a
                // block write the same index with the same value.
                int c = (row / 2) * (w / 2) + column / 2;
                // U sits after the Y plane. The clamp is needed because blue gives 128 + 127.5 =
                // 255.5, which rounds to 256; without it the byte would wrap to 0.
                yuv[w * h + c] = (byte) Math.min(255, Math.round(128 - 0.168736 * r - 0.331264 * g + 0.5 * b));
                // V starts at w*h*5/4, which is 240 for 16 x 12. Red reaches 255.5 here and is
                // clamped the same way.
                yuv[w * h * 5 / 4 + c] = (byte) Math.min(255, Math.round(128 + 0.5 * r - 0.418688 * g - 0.081312 * b));
            }
        }
        return yuv;
    }

    static void appendFrame(JNITPAVFrameQueue queue, long pts, int... colours) {
        // The slot is taken first, filled, and only becomes visible to the component at append().
        TPAVFrame frame = queue.appendPos(JNITPAVFrameQueue.TRACK_VIDEO);
        frame.pts = pts;
        // Writes pts to the native frame before the picture is put, so the native side sees pts
        // 40, 80 or 120.
        frame.syncToNative();
        ShadowTPAVFrame.putPicture(frame.getNativeAVFramePointer(), 10, W, H, quadrants(W, H, colours));
        queue.append();
    }

    /**
     * Compares the blue, green and red bytes and ignores alpha, allowing up to 24 per channel for
     * YUV rounding. For example, ff0000 against f20a05 differs by 13, 10 and 5, so it passes.
     */
    static boolean near(int expected, int actual) {
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs((expected >> shift & 0xff) - (actual >> shift & 0xff)) > 24) {
                return false;
            }
        }
        return true;
    }

    static void assertColour(int expected, int actual) {
        assertTrue(String.format("expected %08x, got %08x", expected, actual), near(expected, actual));
    }

    /** Starts the program on the video queue, gives its view a surface and plays one frame. */
    private ShadowJNIGLProgram.Renderer play(int... colours) {
        // Counts renderers before the start so that firstRendererAfter returns the one this
        // program creates.
        int before = ShadowJNIGLProgram.renderers().size();
        assertNotNull(link.ask(false, message(15, 0, 0, PROGRAM, video.getNativePointer(), 0L, 0), 15));
        // The view appears asynchronously, through the factory callback.
        await("the view", () -> !views.isEmpty());
        // Without a surface nothing can be drawn. 80 x 60 is five times the video size.
        views.get(0).onSurfaceTextureAvailable(new SurfaceTexture(0), W * 5, H * 5);
        // Sent before the frame exists; the frame appended next is then drawn.
        assertNotNull(link.ask(false, message(27, 0, 0, PROGRAM, 1), 27));
        appendFrame(video, 40, colours);
        return firstRendererAfter(before);
    }

    private static int at(ShadowJNIGLProgram.Renderer renderer, int row, int column) {
        // screen(W, H) is row-major, W pixels per row.
        return renderer.screen(W, H)[row * W + column];
    }

    @Test
    public void framesReachTheRendererInPlayModeAndHoldInPause() {
        ShadowJNIGLProgram.Renderer renderer = play(RED, GREEN, BLUE, WHITE);
        int[] screen = renderer.screen(W, H);
        // Index 0 is top-left, W-1 is top-right and W*H-1 is bottom-right.
        assertColour(RED, screen[0]);
        assertColour(GREEN, screen[W - 1]);
        assertColour(WHITE, screen[W * H - 1]);
        // The sync PTS is that of the frame just drawn, 40.
        assertEquals(40, component.onGetSyncInfo(PROGRAM).getVideoPTS());

        assertNotNull(link.ask(false, message(27, 0, 0, PROGRAM, 2), 27));
        appendFrame(video, 80, BLUE, BLUE, BLUE, BLUE);
        assertNotNull(link.ask(false, message(17, 0, 0, PROGRAM), 17));
        // With 2 sent through message 27, the queued blue frame is not drawn and red stays.
        assertColour(RED, renderer.screen(W, H)[0]);

        assertNotNull(link.ask(false, message(27, 0, 0, PROGRAM, 1), 27));
        // Sending 1 again lets the queued blue frame through, which happens asynchronously, hence
        // await.
        await("the next frame", () -> near(BLUE, renderer.screen(W, H)[0]));

        assertNotNull(link.ask(false, message(27, 0, 0, PROGRAM, 4), 27));
        appendFrame(video, 120, GREEN, GREEN, GREEN, GREEN);
        assertNotNull(link.ask(false, message(17, 0, 0, PROGRAM), 17));
        assertColour(BLUE, renderer.screen(W, H)[0]);
        // With 4, the green frame is neither drawn nor taken from the queue.
        assertEquals(1, video.numberFrames());

        // started again with no video: the old video output lets its program go
        assertTrue(views.get(0).isInVideoArea(W * 5 / 2f, H * 5 / 2f));
        assertNotNull(link.ask(false, message(15, 0, 0, PROGRAM, 0L, 0L, 0), 15));
        assertFalse(views.get(0).isInVideoArea(W * 5 / 2f, H * 5 / 2f));
    }

    @Test
    public void aSurfaceGivenRightAfterTheOldOneWasDestroyedIsDrawnOn() {
        ShadowJNIGLProgram.Renderer renderer = play(RED, GREEN, BLUE, WHITE);
        TPTextureVideoView view = views.get(0);
        // Destroyed and replaced at once; the frame appended after the new surface must land on
        // it.
        view.onSurfaceTextureDestroyed(null);
        view.onSurfaceTextureAvailable(new SurfaceTexture(0), W * 5, H * 5);
        appendFrame(video, 80, BLUE, BLUE, BLUE, BLUE);
        await("the frame on the new surface", () -> near(BLUE, renderer.screen(W, H)[0]));
    }

    @Test
    public void snapshotWritesTheScreenToAJpegAndAnswersWithTheUri() throws Exception {
        play(RED, GREEN, BLUE, WHITE);
        File file = new File(folder.getRoot(), "snap.jpg");
        TPMessageJNI request = message(1, 0, 0, PROGRAM, file.getPath(), 1);
        // paramL is set after building and comes back unchanged in the answer.
        request.setParamL(77);
        assertNotNull(link.ask(false, request, 1));

        AtomicReference<TPMessageJNI> done = new AtomicReference<>();
        await("the snapshot answer", () -> {
            // the engine goes on feeding frames, which wakes the component to send the result
            if (video.numberFrames() == 0) {
                appendFrame(video, 80, RED, GREEN, BLUE, WHITE);
            }
            for (TPMessageJNI m : link.others()) {
                // The snapshot result arrives as an unsolicited message: id 16 with param0 5.
                if (m.getID() == 16 && m.getParam0() == 5) {
                    done.set(m);
                }
            }
            return done.get() != null;
        });
        TPByteArrayJNI payload = (TPByteArrayJNI) done.get().array();
        // Payload order: program id, an int 0, then the path.
        assertEquals(PROGRAM, payload.getInt());
        assertEquals(0, payload.getInt());
        assertEquals(file.getPath(), payload.getString());
        assertEquals(77, done.get().getParamL());

        BufferedImage image = ImageIO.read(file);
        // The JPEG has the surface's width (80), not the video's (16).
        assertEquals(W * 5, image.getWidth());
        assertColour(RED, image.getRGB(2, 2));
        // (77, 57) lies in the bottom-right quadrant of the 80 x 60 image.
        assertColour(WHITE, image.getRGB(W * 5 - 3, H * 5 - 3));

        AtomicReference<Bitmap> bitmap = new AtomicReference<>();
        TPTextureVideoView view = views.get(0);
        view.setSnapshotFinishListener(bitmap::set);
        // The view's own snapshot reaches the listener asynchronously; (2, 57) lies in the
        // bottom-left quadrant, which is blue.
        assertTrue(view.reqGetBitmapOfSnapshot());
        await("the bitmap", () -> bitmap.get() != null);
        assertColour(RED, bitmap.get().getPixel(2, 2));
        assertColour(BLUE, bitmap.get().getPixel(2, H * 5 - 3));
    }

    @Test
    public void beforeAnyFrameASnapshotWritesNothingAndReportsNoSuccessAndNoPointIsInTheVideo() {
        assertNotNull(link.ask(false, message(15, 0, 0, PROGRAM, video.getNativePointer(), 0L, 0), 15));
        await("the view", () -> !views.isEmpty());
        // With no frame drawn yet, no point counts as inside the video.
        assertFalse(views.get(0).isInVideoArea(1, 1));
        File file = new File(folder.getRoot(), "none.jpg");
        assertNotNull(link.ask(false, message(1, 0, 0, PROGRAM, file.getPath(), 1), 1));
        // The snapshot request comes before message 27 and before any frame, so no file and no
        // id-16/5 answer may follow.
        assertNotNull(link.ask(false, message(27, 0, 0, PROGRAM, 1), 27));
        assertFalse(file.exists());
        for (TPMessageJNI m : link.others()) {
            assertFalse(m.getID() == 16 && m.getParam0() == 5);
        }
    }

    @Test
    public void programInfoForAnAbsentProgramIsAnsweredAndABroadcastReachesEveryProgram() {
        // Message 34 is answered even when the program -1 names no running program.
        assertNotNull(link.ask(true, message(34, 2, 0, -1), 34));
        assertNotNull(link.ask(false, message(15, 2, 0, 9, video.getNativePointer(), 0L, 0), 15));
        // With 2 in the second argument and program 9, no view is made.
        assertTrue(views.isEmpty());

        JNITPAVFrameQueue other = new JNITPAVFrameQueue();
        assertNotNull(link.ask(false, message(15, 0, 0, PROGRAM, video.getNativePointer(), 0L, 0), 15));
        assertNotNull(link.ask(false, message(15, 0, 0, PROGRAM + 1, other.getNativePointer(), 0L, 0), 15));
        await("two views", () -> views.size() == 2);
        // Program -1 with 2 reaches both running programs, and each makes a new view, giving four
        // in all.
        assertNotNull(link.ask(false, message(15, 2, 0, -1, video.getNativePointer(), 0L, 0), 15));
        await("both views again", () -> views.size() == 4);
    }

    @Test
    public void gesturesFromThePlayerEngineZoomPanAndAnswerTheZoomState() {
        ShadowJNIGLProgram.Renderer renderer = play(RED, GREEN, BLUE, WHITE);
        // the screen is 80 x 60: fingers 20 apart, then 40 apart, double the picture
        assertEquals(0, link.ask(true, message(34, 6, 0, PROGRAM, 0, 30, 30, 50, 30), 34).getParam0());
        // The first touch answers 0 and the second answers 1. The finger spread grows from 20 to
        // 40, so the scale doubles.
        assertEquals(1, link.ask(true, message(34, 6, 0, PROGRAM, 1, 20, 30, 60, 30), 34).getParam0());
        assertEquals(2f, renderer.scale, 1e-4);
        // Row 3, column 8 lies just right of the middle, so the zoom keeps it on the green side.
        assertColour(GREEN, at(renderer, 3, 8));

        link.ask(true, message(34, 5, 0, PROGRAM, 0, 40, 30, 0L), 34);
        // The drag of 20 of the 80 surface pixels moves the picture right, so red comes under
        // column 8.
        TPMessage pan = link.ask(true, message(34, 5, 0, PROGRAM, 1, 60, 30, 0L), 34);
        assertEquals(1, pan.getParam0());
        assertEquals(0.5f, renderer.panX, 1e-4);
        assertColour(RED, at(renderer, 3, 8));

        assertEquals(0, link.ask(true, message(34, 7, 0, PROGRAM, 60, 45, 0), 34).getParam0());
        // The same call answers 0 the first time and 1 the second. After that, white reaches row
        // 6, column 8.
        assertEquals(1, link.ask(true, message(34, 7, 0, PROGRAM, 60, 45, 0), 34).getParam0());
        assertColour(WHITE, at(renderer, 6, 8));

        // Message 34 with 2 undoes the zoom: scale back to 1 and zoom state 0.
        link.ask(true, message(34, 2, 0, PROGRAM), 34);
        assertEquals(1f, renderer.scale, 0);
        assertEquals(0, renderer.zoomState());
    }

    @Test
    public void customParametersRebuildTheProgramAndDisplayParamsAreAnswered() {
        ShadowJNIGLProgram.Renderer renderer = play(RED, GREEN, BLUE, WHITE);
        link.ask(false, message(68026438, 0, 0, PROGRAM, 1), 68026438);
        await("vertical mirror", () -> renderer.verticalMirror);
        // The mirror brings the bottom-left blue quadrant to the top-left pixel.
        assertColour(BLUE, renderer.screen(W, H)[0]);

        // dewarp before any parameter list, then hazerm over a list where no set fits: no set
        link.ask(false, message(68026438, 1, 0, PROGRAM, 1), 68026438);
        await("dewarp", () -> renderer.dewarp);
        // two parameter sets: 8 x 4 (size ratios 2 and 3) and 8 x 6 (2 and 2, as the 16 x 12 video)
        ByteBuffer list = ByteBuffer.allocate(2 * JNIDewarpParameter.nativeObjectSize()).order(ByteOrder.LITTLE_ENDIAN);
        list.putInt(40, 8).putInt(44, 4).putFloat(52, 1f);
        list.putInt(60 + 40, 8).putInt(60 + 44, 6).putFloat(60 + 52, 2f);
        // Only the first 60 bytes are sent, so the list holds just the 8 x 4 set, and the count is
        // 1.
        link.ask(false, message(68026438, 5, 0, PROGRAM, 1, java.util.Arrays.copyOf(list.array(), 60)), 68026438);
        link.ask(false, message(68026438, 2, 0, PROGRAM, 1), 68026438);
        await("hazerm", () -> renderer.hazerm);
        assertTrue(renderer.dewarp);
        assertNull(renderer.dewarpParameter);

        // Both sets are sent this time, with a count of 2.
        link.ask(false, message(68026438, 5, 0, PROGRAM, 2, list.array()), 68026438);
        link.ask(false, message(68026438, 7, 0, PROGRAM, 3), 68026438);
        await("display mode 3", () -> renderer.displayMode == 3);
        // The 8 x 6 set is chosen, the one matching the video's size ratios.
        assertEquals(6, renderer.dewarpParameter.heightPre);
        assertEquals(2f, renderer.dewarpParameter.k3, 0);

        float[] heard = new float[4];
        views.get(0).setGetDisplayParamsListener((alpha, beta, offset, parallel) -> {
            heard[0] = alpha;
            heard[1] = beta;
            heard[2] = offset;
            heard[3] = parallel;
        });
        // Sets the values that message 68026444 later answers with: 36, 5, 0.25, -0.5 and 3.0. The
        // 5 becomes the display mode, and 3.0 the scale.
        link.ask(false, message(68026438, 13, 0, PROGRAM, 5, 36, 5, 0.25, -0.5, 3.0, 0.0), 68026438);
        await("display params", () -> renderer.displayMode == 5 && renderer.scale == 3f);
        link.ask(false, message(68026438, 11, 0, PROGRAM, 1), 68026438);
        assertTrue(renderer.cruise);
        // Turning cruise on also calls the listener, whose fourth value is 1.
        assertEquals(1f, heard[3], 0);

        TPMessage answer = link.ask(false, message(68026444, 0, 0, PROGRAM), 16);
        // The answer comes as id 16 with param0 19.
        assertEquals(19, answer.getParam0());
        TPByteArrayJNI payload = (TPByteArrayJNI) answer.array();
        assertEquals(PROGRAM, payload.getInt());
        assertEquals(36, payload.getInt());
        assertEquals(5, payload.getInt());
        assertEquals(0.25, payload.getDouble(), 1e-6);
        assertEquals(-0.5, payload.getDouble(), 1e-6);
        assertEquals(3.0, payload.getDouble(), 1e-6);
        assertEquals(-0.5f, heard[1], 1e-6);
    }

    @Test
    public void displayInfoFromThePlayerEngineGivesTheRendererItsFishEyeCircle() {
        // The last three values are W/2, H/2 and H/2 of the video.
        TPDisplayInfoFishEye info = new TPDisplayInfoFishEye(true, false, 0f, W / 2f, H / 2f, H / 2f);
        byte[] bytes = new byte[info.getNativeLength()];
        com.jaltatia.applibs.util.NativeMemory.at(info.getNativePointer()).get(bytes);
        // Sent with program -1 before any program starts; play then shows that the renderer
        // created later still receives it.
        assertNotNull(link.ask(true, message(37, 0, 0, -1, bytes.length, bytes), 37));

        ShadowJNIGLProgram.Renderer renderer = play(RED, GREEN, BLUE, WHITE);
        assertNotNull(renderer.displayInfo);
        TPTextureVideoView view = views.get(0);
        assertTrue(view.isInVideoArea(W * 5 / 2f, H * 5 / 2f));
        // Pixel (1, 1) of the surface lies outside the fish-eye circle, while the centre lies
        // inside.
        assertFalse(view.isInVideoArea(1, 1));
        assertNull(renderer.dewarpParameter);
    }
}
