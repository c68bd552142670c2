package com.jaltatia.media.common;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * The GLSurfaceView form of TPTextureVideoView: scale mode and background colour for the
 * renderer, which GLSurfaceView's own GL thread drives. The subclass keeps them.
 */
public abstract class TPVideoView extends GLSurfaceView {
    /**
     * Only the Context constructor is offered, so this view can't be inflated from layout XML.
     */
    public TPVideoView(Context context) {
        super(context);
    }

    public abstract void setScaleMode(int scaleMode);

    /**
     * verticalOffset is an int here, while GLProgram.setScaleMode takes a float.
     */
    public abstract void setScaleMode(int scaleMode, float displayRatio, int verticalOffset);

    public abstract int getScaleMode();

    public abstract float getDisplayRatio();

    public abstract int getVerticalOffset();

    public abstract void setVideoBackgroundColor(int backgroundColor);

    public abstract int getVideoBackgroundColor();

    /**
     * Called after a frame is drawn. This view has no placeholder view to hide.
     */
    public void startDisplay() {}
}
