/*
 * Wraps a native media player whose handle, mNativePointer, is passed to every native call. The
 * full constructors build the native object and then run init(). init() gives the player either a
 * file URI or a data-source pointer, builds a RenderComponent over four native message queues and
 * starts its thread. Touches on each added video view become native single-touch, two-finger and
 * double-click calls. Status reports in onMediaPlayerCallback reach the OnVideoChangeListener on
 * the main thread. release() stops and deinitializes the native player, but the native object
 * itself is freed only in finalize().
 */
package com.jaltatia.media.jni;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.jaltatia.applibs.util.TPByteArrayJNI;
import com.jaltatia.applibs.util.TPMessageQueueJNI;
import com.jaltatia.foundation.TPLog;
import com.jaltatia.media.common.TPGLTouchHandler;
import com.jaltatia.media.common.TPTextureVideoView;
import com.jaltatia.media.rendercomponent.RenderComponent;

import java.io.File;

public class TPMediaPlayer implements RenderComponent.OnProgramChangeListener {

    private static final String URIPREFIX_FILE = "file://";

    static {
        // Loaded once when the class is initialized, before any native method here can run; if a
        // library is missing, loadLibrary throws UnsatisfiedLinkError and the class fails to
        // initialize.
        System.loadLibrary("c++_shared");
        System.loadLibrary("avutil");
        System.loadLibrary("avcodec");
        System.loadLibrary("swscale");
        System.loadLibrary("swresample");
        System.loadLibrary("TPMediaKit");
    }

    public static final String TAG = TPMediaPlayer.class.getSimpleName();

    /**
     * Kinds of status a callback can report; onMediaPlayerCallback acts only on TPPLAYER_ST_PLAYER
     * and TPPLAYER_ST_PLAY_TIME.
     */
    public static class StatusType {
        public static final int TPPLAYER_ST_PLAYER = 1;
        public static final int TPPLAYER_ST_PROGRAM = 2;
        public static final int TPPLAYER_ST_RECORD = 3;
        public static final int TPPLAYER_ST_SNAPSHOT = 4;
        public static final int TPPLAYER_ST_PLAY_TIME = 5;
        public static final int TPPLAYER_ST_RECORD_TIME = 6;
        public static final int TPPLAYER_ST_VOLUME = 7;
        public static final int TPPLAYER_ST_CAPTURE_IMAGE = 8;
        public static final int TPPLAYER_ST_ZOOM = 9;
        public static final int TPPLAYER_ST_LOADING_PROGRESS = 10;
        public static final int TPPLAYER_ST_DURATION = 11;
        public static final int TPPLAYER_ST_DATA_INFO = 12;
        public static final int TPPLAYER_ST_RECORD_SPLIT = 13;
    }

    /**
     * Values are reused across groups (record idle, snapshot idle and player stopped are all 0),
     * so a value only means something together with the group it belongs to.
     */
    public static class Status {
        public static final int TPPLAYER_STATUS_RECORD_IDLE = 0;
        public static final int TPPLAYER_STATUS_RECORDING = TPPLAYER_STATUS_RECORD_IDLE + 1;

        public static final int TPPLAYER_STATUS_SNAPSHOT_IDLE = 0;
        public static final int TPPLAYER_STATUS_SNAPSHOTING = TPPLAYER_STATUS_SNAPSHOT_IDLE + 1;

        public static final int TPPLAYER_STATUS_PLAYER_STOPPED = 0;
        public static final int TPPLAYER_STATUS_PLAYER_LOADING = TPPLAYER_STATUS_PLAYER_STOPPED + 1;
        public static final int TPPLAYER_STATUS_PLAYER_PLAYING = TPPLAYER_STATUS_PLAYER_LOADING + 1;
        public static final int TPPLAYER_STATUS_PLAYER_PAUSED = TPPLAYER_STATUS_PLAYER_PLAYING + 1;
        public static final int TPPLAYER_STATUS_PLAYER_NO_STREAM = TPPLAYER_STATUS_PLAYER_PAUSED + 1;
    }

    public interface OnSingleTapListener {
        public void onSingleTapEvent();
    }

    /**
     * needHandleDoubleTap decides whether a one-finger double tap zooms; onDoubleTouchZoom is
     * called after every two-finger touch event.
     */
    public interface OnDoubleTapListener {
        public boolean needHandleDoubleTap(float x, float y);

        public void onDoubleTapEvent();

        public void onDoubleTouchZoom();
    }

    public interface OnVideoChangeListener {
        public void onVideoViewAdd(TPTextureVideoView videoView, TPMediaPlayer mediaPlayer);

        public void onVideoViewRemove();

        public void onVideoProgressUpdate(int progress);

        public void onVideoUTCTimeUpdate(long utcTime);

        public void onVideoFinished();
    }

    private Context mContext;
    private RenderComponent mRenderComponent;
    private OnVideoChangeListener mVideoViewChangeListener;
    /**
     * Handle returned by constructNative; passed to every native call and reset to 0 only in
     * finalize().
     */
    private long mNativePointer;
    /**
     * -1 selects the URI path in init(); any other value, including the default 0 left by the
     * no-arg constructor, goes to setDataSourceNative.
     */
    private long mDataSourcePointer;
    private String mFileUri;
    private int mFormat;
    private Handler mMainHandler;
    /**
     * Read on every touch event, so changing it takes effect at once, even for views already
     * added.
     */
    private boolean mIfHandleTouchEvent = true;
    private OnSingleTapListener mOnSingleTapListener;
    private OnDoubleTapListener mOnDoubleTapListener;
    /**
     * Copied into each TPGLTouchHandler when a view's listener is built, so a later change affects
     * only views added afterwards.
     */
    private boolean mAlwaysSendActionDown = false;
    /**
     * Passed as the type argument of every doubleClickNative call.
     */
    private int mZoomFinalTypeByDoubleClick = 0;

    /**
     * Builds only the native object and the main-thread Handler; init() is not run, so no render
     * component or source is set until init() is called. No listener is set.
     */
    public TPMediaPlayer() {
        mMainHandler = new Handler(Looper.getMainLooper());
        mNativePointer = constructNative();
    }

    public TPMediaPlayer(OnVideoChangeListener videoViewChangeListener, Context context, long dataSourcePointer) {
        // Passes a null URI and format 0; init() then calls setDataSourceNative unless the given
        // pointer is -1.
        this(videoViewChangeListener, context, null, 0, dataSourcePointer);
    }

    public TPMediaPlayer(OnVideoChangeListener videoViewChangeListener, Context context, String uri, int format) {
        // -1 marks the absence of a data source, so init() calls setUriNative with the prefixed
        // path.
        this(videoViewChangeListener, context, uri, format, -1);
    }


    private TPMediaPlayer(OnVideoChangeListener videoViewChangeListener, Context context, String uri, int format, long dataSourcePointer) {
        mMainHandler = new Handler(Looper.getMainLooper());
        mVideoViewChangeListener = videoViewChangeListener;
        mDataSourcePointer = dataSourcePointer;
        mContext = context;
        mFormat = format;
        if (uri != null) {
            TPLog.d(TAG, "uri = " + uri);
            mFileUri = URIPREFIX_FILE + uri;
            // The existence check only feeds the log line; a missing file does not stop
            // construction.
            File f = new File(uri);
            TPLog.d(TAG, "fileUri = " + mFileUri + "; isExist: " + f.exists());
        }
        // The native object must exist before init(), which passes mNativePointer to each of its
        // native steps.
        mNativePointer = constructNative();
        init();
    }

    /**
     * Runs initNative, then sets the source, wraps the four queue handles returned by the native
     * player in TPMessageQueueJNI objects and builds a RenderComponent that reports program
     * changes back to this object. Calling it again builds a second RenderComponent and overwrites
     * the field holding the first.
     */
    public void init() {
        initNative(mNativePointer);
        if (mDataSourcePointer == -1) {
            setUriNative(mNativePointer, mFileUri, mFormat);
        } else {
            setDataSourceNative(mNativePointer, mDataSourcePointer);
        }
        long nativePointerOfMsgQueueToRC4RenderEngine = getMsgQueueToRC4RENative(mNativePointer);
        long nativePointerOfMsgQueueFromRC4RenderEngine = getMsgQueueFromRC4RENative(mNativePointer);
        long nativePointerOfMsgQueueToRC4PlayerEngine = getMsgQueueToRC4PENative(mNativePointer);
        long nativePointerOfMsgQueueFromRC4PlayerEngine = getMsgQueueFromRC4PENative(mNativePointer);
        mRenderComponent = new RenderComponent(new TPMessageQueueJNI(nativePointerOfMsgQueueToRC4RenderEngine),
                new TPMessageQueueJNI(nativePointerOfMsgQueueFromRC4RenderEngine),
                new TPMessageQueueJNI(nativePointerOfMsgQueueToRC4PlayerEngine),
                new TPMessageQueueJNI(nativePointerOfMsgQueueFromRC4PlayerEngine),
                this, mContext);
        // The adapter is registered before startThread() below, so the native player already holds
        // it when the component's thread begins.
        setRenderAdapterNative(mNativePointer, mRenderComponent.getRenderAdapter());
        mRenderComponent.startThread();

    }

    public void setOnSingleTabListener(OnSingleTapListener onSingleTapListener) {
        mOnSingleTapListener = onSingleTapListener;
    }

    public void setOnDoubleTabListener(OnDoubleTapListener onDoubleTapListener) {
        mOnDoubleTapListener = onDoubleTapListener;
    }

    public void setAlwaysSendActionDown(boolean alwaysSend){
        mAlwaysSendActionDown = alwaysSend;
    }

    public void setZoomFinalTypeByDoubleClick(int finalType){
        mZoomFinalTypeByDoubleClick = finalType;
    }

    /**
     * Runs when the collector reclaims this object, whether or not release() was called; it is the
     * only place finalizeNative is called and the handle is cleared.
     */
    @Override
    protected void finalize() throws Throwable {
        finalizeNative(mNativePointer);
        mNativePointer = 0;
        super.finalize();
    }

    /**
     * Notifies the listener first, then stops the native player, tears down the render component
     * and deinitializes; the native object stays allocated until finalize(). A second call skips
     * the already-null component but repeats stopNative and deinitNative.
     */
    public void release() {
        if (mVideoViewChangeListener != null) {
            mVideoViewChangeListener.onVideoViewRemove();
        }
        stopNative(mNativePointer);
        if (mRenderComponent != null) {
            mRenderComponent.release();
            mRenderComponent = null;
        }
        deinitNative(mNativePointer);
    }

    public void setInitialDisplayMode(int displayMode, TPByteArrayJNI displayParams) {
        // Without params, pointer 0 and length 0 are sent, so the native side receives the mode
        // alone.
        if (displayParams != null) {
            setInitialDisplayModeNative(mNativePointer, displayMode, displayParams.getBufferPointer(), displayParams.size());
        } else {
            setInitialDisplayModeNative(mNativePointer, displayMode, 0, 0);
        }
    }

    public void setDisplayInfo(TPDisplayInfo displayInfo) {
        // displayInfo must be non-null; its native pointer and length are passed through
        // unchanged.
        setDisplayInfoNative(mNativePointer, displayInfo.getNativePointer(), displayInfo.getNativeLength());
    }

    public void setRepeatMode(boolean enableRepeatMode, int repeatInterval) {
        setRepeatModeNative(mNativePointer, enableRepeatMode, repeatInterval);
    }

    public void startThread() {
        startThreadNative(mNativePointer);
    }

    public void stopThread() {
        stopThreadNative(mNativePointer);
    }

    public void joinThread() {
        joinThreadNative(mNativePointer);
    }

    public void setPlayMode(int playMode) {
        setPlayModeNative(mNativePointer, playMode);
    }

    public void setDataOutUri(int programId, String uri, int format) {
        setDataOurUriNative(mNativePointer, programId, uri, format);
    }

    public void encodeSetMediaInfo(TPAudioInfo audioInfo, TPVideoInfo videoInfo) {
        // A null info object is sent as pointer 0, as in the two frame-queue methods below.
        encodeSetMediaInfoNative(mNativePointer, (audioInfo == null) ? 0 : audioInfo.getNativePointer(), (videoInfo == null) ? 0 : videoInfo.getNativePointer());
    }

    public void setEncoderFrameQueue(JNITPAVFrameQueue audioFrameQueue, JNITPAVFrameQueue videoFrameQueue) {
        setEncoderFrameQueueNative(mNativePointer, (audioFrameQueue == null) ? 0 : audioFrameQueue.getNativePointer(), (videoFrameQueue == null) ? 0 : videoFrameQueue.getNativePointer());
    }

    public void encoderConfigSpeech(int configType, JNITPAVFrameQueue audioFrameQueue) {
        encoderConfigSpeechNative(mNativePointer, configType, (audioFrameQueue == null) ? 0 : audioFrameQueue.getNativePointer());
    }

    public void encodeDataOutStart() {
        encodeDataOutStartNative(mNativePointer);
    }

    public void encodeDataOutStop() {
        encodeDataOutStopNative(mNativePointer);
    }

    public void play() {
        playNative(mNativePointer);
    }

    public void pause() {
        pauseNative(mNativePointer);
    }

    /**
     * Makes the same native stop call as release(), but leaves the render component and the native
     * initialization in place.
     */
    public void stop() {
        stopNative(mNativePointer);
    }

    public void seek(long offsetTime) {
        seekNative(mNativePointer, offsetTime);
    }

    public void setDisplayMode(int mode) {
        setDisplayModeNative(mNativePointer, mode);
    }

    /**
     * Returns the native result unchanged.
     */
    public int setDecodeMode(int decoderMode) {
        return setDecodeModeNative(mNativePointer, decoderMode);
    }

    public void procSetAGC(int programId, int preOrPost, boolean enable) {
        procSetAGCNative(mNativePointer, programId, preOrPost, enable);
    }

    public void procSetNS(int programId, int preOrPost, boolean enable) {
        procSetNSNative(mNativePointer, programId, preOrPost, enable);
    }

    public void procSetEqualizer(int programId, int preOrPost, boolean enable) {
        procSetEqualizerNative(mNativePointer, programId, preOrPost, enable);
    }

    public void setIfHandleTouchEvent(boolean ifHandleTouchEvent) {
        mIfHandleTouchEvent = ifHandleTouchEvent;
    }

    public int getZoomStatus(){
        return getZoomStatusNative(mNativePointer);
    }

    /**
     * Runs on whatever thread RenderComponent reports from; it posts to the main looper so that
     * the touch listener is installed and onVideoViewAdd is called on the main thread.
     */
    @Override
    public void onProgramAdd(final TPTextureVideoView view, int programId, RenderComponent renderComponent) {
        TPLog.d(TAG, "onProgramAdd, view = " + view + ", programId = " + programId);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Each added view gets its own listener, and so its own gesture detector and touch
                // handler.
                view.setOnTouchListener(new OnTouchListener(mContext));
                mVideoViewChangeListener.onVideoViewAdd(view, TPMediaPlayer.this);
            }
        });

    }

    /**
     * Feeds each touch event to both a GestureDetector, for taps, and a TPGLTouchHandler, for
     * single and two-finger touches; both call into the native player through the enclosing
     * instance's handle.
     */
    private class OnTouchListener implements View.OnTouchListener {
        private TPGLTouchHandler mTouchHandler;
        private GestureDetector mGestureDetector;

        public OnTouchListener(Context context) {
            mTouchHandler = new TPGLTouchHandler(context, new OnGLTouchHandler());
            mTouchHandler.setAlwaysSendActionDown(mAlwaysSendActionDown);
            mGestureDetector = new GestureDetector(context, new OnGestureListener());
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // When handling is off, neither detector is fed and false is returned, so the view's
            // own handling can take the event.
            if (mIfHandleTouchEvent) {
                // The gesture detector sees each event before the touch handler does.
                mGestureDetector.onTouchEvent(event);
                mTouchHandler.onTouchEvent(event);
                return true;
            } else {
                return false;
            }
        }

        private class OnGLTouchHandler implements TPGLTouchHandler.OnTouchListener {

            @Override
            public void onSingleTouch(int action, int px, int py) {
                singleTouchNative(mNativePointer, action, px, py);
            }

            @Override
            public void onDoubleTouch(int action, int p1x, int p1y, int p2x, int p2y) {
                // Two-finger positions reach the native player first; the listener is then
                // notified after every such event, not only at the end of a pinch.
                doubleTouchNative(mNativePointer, action, p1x, p1y, p2x, p2y);
                if(mOnDoubleTapListener != null) {
                    mOnDoubleTapListener.onDoubleTouchZoom();
                }
            }
        }

        private class OnGestureListener extends GestureDetector.SimpleOnGestureListener {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mOnSingleTapListener != null) {
                    mOnSingleTapListener.onSingleTapEvent();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if(mOnDoubleTapListener != null) {
                    // With a listener set, the native zoom and onDoubleTapEvent happen only if the
                    // listener accepts the point; the tap is consumed either way.
                    if(mOnDoubleTapListener.needHandleDoubleTap(e.getX(), e.getY())){
                        // Float coordinates are truncated, e.g. 120.7 becomes 120.
                        doubleClickNative(mNativePointer, (int) e.getX(), (int) e.getY(), mZoomFinalTypeByDoubleClick);
                        mOnDoubleTapListener.onDoubleTapEvent();
                    }
                    return true;
                }
                // With no listener set, every double tap zooms natively.
                doubleClickNative(mNativePointer, (int) e.getX(), (int) e.getY(), mZoomFinalTypeByDoubleClick);
                return true;
            }
        }
    }

    /**
     * Dispatches on statusType and returns 0 in every case. Native queries run on the calling
     * thread, and listener work is posted to the main thread.
     */
    private int onMediaPlayerCallback(int statusType, int programId) {

        switch (statusType) {
            case StatusType.TPPLAYER_ST_PLAYER:
                // A player report acts only once the native side says it is stopped; the engine is
                // destroyed at once on the reporting thread, while the join, the component release
                // and onVideoFinished wait for the main thread.
                if (isInStoppedStatusNative(mNativePointer)) {
                    destroyPlayerEngine(mNativePointer);
                    TPLog.d(TAG, "player is stopped");
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            joinThreadNative(mNativePointer);
                            // The null check covers release() having already released and cleared
                            // the component.
                            if (mRenderComponent != null) {
                                mRenderComponent.release();
                                mRenderComponent = null;
                            }
                            if (mVideoViewChangeListener != null) {
                                mVideoViewChangeListener.onVideoFinished();
                            }
                        }
                    });
                }
                break;
            case StatusType.TPPLAYER_ST_PLAY_TIME: {
                // Both times are read now and captured as finals, so the posted update carries the
                // values from this callback even if it runs later.
                final long playTime = getPlayTimeNative(mNativePointer);
                final long progressTime = getRelativeTimeNative(mNativePointer);
                // A negative relative time skips the update, so neither listener method is called.
                if (progressTime >= 0) {
                    TPLog.v(TAG, " playTime = " + playTime + ", progressTime = " + progressTime);
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mVideoViewChangeListener != null) {
                                // The cast keeps the low 32 bits, so a relative time above
                                // 2147483647 wraps to a negative value.
                                mVideoViewChangeListener.onVideoProgressUpdate((int) progressTime);
                                mVideoViewChangeListener.onVideoUTCTimeUpdate(playTime);
                            }
                        }
                    });

                }
                break;
            }

        }
        return 0;
    }

    private native void finalizeNative(long nativePointer);

    private native long constructNative();

    private native void initNative(long nativePointer);

    private native void deinitNative(long nativePointer);

    private native void setUriNative(long nativePointer, String uri, int format);

    private native void setRepeatModeNative(long nativePointer, boolean enableRepeatMode, int repeatInterval);

    /**
     * Receives the buffer address and size() from TPByteArrayJNI, or 0 and 0 when there are no
     * params.
     */
    private native void setInitialDisplayModeNative(long nativePointer, int displayMode, long displayParamsPointer, int displayParamsLength);

    private native void setDisplayInfoNative(long nativePointer, long displayInfoPointer, int displayInfoLength);

    private native long getMsgQueueToRC4RENative(long nativePointer);

    private native long getMsgQueueFromRC4RENative(long nativePointer);

    private native long getMsgQueueToRC4PENative(long nativePointer);

    private native long getMsgQueueFromRC4PENative(long nativePointer);

    private native void startThreadNative(long nativePointer);

    private native void stopThreadNative(long nativePointer);

    private native void setPlayModeNative(long nativePointer, int playMode);

    private native void setDataOurUriNative(long nativePointer, int programId, String uri, int format);

    private native void setDataSourceNative(long nativePointer, long dataSourcePointer);

    private native void encodeSetMediaInfoNative(long nativePointer, long audioInfoPointer, long videoInfoPointer);

    private native void setEncoderFrameQueueNative(long nativePointer, long audioFrameQueuePointer, long videoFrameQueuePointer);

    private native void encoderConfigSpeechNative(long nativePointer, int configType, long audioFrameQueuePointer);

    private native void encodeDataOutStartNative(long nativePointer);

    private native void encodeDataOutStopNative(long nativePointer);

    private native void playNative(long nativePointer);

    private native void pauseNative(long nativePointer);

    private native void stopNative(long nativePointer);

    private native void seekNative(long nativePointer, long offsetTime);

    private native void setDisplayModeNative(long nativePointer, int mode);

    private native void procSetAGCNative(long nativePointer, int programId, int preOrPost, boolean enable);

    private native void procSetNSNative(long nativePointer, int programId, int preOrPost, boolean enable);

    private native void procSetEqualizerNative(long nativePointer, int programId, int preOrPost, boolean enable);

    private native void doubleTouchNative(long nativePointer, int action, int p1x, int p1y, int p2x, int p2y);

    /**
     * Both callers pass mZoomFinalTypeByDoubleClick as the type.
     */
    private native void doubleClickNative(long nativePointer, int x, int y, int type);

    private native void singleTouchNative(long nativePointer, int action, int px, int py);

    private native long getPlayTimeNative(long nativePointer);

    private native long getRelativeTimeNative(long nativePointer);

    private native boolean isInStoppedStatusNative(long nativePointer);

    private native int getPlayStatusNative(long nativePointer);

    private native int getZoomStatusNative(long nativePointer);

    /**
     * Called from onMediaPlayerCallback on the reporting thread, before the main-thread join.
     */
    private native void destroyPlayerEngine(long nativePointer);

    private native void joinThreadNative(long nativePointer);

    /**
     * Receives RenderComponent.getRenderAdapter() during init().
     */
    private native void setRenderAdapterNative(long nativePointer, long renderAdapterPointer);

    private native int setDecodeModeNative(long nativePointer, int decoderMode);
}
