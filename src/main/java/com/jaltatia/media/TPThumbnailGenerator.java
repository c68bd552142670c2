/*
 * Wraps a native thumbnail capturer and a native frame-to-Bitmap converter. The constructor runs
 * the static native setup and keeps the native object handle in mJniPointer. CaptureImage fills a
 * caller-supplied TPAVFrame natively and then pulls its fields into Java. getBitmapFromFrame
 * allocates a Bitmap sized and formatted from the frame and lets native code fill it. finalize
 * releases the native object.
 */
package com.jaltatia.media;

import android.graphics.Bitmap;

import com.jaltatia.foundation.TPLog;
import com.jaltatia.media.jni.TPAVFrame;

/**
 * Utility for generating video thumbnails
 */

public class TPThumbnailGenerator {
    private final static String TAG = TPThumbnailGenerator.class.getSimpleName();

    static {
        System.loadLibrary("c++_shared");
        System.loadLibrary("avutil");
        System.loadLibrary("avcodec");
        System.loadLibrary("swscale");
        System.loadLibrary("swresample");
        System.loadLibrary("TPMediaKit");
    }

    long mJniPointer;

    private static native void nativeSetup();
    private native long nativeConstruct();
    private native void nativeFinalize();
    private native boolean nativeCaptureThumbnail(String fileUri, long framePointer);
    private static native boolean nativeGetBitmapFromAVFrame(Object bitmap, long framePointer);

    public TPThumbnailGenerator() {
        nativeSetup();

        mJniPointer = nativeConstruct();
    }

    public boolean CaptureImage(String videoFileUri, TPAVFrame frame) {
        // syncFromNative runs only on success, so on failure the frame's Java fields are left as
        // they were.
        if(nativeCaptureThumbnail(videoFileUri, frame.getNativeAVFramePointer())) {
            frame.syncFromNative();
            TPLog.d(TAG, "Capture Thumbnail successfully");
            return true;
        } else {
            TPLog.d(TAG, "Capture Thumbnail failed");
            return false;
        }
    }

    /**
     * Returns null for a null frame, for any format other than the two listed, or when the native
     * copy fails.
     */
    public static Bitmap getBitmapFromFrame(TPAVFrame frame) {
        Bitmap bitmap = null;

        if(frame == null)
            return bitmap;

        // 14: RGB565, 12: 32-bit RGB
        if(frame.format != 14 &&
            frame.format != 12)
            return bitmap;

        // The Bitmap takes its config from the frame format and its size from the frame's width
        // and height, so the native copy writes into a matching layout.
        Bitmap.Config config = (frame.format == 14) ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
        bitmap = Bitmap.createBitmap(frame.width, frame.height, config);

        boolean result = nativeGetBitmapFromAVFrame(bitmap, frame.getNativeAVFramePointer());
        if(result == false)
            bitmap = null;

        return bitmap;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            nativeFinalize();
        } finally {
            super.finalize();
        }
    }
}
