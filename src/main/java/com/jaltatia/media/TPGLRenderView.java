/*
 * A GLSurfaceView that draws video frames through a TPGLRenderer only when a redraw is requested.
 * Producer threads call renderFrame to point the shared frame holder at the newest frame and raise
 * a new-frame flag; the GL thread's onDrawFrame hands both to the renderer and clears the flag.
 * Touch, zoom and display-mode calls forward to the renderer and request a redraw. The lock
 * serialises these calls with the GL callbacks, while the scale, colour and display-info methods
 * forward without it.
 */
package com.jaltatia.media;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.jaltatia.applibs.util.TPByteArray;
import com.jaltatia.media.common.TPGLRenderer;
import com.jaltatia.media.common.TPVideoView;
import com.jaltatia.media.jni.TPAVFrame;
import com.jaltatia.media.jni.TPDisplayInfo;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class TPGLRenderView extends TPVideoView implements GLSurfaceView.Renderer {
    private final static String TAG = TPGLRenderView.class.getSimpleName();

    private TPGLRenderer mGLRenderer;
    private TPAVFrame mFrame;
    private boolean mIsNewFrame;
    /**
     * Guards mFrame, mIsNewFrame and renderer calls that may run while the GL thread is drawing.
     */
    private final Object mLock;

    public TPGLRenderView(Context context) {
        super(context);

        setRenderer(this);
        // Nothing is drawn unless requestRender is called, so every change that must show up on
        // screen calls it.
        setRenderMode(RENDERMODE_WHEN_DIRTY);

        // A single reused holder: each renderFrame re-points it at the newest frame, so a frame
        // replaced before the GL thread draws is never shown.
        mFrame = new TPAVFrame();
        mIsNewFrame = false;
        mLock = new Object();
        mGLRenderer = new TPGLRenderer();
    }

    public void renderFrame(TPAVFrame frame) {
        synchronized (mLock) {
            mFrame.RefFrom(frame);
            mIsNewFrame = true;
            requestRender();
        }
    }

    /**
     * A redraw is requested only when the renderer reports that the mode was accepted.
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
     * A redraw is requested whatever the renderer returns, and its result is passed back
     * unchanged.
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
     * Read under the lock so the length matches the parameters while no draw is changing them.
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
    public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
        synchronized (mLock) {
            mGLRenderer.onSurfaceCreated();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        synchronized (mLock) {
            mGLRenderer.onSurfaceChanged(width, height);
        }
    }

    /**
     * A true result from onDraw asks for another frame, which keeps drawing going without new
     * input. The flag is cleared after the draw, so later redraws of the same frame pass false.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        synchronized (mLock) {
            if(mGLRenderer.onDraw(mFrame, mIsNewFrame))
                requestRender();      // schedule next frame, if necessary

            if (mIsNewFrame)
                mIsNewFrame = false;

            startDisplay();
        }
    }
}
