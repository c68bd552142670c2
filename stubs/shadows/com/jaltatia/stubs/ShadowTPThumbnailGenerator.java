/*
 * The capture call writes the first frame's pixels as little-endian ints into the frame through
 * ShadowTPAVFrame.putPicture, and the bitmap copy returns false unless that frame holds format 12
 * at exactly the bitmap's width and height.
 */
package com.jaltatia.stubs;

import android.graphics.Bitmap;

import com.jaltatia.applibs.util.NativeMemory;
import com.jaltatia.foundation.TPLog;
import com.jaltatia.media.TPThumbnailGenerator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in (stubs/) for TPMediaKit's thumbnail generator, which can't be had: decodes a video's
 * first frame (MediaFile: y4m) into a TPAVFrame as 32-bit ARGB (format 12) and copies such a
 * frame's pixels into a Bitmap.
 */
@Implements(TPThumbnailGenerator.class)
public class ShadowTPThumbnailGenerator {
    static final int FORMAT_ARGB = 12;

    @Implementation
    protected static void nativeSetup() {
    }

    @Implementation
    protected long nativeConstruct() {
        return NativeMemory.alloc(1);
    }

    @Implementation
    protected void nativeFinalize() {
    }

    @Implementation
    protected boolean nativeCaptureThumbnail(String fileUri, long framePointer) {
        MediaFile media;
        try {
            media = MediaFile.read(fileUri);
        } catch (IOException e) {
            TPLog.e("ThumbnailGenerator", "can't read " + fileUri, e);
            return false;
        }
        if (!media.video) {
            return false;
        }
        ByteBuffer pixels = ByteBuffer.allocate(media.width * media.height * 4).order(ByteOrder.LITTLE_ENDIAN);
        pixels.asIntBuffer().put(media.argb(0));
        ShadowTPAVFrame.putPicture(framePointer, FORMAT_ARGB, media.width, media.height, pixels.array());
        return true;
    }

    @Implementation
    protected static boolean nativeGetBitmapFromAVFrame(Object bitmap, long framePointer) {
        ByteBuffer h = NativeMemory.at(framePointer);
        int width = h.getInt(ShadowTPAVFrame.WIDTH), height = h.getInt(ShadowTPAVFrame.HEIGHT);
        if (h.getInt(ShadowTPAVFrame.FORMAT) != FORMAT_ARGB || width != ((Bitmap) bitmap).getWidth()
                || height != ((Bitmap) bitmap).getHeight()) {
            return false;
        }
        int[] argb = ShadowJNIGLProgram.toArgb(ShadowTPAVFrame.data(framePointer), FORMAT_ARGB, width, height);
        ((Bitmap) bitmap).setPixels(argb, 0, width, 0, 0, width, height);
        return true;
    }
}
