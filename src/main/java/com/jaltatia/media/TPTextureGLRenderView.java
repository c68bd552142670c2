/*
 * Draws video frames through a TPGLRenderer on a TPTextureVideoView, using the same frame hand-off
 * as the GLSurfaceView-based view. renderFrame, on a producer thread, points the shared frame
 * holder at the newest frame, sets the new-frame flag and requests a render. The view's
 * onDrawFrame callback passes frame and flag to the renderer and then clears the flag. Gesture,
 * zoom and display-mode calls forward to the renderer under the same lock and request a redraw.
 * Scale mode, background colour and display info are forwarded without the lock.
 */
package com.jaltatia.media;

import android.content.Context;

import com.jaltatia.applibs.util.TPByteArray;
import com.jaltatia.media.common.TPGLRenderer;
import com.jaltatia.media.common.TPTextureVideoView;
import com.jaltatia.media.jni.TPAVFrame;
import com.jaltatia.media.jni.TPDisplayInfo;

public class TPTextureGLRenderView extends TPTextureVideoView implements TPTextureVideoView.Renderer {
    private final static String TAG = TPTextureGLRenderView.class.getSimpleName();

    private TPGLRenderer mGLRenderer;
    private TPAVFrame mFrame;
    private boolean mIsNewFrame;
    /**
     * Guards mFrame, mIsNewFrame and renderer calls that can overlap a draw callback.
     */
    private final Object mLock;

    public TPTextureGLRenderView(Context context) {
        super(context);

        setRenderer(this);

        // One reused holder, re-pointed by each renderFrame; a frame replaced before the next draw
        // is skipped.
        mFrame = new TPAVFrame();
        mIsNewFrame = false;
        mLock = new Object();
        mGLRenderer = new TPGLRenderer();
        mSwap=true;
    }

    /**
     * Only the latest frame is kept; a producer faster than the draw callbacks just overwrites the
     * previous reference.
     */
    public void renderFrame(TPAVFrame frame) {
        synchronized (mLock) {
            mFrame.RefFrom(frame);
            mIsNewFrame = true;
            requestRender();
        }
    }

    /**
     * A render is requested only if the renderer accepts the new mode.
     */
    public void setDisplayMode(int displayMode) {
        synchronized (mLock) {
            if(mGLRenderer.setDisplayMode(displayMode))
                requestRender();
        }
    }

    public void setDisplayInfo(TPDisplayInfo displayInfo) {
        mGLRenderer.setDisplayInfo(displayInfo);
    }

    /**
     * requestRender runs whatever the renderer returns; the return value is handed back as is.
     */
    public int singleTouch(int type, int x, int y) {
        int ret;
        synchronized (mLock) {
            ret = mGLRenderer.singleTouch(type, x, y);
            requestRender();
        }
        return ret;
    }

    public int doubleTouch(int type, int x0, int y0, int x1, int y1) {
        int ret;
        synchronized (mLock) {
            ret = mGLRenderer.doubleTouch(type, x0, y0, x1, y1);
            requestRender();
        }
        return ret;
    }

    public int cancelZoom() {
        int ret;
        synchronized (mLock) {
            ret = mGLRenderer.cancelZoom();
            requestRender();
        }
        return ret;
    }

    public int doubleClick(int x, int y) {
        int ret;
        synchronized (mLock) {
            ret = mGLRenderer.doubleClick(x, y);
            requestRender();
        }
        return ret;
    }

    @Override
    public void setScaleMode(int scaleMode) {
        mGLRenderer.setScaleMode(scaleMode);
    }

    @Override
    public void setScaleMode(int scaleMode, float ratio, int offset) {
        mGLRenderer.setScaleMode(scaleMode, ratio, offset);
    }

    @Override
    public int getScaleMode() {
        return mGLRenderer.getScaleMode();
    }

    @Override
    public float getDisplayRatio() {
        return mGLRenderer.getDisplayRatio();
    }
    @Override
    public int getVerticalOffset() {
        return mGLRenderer.getVerticalOffset();
    }

    @Override
    public void setVideoBackgroundColor(int videoBackgroundColor) {
        mGLRenderer.setVideoBackgroundColor(videoBackgroundColor);
    }

    @Override
    public int getVideoBackgroundColor() {
        return mGLRenderer.getVideoBackgroundColor();
    }

    public int getDisplayMode() {
        return mGLRenderer.getDisplayMode();
    }

    /**
     * Queried under the lock so the length stays consistent with the parameters fetched by
     * getDisplayParams.
     */
    public int getDisplayParamsLength() {
        int length;
        synchronized(mLock) {
            length = mGLRenderer.getDisplayParamsLength();
        }
        return length;
    }

    public void getDisplayParams(TPByteArray byteArray) {
        synchronized(mLock) {
            mGLRenderer.getDisplayParams(byteArray);
        }
    }

    public void stopAnimation() {
        mGLRenderer.stopAnimation();
    }


    @Override
    public void onSurfaceCreated() {
        synchronized (mLock) {
            mGLRenderer.onSurfaceCreated();
        }
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        synchronized (mLock) {
            mGLRenderer.onSurfaceChanged(width, height);
        }
    }

    /**
     * When onDraw returns true another render is requested, which keeps drawing going without new
     * input. The new-frame flag is cleared once the frame has been drawn, so later redraws pass
     * false.
     */
    @Override
    public void onDrawFrame() {
        synchronized (mLock) {
            if(mGLRenderer.onDraw(mFrame, mIsNewFrame))
                requestRender();      // schedule next frame, if necessary

            if (mIsNewFrame)
                mIsNewFrame = false;

            startDisplay();
        }
    }
}
