package com.jaltatia.stubs;

import com.jaltatia.media.jni.TPPlayerDisplayUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in (stubs/) for TPMediaKit's coordinate mapping, which can't be had. It maps a flat
 * picture only: the projection, the angles and the view point are not used. Points are fractions
 * of the picture (device) and of the window (screen), from the top left. Boxing mode 0 letterboxes
 * the picture inside the window; any other mode fills the window, cropping the picture, both
 * keeping the picture's height/width ratio.
 */
@Implements(TPPlayerDisplayUtils.class)
public class ShadowTPPlayerDisplayUtils {

    /** The picture's width and height as fractions of the window's. */
    private static float[] pictureSize(float srcImageHeightOverWidth, int boxingMode, float heightOverWidth) {
        float width = heightOverWidth / srcImageHeightOverWidth;
        float height = srcImageHeightOverWidth / heightOverWidth;
        return boxingMode == 0
                ? new float[] {Math.min(1, width), Math.min(1, height)}
                : new float[] {Math.max(1, width), Math.max(1, height)};
    }

    @Implementation
    protected static float[] TPDisplayTransferDeviceCoordinatesToScreenNative(float srcX, float srcY,
            int projMode, float alpha, float beta, int isOriginWallOrTop, float windowSize, float viewPointZ,
            float srcImageHeightOverWidth, int boxingMode, float heightOverWidth) {
        float[] size = pictureSize(srcImageHeightOverWidth, boxingMode, heightOverWidth);
        return new float[] {0.5f + (srcX - 0.5f) * size[0], 0.5f + (srcY - 0.5f) * size[1]};
    }

    @Implementation
    protected static float[] TPDisplayTransferScreenCoordinatesToDeviceNative(float destX, float destY,
            int projMode, float alpha, float beta, int isOriginWallOrTop, float windowSize, float viewPointZ,
            float srcImageHeightOverWidth, int boxingMode, float heightOverWidth) {
        float[] size = pictureSize(srcImageHeightOverWidth, boxingMode, heightOverWidth);
        return new float[] {0.5f + (destX - 0.5f) / size[0], 0.5f + (destY - 0.5f) / size[1]};
    }
}
