/*
 * Describes fisheye display geometry: a circle flag, a center-calibration flag, an invalid-pixel
 * ratio, the circle center and the radius. The constructor keeps copies in fields and builds the
 * native record from the same values in one call. Later changes to the fields therefore do not
 * reach native code. finalize() frees the native record.
 */
package com.jaltatia.media.jni;

public class TPDisplayInfoFishEye extends TPDisplayInfo {

    long mNativePointer;

    boolean mIsCircle;
    boolean mIsCenterCalibration;
    float mInvalidPixelRatio;
    float mCircleCenterX;
    float mCircleCenterY;
    float mRadius;

    private native long nativeConstruct(int type, boolean isCircle, boolean isCenterCalibration,
                                        float invalidPixelRatio, float circleCenterX, float circleCenterY, float radius);
    private native void nativeFinalize(long nativePointer);
    private static native int nativeLength();

    public TPDisplayInfoFishEye(boolean isCircle, boolean isCenterCalibration, float invalidPixelRatio, float circleCenterX, float circleCenterY, float radius) {
        super();
        mType = TPPLAYER_DISPLAY_INFO_TYPE_FISH_EYE;
        mIsCircle = isCircle;
        mIsCenterCalibration = isCenterCalibration;
        mInvalidPixelRatio = invalidPixelRatio;
        mCircleCenterX = circleCenterX;
        mCircleCenterY = circleCenterY;
        mRadius = radius;

        mNativePointer = nativeConstruct(mType, isCircle, isCenterCalibration, invalidPixelRatio, circleCenterX, circleCenterY, radius);
    }

    @Override
    public long getNativePointer() {
        return mNativePointer;
    }

    @Override
    public int getNativeLength() {
        // The length comes from a static native call, so it is the same for every instance
        // regardless of the values passed in.
        return nativeLength();
    }

    @Override
    protected void finalize() throws Throwable {
        nativeFinalize(mNativePointer);
        super.finalize();
    }
}
