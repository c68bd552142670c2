/*
 * Forwards every GLProgram call to native code, passing mNativePointer (the handle nativeConstruct
 * returned) as the first argument; the Java object holds no other state. Frames, build options and
 * display info cross as native addresses taken from TPAVFrame, JNIShaderBuildOption, TPDisplayInfo
 * and TPByteArrayJNI, and byte buffers cross as address plus length. setViewPort and clearColor
 * are static and take no handle. They act on whatever GL context is current.
 */
package com.jaltatia.media.jni;

import android.graphics.Bitmap;

import com.jaltatia.applibs.util.TPByteArray;
import com.jaltatia.applibs.util.TPByteArrayJNI;
import com.jaltatia.media.rendercomponent.Video.GLProgram;

/**
 * Java facade over a native GL program; the GL work is done natively on the thread whose context
 * is current.
 */
public class JNIGLProgram implements GLProgram {
    /**
     * Handle to the native program, set once in the constructor and reset to 0 by deInit.
     */
    private long mNativePointer;

    public interface onWinPlaneParamsUpdateListener {
        void onWinPlaneParamsUpdate(float alpha, float beta, float sizeOverPointZ, float viewPointZ);
    }

    /**
     * @param type 0 for I420 frames, 1 for NV12 frames
     */
    public JNIGLProgram(int type) {
        // The returned handle is what every later instance call passes to native code.
        mNativePointer = nativeConstruct(type);
    }

    public static void setViewPort(int x, int y, int width, int height) {
        // Static, so it reaches the current context without any program handle.
        nativeSetViewPort(x, y, width, height);
    }

    public static void clearColor(int color) {
        nativeClearColor(color);
    }

    /**
     * Frees the native program; GL objects are deleted too when called on the GL thread.
     */
    public void deInit(boolean onGLThread) {
        nativeDeInit(mNativePointer, onGLThread);
        // Later calls on this object pass 0 rather than the freed handle.
        mNativePointer = 0;
    }

    /**
     * The listener is told whenever the display params change.
     */
    public void setOnWinPlaneParamUpdateListener(onWinPlaneParamsUpdateListener listener) {
        // The listener object itself is handed to native code, which keeps it to call back later.
        nativeSetOnWinPlaneParamUpdateListener(mNativePointer, listener);
    }

    @Override
    public void setDisplayInfo(TPByteArrayJNI displayInfo) {
        // Passes the array's buffer address and its size, so the native side reads size() bytes.
        nativeSetDisplayInfo(mNativePointer, displayInfo.getBufferPointer(), displayInfo.size());
    }

    @Override
    public void setDisplayInfo(TPDisplayInfo displayInfo) {
        // Same native call as the byte-array overload, with the address and length that
        // TPDisplayInfo holds.
        nativeSetDisplayInfo(mNativePointer, displayInfo.getNativePointer(), displayInfo.getNativeLength());
    }

    @Override
    public void buildProgram() {
        // Passes 0 for the option pointer and for both display-params fields; the fuller overloads
        // make the same call with real values.
        nativeBuildProgram(mNativePointer, 0, 0, 0);
    }

    @Override
    public void buildProgram(JNIShaderBuildOption option) {
        nativeBuildProgram(mNativePointer, option.getNativePointer(), 0, 0);
    }

    @Override
    public void buildProgram(JNIShaderBuildOption option, TPByteArrayJNI displayParams) {
        // Passes the option's native struct together with the display-params buffer address and
        // its size.
        nativeBuildProgram(mNativePointer, option.getNativePointer(), displayParams.getBufferPointer(), displayParams.size());
    }

    @Override
    public void setBackgroundColor(int color) {
        nativeSetBackgroundColor(mNativePointer, color);
    }

    @Override
    public void setScaleMode(int scaleMode, float displayRatio, float verticalOffset) {
        nativeSetScaleMode(mNativePointer, scaleMode, displayRatio, verticalOffset);
    }

    @Override
    public void setScreenRatio(float heightOverWidth) {
        nativeSetScreenRatio(mNativePointer, heightOverWidth);
    }

    @Override
    public void buildTextures(TPAVFrame frame) {
        // Only the frame's native address crosses, so its Java fields count only if syncToNative
        // was called beforehand.
        nativeBuildTextures(mNativePointer, frame.getNativeAVFramePointer());
    }

    @Override
    public boolean hasTextureBuilt() {
        return nativeHasTextureBuilt(mNativePointer);
    }

    @Override
    public int drawFrame() {
        return nativeDrawFrame(mNativePointer);
    }

    @Override
    public int singleTouch(int touchAction, float x, float y) {
        // Without a down time, the gesture is sent with 0.
        return singleTouch(touchAction, x, y, 0);
    }

    @Override
    public int singleTouch(int touchAction, float x, float y, long downTime) {
        return nativeSingleTouch(mNativePointer, touchAction, x, y, downTime);
    }

    @Override
    public int doubleTouch(int touchAction, float x1, float y1, float x2, float y2) {
        return nativeDoubleTouch(mNativePointer, touchAction, x1, y1, x2, y2);
    }

    @Override
    public int doubleClick(float x, float y) {
        // Sends zoomFinalType 0 when none is given.
        return doubleClick(x, y, 0);
    }

    @Override
    public int doubleClick(float x, float y, int zoomFinalType) {
        return nativeDoubleClick(mNativePointer, x, y, zoomFinalType);
    }

    @Override
    public int cancelZoom() {
        return nativeCancelZoom(mNativePointer);
    }

    @Override
    public int getDisplayParamsLength() {
        return nativeGetDisplayParamsLength(mNativePointer);
    }

    @Override
    public void getDisplayParams(TPByteArray displayParams) {
        // curBufferPos() gives the address at the array's current position, so the caller must
        // leave getDisplayParamsLength() bytes free from there.
        nativeGetDisplayParams(mNativePointer, displayParams.curBufferPos());
    }

    @Override
    public boolean isInTransition() {
        return nativeIsInTransition(mNativePointer);
    }

    @Override
    public void cancelTransition() {
        nativeCancelTransition(mNativePointer);
    }

    @Override
    public void setCruise(int isCruise) {
        nativeSetCruise(mNativePointer, isCruise);
    }

    @Override
    public boolean readPixelsRGBA8888(int x, int y, int width, int height, Bitmap bitmap) {
        // The Bitmap goes to native code as a plain Object.
        return nativeReadPixelsRGBA8888(mNativePointer, x, y, width, height, bitmap);
    }

    @Override
    public boolean readPixels2JpgFile(int x, int y, int width, int height, String fileUri, boolean flip) {
        return nativeReadPixels2JpgFile(mNativePointer, x, y, width, height, fileUri, flip);
    }

    @Override
    public boolean isInVideoArea(float x, float y) {
        return nativeIsInVideoArea(mNativePointer, x, y);
    }

    /**
     * Instance natives take the handle as an argument rather than reading the field, so the value
     * deInit leaves is what they see.
     */
    private native long nativeConstruct(int type);
    private native void nativeDeInit(long nativePointer, boolean onGLThread);
    private static native void nativeSetViewPort(int x, int y, int width, int height);
    private static native void nativeClearColor(int color);
    private native void nativeSetOnWinPlaneParamUpdateListener(long nativePointer, onWinPlaneParamsUpdateListener listener);
    private native void nativeSetDisplayInfo(long nativePointer, long displayInfoPointer, int displayInfoLength);
    private native void nativeBuildProgram(long nativePointer, long optionPointer, long displayParamsPointer, int displayParamsLength);
    private native void nativeSetBackgroundColor(long nativePointer, int color);
    private native void nativeSetScaleMode(long nativePointer, int scaleMode, float displayRatio, float verticalOffset);
    private native void nativeSetScreenRatio(long nativePointer, float heightOverWidth);
    private native void nativeBuildTextures(long nativePointer, long avFramePointer);
    private native boolean nativeHasTextureBuilt(long nativePointer);
    private native int nativeDrawFrame(long nativePointer);
    private native int nativeSingleTouch(long nativePointer, int touchAction, float x, float y, long downTime);
    private native int nativeDoubleTouch(long nativePointer, int touchAction, float x1, float y1, float x2, float y2);
    private native int nativeDoubleClick(long nativePointer, float x, float y, int zoomFinalType);
    private native int nativeCancelZoom(long nativePointer);
    private native int nativeGetDisplayParamsLength(long nativePointer);
    private native void nativeGetDisplayParams(long nativePointer, long destination);
    private native boolean nativeIsInTransition(long nativePointer);
    private native void nativeCancelTransition(long nativePointer);
    private native void nativeSetCruise(long nativePointer, int isCruise);
    private native boolean nativeReadPixelsRGBA8888(long nativePointer, int x, int y, int width, int height, Object bitmap);
    private native boolean nativeReadPixels2JpgFile(long nativePointer, int x, int y, int width, int height, String fileUri, boolean flip);
    private native boolean nativeIsInVideoArea(long nativePointer, float x, float y);
}
