/*
 * Drives native playback of video files frame by frame and shows each frame on a
 * TPTextureGLRenderView. Public controls such as play, pause, resume and stop pass the native
 * address to native methods. Native code calls back into onFrameDisplay() with each frame and into
 * onStatusChanged() with status updates, which reach the registered listener. release() tears down
 * the view and the native player and is also run from finalize(). The native libraries load once,
 * when the class is first used.
 */
package com.jaltatia.media.jni;

import android.content.Context;
import android.view.View;

import com.jaltatia.foundation.TPLog;
import com.jaltatia.media.TPTextureGLRenderView;

import java.util.ArrayList;

/**
 * 视频文件播放环境,视频逐帧渲染与播放
 */

public class TPFramePlayer {
    public static final String TAG = TPFramePlayer.class.getSimpleName();

    public static final int TPFRAME_SRC_FMT_TS = 0;
    public static final int TPFRAME_SRC_FMT_CS = 1;

    private long mNativePointer;
    private Context mContext;
    private StatusChangedListener mStatusChangedListener;
    private TPTextureGLRenderView mVideoDisplay;

    private TPFramePlayer(Context context) {
        mContext = context;
        mVideoDisplay = new TPTextureGLRenderView(context);
        mVideoDisplay.setScaleMode(0);
        mVideoDisplay.setDisplayMode(0);
    }

    public TPFramePlayer(Context context, TPFramePlayerConfigParam param) {
        this(context);
        // Native construction runs after the chained constructor has built the view, so a frame
        // callback arriving early finds a view to render into.
        mNativePointer = constructNative(param);
    }

    public void setBackground(View view) {
        if (mVideoDisplay != null) {
            mVideoDisplay.setBackgroundView(view);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        release();
        super.finalize();
    }

    /**
     * A second call finds the view null and the pointer 0 and does nothing, which lets finalize()
     * run this after an explicit release().
     */
    public void release() {
        if (mVideoDisplay != null) {
            mVideoDisplay.release();
            mVideoDisplay = null;
        }

        if (mNativePointer != 0) {
            // Stops playback before the native player is torn down; the pointer is then zeroed so
            // a repeated release() skips this block.
            stopNative(mNativePointer);
            deInitNative(mNativePointer);
            mNativePointer = 0;
        }

        mStatusChangedListener = null;
    }

    public void play(String filePath, int format) {
        playNative(mNativePointer, filePath, format);
    }

    public void stop() {
        stopNative(mNativePointer);
    }

    public void removeVideoDisplay() {
        if (mVideoDisplay != null) {
            mVideoDisplay.release();
            mVideoDisplay = null;
        }
    }

    public void pause() {
        pauseNative(mNativePointer);
    }

    public void resume() {
        resumeNative(mNativePointer);
    }

    public void setScaleMode(int mode, float ratio) {
        // Goes through getView(), so a view is recreated here if release() or removeVideoDisplay()
        // cleared it.
        getView().setScaleMode(mode, ratio, 0);
    }

    /**
     * Recreates the view on demand after it was cleared; a recreated view uses scale mode 1, while
     * the constructor sets 0.
     */
    public TPTextureGLRenderView getView() {
        if (mVideoDisplay == null) {
            mVideoDisplay = new TPTextureGLRenderView(mContext);
            mVideoDisplay.setScaleMode(1);
            mVideoDisplay.setDisplayMode(0);
        }
        return mVideoDisplay;
    }

    // called from native
    private int onFrameDisplay(TPAVFrame frame) {
        // Read once: release() or removeVideoDisplay() may clear the field on another thread.
        TPTextureGLRenderView videoDisplay = mVideoDisplay;
        // Returns 0 when the frame was handed to the view and -1 when no view is attached, so
        // native code can tell the two cases apart.
        if (videoDisplay != null) {
            videoDisplay.renderFrame(frame);
            return 0;
        }
        return -1;
    }

    private int onStatusChanged(int status, int errorCode) {
        TPLog.d(TAG, "statusChanged status:"+status+", error:"+errorCode);
        // With no listener registered, the status is only logged and 0 is returned to native code.
        if (mStatusChangedListener != null) {
            return mStatusChangedListener.onStatusChanged(status, errorCode);
        }
        return 0;
    }

    public void setStatusChangedListener(StatusChangedListener listener) {
        mStatusChangedListener = listener;
    }

    public ArrayList<byte[]> getImagesFromTs(int outputOption) {
        // Works on data the native player already holds rather than on a path, unlike
        // getImagesFromFile().
        return getJpegListFromMemoryNative(mNativePointer, outputOption);
    }

    public ArrayList<byte[]> getImagesFromFile(int outputOption, String path, int format) {
        return getImagesFromFileNative(mNativePointer, outputOption, path, format);
    }

    public static class TPFramePlayerConfigParam {
        public int mScalingMode;
        public int mVideoWidth;
        public int mVideoHeight;
        public float mScaleingFactor;
        public long mInterval;

        public TPFramePlayerConfigParam(int scalingMode, int width, int height, float factor, long interval) {
            this.mScalingMode = scalingMode;
            this.mVideoWidth = width;
            this.mVideoHeight = height;
            this.mScaleingFactor = factor;
            this.mInterval = interval;
        }
    }

    public interface StatusChangedListener {
        int onStatusChanged(int status, int errorCode);
    }

    private native long constructNative(TPFramePlayerConfigParam configParam);
    private native void deInitNative(long nativePointer);
    private native void playNative(long nativePointer, String url, int format);
    private native void stopNative(long nativePointer);
    private native void pauseNative(long nativePointer);
    private native void resumeNative(long nativePointer);
    private native ArrayList<byte[]> getJpegListFromMemoryNative(long nativePointer, int outputOption);
    private native ArrayList<byte[]> getImagesFromFileNative(long nativePointer, int outputOption, String path, int format);

    /**
     * Loads the C++ runtime and the codec, scaling and resampling libraries before TPMediaKit, so
     * their symbols are already present when TPMediaKit loads.
     */
    static
    {
        System.loadLibrary("c++_shared");
        System.loadLibrary("avutil");
        System.loadLibrary("avcodec");
        System.loadLibrary("swscale");
        System.loadLibrary("swresample");
        System.loadLibrary("TPMediaKit");
    }

}
