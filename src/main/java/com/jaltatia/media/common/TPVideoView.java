package com.jaltatia.media.common;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * The GLSurfaceView form of TPTextureVideoView: scale mode and background colour for the
 * renderer, which GLSurfaceView's own GL thread drives.
 */
public class TPVideoView extends GLSurfaceView {
    protected int mScaleMode;
    protected float mDisplayRatio;
    protected int mVerticalOffset;
    protected int mBackgroundColor;

    public TPVideoView(Context context) {
        super(context);
    }

    public void setScaleMode(int scaleMode) {
        mScaleMode = scaleMode;
    }

    public void setScaleMode(int scaleMode, float displayRatio, int verticalOffset) {
        mScaleMode = scaleMode;
        mDisplayRatio = displayRatio;
        mVerticalOffset = verticalOffset;
    }

    public int getScaleMode() {
        return mScaleMode;
    }

    public float getDisplayRatio() {
        return mDisplayRatio;
    }

    public int getVerticalOffset() {
        return mVerticalOffset;
    }

    public void setVideoBackgroundColor(int backgroundColor) {
        mBackgroundColor = backgroundColor;
    }

    public int getVideoBackgroundColor() {
        return mBackgroundColor;
    }

    /**
     * Called after a frame is drawn. This view has no placeholder view to hide.
     */
    public void startDisplay() {}
}
