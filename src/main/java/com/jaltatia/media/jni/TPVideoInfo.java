/*
 * Pairs public codec, width and height fields with a native info object that is handed on by
 * pointer, for example to TPMediaPlayer.encodeSetMediaInfo. Field values reach the native object
 * only through the three-argument constructor or SyncToNative, and finalize frees the native
 * object unless mIsAttached is set.
 */
package com.jaltatia.media.jni;

public class TPVideoInfo {
    private long mNativePointer;
    private boolean mIsAttached;

    public int codec;
    public int width;
    public int height;

    public TPVideoInfo() {
        mNativePointer = nativeConstruct();
        mIsAttached = false;
    }

    public TPVideoInfo(int codec, int width, int height) {
        this.codec = codec;
        this.width = width;
        this.height = height;
        mNativePointer = nativeConstruct();
        mIsAttached = false;
        nativeSetInfo(codec, width, height, mNativePointer);
    }

    public long getNativePointer() {
        return mNativePointer;
    }

    /**
     * Call after changing any public field; until then the native object keeps its previous
     * values.
     */
    public void SyncToNative(){
        nativeSetInfo(codec, width, height, mNativePointer);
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

    private native long nativeConstruct();
    private native void nativeFinalize(long nativePointer);
    private native void nativeSetInfo(int codec, int width, int height, long nativePointer);
}
