/*
 * Static helpers that map a point from device coordinates to screen coordinates or back, given a
 * projection mode, alpha, beta, window size, viewpoint depth, source aspect ratio, boxing mode and
 * display aspect ratio. Each wrapper passes its arguments straight to native code, changing only
 * the wall-or-top flag from a boolean to an int, and returns the native float array as is.
 */
package com.jaltatia.media.jni;

public class TPPlayerDisplayUtils {

    public static float[] TPDisplayTransferDeviceCoordinatesToScreen(
            float fSrcX,
            float fSrcY,
            int iProjMode,
            float fAlpha,
            float fBeta,
            boolean bIsOriginWallorTop,
            float fWindowSize,
            float fViewPointZ,
            float fSrcImageHeightOverWidth,
            int iBoxingMode,
            float fHeightOverWidth) {

        // The native side takes an int flag, so true becomes 1 and false becomes 0; the
        // screen-to-device wrapper converts it the same way.
        return TPDisplayTransferDeviceCoordinatesToScreenNative(fSrcX, fSrcY, iProjMode, fAlpha, fBeta, bIsOriginWallorTop ? 1 : 0, fWindowSize, fViewPointZ, fSrcImageHeightOverWidth, iBoxingMode, fHeightOverWidth);
    }

    public static float[] TPDisplayTransferScreenCoordinatesToDevice(
            float fDestX,
            float fDestY,
            int iProjMode,
            float fAlpha,
            float fBeta,
            boolean bIsOriginWallorTop,
            float fWindowSize,
            float fViewPointZ,
            float fSrcImageHeightOverWidth,
            int iBoxingMode,
            float fHeightOverWidth) {

        return TPDisplayTransferScreenCoordinatesToDeviceNative(fDestX, fDestY, iProjMode, fAlpha, fBeta, bIsOriginWallorTop ? 1 : 0, fWindowSize, fViewPointZ, fSrcImageHeightOverWidth, iBoxingMode, fHeightOverWidth);
    }


    /**
     * Public, so it can be called directly with the int flag; this class loads no native library
     * itself, so a call made before the library holding it is loaded throws UnsatisfiedLinkError.
     */
    public static native float[] TPDisplayTransferDeviceCoordinatesToScreenNative(
            float srcX,
            float srcY,
            int projMode,
            float alpha,
            float beta,
            int isOriginWallOrTop,
            float windowSize,
            float viewPointZ,
            float srcImageHeightOverWidth,
            int boxingMode,
            float heightOverWidth);

    public static native float[] TPDisplayTransferScreenCoordinatesToDeviceNative(
            float destX,
            float destY,
            int projMode,
            float alpha,
            float beta,
            int isOriginWallOrTop,
            float windowSize,
            float viewPointZ,
            float srcImageHeightOverWidth,
            int boxingMode,
            float heightOverWidth);
}
