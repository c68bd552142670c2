/*
 * Holds audio format values in public Java fields and mirrors them into a native audio info
 * record. The four-argument constructor pushes its arguments to native memory at once. After the
 * public fields change, SyncToNative() must be called, because native code sees only what was last
 * pushed. The native record is created in both constructors and freed in finalize().
 */
package com.jaltatia.media.jni;

public class TPAudioInfo {
    private long mNativePointer;
    private boolean mIsAttached;

    public int codec;
    public int sampleRate;
    public int numberChannels;
    public int numberBits;
    public static final int TP_AVCODEC_PCM_ALAW = 210;

    private native long nativeConstruct();
    private native void nativeFinalize(long nativePointer);
    /**
     * Takes the native pointer as its last argument, unlike the other native methods in this
     * package, which take it first.
     */
    private native void nativeSetInfo(int codec, int sampleRate, int numberChannels, int numberBits, long nativePointer);

    /**
     * Leaves every field at 0 and does not push them, so the native record keeps whatever native
     * code set up until SyncToNative() runs.
     */
    public TPAudioInfo() {
        mNativePointer = nativeConstruct();
        mIsAttached = false;
    }

    public TPAudioInfo(int codec, int sampleRate, int numberChannels, int bitsPerSample) {
        this.codec = codec;
        this.sampleRate = sampleRate;
        this.numberChannels = numberChannels;
        this.numberBits = bitsPerSample;

        mNativePointer = nativeConstruct();
        mIsAttached = false;
        nativeSetInfo(codec, sampleRate, numberChannels, bitsPerSample, mNativePointer);
    }

    public long getNativePointer() {
        return mNativePointer;
    }

    public void SyncToNative() {
        nativeSetInfo(codec, sampleRate, numberChannels, numberBits, mNativePointer);
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            if (!mIsAttached) {
                nativeFinalize(mNativePointer);
            }
        } finally {
            super.finalize();
        }
    }
}
