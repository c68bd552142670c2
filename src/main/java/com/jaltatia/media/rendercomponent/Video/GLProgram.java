package com.jaltatia.media.rendercomponent.Video;

import android.graphics.Bitmap;

import com.jaltatia.applibs.util.TPByteArray;
import com.jaltatia.applibs.util.TPByteArrayJNI;
import com.jaltatia.media.jni.JNIShaderBuildOption;
import com.jaltatia.media.jni.TPAVFrame;
import com.jaltatia.media.jni.TPDisplayInfo;

/**
 * A GL program that draws frames on the current surface. Coordinates are vertex coordinates:
 * -1..1 from left to right and from bottom to top.
 */
public interface GLProgram {
    void setDisplayInfo(TPByteArrayJNI displayInfo);
    /**
     * The same display info arrives either as raw bytes or as a TPDisplayInfo.
     */
    void setDisplayInfo(TPDisplayInfo displayInfo);

    void buildProgram();
    void buildProgram(JNIShaderBuildOption option);
    void buildProgram(JNIShaderBuildOption option, TPByteArrayJNI displayParams);

    void setBackgroundColor(int color);
    /**
     * verticalOffset is a float here, although TPVideoView stores it as an int.
     */
    void setScaleMode(int scaleMode, float displayRatio, float verticalOffset);
    /**
     * For example, a 320 x 240 surface gives 240 / 320 = 0.75.
     */
    void setScreenRatio(float heightOverWidth);

    void buildTextures(TPAVFrame frame);
    boolean hasTextureBuilt();
    /**
     * @return 1, 2 or 3 when another draw is needed, otherwise 0
     */
    int drawFrame();

    // gestures; each returns the resulting zoom state
    int singleTouch(int touchAction, float x, float y);
    int singleTouch(int touchAction, float x, float y, long downTime);
    int doubleTouch(int touchAction, float x1, float y1, float x2, float y2);
    int doubleClick(float x, float y);
    int doubleClick(float x, float y, int zoomFinalType);
    int cancelZoom();

    /**
     * The length in bytes that getDisplayParams will write.
     */
    int getDisplayParamsLength();
    /**
     * Writes getDisplayParamsLength() bytes at the array's current position, which is kept.
     */
    void getDisplayParams(TPByteArray displayParams);

    boolean isInTransition();
    void cancelTransition();
    /**
     * An int flag, not a boolean.
     */
    void setCruise(int isCruise);

    /**
     * Reads the area into the bitmap, bottom row first.
     */
    boolean readPixelsRGBA8888(int x, int y, int width, int height, Bitmap bitmap);
    boolean readPixels2JpgFile(int x, int y, int width, int height, String fileUri, boolean flip);
    boolean isInVideoArea(float x, float y);
}
