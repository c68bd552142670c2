/*
 * Renders video into a TextureView from a dedicated GL thread, and passes snapshot,
 * display-parameter and hit-test requests on to listeners set by the caller. TextureView surface
 * callbacks start the GL thread and hand it the SurfaceTexture and size, while requestRender(),
 * queueEvent() and release() post work to it. The thread holds one pending message in a single
 * slot, where a higher-priority message (destroy over surface change over draw) overrides a lower
 * one. After each surface change or frame it posts another draw, so frames keep coming until a
 * destroy arrives. Size and surface state are shared under one lock, which the thread also holds
 * while it handles each message.
 */
package com.jaltatia.media.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.jaltatia.applibs.util.TPByteArrayJNI;
import com.jaltatia.foundation.TPLog;

import java.util.ArrayList;

/**
 * Acts as its own SurfaceTextureListener, registered in the constructor, so the TextureView
 * lifecycle drives the GL thread directly.
 */
public class TPTextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {

    // Logger tag.
    private final static String TAG = TPTextureVideoView.class.getSimpleName();
    // Log GL Thread info.
    private final static boolean LOG_THREADS = false;
    // Log SurfaceTexture.
    private final static boolean LOG_TEXTURE = false;
    // Log EGL.
    private final static boolean LOG_EGL = false;

    /**
     * Checked on each drawn frame: EGL buffers are swapped only while this is true, so with the
     * default false onDrawFrame() runs but no swap is made.
     */
    protected boolean mSwap;

    private Renderer mRenderer;
    private SurfaceHolderCallback mSurfaceHolderCallback;
    private GetSnapshotListener mGetSnapshotListener;
    private SnapshotFinishListener mSnapshotFinishListener;
    private GetDisplayParamsListener mGetDisplayParamsListener;
    protected OnVideoAreaListener mOnVideoAreaListener;

    /**
     * Scale mode, display ratio and vertical offset are only stored and read back through the
     * getters; nothing in this class applies them to drawing.
     */
    protected int mScaleMode;
    protected float mDisplayRatio;
    protected int mVerticalOffset;

    protected int mBackgroundColor;
    /**
     * Starts true, so isBackgroundColorChanged() reports a change before any colour is set; it
     * stays true until a caller clears it with setIsBackgroundColorChanged(false).
     */
    protected boolean mIsBackgroundColorChanged;

    /**
     * Kept until display starts: startDisplay() hides it and release(ViewGroup) shows it again,
     * and each of them drops the reference.
     */
    private View mBackgroundView;

    /**
     * Parameters for OpenGL
     */
    private int mWidth;
    /**
     * Both are -1 until a surface is given. They are written on the UI thread under mGLLock and
     * read on the GL thread under the same lock.
     */
    private int mHeight;
    /**
     * The current GL thread. It is null before the first surface, after release() and once the
     * thread has exited.
     */
    private GLThread mGLThread;
    /**
     * Guards mWidth, mHeight, mIsSizeChanged and the thread's SurfaceTexture. The GL thread holds
     * it for the whole handling of each message, so setSurface() cannot post a surface change
     * mid-handling, where the slot reset would drop it.
     */
    private final Object mGLLock = new Object();

    /**
     * Set on a size change and cleared on the GL thread once the renderer has been told the new
     * size.
     */
    private boolean mIsSizeChanged;

    public TPTextureVideoView(Context context) {
        this(context, null);
    }

    public TPTextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setSurfaceTextureListener(this);
        mSurfaceHolderCallback = null;

        mBackgroundColor = 0;
        mIsBackgroundColorChanged = true;

        mBackgroundView = null;

        mScaleMode = 0;
        mDisplayRatio = 0.f;
        mVerticalOffset = 0;

        mIsSizeChanged = false;
        mWidth = -1;
        mHeight = -1;
        mSwap = false;
    }

    /**
     * Posts DESTROY, which outranks any pending message; the thread tears down EGL asynchronously
     * and this call does not wait for it.
     */
    public void release(){
        if(mGLThread != null) {
            mGLThread.exec(GLMessage.DESTROY);
            // The thread is forgotten at once, so a surface given before it has exited gets a new one.
            mGLThread = null;
        }
    }

    public void setRenderer(Renderer renderer) {
        mRenderer = renderer;
    }

    public void setSurfaceHolderCallback (SurfaceHolderCallback callback) {
        mSurfaceHolderCallback = callback;
    }

    public void setGetSnapshotListener (GetSnapshotListener listener) {
        mGetSnapshotListener = listener;
    }

    public void setSnapshotFinishListener (SnapshotFinishListener listener) {
        mSnapshotFinishListener = listener;
    }

    public void setGetDisplayParamsListener (GetDisplayParamsListener listener) {
        mGetDisplayParamsListener = listener;
    }

    public void setOnVideoAreaListener(OnVideoAreaListener onVideoAreaListener) {
        mOnVideoAreaListener = onVideoAreaListener;
    }

    public void setScaleMode (int scaleMode) {
        mScaleMode = scaleMode;
    }

    public void setScaleMode (int scaleMode, float displayRatio, int verticalOffset) {
        mScaleMode = scaleMode;
        mDisplayRatio = displayRatio;
        mVerticalOffset = verticalOffset;
    }

    public void setSwap(boolean swap) {
        mSwap = swap;
    }

    public int getScaleMode () {
        return mScaleMode;
    }

    public float getDisplayRatio() {
        return mDisplayRatio;
    }

    public int getVerticalOffset() {
        return mVerticalOffset;
    }

    /**
     * Only a real change marks the colour dirty and asks for a frame; setting the same colour
     * again does nothing.
     */
    public void setVideoBackgroundColor (int backgroundColor) {
        if(backgroundColor != mBackgroundColor) {
            mBackgroundColor = backgroundColor;
            mIsBackgroundColorChanged = true;
            requestRender();
        }
    }

    public int getVideoBackgroundColor() {
        return mBackgroundColor;
    }

    public boolean isBackgroundColorChanged() {
        return mIsBackgroundColorChanged;
    }

    public void setIsBackgroundColorChanged(boolean isChanged) {
        mIsBackgroundColorChanged = isChanged;
    }

    /**
     * Without a listener, every point counts as outside the video area.
     */
    public boolean isInVideoArea(float x,float y){
        if(mOnVideoAreaListener != null) {
            return mOnVideoAreaListener.isInVideoArea(x, y);
        }
        return false;
    }

    /**
     * Start display.
     */
    public void start () {}

    /**
     * Any background view is made visible again whatever group is passed, but the view is removed
     * only if the given group is its current parent.
     */
    public void release(ViewGroup viewGroup) {
        if (mBackgroundView != null) {
            mBackgroundView.setVisibility(View.VISIBLE);
            mBackgroundView = null;
        }

        if(viewGroup != null && viewGroup == this.getParent()){
            viewGroup.removeView(this);
        }
    }

    public void setBackgroundView(View view) {
        mBackgroundView = view;
    }

    /**
     * Hiding is posted to the UI thread, and the null check is repeated there because
     * release(ViewGroup) may clear the view before the runnable runs.
     */
    public void startDisplay() {
        if (mBackgroundView != null) {
            this.post(new Runnable() {
                @Override
                public void run() {
                    if(mBackgroundView != null) {
                        mBackgroundView.setVisibility(View.GONE);
                        mBackgroundView = null;
                    }
                }
            });
        }
    }

    /**
     * Returns false when no listener is set.
     */
    public boolean reqGetBitmapOfSnapshot(){
        if (mGetSnapshotListener != null) {
            return mGetSnapshotListener.reqGetBitmapOfSnapshot();
        } else {
            return false;
        }
    }

    public void onGetBitmapOfSnapshot(Bitmap bitmap) {
        if (mSnapshotFinishListener != null) {
            mSnapshotFinishListener.onGetBitmap(bitmap);
        }
    }

    /**
     * Reads the buffer in order: one int that is skipped, then four doubles, which are narrowed to
     * float and passed to the listener in the order read. A null listener or buffer returns before
     * anything is read.
     */
    public void onGetDisplayParams(TPByteArrayJNI byteArrayJNI) {
        if (mGetDisplayParamsListener == null || byteArrayJNI == null) {
            return;
        }
        byteArrayJNI.getInt();
        double dFOVRadius = byteArrayJNI.getDouble(); //float alpha
        double dTltLimit = byteArrayJNI.getDouble(); //float beta
        double dWinPlaneOffset = byteArrayJNI.getDouble();
        double dParallel = byteArrayJNI.getDouble();

        mGetDisplayParamsListener.onGetDisplayParams((float)dFOVRadius, (float)dTltLimit, (float)dWinPlaneOffset, (float)dParallel);
    }

    public void onGetDisplayParams(float fWinPlaneAlpha,float fWinPlaneBeta,
                                   float fWinPlaneSizeOverPointZ,float fWinPlaneViewPointZ) {
        if (mGetDisplayParamsListener != null) {
            mGetDisplayParamsListener.onGetDisplayParams(fWinPlaneAlpha, fWinPlaneBeta,
                    fWinPlaneSizeOverPointZ, fWinPlaneViewPointZ);
        }
    }

    /**
     * Creates the GL thread if needed before handing it the surface, so CHANGE_SURFACE is posted
     * to a running thread that sits idle on an INVALID slot until then.
     */
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (LOG_TEXTURE) TPLog.d(TAG, "onSurfaceTextureAvailable");
        startGLThread();
        if(mGLThread != null) {
            mGLThread.setSurface(surface, width, height);
        }
        if (mSurfaceHolderCallback != null) {
            mSurfaceHolderCallback.surfaceCreated();
        }
    }

    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (LOG_TEXTURE) TPLog.d(TAG, "onSurfaceTextureSizeChanged");
        // The size is only stored here, under the lock the GL thread draws under. The renderer
        // receives it on the GL thread at the next DRAW_FRAME.
        synchronized (mGLLock) {
            mWidth = width;
            mHeight = height;
            mIsSizeChanged = true;
        }
        if (mSurfaceHolderCallback != null) {
            mSurfaceHolderCallback.surfaceChanged();
        }
    }

    /**
     * A null surface makes the thread call release(), so the next available surface starts a new
     * thread. Returning true leaves releasing the SurfaceTexture to TextureView.
     */
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (LOG_TEXTURE) TPLog.d(TAG, "onSurfaceTextureDestroyed");
        if(mGLThread != null) {
            mGLThread.setSurface(null, -1, -1);
        }
        if (mSurfaceHolderCallback != null) {
            mSurfaceHolderCallback.surfaceDestroyed();
        }
        // should return true
        return true;
    }

    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    protected void finalize() throws Throwable {
        // Releases a still-referenced GL thread if the view is collected without release() having
        // been called.
        try {
            if(mGLThread != null) {
                release();
            }
        }finally {
            super.finalize();
        }
    }
    /**
     * Request the RENDERER to Render FRAME
     */
    public void requestRender() {
        // Ignored before the thread has a surface. A DRAW_FRAME posted while a surface change or
        // destroy is pending is dropped by the priority check in exec().
        if(mGLThread != null && mGLThread.mSurfaceTexture != null) {
            mGLThread.exec(GLMessage.DRAW_FRAME);
        }
    }

    /**
     * Queue a runnable to be run on the GL rendering thread This can be used
     * to communicate with the Renderer on the rendering thread.
     *
     * @param r
     *            the runnable to be run on the GL rendering thread.
     */
    public void queueEvent(Runnable r) {
        // Dropped without notice when no GL thread exists; queued events run only on the next
        // DRAW_FRAME, before onDrawFrame().
        if(mGLThread != null) {
            mGLThread.queueEvent(r);
        }
    }

    // Starts a new GL thread unless a running one already exists.
    private void startGLThread() {
        // An existing thread is reused unless it has been interrupted. release() clears mGLThread
        // when it posts DESTROY, so a new thread is created.
        if (mGLThread != null && !mGLThread.isInterrupted()) {
            return;
        }
        // The thread starts with the view's current SurfaceTexture but builds EGL only once
        // setSurface() posts CHANGE_SURFACE.
        mGLThread = new GLThread(getSurfaceTexture());
    }

    /**
     * Render loop that owns the EGL state. It lives from one available surface until DESTROY and
     * is then replaced rather than restarted.
     */
    private class GLThread extends Thread {
        private SurfaceTexture mSurfaceTexture;
        private EGLHelper mEglHelper;
        /**
         * Set in the finally block of run() and polled by requestExitAndWait().
         */
        private volatile boolean mExited = false;
        // Each thread has its own slot, so a DESTROY left for a dying thread never reaches its successor.
        private final GLMessage mGLMessage = new GLMessage(GLMessage.INVALID);

        /**
         * Guards the message slot; it is the monitor the idle thread waits on and the one exec()
         * notifies.
         */
        private Object mLock = new Object();
        private ArrayList<Runnable> mEventQueue = new ArrayList<Runnable>();

        public GLThread(SurfaceTexture surface) {
            mSurfaceTexture = surface;
            start();
        }

        /**
         * A null surface means destruction: instead of posting CHANGE_SURFACE, it calls the view's
         * release(), which posts DESTROY and detaches this thread.
         */
        public void setSurface(SurfaceTexture surface, int width, int height) {
            synchronized (mGLLock) {
                mSurfaceTexture = surface;
                mWidth = width;
                mHeight = height;
                if (mSurfaceTexture == null) {
                    release();
                    return;
                }
                exec(GLMessage.CHANGE_SURFACE);
            }
        }

        /**
         * Queue an "event" to be run on the GL rendering thread.
         * @param r
         *            the runnable to be run on the GL rendering thread.
         */
        public void queueEvent(Runnable r) {
            if (r == null) {
                throw new IllegalArgumentException("Runnable must not be null");
            }
            synchronized(mEventQueue) {
                mEventQueue.add(r);
            }
        }

        public void exec(int msgType) {
            synchronized (mLock) {
                if (LOG_THREADS) TPLog.d(TAG, "before exec: " + msgType);
                // Example: with CHANGE_SURFACE (priority 2) pending, exec(DRAW_FRAME) (priority 1)
                // is dropped, exec(CHANGE_SURFACE) replaces it and exec(DESTROY) (priority 3)
                // overrides it. Once the slot is reset to INVALID (priority 0), any message is
                // accepted.
                if(mGLMessage.priority > GLMessage.getPriority(msgType)) {
                    TPLog.e(TAG, "exec:: current msg priority higher, ignore next msg: " + mGLMessage.id + "; " + msgType);
                    return;
                }
                mGLMessage.setId(msgType);
                mLock.notifyAll();
                if (LOG_THREADS) TPLog.d(TAG, "after exec: " + msgType);
            }
        }

        /**
         * Blocks until run() has set mExited. An interrupt while waiting is flagged again on the
         * thread and the wait goes on.
         */
        public void requestExitAndWait() {
            // don't call this from GLThread thread or it is a guaranteed
            // deadlock!
            synchronized (mLock) {
                exec(GLMessage.DESTROY);
                while (mExited == false) {
                    try {
                        mLock.wait();
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }

        @Override
        public void run() {
            if (LOG_THREADS) TPLog.d(TAG, "running start");
            boolean bDrawFrame = false;
            try {
                // Each pass handles the slot under mGLLock; a DESTROY ends the loop by throwing
                // InterruptedException from handleMessages().
                while(!Thread.interrupted()) {
                    synchronized (mGLLock) {
                        bDrawFrame = handleMessages(mGLMessage);
                    }

                    if (bDrawFrame) {
                        // After a frame or surface change a DRAW_FRAME is already queued, so the
                        // loop pauses only 1 ms before drawing again.
                        Thread.sleep(1);
                    } else {
                        // The DESTROY check and the wait happen under the same lock exec() uses. A
                        // message posted just before this point is therefore handled rather than
                        // missed while the thread waits.
                        synchronized (mLock) {
                            if (mGLMessage.id == GLMessage.DESTROY) {
                                handleMessages(mGLMessage);
                            } else if (mGLMessage.id == GLMessage.INVALID) {
                                // Only an empty slot waits; a CHANGE_SURFACE or DRAW_FRAME posted
                                // since the last handling loops straight back to be handled under
                                // mGLLock.
                                mLock.wait();
                            }
                        }
                    }
                }
            } catch (InterruptedException e) {
                Log.e(TAG, "Interrupted!");
            } finally {
                // The thread is flagged as exited and waiters in requestExitAndWait() are woken.
                // Clearing mGLThread, unless it already names a newer thread, lets startGLThread()
                // create a fresh thread on the next available surface.
                synchronized(mLock){
                    mExited = true;
                    if (mGLThread == this) mGLThread = null;
                    mLock.notifyAll();
                }
            }

            if(LOG_THREADS) TPLog.d(TAG, "running end");
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            if (LOG_THREADS) TPLog.d(TAG, "finalize");
        }

        /**
         * Runs on the GL thread with mGLLock held. Returns whether a surface change or frame
         * happened; in that case it has also posted the next DRAW_FRAME.
         */
        private boolean handleMessages(GLMessage glMessage) throws InterruptedException {
            boolean ret = false;
            switch (glMessage.id) {
                case GLMessage.DESTROY: {
                    if(LOG_TEXTURE) TPLog.d(TAG, "destory...");
                    if(mEglHelper != null) {
                        mEglHelper.deinitEgl();
                        mEglHelper = null;
                    }
                    glMessage.setId(GLMessage.INVALID);
                    // Throwing unwinds run() into its catch and finally blocks, which mark the
                    // thread as exited.
                    throw new InterruptedException();
                }
                case GLMessage.CHANGE_SURFACE: {
                    if(LOG_TEXTURE) TPLog.d(TAG, "change surfaceTexture...");
                    if(mSurfaceTexture == null){
                        if(mEglHelper != null) {
                            mEglHelper.destroySurface();
                        }
                        break;
                    }

                    // EGL is set up once per thread, on the first surface; later surfaces only get
                    // a new window surface.
                    if(mEglHelper == null) {
                        mEglHelper = new EGLHelper();
                        mEglHelper.initEgl();
                    }

                    mEglHelper.createWindowSurface(mSurfaceTexture);
                    if(mRenderer != null) {
                        // Each new surface is followed by the stored size, so the renderer sees
                        // onSurfaceCreated() and then onSurfaceChanged().
                        mRenderer.onSurfaceCreated();
                        mRenderer.onSurfaceChanged(mWidth, mHeight);
                    }

                    ret = true;
                    break;
                }
                case GLMessage.DRAW_FRAME: {
                    if (mIsSizeChanged) {
                        if(LOG_TEXTURE) TPLog.d(TAG, "onSizeChanged " + mWidth + " * " + mHeight);
                        if(mRenderer != null) mRenderer.onSurfaceChanged(mWidth, mHeight);
                        mIsSizeChanged = false;
                    }
                    // Handle the queueEvent event:
                    while(true) {
                        Runnable event;
                        synchronized (mEventQueue) {
                            if (mEventQueue.isEmpty()) break;
                            // Each event is taken under the queue lock but run outside it, so an
                            // event may queue more events. The loop drains them all in FIFO order,
                            // including ones added meanwhile, before the frame is drawn.
                            event = mEventQueue.remove(0);
                        }
                        event.run();
                    }
                    if(mRenderer != null) mRenderer.onDrawFrame();
                    if(mEglHelper != null && mSwap) mEglHelper.swapBuffers();
                    ret = true;
                    break;
                }
            }

            if (LOG_THREADS) TPLog.d(TAG, "glThread id = " + glMessage.id);

            synchronized (mLock) {
                // A DESTROY posted by release() during handling survives this reset, because
                // release() does not take mGLLock; any other message is cleared.
                if(glMessage.id !=  GLMessage.DESTROY) {
                    glMessage.setId(GLMessage.INVALID);
                }
            }

            if(ret) {
                // Posting DRAW_FRAME again keeps frames coming; it is dropped if a higher-priority
                // message arrived in between.
                exec(GLMessage.DRAW_FRAME);
            }

            return ret;
        }
    }

    /**
     * Single-slot message for the GL thread: each id maps to a priority that decides which message
     * wins the slot.
     */
    static class GLMessage {
        public static final int INVALID      = -1;
        public static final int DRAW_FRAME   = 0;
        public static final int CHANGE_SURFACE = 1;
        public static final int DESTROY      = 2;

        public static final int PRIORITY_INVALID  = 0;
        public static final int PRIORITY_DRAW_FRAME = 1;
        public static final int PRIORITY_CREATE   = 2;
        public static final int PRIORITY_DESTROY  = 3;

        public int id;
        public int priority;
        public int arg1;
        public int arg2;
        public Object obj;

        public GLMessage(int id) {
            this.id = id;
            this.priority = getPriority(this.id);
        }

        public void setId(int id) {
            this.id = id;
            this.priority = getPriority(this.id);
        }

        /**
         * Unknown ids, INVALID among them, get the lowest priority, so any known message can
         * replace them.
         */
        public static int getPriority(int msgType) {
            switch (msgType) {
                case DESTROY:
                    return PRIORITY_DESTROY;
                case CHANGE_SURFACE:
                    return PRIORITY_CREATE;
                case DRAW_FRAME:
                    return PRIORITY_DRAW_FRAME;
                default:
                    return PRIORITY_INVALID;
            }
        }
    }

    /**
     * Called on the GL thread while mGLLock is held.
     */
    public interface Renderer {

        /**
         * Called when the surface is created or recreated.
         */
        void onSurfaceCreated();

        /**
         * Called when the surface changed size.
         * <p>
         * Called after the surface is created / recreated and when the size
         * changes.
         * </p>
         * @param width
         * @param height
         */
        void onSurfaceChanged(int width, int height);


        /**
         * Called to draw the current frame
         */
        void onDrawFrame();
    }

    /**
     * Called from the TextureView listener callbacks, after the surface or size has been passed on
     * for the GL thread.
     */
    public interface SurfaceHolderCallback {

        /**
         * Called when surface created
         */
        void surfaceCreated();

        /**
         * Called when surface size changed
         */
        void surfaceChanged();

        /**
         * Called when surface destroyed
         */
        void surfaceDestroyed();
    }

    public interface GetSnapshotListener {
        boolean reqGetBitmapOfSnapshot();
    }

    public interface SnapshotFinishListener {
        void onGetBitmap(Bitmap bitmap);
    }

    /**
     * Receives the values in the order they are read from the display-parameter buffer, or as
     * passed to the float overload.
     */
    public interface GetDisplayParamsListener {
        void onGetDisplayParams(float fWinPlaneAlpha, float fWinPlaneBeta, float fWinPlaneSizeOverPointZ, float fWinPlaneViewPointZ);
    }

    public interface OnVideoAreaListener {
        boolean isInVideoArea(float x, float y);
    }
}
