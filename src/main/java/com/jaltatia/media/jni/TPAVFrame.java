package com.jaltatia.media.jni;

import java.nio.ByteBuffer;

/**
 * One audio or video frame. The public fields are a Java-side copy of the native frame at
 * getNativeAVFramePointer(); syncToNative() and syncFromNative() copy them across.
 */
public class TPAVFrame {
    /**
     * Owned by this object and freed in finalize.
     */
    private long mNativePointer;

    public int format;
    public int width;
    public int height;
    public long pts;
    public long utc;
    public long time;
    public int timeScale;
    public int ptsTimeScale;
    public int samplingFrequency;
    public int numberOfBits;
    public int numberOfChannels;
    public int numberSamples;
    public int linesize;
    /**
     * Direct buffer over the frame's native audio data, set by native code; null for a frame
     * without audio data.
     */
    public ByteBuffer audioStream;

    public TPAVFrame() {
        mNativePointer = nativeConstruct();
    }

    public long getNativeAVFramePointer() {
        return mNativePointer;
    }

    /**
     * Makes this frame refer to the native data of frame, which stays valid for this frame after
     * frame moves on, and takes its fields.
     */
    public void RefFrom(TPAVFrame frame) {
        // The other frame's data is now shared, not copied.
        nativeRefFrom(mNativePointer, frame.getNativeAVFramePointer());
        // Refreshes the Java fields so that they describe the data just referenced.
        syncFromNative();
    }

    /**
     * Call after changing the public fields and before handing the pointer to native code that
     * reads them.
     */
    public void syncToNative() {
        nativeSyncToNative(mNativePointer);
    }

    public void syncFromNative() {
        nativeSyncFromNative(mNativePointer);
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // audioStream wraps native data that is freed here, so it must not be used after this
            // frame becomes unreachable.
            nativeFinalize(mNativePointer);
        } finally {
            super.finalize();
        }
    }

    private native long nativeConstruct();
    private native void nativeFinalize(long nativePointer);
    private native void nativeRefFrom(long nativePointer, long otherNativePointer);
    // reads this object's fields into the native frame
    private native void nativeSyncToNative(long nativePointer);
    // writes the native frame's fields, and audioStream, into this object
    private native void nativeSyncFromNative(long nativePointer);
}
