/*
 * Connects a frame queue to a texture video view and draws the frames with a GL program. execute()
 * handles an optional control message: snapshots, queue swaps, render mode, touch gestures and
 * custom display settings. In render modes 1 and 3 it then takes the queue's last ready frame and
 * advances the queue. In mode 1 it also hands the frame to the renderer through mCurFrame and
 * mCurFrameInUse. onDrawFrame creates or recreates the program from that frame's format, uploads
 * and draws it, then signals the display condition. Settings only set mNeedUpdateShaderProgram so
 * the next draw rebuilds the shader, and state shared with the view callbacks is read and written
 * under mGLLock.
 */
package com.jaltatia.media.rendercomponent.Video;

import static com.jaltatia.media.rendercomponent.RenderComponent.LogD;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.jaltatia.applibs.util.TPBasicUtil;
import com.jaltatia.applibs.util.TPByteArray;
import com.jaltatia.applibs.util.TPByteArrayJNI;
import com.jaltatia.applibs.util.TPCondMutexJNI;
import com.jaltatia.applibs.util.TPMessage;
import com.jaltatia.applibs.util.TPMessageJNI;
import com.jaltatia.media.common.MirrorParameter;
import com.jaltatia.media.common.SnapshotInfo;
import com.jaltatia.media.common.SyncInfo;
import com.jaltatia.media.common.TPAVFrameQueue;
import com.jaltatia.media.common.TPTextureVideoView;
import com.jaltatia.media.jni.JNIDewarpParameter;
import com.jaltatia.media.jni.JNIGLProgram;
import com.jaltatia.media.jni.JNIShaderBuildOption;
import com.jaltatia.media.jni.JNITPAVFrameQueue;
import com.jaltatia.media.jni.TPAVFrame;

/**
 * One object receives every callback the view offers: rendering, surface lifetime, snapshot
 * requests, window-plane updates and video-area hit tests. The constructor registers it as each of
 * these.
 */
public class VideoOut implements TPTextureVideoView.Renderer, TPTextureVideoView.SurfaceHolderCallback,
        TPTextureVideoView.GetSnapshotListener, JNIGLProgram.onWinPlaneParamsUpdateListener,
        TPTextureVideoView.OnVideoAreaListener {

    private int mSeqNumOfRC;  /* for log */
    private int mProgramId;   /* for log */

    /**
     * Set by stop() and cleared only by restart().
     */
    private boolean mIsStopped;

    /**
     * Replaced by restart() or by messages 15 and 31, and set to null by stop(). The frame step in
     * execute skips a null queue.
     */
    private TPAVFrameQueue mFrameQueue;
    /**
     * Created on the first handed-over frame and then reused through RefFrom. It is kept after
     * drawing so onSurfaceCreated can rebuild textures from the last frame.
     */
    private TPAVFrame mCurFrame;
    /**
     * True from the moment execute hands a frame over until onDrawFrame has built its textures, or
     * until the surface is destroyed. While it is true execute takes no new frame. Each time it is
     * cleared by the renderer, the display condition is signalled.
     */
    private volatile boolean mCurFrameInUse;

    private TPTextureVideoView mVideoView;
    /**
     * Stays null until the first frame is drawn, because checkFormat creates it. It is recreated
     * when the color format changes and set to null by release(). Gesture and snapshot calls do
     * nothing while it is null.
     */
    private GLProgram mGLProgram;
    // guards mGLProgram and the frame/display state shared between threads
    private final Object mGLLock;

    // A/V sync info
    private SyncInfo mSyncInfo;

    /**
     * While true, execute still reads and advances the queue but does not hand frames to the
     * renderer.
     */
    private boolean mSurfaceDestroyed;

    /**
     * Color format of the last frame given to checkFormat. createGLProgram uses it to choose the
     * program type.
     */
    private int mCurColorFormat;

    /**
     * The video size is stored so getDewarpParameter can pick a parameter set when the shader is
     * next built.
     */
    private int mCurVideoWidth;
    private int mCurVideoHeight;

    /**
     * Surface size from onSurfaceChanged, 0 until the first call. It is used for touch coordinate
     * conversion, the scale mode, the screen ratio and snapshot sizes.
     */
    private int mCurScreenWidth;
    private int mCurScreenHeight;

    /**
     * Set by the mirror, dewarp, hazerm and display-mode setters. Cleared by buildShaderProgram,
     * which onDrawFrame calls when this flag is set.
     */
    private boolean mNeedUpdateShaderProgram;

    private MirrorParameter mMirrorParameter;
    /**
     * Filled by custom parameter 5 and searched by getDewarpParameter when dewarping is on.
     */
    private JNIDewarpParameter[] mDewarpParameterList;
    private boolean mEnableDewarping;
    private boolean mEnableHazerm;

    /**
     * Passed as the last field of the shader build option.
     */
    private int mDisplayMode;
    private boolean mEnableCruise;

    /**
     * Modes 1 and 3 read the queue, but only mode 1 hands frames to the renderer. Mode 2 only
     * logs, and modes 4 and 5 call stop().
     */
    private int mRenderMode;

    /**
     * Reused for each reply: the request is copied in and param0 is reset to 0. The display-params
     * request replaces it with a new message, which later requests then reuse.
     */
    private TPMessage mMessageForResponse;
    private SnapshotInfo mSnapshotInfo;

    /**
     * One-shot parameters for the next shader build. buildShaderProgram passes them to the program
     * and then sets the field to null, so they apply to only one build.
     */
    private TPByteArrayJNI mByteArray4DisplayParams;
    /**
     * Applied to each program that createGLProgram makes.
     */
    private TPByteArrayJNI mByteArray4DisplayInfo;

    /**
     * Signalled each time the renderer clears mCurFrameInUse, so a waiter learns that a new frame
     * can be taken.
     */
    private TPCondMutexJNI mCondMutex4Display;
    /**
     * Its pointer is attached to every frame queue this object adopts: in the constructor, in
     * restart() and after a queue swap.
     */
    private TPCondMutexJNI mCondMutex4Data;

    // number of frames drawn with a background clear since the last surface size change
    private int mHasClearColorCount;

    /**
     * When cond4Data is not null, videoFrameQueue must not be null, because the constructor
     * attaches the mutex to it.
     */
    public VideoOut(Context context, TPAVFrameQueue videoFrameQueue, int seqNum, int id, int renderMode,
                    int displayMode, TPByteArrayJNI byteArray,
                    TPCondMutexJNI cond4Data, TPCondMutexJNI cond4Display) {
        mSeqNumOfRC = seqNum;
        mProgramId = id;
        mFrameQueue = videoFrameQueue;
        mRenderMode = renderMode;
        mMessageForResponse = new TPMessageJNI();
        mCurFrameInUse = false;
        mGLProgram = null;
        mGLLock = new Object();
        mCurFrame = null;
        mSyncInfo = new SyncInfo(SyncInfo.SYNCINFO_PTS_INITIAL_VALUE, SyncInfo.SYNCINFO_BUFFER_DURATION_INITIAL_VALUE,
                SyncInfo.SYNCINFO_PTS_INITIAL_VALUE, SyncInfo.SYNCINFO_BUFFER_DURATION_INITIAL_VALUE);
        mCurScreenWidth = 0;
        mCurScreenHeight = 0;
        mMirrorParameter = new MirrorParameter();
        mDewarpParameterList = null;
        mNeedUpdateShaderProgram = false;
        mEnableDewarping = false;
        mEnableHazerm = false;
        mEnableCruise = false;
        mDisplayMode = displayMode;
        mByteArray4DisplayParams = byteArray;
        mSurfaceDestroyed = false;
        mIsStopped = false;

        mVideoView = new TPTextureVideoView(context);
        mVideoView.setRenderer(this);
        mVideoView.setSurfaceHolderCallback(this);
        mVideoView.setGetSnapshotListener(this);
        mVideoView.setOnVideoAreaListener(this);
        LogD(mSeqNumOfRC, mProgramId, "GLSurfaceView set renderer.");

        mSnapshotInfo = new SnapshotInfo();
        mCondMutex4Display = cond4Display;
        mCondMutex4Data = cond4Data;
        if (null != mCondMutex4Data) {
            mFrameQueue.setCondMutex(mCondMutex4Data.getPointer());
        }
    }

    /**
     * Reuses the existing view, GL program and mCurFrame and changes only the queue, modes and
     * pending display params. mCurFrameInUse is cleared here without signalling the display
     * condition.
     */
    public void restart(TPAVFrameQueue videoFrameQueue, int renderMode, int displayMode,
            TPByteArrayJNI byteArray) {
        mDisplayMode = displayMode;
        mByteArray4DisplayParams = byteArray;
        mFrameQueue = videoFrameQueue;
        if (null != mCondMutex4Data) {
            mFrameQueue.setCondMutex(mCondMutex4Data.getPointer());
        }
        mRenderMode = renderMode;
        mCurFrameInUse = false;
        mIsStopped = false;
    }
    
    public SnapshotInfo getSnapshotInfo() {
        return mSnapshotInfo;
    }
    
    public void setDisplayInfo(TPByteArrayJNI byteArray) {
        mByteArray4DisplayInfo = byteArray;
    }

    public boolean isStopped()
    {
        return mIsStopped;
    }

    /**
     * True when no ready frame is waiting. Modes other than 1 and 3 never read the queue, so they
     * always report idle.
     */
    public boolean isQueueIdle() {
        // only render modes 1 and 3 consume frames from the queue
        if (mRenderMode != 1
                && mRenderMode != 3) {
            return true;
        }

        return null == mFrameQueue || null == mFrameQueue.lastReadyFrame();
    }

    public boolean isBusy() {
        return mCurFrameInUse;
    }

    /**
     * Also true while a frame is pending for the renderer, because execute would not take another
     * one until onDrawFrame releases it.
     */
    public boolean isIdle() {
        // only render modes 1 and 3 consume frames from the queue
        if (mRenderMode != 1
                && mRenderMode != 3) {
            return true;
        }

        if (null == mFrameQueue || mCurFrameInUse) {
            return true;
        }
        return null == mFrameQueue.lastReadyFrame();
    }

    public TPTextureVideoView getView() {
        return mVideoView;
    }

    /**
     * A null request skips message handling and only runs the frame step below, and null is then
     * returned. The payload is read from offset 4, so the first 4 bytes are skipped.
     */
    public TPMessage execute(TPMessage request) {
        if (request != null) {
            mMessageForResponse.copyFrom(request);
            mMessageForResponse.setParam0(0);
            TPByteArray byteArray = request.array();
            byteArray.seek(4);

            switch (request.getID()) {
                case 1: // snapshot
                    final String fileUri = byteArray.getString();
                    final int snapshotType = byteArray.getInt();
                    // Only type 1, writing to a file, is handled here. Other types are only
                    // logged.
                    if (snapshotType == 1) {
                        reqGetFileOfSnapshot(fileUri, request.getParamL());
                    } else {
                        LogD(mSeqNumOfRC, mProgramId, "ERROR! need to do snapshot in RE!");
                    }
                    break;

                // Message 15 handles the queue pointer only when param0 is 2. Any other param0
                // ends the case without reading the payload.
                case 15:
                    if (request.getParam0() != 2) {
                        break;
                    }
                    // fall through: the frame queue pointer follows
                case 31:
                    long pFrameQueue = byteArray.getLong();
                    // A new non-zero pointer replaces the queue and gets the data mutex. A zero
                    // pointer stops output. The same pointer changes nothing.
                    if (pFrameQueue != 0
                            && pFrameQueue != mFrameQueue.getNativePointer()) {
                        LogD(mSeqNumOfRC, mProgramId, "videoFrameQueue is changed");
                        mFrameQueue = new JNITPAVFrameQueue(pFrameQueue);
                        if (null != mCondMutex4Data) {
                            mFrameQueue.setCondMutex(mCondMutex4Data.getPointer());
                        }
                    } else if (pFrameQueue == 0) {
                        LogD(mSeqNumOfRC, mProgramId, "stop video out, because videoFrameQueue is changed to null");
                        stop();
                    }
                    break;

                case 17:
                    // Resets the video PTS, UTC and buffer duration in the sync info to their
                    // initial values.
                    mSyncInfo.updateVideoInfo(SyncInfo.SYNCINFO_PTS_INITIAL_VALUE, SyncInfo.SYNCINFO_UTC_INITIAL_VALUE,
                            SyncInfo.SYNCINFO_BUFFER_DURATION_INITIAL_VALUE);
                    break;

                case 27: // set render mode
                    mRenderMode = byteArray.getInt();
                    // Mode 2 needs no action here: the frame step below only takes frames in modes
                    // 1 and 3, so frames stop being taken.
                    if (mRenderMode == 2) {
                        LogD(mSeqNumOfRC, mProgramId, "setRenderMode pause start");
                        LogD(mSeqNumOfRC, mProgramId, "setRenderMode pause end");
                    } else if (mRenderMode == 4
                            || mRenderMode == 5) {
                        LogD(mSeqNumOfRC, mProgramId, "*** Video: setRenderMode stop start");
                        stop();
                        LogD(mSeqNumOfRC, mProgramId, "*** Video: setRenderMode stop end");
                    }
                    break;

                case 34: // display: zoom, shift, double click, cancel zoom
                    // param0 chooses the gesture: 6 is two-finger, 5 is one-finger, 7 is double
                    // click and 2 cancels zoom. The gesture's return value becomes param0 of the
                    // reply, and it is 0 when there is no program.
                    if (request.getParam0() == 6) {
                        int doubleTouchAction = byteArray.getInt();
                        LogD(mSeqNumOfRC, mProgramId, "Zoom Action: " + doubleTouchAction);
                        int xCoor1 = byteArray.getInt();
                        int yCoor1 = byteArray.getInt();
                        int xCoor2 = byteArray.getInt();
                        int yCoor2 = byteArray.getInt();
                        int doubleTouchRet = doubleTouch(doubleTouchAction, xCoor1, yCoor1, xCoor2, yCoor2);
                        mMessageForResponse.setParam0(doubleTouchRet);
                    } else if (request.getParam0() == 5) {
                        int singleTouchAction = byteArray.getInt();
                        LogD(mSeqNumOfRC, mProgramId, "Shift Action: " + singleTouchAction);
                        int xCoor = byteArray.getInt();
                        int yCoor = byteArray.getInt();
                        long downTime = byteArray.getLong();
                        int singleTouchRet = singleTouch(singleTouchAction, xCoor, yCoor, downTime);
                        mMessageForResponse.setParam0(singleTouchRet);
                    } else if (request.getParam0() == 7) {
                        LogD(mSeqNumOfRC, mProgramId, "Double Click");
                        int xCoor = byteArray.getInt();
                        int yCoor = byteArray.getInt();
                        int zoomFinalType = byteArray.getInt();
                        int doubleClickRet = doubleClick(xCoor, yCoor, zoomFinalType);
                        mMessageForResponse.setParam0(doubleClickRet);
                    } else if (request.getParam0() == 2) {
                        cancelZoom();
                    } else {
                        LogD(mSeqNumOfRC, mProgramId, "unknow param0 of config display: " + request.getParam0());
                    }
                    break;

                case 68026438: // custom parameters
                    int iValue = byteArray.getInt();
                    switch (request.getParam0()) {
                        case 0:
                            // Bit 0 selects vertical and bit 1 selects horizontal mirroring. For
                            // example, iValue 2 gives (2>>0)%2 = 0, so vertical is false, and
                            // (2>>1)%2 = 1, so horizontal is true. A negative odd value gives a
                            // remainder of -1, so that bit counts as false.
                            boolean mirror_vertical = ((iValue >> 0) % 2) == 1;
                            boolean mirror_horizontal = ((iValue >> 1) % 2) == 1;
                            LogD(mSeqNumOfRC, mProgramId, "set mirror, vertical = " + mirror_vertical + ", horizontal = " + mirror_horizontal);
                            setMirroring(new MirrorParameter(mirror_vertical, mirror_horizontal));
                            break;
                        case 11:
                            setFishEyeCruise(iValue);
                            break;
                        case 7:
                            setDisplayMode(iValue);
                            break;
                        case 13:
                            // Here iValue is the display mode, and the next int is the byte
                            // length. The parameter bytes are wrapped where the buffer's read
                            // position now stands, and setDisplayParams copies them when the
                            // length is above 0.
                            int paramsLength = byteArray.getInt();
                            TPByteArrayJNI paramsByteArray = new TPByteArrayJNI(byteArray.curBufferPos(), paramsLength);
                            setDisplayParams(iValue, paramsLength, paramsByteArray);
                            break;
                        case 1:
                            boolean dewarp = iValue != 0;
                            LogD(mSeqNumOfRC, mProgramId, "set dewarp: " + dewarp);
                            setDewarping(dewarp);
                            break;
                        case 2:
                            setHazerm(iValue != 0);
                            break;
                        case 5:
                            LogD(mSeqNumOfRC, mProgramId, "saveDewarpParameterList, size = " + iValue);
                            // iValue is the number of entries, and each native object is copied
                            // straight from the payload. A count of 0 stores an empty list, so
                            // getDewarpParameter finds no match.
                            JNIDewarpParameter[] dewarpParameterList = new JNIDewarpParameter[iValue];
                            for (int i = 0; i < iValue; i++) {
                                dewarpParameterList[i] = new JNIDewarpParameter();
                                ((TPByteArrayJNI) byteArray).getObject(dewarpParameterList[i].getNativePointer(), JNIDewarpParameter.nativeObjectSize());
                            }
                            mDewarpParameterList = dewarpParameterList;
                            break;
                        default:
                            break;
                    }
                    break;

                case 68026444: // get display params
                    // Without a program, getDisplayParams returns null and the reply is the copied
                    // request with param0 0.
                    TPByteArrayJNI byteArrayForRequest = getDisplayParams();
                    if (null != byteArrayForRequest) {
                        mVideoView.onGetDisplayParams(byteArrayForRequest);

                        // response to client;
                        mMessageForResponse = new TPMessageJNI();
                        mMessageForResponse.setID(16);
                        mMessageForResponse.setParam0(19);
                        // The payload is the program id (4 bytes), then the length (4 bytes), then
                        // the parameter bytes. For 40 bytes of parameters the data length is 8 +
                        // 40 = 48.
                        mMessageForResponse.setDataLength(8 + byteArrayForRequest.size());
                        TPByteArrayJNI byteArrayForResponse = (TPByteArrayJNI) mMessageForResponse.array();
                        byteArrayForResponse.putInt(mProgramId);
                        byteArrayForResponse.putInt(byteArrayForRequest.size());
                        byteArrayForResponse.putObject(byteArrayForRequest.getBufferPointer(), byteArrayForRequest.size());
                    }
                    break;

                default:
                    break;
            }
        }

        // Runs after every call, with or without a request, so calling execute regularly is what
        // moves frames from the queue to the view.
        switch (mRenderMode) {
            case 1:
            case 3: {
                if (!mCurFrameInUse && null != mFrameQueue) {
                    TPAVFrame frame = mFrameQueue.lastReadyFrame();
                    if (null != frame) {
                        // The video start time is recorded only once, on the first frame, while it
                        // is still 0.
                        if (mSyncInfo.getAVStartTime(SyncInfo.SYNCINFO_TYPE_VIDEO) == 0) {
                            mSyncInfo.setAVStartTime(TPBasicUtil.tpgettime(), SyncInfo.SYNCINFO_TYPE_VIDEO);
                        }
                        mSyncInfo.updateVideoInfo(frame.pts, frame.utc, 0);

                        synchronized (mGLLock) {
                            // In mode 3, or while the surface is destroyed, the frame is still
                            // recorded in the sync info and the queue is advanced, but nothing is
                            // drawn.
                            if ((1 == mRenderMode) && !mSurfaceDestroyed) {
                                if (null == mCurFrame)
                                    mCurFrame = new TPAVFrame();
                                // mCurFrame takes the frame through RefFrom before the queue is
                                // advanced past it.
                                mCurFrame.RefFrom(frame);

                                mCurFrameInUse = true;
                                mVideoView.requestRender();
                            }
                        }

                        // Runs outside the lock and whether or not the frame was handed to the
                        // renderer.
                        mFrameQueue.advanceAfter(frame);
                    }
                }
                break;
            }
            default:
                break;
        }

        return request != null ? mMessageForResponse : null;
    }

    public SyncInfo getSyncInfo() {
        return mSyncInfo;
    }

    /**
     * Polls the flag every millisecond until the renderer clears it. If interrupted, it restores
     * the interrupt status and returns early, and the frame may still be in use.
     */
    private void waitForCurFrameUsed() {
        while (mCurFrameInUse) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                LogD(mSeqNumOfRC, mProgramId,
                        "Wait for frame being used, " +
                        "While sleep is interrupted." + e);
                Thread.currentThread().interrupt();  // set interruption state
                break;
            }
        }
    }

    /**
     * With the queue set to null, isIdle and isQueueIdle report idle and execute takes no more
     * frames. mCurFrameInUse and the GL program are left as they are.
     */
    private void stop() {
        synchronized (mGLLock) {
            mIsStopped = true;
            mFrameQueue = null;
            mSyncInfo.updateVideoInfo(SyncInfo.SYNCINFO_PTS_INITIAL_VALUE, SyncInfo.SYNCINFO_UTC_INITIAL_VALUE,
                    SyncInfo.SYNCINFO_BUFFER_DURATION_INITIAL_VALUE);
        }
    }

    /**
     * Converts both touch points from pixels to vertex space and lets the program apply the
     * gesture. It returns 0 and requests no render when there is no program.
     */
    private int doubleTouch(final int touchAction, final int xCoordinatePixel1, final int yCoordinatePixel1,
                            final int xCoordinatePixel2, final int yCoordinatePixel2) {
        int doubleTouchRet = 0;
        synchronized (mGLLock) {
            if (null != mGLProgram) {
                float xCoordinate_vertices1 = changeXCoordinate2Vertices(xCoordinatePixel1);
                float yCoordinate_vertices1 = changeYCoordinate2Vertices(yCoordinatePixel1);
                float xCoordinate_vertices2 = changeXCoordinate2Vertices(xCoordinatePixel2);
                float yCoordinate_vertices2 = changeYCoordinate2Vertices(yCoordinatePixel2);
                doubleTouchRet = mGLProgram.doubleTouch(touchAction, xCoordinate_vertices1,
                        yCoordinate_vertices1, xCoordinate_vertices2, yCoordinate_vertices2);
                mVideoView.requestRender();
            }
        }
        return doubleTouchRet;
    }

    /**
     * Converts the click point to vertex space. zoomFinalType is passed to the program unchanged.
     * Returns 0 when there is no program.
     */
    private int doubleClick(final int pixelX, final int pixelY, final int zoomFinalType) {
        int clickRet = 0;
        synchronized (mGLLock) {
            if (null != mGLProgram) {
                float vertexX = changeXCoordinate2Vertices(pixelX);
                float vertexY = changeYCoordinate2Vertices(pixelY);
                clickRet = mGLProgram.doubleClick(vertexX, vertexY, zoomFinalType);
                mVideoView.requestRender();
            }
        }
        return clickRet;
    }

    /**
     * downTime is passed to the program along with the converted point. Returns 0 when there is no
     * program.
     */
    private int singleTouch(final int touchAction, final int xCoordinatePixel, final int yCoordinatePixel, final long downTime) {
        int singleTouchRet = 0;
        synchronized (mGLLock) {
            if (null != mGLProgram) {
                float xCoordinate_vertices = changeXCoordinate2Vertices(xCoordinatePixel);
                float yCoordinate_vertices = changeYCoordinate2Vertices(yCoordinatePixel);
                singleTouchRet = mGLProgram.singleTouch(touchAction, xCoordinate_vertices,
                        yCoordinate_vertices, downTime);
                mVideoView.requestRender();
            }
        }
        return  singleTouchRet;
    }

    private void cancelZoom() {
        synchronized (mGLLock) {
            if (null != mGLProgram) {
                mGLProgram.cancelZoom();
                mVideoView.requestRender();
            }
        }
    }

    /**
     * A rebuild is marked only when updateParameter reports that the mirror values changed, so
     * repeated equal requests cost nothing.
     */
    private void setMirroring(MirrorParameter mirrorParam) {
        synchronized (mGLLock) {
            boolean hasChanged = mMirrorParameter.updateParameter(mirrorParam);
            if (hasChanged) {
                mNeedUpdateShaderProgram = true;
                mVideoView.requestRender();
            }
        }
    }

    /**
     * Marks a rebuild only when the value changes. The new flag takes effect when onDrawFrame next
     * builds the shader.
     */
    private void setDewarping(boolean isDewarp) {
        synchronized (mGLLock) {
            if (mEnableDewarping != isDewarp) {
                mEnableDewarping = isDewarp;
                mNeedUpdateShaderProgram = true;
                mVideoView.requestRender();
            }
        }
    }

    private void setHazerm(boolean isHazerm) {
        synchronized (mGLLock) {
            if (mEnableHazerm != isHazerm) {
                mEnableHazerm = isHazerm;
                mNeedUpdateShaderProgram = true;
                mVideoView.requestRender();
            }
        }
    }

    /**
     * The buffer is sized by the program's own parameter length. Returns null when no program
     * exists yet.
     */
    public TPByteArrayJNI getDisplayParams() {
        TPByteArrayJNI byteArray = null;
        synchronized (mGLLock) {
            if (null != mGLProgram) {
                byteArray = new TPByteArrayJNI(mGLProgram.getDisplayParamsLength());
                mGLProgram.getDisplayParams(byteArray);
            }
        }
        return byteArray;
    }

    /**
     * Always marks a rebuild, even when the mode is unchanged. With length 0, as from
     * setDisplayMode, byteArray is never read and any earlier pending parameters stay in place.
     */
    private void setDisplayParams(int displayMode, int length, TPByteArrayJNI byteArray) {
        LogD(mSeqNumOfRC, mProgramId, "setDisplayParams::paramsLength = " + length);

        synchronized (mGLLock) {
            mDisplayMode = displayMode;

            if (length > 0) {
                mByteArray4DisplayParams = new TPByteArrayJNI(length);
                mByteArray4DisplayParams.putObject(byteArray.getBufferPointer(), length);
            }

            mNeedUpdateShaderProgram = true;
            mVideoView.requestRender();
        }
    }

    private void setDisplayMode(int displayMode) {
        setDisplayParams(displayMode, 0, null);
    }

    /**
     * With no program the request is dropped and mEnableCruise stays unchanged. Otherwise the
     * program is told only when the on/off state changes, so a non-zero value that differs from
     * the previous one but maps to the same state is ignored.
     */
    private void setFishEyeCruise(int isCruise) {
        synchronized (mGLLock) {
            if (null == mVideoView || null == mGLProgram)
                return;

            boolean enableCruise = isCruise != 0;
            if (mEnableCruise != enableCruise) {
                mEnableCruise = enableCruise;
                mGLProgram.setCruise(isCruise);
                mVideoView.requestRender();
            }
        }
    }

    /**
     * Returns at once when a program exists and the format and size match. A size change alone
     * only updates the stored size. A format change, for example from 10 to 11, replaces the
     * program. The current display params are saved in mByteArray4DisplayParams so the new
     * program's first shader build uses them.
     */
    private void checkFormat(int colorFormat, int videoWidth, int videoHeight) {
        if (null != mGLProgram && colorFormat == mCurColorFormat
                && videoWidth == mCurVideoWidth && videoHeight == mCurVideoHeight) {
            return;
        }
        mCurVideoWidth = videoWidth;
        mCurVideoHeight = videoHeight;

        if (null == mGLProgram) {
            mCurColorFormat = colorFormat;
            mGLProgram = createGLProgram();
        } else {
            if (colorFormat != mCurColorFormat) {
                mCurColorFormat = colorFormat;

                // keep the current display params and transition state for the new program
                mByteArray4DisplayParams = new TPByteArrayJNI(mGLProgram.getDisplayParamsLength());
                mGLProgram.getDisplayParams(mByteArray4DisplayParams);
                boolean isInTransition = mGLProgram.isInTransition();

                if (mGLProgram instanceof JNIGLProgram) {
                    ((JNIGLProgram) mGLProgram).deInit(true);
                    mGLProgram = null;
                }
                mGLProgram = createGLProgram();

                if (null != mGLProgram) {
                    // The new program gets the remembered cruise state. If the old program was not
                    // in a transition, the new one's transition is cancelled.
                    mGLProgram.setCruise(mEnableCruise ? 1 : 0);

                    if (!isInTransition) {
                        mGLProgram.cancelTransition();
                    }
                }
            }
        }
    }

    /**
     * Format 10 creates JNIGLProgram(0), 11 creates JNIGLProgram(1), and any other format falls
     * back to 0. If the constructor throws, null is returned and onDrawFrame drops the frame.
     */
    private GLProgram createGLProgram() {
        GLProgram program = null;
        switch (mCurColorFormat) {
            case 10:
                LogD(mSeqNumOfRC, mProgramId, "do create a GLProgramI420.");
                try {
                    program = new JNIGLProgram(0);
                } catch (Exception e) {
                    LogD(mSeqNumOfRC, mProgramId, "create GLprogram failed." + e);
                    program = null;
                }
                break;
            case 11:
                LogD(mSeqNumOfRC, mProgramId, "do create a GLProgramNV12.");
                try {
                    program = new JNIGLProgram(1);
                } catch (Exception e) {
                    LogD(mSeqNumOfRC, mProgramId, "create GLProgram failed." + e);
                    program = null;
                }
                break;
            default:
                LogD(mSeqNumOfRC, mProgramId, "VideoGLPlayer unknown color format: " + mCurColorFormat + ", create GLProgramI420 as also.");
                try {
                    program = new JNIGLProgram(0);
                } catch (Exception e) {
                    LogD(mSeqNumOfRC, mProgramId, "create GLprogram failed." + e);
                    program = null;
                }
                break;
        }

        if (null != program) {
            if (null != mByteArray4DisplayInfo) {
                program.setDisplayInfo(mByteArray4DisplayInfo);
            }
            buildShaderProgram(program);

            program.setBackgroundColor(mVideoView.getVideoBackgroundColor());

            // The vertical offset is passed as a fraction of the surface height, and the screen
            // ratio as height over width. For a 1080x1920 surface the ratio is 1920/1080 ≈ 1.78.
            program.setScaleMode(mVideoView.getScaleMode(), mVideoView.getDisplayRatio(),
                                (float)mVideoView.getVerticalOffset() / mCurScreenHeight);
            program.setScreenRatio((float)mCurScreenHeight / mCurScreenWidth);
        }
        if (null != program) {
            ((JNIGLProgram) program).setOnWinPlaneParamUpdateListener(this);
        }
        return program;
    }

    /**
     * Calls buildProgram with no option and no parameters. onSurfaceCreated uses it to rebuild a
     * program that already exists.
     */
    private void rebuildShaderProgram() {
        mGLProgram.buildProgram();
    }

    /**
     * The option carries the mirror values, the hazerm and dewarp flags, the dewarp parameter
     * address and mDisplayMode. Pending display params are passed once and then dropped. The
     * rebuild flag is cleared whether or not the program was flagged.
     */
    private void buildShaderProgram(GLProgram program) {
        long parameterListAddress = 0;
        // With dewarping on, the parameter set is chosen by the current video size. Without one
        // that fits, the address stays 0.
        if (mEnableDewarping) {
            JNIDewarpParameter dewarpParameter = getDewarpParameter(mCurVideoWidth, mCurVideoHeight);
            if (null != dewarpParameter)
                parameterListAddress = dewarpParameter.getNativePointer();
        }

        JNIShaderBuildOption buildOption = new JNIShaderBuildOption(
                mMirrorParameter.verticalValue,
                mMirrorParameter.horizontalValue,
                mEnableHazerm,
                mEnableDewarping,
                parameterListAddress,
                mDisplayMode);

        if (null == mByteArray4DisplayParams) {
            program.buildProgram(buildOption);
        } else {
            program.buildProgram(buildOption, mByteArray4DisplayParams);
            mByteArray4DisplayParams = null;
        }

        mNeedUpdateShaderProgram = false;
    }

    /**
     * Maps 0..width onto -1..1. For a width of 1080: x 0 → -1, 540 → 0, 1080 → 1.
     */
    private float changeXCoordinate2Vertices(int xCoordinatePixel) {
        return (2.0f * xCoordinatePixel - mCurScreenWidth) / mCurScreenWidth;
    }

    /**
     * Maps 0..height onto 1..-1, so the y axis is flipped. For a height of 1920: y 0 → 1, 960 → 0,
     * 1920 → -1.
     */
    private float changeYCoordinate2Vertices(int yCoordinatePixel) {
        return (mCurScreenHeight - 2.0f * yCoordinatePixel) / mCurScreenHeight;
    }

    /**
     * Both ratios use integer division. Video 2560x1920 against 1280x960 gives 2 and 2, a match.
     * Video 1920x1080 against the same entry gives 1 and 1, also a match. The first matching entry
     * in list order wins.
     */
    private JNIDewarpParameter getDewarpParameter(int videoWidth, int videoHeight) {
        // no list has been sent yet
        if (null == mDewarpParameterList)
            return null;
        // pick the first parameter set whose width and height ratios match
        for (int i = 0; i < mDewarpParameterList.length; i++) {
            int ratio1 = videoWidth / mDewarpParameterList[i].getWidthPre();
            int ratio2 = videoHeight / mDewarpParameterList[i].getHeightPre();
            if (ratio1 == ratio2)
                return mDewarpParameterList[i];
        }
        return null;
    }

    /*********************************** Renderer start********************************************/
    /**
     * Called when the surface is created or recreated.
     */
    @Override
    public void onSurfaceCreated() {
        // When the surface is recreated, an existing program rebuilds its shader. If a frame was
        // drawn before, the program also rebuilds its textures from mCurFrame, so a redraw shows
        // the last picture without waiting for a new frame.
        synchronized (mGLLock) {
            LogD(mSeqNumOfRC, mProgramId, "Renderer: onSurfaceCreated");
            if (null != mGLProgram) {
                rebuildShaderProgram();
                if (null != mCurFrame) {
                    LogD(mSeqNumOfRC, mProgramId, "buildTexture by latestConsumedFrame");
                    mGLProgram.buildTextures(mCurFrame);
                }
            }
        }
    }

    /**
     * Called when the surface changed size.
     */
    @Override
    public void onSurfaceChanged(int width, int height) {
        // Resetting mHasClearColorCount makes the next two draws clear to the background color at
        // the new size.
        synchronized (mGLLock) {
            mCurScreenWidth = width;
            mCurScreenHeight = height;
            JNIGLProgram.setViewPort(0, 0, width, height);
            mHasClearColorCount = 0;

            LogD(mSeqNumOfRC, mProgramId, "Renderer: onSurfaceChanged, the new width = " + width + ", height = " + height);

            if (null != mGLProgram) {
                mGLProgram.setScaleMode(mVideoView.getScaleMode(), mVideoView.getDisplayRatio(),
                        (float)mVideoView.getVerticalOffset() / mCurScreenHeight);
                mGLProgram.setScreenRatio((float)mCurScreenHeight / mCurScreenWidth);
            }
        }
    }

    /**
     * Called to draw the current frame.
     */
    @Override
    public void onDrawFrame() {
        // Swap is turned off first and turned on only after drawFrame, so a pass that draws
        // nothing asks for no swap.
        mVideoView.setSwap(false);

        synchronized (mGLLock) {

            // only the first two draws after a size change clear to the background color
            if (mHasClearColorCount < 2) {
                mHasClearColorCount++;
                JNIGLProgram.clearColor(mVideoView.getVideoBackgroundColor());
            }

            // New-frame path: the program is made to fit the frame, the textures are uploaded, the
            // frame is released, then the frame is drawn.
            if (null != mCurFrame && mCurFrameInUse) {
                checkFormat(mCurFrame.format, mCurFrame.width, mCurFrame.height);

                // Program creation failed, so the frame is released and the waiter is signalled
                // anyway. Without this the producer would stay blocked on a frame that will never
                // be drawn.
                if (null == mGLProgram) {
                    mCurFrameInUse = false;
                    if (null != mCondMutex4Display) {
                        mCondMutex4Display.condVarSafeSignal();
                    }
                    return ;
                }

                if (mNeedUpdateShaderProgram) {
                    LogD(mSeqNumOfRC, mProgramId, "update shader program, fishEyeMode = " + mDisplayMode);
                    buildShaderProgram(mGLProgram);
                }

                mGLProgram.buildTextures(mCurFrame);

                // The frame is released right after its textures are built and before drawing, so
                // the next frame can be handed over while this one is being drawn.
                mCurFrameInUse = false;
                if (null != mCondMutex4Display) {
                    mCondMutex4Display.condVarSafeSignal();
                }

                int drawFrameResult = mGLProgram.drawFrame();
                mVideoView.setSwap(true);

                // results 1, 2 and 3 ask for another render pass
                if (drawFrameResult == 2
                        || drawFrameResult == 1
                        || drawFrameResult == 3) {
                    mVideoView.requestRender();
                }

                // Called only on the new-frame path, after the first drawFrame of that frame.
                mVideoView.startDisplay();
            } else if (null != mGLProgram) {
                if (mNeedUpdateShaderProgram) {
                    LogD(mSeqNumOfRC, mProgramId, "update shader program with no new frame, fishEyeMode = " + mDisplayMode);
                    buildShaderProgram(mGLProgram);
                }

                // Nothing is drawn until a frame's textures have been built at least once.
                if (!mGLProgram.hasTextureBuilt()) {
                    return;
                } else {
                    if (mVideoView.isBackgroundColorChanged()) {
                        mVideoView.setIsBackgroundColorChanged(false);
                        mGLProgram.setBackgroundColor(mVideoView.getVideoBackgroundColor());
                    }
                    int drawFrameResult = mGLProgram.drawFrame();
                    mVideoView.setSwap(true);
                    if (drawFrameResult == 2
                            || drawFrameResult == 1
                            || drawFrameResult == 3) {
                        mVideoView.requestRender();
                    }
                }
            }
        }
    }
    /*********************************** Renderer end**********************************************/

    @Override
    public void surfaceCreated() {
        // Lets execute hand frames to the renderer again after the surface is destroyed.
        synchronized (mGLLock) {
            mSurfaceDestroyed = false;
        }
        LogD(mSeqNumOfRC, mProgramId, "SurfaceHolderCallback: surfaceCreated");
    }

    @Override
    public void surfaceChanged() {
        LogD(mSeqNumOfRC, mProgramId, "SurfaceHolderCallback: surfaceChanged");
    }

    @Override
    public void surfaceDestroyed() {
        // call condVarSafeSignal so that a waiter on the display condition is not left blocked
        synchronized (mGLLock) {
            mSurfaceDestroyed = true;
            if (mCurFrameInUse) {
                mCurFrameInUse = false;
                if (null != mCondMutex4Display) {
                    mCondMutex4Display.condVarSafeSignal();
                }
            }
        }
        LogD(mSeqNumOfRC, mProgramId, "SurfaceHolderCallback: surfaceDestroyed");
    }

    /**
     * Forwards the program's window-plane values to the view.
     */
    @Override
    public void onWinPlaneParamsUpdate(float fWinPlaneAlpha, float fWinPlaneBeta, float fWinPlaneSizeOverPointZ,
                                       float fWinPlaneViewPointZ) {
        if (null != mVideoView) {
            mVideoView.onGetDisplayParams(fWinPlaneAlpha, fWinPlaneBeta, fWinPlaneSizeOverPointZ,
                    fWinPlaneViewPointZ);
        }
    }

    /*********************************** GetSnapshotListener start*********************************/
    @Override
    public boolean reqGetBitmapOfSnapshot() {
        // Returns false when there is no program. Otherwise the read is queued to the view's event
        // queue and true is returned. The view's callback always runs, with null when the read
        // fails or the program is gone.
        synchronized (mGLLock) {
            if (null != mGLProgram) {
                mVideoView.queueEvent(new Runnable() {
                    public void run() {
                        Bitmap bitmap = Bitmap.createBitmap(mCurScreenWidth, mCurScreenHeight, Bitmap.Config.ARGB_8888);
                        Bitmap rotateBitmap = null;
                        boolean read;
                        // The program may have been released since the request was queued.
                        synchronized (mGLLock) {
                            read = null != mGLProgram && mGLProgram.readPixelsRGBA8888(0, 0, mCurScreenWidth, mCurScreenHeight, bitmap);
                        }
                        if (read) {
                            LogD(mSeqNumOfRC, mProgramId, "readPixelsRGBA8888 success");
                            // pixels are read bottom-up, flip them vertically
                            Matrix matrix = new Matrix();
                            // Scaling x by -1 and then rotating 180 degrees takes (x, y) to (-x,
                            // y) and then to (x, -y). The net result is a vertical flip with no
                            // horizontal change.
                            matrix.postScale(-1,1);
                            matrix.postRotate(180);
                            rotateBitmap = Bitmap.createBitmap(bitmap, 0, 0, mCurScreenWidth, mCurScreenHeight,
                                    matrix, true);
                        }
                        bitmap.recycle();
                        mVideoView.onGetBitmapOfSnapshot(rotateBitmap);
                    }
                });
                return true;
            }
            return false;
        }
    }

    @Override
    public boolean isInVideoArea(float x, float y) {
        // Converts touch pixels to vertex space before the hit test. With no program, nothing is
        // in the video area.
        synchronized (mGLLock) {
            return null != mGLProgram && mGLProgram.isInVideoArea(changeXCoordinate2Vertices((int)x), changeYCoordinate2Vertices((int)y));
        }
    }

    /**
     * Queues writing the current picture to a JPEG file at snapshotUri.
     * @return true if the snapshot was queued
     */
    private boolean reqGetFileOfSnapshot(final String snapshotUri, final long snapshotExtraInfo) {
        // The uri is stored before queueing, and the task reads it back from mSnapshotInfo when it
        // runs. A second request made before the first task runs changes the uri the first task
        // writes to.
        synchronized (mGLLock) {
            if (null != mGLProgram) {
                mSnapshotInfo.setSnapshotUri(snapshotUri);
                mSnapshotInfo.setSnapshotExtraInfo(snapshotExtraInfo);
                mVideoView.queueEvent(new Runnable() {
                    public void run() {
                        int snapshotResult;
                        // The program may have been released since the request was queued.
                        synchronized (mGLLock) {
                            snapshotResult = null != mGLProgram && mGLProgram.readPixels2JpgFile(0, 0, mCurScreenWidth, mCurScreenHeight,
                                    mSnapshotInfo.getSnapshotUri(), true) ? 0 : -1;
                        }
                        // The result, 0 on success and -1 on failure, is stored before the finish
                        // flag. A reader that sees the flag finished therefore finds the result
                        // already set.
                        mSnapshotInfo.setSnapshotResult(snapshotResult);

                        mSnapshotInfo.setSnapshotFinish(true);
                    }
                });
                return true;
            }
            return false;
        }
    }
    /*********************************** GetSnapshotListener end***********************************/

    public void release() {
        // Frees the program under the lock. If another frame is then drawn, checkFormat sees a
        // null program and creates a new one.
        synchronized (mGLLock) {
            if (null != mGLProgram) {
                if (mGLProgram instanceof JNIGLProgram) {
                    ((JNIGLProgram) mGLProgram).deInit(false);
                }
                mGLProgram = null;
            }
        }
    }
}
