/*
 * Draws TPAVFrames through a GLProgram that it creates on the first draw whose frame format it
 * supports. Display mode, scale settings, background color and display info are stored here first.
 * Creation pushes them into the program, and later changes reach it through dirty flags checked at
 * the start of each onDraw. Surface callbacks record the screen size, which the scale offset and
 * the touch conversions both depend on. Touch calls go to the program in normalized coordinates
 * and return 0 while no program exists.
 */
package com.jaltatia.media.common;

import com.jaltatia.applibs.util.TPByteArray;
import com.jaltatia.media.jni.JNIGLProgram;
import com.jaltatia.media.jni.JNIShaderBuildOption;
import com.jaltatia.media.jni.TPAVFrame;
import com.jaltatia.media.jni.TPDisplayInfo;
import com.jaltatia.media.rendercomponent.Video.GLProgram;

public class TPGLRenderer {
    private static final String TAG = TPGLRenderer.class.getSimpleName();

    private GLProgram mGLProgram;

    private int mScreenWidth;
    private int mScreenHeight;
    private int mDisplayMode = 0; //default
    private boolean mNeedUpdateShaderProgramOption = true;
    private boolean mNeedUpdateScaleMode = false;

    private TPDisplayInfo mDisplayInfo;

    protected int mBackgroundColor = 0;
    protected int mScaleMode = 0;
    protected float mDisplayRatio = 0.0f;
    protected int mVerticalOffset = 0;

    private boolean mStopAnimation = false;

    public void setDisplayInfo(TPDisplayInfo displayInfo) {
        mDisplayInfo = displayInfo;
    }

    /**
     * Returns true only on a real change; the shader is rebuilt with the new mode on the next
     * onDraw, not here.
     */
    public boolean setDisplayMode(int displayMode) {
        if (mDisplayMode != displayMode) {
            mDisplayMode = displayMode;
            mNeedUpdateShaderProgramOption = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * The scale settings reach an existing program on the next draw.
     */
    public void setScaleMode(int scaleMode) {
        mScaleMode = scaleMode;
        mNeedUpdateScaleMode = true;
    }

    public void setScaleMode(int scaleMode, float displayRatio, int verticalOffset) {
        mScaleMode = scaleMode;
        mDisplayRatio = displayRatio;
        mVerticalOffset = verticalOffset;
        mNeedUpdateScaleMode = true;
    }

    public void setVideoBackgroundColor(int backgroundColor) {
        mBackgroundColor = backgroundColor;
    }

    /**
     * Nothing here clears the flag, so after this call onDraw never asks for another redraw.
     */
    public void stopAnimation() {
        mStopAnimation = true;
    }

    public int singleTouch(int touchAction, int x, int y) {
        if (mGLProgram != null) {
            return mGLProgram.singleTouch(touchAction, changeXCoordinate2Vertices(x), changeYCoordinate2Vertices(y));
        } else {
            return 0;
        }
    }

    public int doubleTouch(int touchAction, int x1, int y1, int x2, int y2) {
        if (mGLProgram != null) {
            return mGLProgram.doubleTouch(touchAction, changeXCoordinate2Vertices(x1), changeYCoordinate2Vertices(y1), changeXCoordinate2Vertices(x2), changeYCoordinate2Vertices(y2));
        } else {
            return 0;
        }
    }

    public int cancelZoom() {
        if (mGLProgram != null) {
            return mGLProgram.cancelZoom();
        } else {
            return 0;
        }
    }

    public int doubleClick(int x, int y) {
        if (mGLProgram != null) {
            return mGLProgram.doubleClick(changeXCoordinate2Vertices(x), changeYCoordinate2Vertices(y));
        } else {
            return 0;
        }
    }

    /**
     * A recreated surface needs the existing program rebuilt, here without new options; with no
     * program yet, the first onDraw creates and builds one.
     */
    public void onSurfaceCreated() {
        if (mGLProgram != null) {
            buildProgram(false);
        }
    }

    /**
     * The ratio is height over width, e.g. a 1080x1920 surface gives 1920/1080 ≈ 1.78.
     */
    public void onSurfaceChanged(int width, int height) {
        mScreenWidth = width;
        mScreenHeight = height;
        JNIGLProgram.setViewPort(0, 0, width, height);
        if (mGLProgram != null) {
            mGLProgram.setScreenRatio((float)mScreenHeight / mScreenWidth);
        }
    }

    /**
     * Returns true when another redraw is wanted. Only formats 10 and 11 create a program, so a
     * frame of any other format, or a null frame before a program exists, returns false every
     * time.
     */
    public boolean onDraw(TPAVFrame avFrame, boolean avFrameChanged) {
        if (mGLProgram == null) {
            if (avFrame != null) {
                createProgram(avFrame.format);
            }
            if (mGLProgram == null) {
                return false;
            }
            buildProgram(true);
        }
        // A program built fresh just above has already cleared this flag, so it is not built
        // twice.
        if (mNeedUpdateShaderProgramOption) {
            buildProgram(true);
        }
        if (mNeedUpdateScaleMode) {
            mNeedUpdateScaleMode = false;
            // The vertical offset is passed as a fraction of the screen height, e.g. 96 px on a
            // 1920 px screen gives 0.05.
            mGLProgram.setScaleMode(mScaleMode, mDisplayRatio, (float)mVerticalOffset/mScreenHeight);
        }

        // Textures are uploaded only for the first frame or when the caller says the frame
        // changed; otherwise the existing textures are redrawn.
        if (!mGLProgram.hasTextureBuilt() || avFrameChanged) {
            mGLProgram.buildTextures(avFrame);
        }

        int drawFrameResult = mGLProgram.drawFrame();
        // results 1, 2 and 3 ask for another redraw
        if (drawFrameResult == 1 || drawFrameResult == 2 || drawFrameResult == 3) {
            if (mStopAnimation) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    public int getDisplayMode() {
        return mDisplayMode;
    }

    public int getDisplayParamsLength() {
        if (mGLProgram != null) {
            return mGLProgram.getDisplayParamsLength();
        } else {
            return 0;
        }
    }

    public void getDisplayParams(TPByteArray displayParams) {
        if (mGLProgram != null) {
            mGLProgram.getDisplayParams(displayParams);
        }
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

    public int getVideoBackgroundColor() {
        return mBackgroundColor;
    }

    /**
     * Stored settings are pushed right after creation and the scale flag is cleared, since the
     * scale mode has just been applied.
     */
    private void createProgram(int videoFormat) {
        switch (videoFormat) {
            case 10:
                mGLProgram = new JNIGLProgram(0);
                break;
            case 11:
                mGLProgram = new JNIGLProgram(1);
                break;
            default:
                break;
        }
        if (mGLProgram != null) {
            if (mDisplayInfo != null) {
                mGLProgram.setDisplayInfo(mDisplayInfo);
            }
            mGLProgram.setBackgroundColor(mBackgroundColor);
            mGLProgram.setScaleMode(mScaleMode, mDisplayRatio, (float)mVerticalOffset/mScreenHeight);
            mNeedUpdateScaleMode = false;
            mGLProgram.setScreenRatio((float)mScreenHeight / mScreenWidth);
        }
    }

    private void buildProgram(boolean rebuildWithOption) {
        if (rebuildWithOption) {
            JNIShaderBuildOption option = new JNIShaderBuildOption(
                    false,
                    false,
                    false,
                    false,
                    0,
                    mDisplayMode);
            mGLProgram.buildProgram(option);
            mNeedUpdateShaderProgramOption = false;
        } else {
            mGLProgram.buildProgram();
        }
    }

    /**
     * Maps pixel x in 0..width to -1..1, e.g. x 270 on a 1080 px wide screen gives (540-1080)/1080
     * = -0.5.
     */
    private float changeXCoordinate2Vertices(int xPosition) {
        return (2.0f * xPosition - mScreenWidth) / mScreenWidth;
    }

    /**
     * Flips y so the top edge maps to 1 and the bottom to -1, e.g. y 480 on a 1920 px screen gives
     * (1920-960)/1920 = 0.5.
     */
    private float changeYCoordinate2Vertices(int yPosition) {
        return (mScreenHeight - 2.0f * yPosition) / mScreenHeight;
    }
}
