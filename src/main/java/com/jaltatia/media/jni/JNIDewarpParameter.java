/*
 * Wraps a native dewarp parameter record so Java code can read and write its fields through a
 * stored native address. Each getter and setter passes mNativePointer to a paired native method.
 * No value is cached on the Java side, so every read reflects the native memory at that moment.
 * The no-argument constructor allocates a record that this object owns and frees in finalize().
 * The pointer constructor wraps memory owned elsewhere and does not free it.
 */
package com.jaltatia.media.jni;

public class JNIDewarpParameter {
    /**
     * Address of the native record, fixed for the object's life and passed as the first argument
     * to every native accessor.
     */
    private final long mNativePointer;
    /**
     * True when the record was handed in from outside, in which case finalize() skips freeing it
     * so the owner keeps control of its lifetime.
     */
    private final boolean mIsAttached;

    /**
     * Reports the size of the native record as native code defines it; it is static, so it can be
     * called before any instance exists.
     */
    public static native int nativeObjectSize();

    public JNIDewarpParameter() {
        mNativePointer = nativeConstruct();
        mIsAttached = false;
    }

    /**
     * The caller must keep the native record alive for as long as this wrapper is used, because
     * finalize() will not release it.
     */
    public JNIDewarpParameter(long nativePointer) {
        this.mNativePointer = nativePointer;
        mIsAttached = true;
    }

    public long getNativePointer() {
        return mNativePointer;
    }

    @Override
    protected void finalize() throws Throwable {
        // Only records allocated by the no-argument constructor are freed here, since an attached
        // record may still be in use by its owner.
        if (!mIsAttached) {
            nativeFinalize(mNativePointer);
        }
        super.finalize();
    }

    private native long nativeConstruct();
    private native void nativeFinalize(long nativePointer);

    public int getWidthPre() {
        // Reads straight from native memory on each call, so a value set through another wrapper
        // of the same pointer shows up here at once.
        return nativeGetWidthPre(mNativePointer);
    }

    public void setWidthPre(int widthPre) {
        nativeSetWidthPre(mNativePointer, widthPre);
    }

    private native int nativeGetWidthPre(long nativePointer);
    private native void nativeSetWidthPre(long nativePointer, int widthPre);

    public int getHeightPre() {
        return nativeGetHeightPre(mNativePointer);
    }

    public void setHeightPre(int heightPre) {
        nativeSetHeightPre(mNativePointer, heightPre);
    }

    private native int nativeGetHeightPre(long nativePointer);
    private native void nativeSetHeightPre(long nativePointer, int heightPre);

    /**
     * From here on the fields are floats, unlike the integer width and height above, and each one
     * follows the same forward-to-native pattern.
     */
    public float getAspectRatioPost() {
        return nativeGetAspectRatioPost(mNativePointer);
    }

    public void setAspectRatioPost(float aspectRatioPost) {
        this.nativeSetAspectRatioPost(mNativePointer, aspectRatioPost);
    }

    private native float nativeGetAspectRatioPost(long nativePointer);
    private native void nativeSetAspectRatioPost(long nativePointer, float aspectRatioPost);

    public float getK1() {
        return nativeGetK1(mNativePointer);
    }

    public void setK1(float k1) {
        nativeSetK1(mNativePointer, k1);
    }

    private native float nativeGetK1(long nativePointer);
    private native void nativeSetK1(long nativePointer, float k1);

    public float getK2() {
        return nativeGetK2(mNativePointer);
    }

    public void setK2(float k2) {
        nativeSetK2(mNativePointer, k2);
    }

    private native float nativeGetK2(long nativePointer);
    private native void nativeSetK2(long nativePointer, float k2);

    public float getK3() {
        return nativeGetK3(mNativePointer);
    }

    public void setK3(float k3) {
        nativeSetK3(mNativePointer, k3);
    }

    private native float nativeGetK3(long nativePointer);
    private native void nativeSetK3(long nativePointer, float k3);

    public float getK4() {
        return nativeGetK4(mNativePointer);
    }

    public void setK4(float k4) {
        nativeSetK4(mNativePointer, k4);
    }

    private native float nativeGetK4(long nativePointer);
    private native void nativeSetK4(long nativePointer, float k4);

    /**
     * The center and focal values come in two sets, suffixed 1 and 2, each split into separate X
     * and Y accessors over the same native record.
     */
    public float getCenter1X() {
        return nativeGetCenter1X(mNativePointer);
    }

    public void setCenter1X(float center1X) {
        nativeSetCenter1X(mNativePointer, center1X);
    }

    private native float nativeGetCenter1X(long nativePointer);
    private native void nativeSetCenter1X(long nativePointer, float center1X);

    public float getCenter1Y() {
        return nativeGetCenter1Y(mNativePointer);
    }

    public void setCenter1Y(float center1Y) {
        nativeSetCenter1Y(mNativePointer, center1Y);
    }

    private native float nativeGetCenter1Y(long nativePointer);
    private native void nativeSetCenter1Y(long nativePointer, float center1Y);

    public float getFocal1X() {
        return nativeGetFocal1X(mNativePointer);
    }

    public void setFocal1X(float focal1X) {
        nativeSetFocal1X(mNativePointer, focal1X);
    }

    private native float nativeGetFocal1X(long nativePointer);
    private native void nativeSetFocal1X(long nativePointer, float focal1X);

    public float getFocal1Y() {
        return nativeGetFocal1Y(mNativePointer);
    }

    public void setFocal1Y(float focal1Y) {
        nativeSetFocal1Y(mNativePointer, focal1Y);
    }

    private native float nativeGetFocal1Y(long nativePointer);
    private native void nativeSetFocal1Y(long nativePointer, float focal1Y);

    public float getCenter2X() {
        return nativeGetCenter2X(mNativePointer);
    }

    public void setCenter2X(float center2X) {
        nativeSetCenter2X(mNativePointer, center2X);
    }

    private native float nativeGetCenter2X(long nativePointer);
    private native void nativeSetCenter2X(long nativePointer, float center2X);

    public float getCenter2Y() {
        return nativeGetCenter2Y(mNativePointer);
    }

    public void setCenter2Y(float center2Y) {
        nativeSetCenter2Y(mNativePointer, center2Y);
    }

    private native float nativeGetCenter2Y(long nativePointer);
    private native void nativeSetCenter2Y(long nativePointer, float center2Y);

    public float getFocal2X() {
        return nativeGetFocal2X(mNativePointer);
    }

    public void setFocal2X(float focal2X) {
        nativeSetFocal2X(mNativePointer, focal2X);
    }

    private native float nativeGetFocal2X(long nativePointer);
    private native void nativeSetFocal2X(long nativePointer, float focal2X);

    public float getFocal2Y() {
        return nativeGetFocal2Y(mNativePointer);
    }

    public void setFocal2Y(float focal2Y) {
        nativeSetFocal2Y(mNativePointer, focal2Y);
    }

    private native float nativeGetFocal2Y(long nativePointer);
    private native void nativeSetFocal2Y(long nativePointer, float focal2Y);

}
