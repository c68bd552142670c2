package com.jaltatia.stubs;

import android.graphics.Bitmap;

import com.jaltatia.applibs.util.NativeMemory;
import com.jaltatia.media.common.DewarpParameter;
import com.jaltatia.media.jni.JNIGLProgram;
import com.jaltatia.media.jni.JNIShaderBuildOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in (stubs/) for TPMediaKit's GL renderer, which can't be had: a plain renderer with no GL.
 * It keeps the last frame given to buildTextures as ARGB pixels and the state the program was
 * built and set with, and "draws" by answering what the screen shows: readPixels samples the
 * picture as it lies on the screen.
 *
 * Coordinates are GL vertex space, -1..1 across the screen with +1 at the top. Unzoomed, the
 * picture is centred and fits the screen (scale mode 0, letterbox) or fills it (other modes,
 * cropped). A zoom scales it by {@code scale} (1..MAX_SCALE) about its centre, moved by the pan
 * (panX, panY); the picture is kept over the area it covered unzoomed. Every gesture returns the
 * zoom state: 1 while zoomed, 0 not. doubleClick zooms in to ZOOM_IN at the point; a second double
 * click zooms back out, or with zoomFinalType 1 zooms in twice as far until MAX_SCALE.
 *
 * Display params (RenderComponent.getDisplayParams): int display mode, double alpha = panX, beta = panY,
 * winPlaneOffset = scale, parallel = cruise (0 or 1).
 */
@Implements(JNIGLProgram.class)
public class ShadowJNIGLProgram {
    public static final float ZOOM_IN = 2f, MAX_SCALE = 8f;
    static final int DISPLAY_PARAMS_LENGTH = 36;

    private static final List<Renderer> sRenderers = new ArrayList<>();
    private static final int[] sViewPort = new int[4];
    private static int sClearColor;

    /** One native program. Public fields for the tests that look at what was drawn. */
    public static final class Renderer {
        public int[] argb;
        /** The PTS of each new frame built, in order. */
        public final List<Long> framePts = new CopyOnWriteArrayList<>();
        public int frameWidth, frameHeight;
        public boolean verticalMirror, horizontalMirror, hazerm, dewarp;
        public DewarpParameter dewarpParameter;
        public int displayMode;
        public byte[] displayInfo;
        public int backgroundColor, scaleMode;
        public float screenRatio;
        public boolean cruise;
        public float scale = 1f, panX, panY;
        JNIGLProgram.onWinPlaneParamsUpdateListener listener;
        private float lastX, lastY, lastDistance;

        public int zoomState() {
            return scale > 1f ? 1 : 0;
        }

        /** Half width and half height of the unzoomed picture, in vertex units. */
        float[] halfSize(float heightOverWidth) {
            if (frameWidth == 0 || frameHeight == 0 || heightOverWidth <= 0) {
                return new float[] {1f, 1f};
            }
            float pictureRatio = (float) frameHeight / frameWidth;
            boolean fitsWidth = pictureRatio < heightOverWidth;
            if (scaleMode != 0) {
                fitsWidth = !fitsWidth;
            }
            return fitsWidth ? new float[] {1f, pictureRatio / heightOverWidth}
                    : new float[] {heightOverWidth / pictureRatio, 1f};
        }

        /** The picture's pixel at vertex (x, y) as {column, row}, or null off the picture. */
        int[] pixelAt(float x, float y, float heightOverWidth) {
            float[] half = halfSize(heightOverWidth);
            float u = (x - panX + half[0] * scale) / (2 * half[0] * scale);
            float v = (panY + half[1] * scale - y) / (2 * half[1] * scale);
            if (u < 0 || u >= 1 || v < 0 || v >= 1 || argb == null) {
                return null;
            }
            if (horizontalMirror) {
                u = 1 - u;
            }
            if (verticalMirror) {
                v = 1 - v;
            }
            return new int[] {Math.min((int) (u * frameWidth), frameWidth - 1),
                    Math.min((int) (v * frameHeight), frameHeight - 1)};
        }

        /** The screen of width x height pixels, top row first. */
        public int[] screen(int width, int height) {
            int[] pixels = new int[width * height];
            for (int row = 0; row < height; row++) {
                for (int column = 0; column < width; column++) {
                    int[] p = pixelAt((2f * column + 1 - width) / width, (height - 2f * row - 1) / height,
                            (float) height / width);
                    pixels[row * width + column] = p == null ? backgroundColor | 0xff000000
                            : argb[p[1] * frameWidth + p[0]];
                }
            }
            return pixels;
        }

        private float currentRatio() {
            return screenRatio > 0 ? screenRatio
                    : sViewPort[2] > 0 ? (float) sViewPort[3] / sViewPort[2] : 1f;
        }

        /** Zooms to newScale keeping the picture point at (x, y) where it is. */
        void zoomAt(float x, float y, float newScale) {
            newScale = Math.max(1f, Math.min(MAX_SCALE, newScale));
            panX = x - (x - panX) * newScale / scale;
            panY = y - (y - panY) * newScale / scale;
            scale = newScale;
            clampPan();
        }

        void clampPan() {
            float[] half = halfSize(currentRatio());
            float maxX = half[0] * (scale - 1), maxY = half[1] * (scale - 1);
            panX = Math.max(-maxX, Math.min(maxX, panX));
            panY = Math.max(-maxY, Math.min(maxY, panY));
        }

        double[] displayParams() {
            return new double[] {panX, panY, scale, cruise ? 1 : 0};
        }

        /** Tells the listener when the display params moved from before. */
        void changed(double[] before) {
            double[] now = displayParams();
            if (listener != null && !java.util.Arrays.equals(before, now)) {
                listener.onWinPlaneParamsUpdate((float) now[0], (float) now[1], (float) now[2], (float) now[3]);
            }
        }
    }

    /** Every renderer made, oldest first, freed ones too. */
    public static synchronized List<Renderer> renderers() {
        return new ArrayList<>(sRenderers);
    }

    public static synchronized Renderer latest() {
        return sRenderers.isEmpty() ? null : sRenderers.get(sRenderers.size() - 1);
    }

    public static int[] viewPort() {
        return sViewPort.clone();
    }

    public static int clearColorSet() {
        return sClearColor;
    }

    private static Renderer renderer(long pointer) {
        return (Renderer) NativeMemory.object(pointer);
    }

    @Implementation
    protected long nativeConstruct(int type) {
        Renderer renderer = new Renderer();
        synchronized (ShadowJNIGLProgram.class) {
            sRenderers.add(renderer);
        }
        return NativeMemory.register(renderer);
    }

    @Implementation
    protected void nativeDeInit(long pointer, boolean onGLThread) {
        NativeMemory.free(pointer);
    }

    @Implementation
    protected static void nativeSetViewPort(int x, int y, int width, int height) {
        sViewPort[0] = x;
        sViewPort[1] = y;
        sViewPort[2] = width;
        sViewPort[3] = height;
    }

    @Implementation
    protected static void nativeClearColor(int color) {
        sClearColor = color;
    }

    @Implementation
    protected void nativeSetOnWinPlaneParamUpdateListener(long pointer, JNIGLProgram.onWinPlaneParamsUpdateListener listener) {
        renderer(pointer).listener = listener;
    }

    @Implementation
    protected void nativeSetDisplayInfo(long pointer, long displayInfo, int length) {
        byte[] bytes = new byte[length];
        NativeMemory.at(displayInfo).get(bytes);
        renderer(pointer).displayInfo = bytes;
    }

    @Implementation
    protected void nativeBuildProgram(long pointer, long option, long displayParams, int displayParamsLength) {
        Renderer r = renderer(pointer);
        if (option != 0) {
            ByteBuffer o = NativeMemory.at(option);
            r.verticalMirror = o.get(0) != 0;
            r.horizontalMirror = o.get(1) != 0;
            r.hazerm = o.get(2) != 0;
            r.dewarp = o.get(3) != 0;
            long dewarpParameter = o.getLong(4);
            r.dewarpParameter = r.dewarp && dewarpParameter != 0 ? ShadowJNIDewarpParameter.read(dewarpParameter) : null;
            r.displayMode = o.getInt(12);
        }
        if (displayParams != 0 && displayParamsLength >= DISPLAY_PARAMS_LENGTH) {
            double[] before = r.displayParams();
            ByteBuffer p = NativeMemory.at(displayParams);
            r.panX = (float) p.getDouble(4);
            r.panY = (float) p.getDouble(12);
            r.scale = Math.max(1f, (float) p.getDouble(20));
            r.cruise = p.getDouble(28) != 0;
            r.changed(before);
        }
    }

    @Implementation
    protected void nativeSetBackgroundColor(long pointer, int color) {
        renderer(pointer).backgroundColor = color;
    }

    @Implementation
    protected void nativeSetScaleMode(long pointer, int scaleMode, float displayRatio, float verticalOffset) {
        renderer(pointer).scaleMode = scaleMode;
    }

    @Implementation
    protected void nativeSetScreenRatio(long pointer, float heightOverWidth) {
        renderer(pointer).screenRatio = heightOverWidth;
    }

    @Implementation
    protected void nativeBuildTextures(long pointer, long frame) {
        Renderer r = renderer(pointer);
        ByteBuffer h = NativeMemory.at(frame);
        int format = h.getInt(ShadowTPAVFrame.FORMAT);
        int width = h.getInt(ShadowTPAVFrame.WIDTH);
        int height = h.getInt(ShadowTPAVFrame.HEIGHT);
        r.argb = toArgb(ShadowTPAVFrame.data(frame), format, width, height);
        long pts = h.getLong(ShadowTPAVFrame.PTS);
        if (r.framePts.isEmpty() || r.framePts.get(r.framePts.size() - 1) != pts) {
            r.framePts.add(pts);
        }
        r.frameWidth = width;
        r.frameHeight = height;
    }

    /** I420 (10), NV12 (11) or 32-bit ARGB (12) pixels to ARGB ints, full-range BT.601. */
    public static int[] toArgb(ByteBuffer data, int format, int width, int height) {
        int[] argb = new int[width * height];
        int ySize = width * height;
        int chromaWidth = (width + 1) / 2;
        int chromaSize = chromaWidth * ((height + 1) / 2);
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                int i = row * width + column;
                if (format == 12) {
                    argb[i] = data.getInt(i * 4);
                    continue;
                }
                int c = (row / 2) * chromaWidth + column / 2;
                int y = data.get(i) & 0xff, u, v;
                if (format == 11) {
                    u = data.get(ySize + 2 * c) & 0xff;
                    v = data.get(ySize + 2 * c + 1) & 0xff;
                } else {
                    u = data.get(ySize + c) & 0xff;
                    v = data.get(ySize + chromaSize + c) & 0xff;
                }
                argb[i] = 0xff000000 | clamp(y + 1.402 * (v - 128)) << 16
                        | clamp(y - 0.344136 * (u - 128) - 0.714136 * (v - 128)) << 8 | clamp(y + 1.772 * (u - 128));
            }
        }
        return argb;
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }

    @Implementation
    protected boolean nativeHasTextureBuilt(long pointer) {
        return renderer(pointer).argb != null;
    }

    @Implementation
    protected int nativeDrawFrame(long pointer) {
        // nothing here moves by itself: no transition is ever running
        return 0;
    }

    @Implementation
    protected int nativeSingleTouch(long pointer, int action, float x, float y, long downTime) {
        Renderer r = renderer(pointer);
        double[] before = r.displayParams();
        if (action == 1 && r.scale > 1f) {
            r.panX += x - r.lastX;
            r.panY += y - r.lastY;
            r.clampPan();
        }
        r.lastX = x;
        r.lastY = y;
        r.changed(before);
        return r.zoomState();
    }

    @Implementation
    protected int nativeDoubleTouch(long pointer, int action, float x1, float y1, float x2, float y2) {
        Renderer r = renderer(pointer);
        double[] before = r.displayParams();
        float distance = (float) Math.hypot(x2 - x1, y2 - y1);
        if (action == 1 && r.lastDistance > 0 && distance > 0) {
            r.zoomAt((x1 + x2) / 2, (y1 + y2) / 2, r.scale * distance / r.lastDistance);
        }
        r.lastDistance = action == 2 ? 0 : distance;
        r.changed(before);
        return r.zoomState();
    }

    @Implementation
    protected int nativeDoubleClick(long pointer, float x, float y, int zoomFinalType) {
        Renderer r = renderer(pointer);
        double[] before = r.displayParams();
        if (r.scale == 1f) {
            r.zoomAt(x, y, ZOOM_IN);
        } else if (zoomFinalType == 1 && r.scale < MAX_SCALE) {
            r.zoomAt(x, y, r.scale * 2);
        } else {
            r.zoomAt(x, y, 1f);
        }
        r.changed(before);
        return r.zoomState();
    }

    @Implementation
    protected int nativeCancelZoom(long pointer) {
        Renderer r = renderer(pointer);
        double[] before = r.displayParams();
        r.scale = 1f;
        r.panX = 0;
        r.panY = 0;
        r.changed(before);
        return r.zoomState();
    }

    @Implementation
    protected int nativeGetDisplayParamsLength(long pointer) {
        return DISPLAY_PARAMS_LENGTH;
    }

    @Implementation
    protected void nativeGetDisplayParams(long pointer, long destination) {
        Renderer r = renderer(pointer);
        ByteBuffer d = NativeMemory.at(destination).putInt(r.displayMode);
        for (double value : r.displayParams()) {
            d.putDouble(value);
        }
    }

    @Implementation
    protected boolean nativeIsInTransition(long pointer) {
        return false;
    }

    @Implementation
    protected void nativeCancelTransition(long pointer) {
    }

    @Implementation
    protected void nativeSetCruise(long pointer, int isCruise) {
        Renderer r = renderer(pointer);
        double[] before = r.displayParams();
        r.cruise = isCruise != 0;
        r.changed(before);
    }

    /** Writes the screen into the bitmap bottom row first, as glReadPixels gives it. */
    @Implementation
    protected boolean nativeReadPixelsRGBA8888(long pointer, int x, int y, int width, int height, Object bitmap) {
        Renderer r = renderer(pointer);
        if (r.argb == null || width <= 0 || height <= 0) {
            return false;
        }
        int[] screen = r.screen(width, height);
        for (int row = 0; row < height; row++) {
            ((Bitmap) bitmap).setPixels(screen, (height - 1 - row) * width, width, 0, row, width, 1);
        }
        return true;
    }

    /** Writes the screen to a JPEG file; flip gives it upright, else bottom row first. */
    @Implementation
    protected boolean nativeReadPixels2JpgFile(long pointer, int x, int y, int width, int height, String fileUri, boolean flip) {
        Renderer r = renderer(pointer);
        if (r.argb == null || width <= 0 || height <= 0 || fileUri == null) {
            return false;
        }
        int[] screen = r.screen(width, height);
        if (!flip) {
            int[] bottomFirst = new int[screen.length];
            for (int row = 0; row < height; row++) {
                System.arraycopy(screen, row * width, bottomFirst, (height - 1 - row) * width, width);
            }
            screen = bottomFirst;
        }
        try {
            Files.write(new File(fileUri.replaceFirst("^file://", "")).toPath(), MediaFile.jpeg(screen, width, height));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** On the picture, and inside the fish-eye circle when the display info gives one. */
    @Implementation
    protected boolean nativeIsInVideoArea(long pointer, float x, float y) {
        Renderer r = renderer(pointer);
        int[] p = r.pixelAt(x, y, r.currentRatio());
        if (p == null) {
            return false;
        }
        if (r.displayInfo != null && r.displayInfo.length >= ShadowMediaInfos.DISPLAY_SIZE) {
            ByteBuffer info = ByteBuffer.wrap(r.displayInfo).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            float radius = info.getFloat(ShadowMediaInfos.DISPLAY_RADIUS);
            if (info.getInt(ShadowMediaInfos.DISPLAY_IS_CIRCLE) != 0 && radius > 0) {
                return Math.hypot(p[0] + 0.5 - info.getFloat(ShadowMediaInfos.DISPLAY_CENTER_X),
                        p[1] + 0.5 - info.getFloat(ShadowMediaInfos.DISPLAY_CENTER_Y)) <= radius;
            }
        }
        return true;
    }

    /**
     * Stand-in for TPMediaKit's native shader build option: bytes 0..3 vertical mirror, horizontal
     * mirror, hazerm, dewarp; long 4 the dewarp parameter's address; int 12 the display mode.
     */
    @Implements(JNIShaderBuildOption.class)
    public static class ShadowJNIShaderBuildOption {
        @Implementation
        protected long nativeConstruct(boolean verticalMirror, boolean horizontalMirror, boolean hazerm,
                                       boolean dewarp, long dewarpParameterAddress, int displayMode) {
            long pointer = NativeMemory.alloc(16);
            NativeMemory.at(pointer).put((byte) (verticalMirror ? 1 : 0)).put((byte) (horizontalMirror ? 1 : 0))
                    .put((byte) (hazerm ? 1 : 0)).put((byte) (dewarp ? 1 : 0))
                    .putLong(dewarpParameterAddress).putInt(displayMode);
            return pointer;
        }

        @Implementation
        protected void nativeFinalize(long pointer) {
            NativeMemory.free(pointer);
        }
    }
}
