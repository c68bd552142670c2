package com.jaltatia.stubs;

import com.jaltatia.applibs.util.NativeMemory;
import com.jaltatia.media.jni.TPAudioInfo;
import com.jaltatia.media.jni.TPDisplayInfoFishEye;
import com.jaltatia.media.jni.TPVideoInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-ins (stubs/) for TPMediaKit's native media info and display info structs, which can't be
 * had. Each is a block in NativeMemory; the layouts are the constants below, which the engine and
 * renderer stand-ins read back.
 */
public class ShadowMediaInfos {
    /** TPAudioInfo: int codec, sample rate, channels, bits. */
    static final int AUDIO_CODEC = 0, AUDIO_SAMPLE_RATE = 4, AUDIO_CHANNELS = 8, AUDIO_BITS = 12, AUDIO_SIZE = 16;
    /** TPVideoInfo: int codec, width, height. */
    static final int VIDEO_CODEC = 0, VIDEO_WIDTH = 4, VIDEO_HEIGHT = 8, VIDEO_SIZE = 12;
    /**
     * TPDisplayInfoFishEye: int type, isCircle, isCenterCalibration; float invalidPixelRatio,
     * circle centre x and y and radius, in picture pixels.
     */
    static final int DISPLAY_TYPE = 0, DISPLAY_IS_CIRCLE = 4, DISPLAY_IS_CENTER_CALIBRATION = 8,
            DISPLAY_INVALID_PIXEL_RATIO = 12, DISPLAY_CENTER_X = 16, DISPLAY_CENTER_Y = 20, DISPLAY_RADIUS = 24,
            DISPLAY_SIZE = 28;

    @Implements(TPAudioInfo.class)
    public static class ShadowTPAudioInfo {
        @Implementation
        protected long nativeConstruct() {
            return NativeMemory.alloc(AUDIO_SIZE);
        }

        @Implementation
        protected void nativeFinalize(long nativePointer) {
            NativeMemory.free(nativePointer);
        }

        @Implementation
        protected void nativeSetInfo(int codec, int sampleRate, int numberChannels, int numberBits, long nativePointer) {
            NativeMemory.at(nativePointer).putInt(AUDIO_CODEC, codec).putInt(AUDIO_SAMPLE_RATE, sampleRate)
                    .putInt(AUDIO_CHANNELS, numberChannels).putInt(AUDIO_BITS, numberBits);
        }
    }

    @Implements(TPVideoInfo.class)
    public static class ShadowTPVideoInfo {
        @Implementation
        protected long nativeConstruct() {
            return NativeMemory.alloc(VIDEO_SIZE);
        }

        @Implementation
        protected void nativeFinalize(long nativePointer) {
            NativeMemory.free(nativePointer);
        }

        @Implementation
        protected void nativeSetInfo(int codec, int width, int height, long nativePointer) {
            NativeMemory.at(nativePointer).putInt(VIDEO_CODEC, codec).putInt(VIDEO_WIDTH, width)
                    .putInt(VIDEO_HEIGHT, height);
        }
    }

    @Implements(TPDisplayInfoFishEye.class)
    public static class ShadowTPDisplayInfoFishEye {
        @Implementation
        protected long nativeConstruct(int type, boolean isCircle, boolean isCenterCalibration,
                                       float invalidPixelRatio, float circleCenterX, float circleCenterY, float radius) {
            long pointer = NativeMemory.alloc(DISPLAY_SIZE);
            NativeMemory.at(pointer).putInt(DISPLAY_TYPE, type).putInt(DISPLAY_IS_CIRCLE, isCircle ? 1 : 0)
                    .putInt(DISPLAY_IS_CENTER_CALIBRATION, isCenterCalibration ? 1 : 0)
                    .putFloat(DISPLAY_INVALID_PIXEL_RATIO, invalidPixelRatio).putFloat(DISPLAY_CENTER_X, circleCenterX)
                    .putFloat(DISPLAY_CENTER_Y, circleCenterY).putFloat(DISPLAY_RADIUS, radius);
            return pointer;
        }

        @Implementation
        protected void nativeFinalize(long nativePointer) {
            NativeMemory.free(nativePointer);
        }

        @Implementation
        protected static int nativeLength() {
            return DISPLAY_SIZE;
        }
    }
}
