/*
 * Runs a render thread that carries messages between a RenderEngine queue pair and a PlayerEngine
 * queue pair, and keeps one RenderProgram per program id. Each loop pass reads one RenderEngine
 * message and dispatches it, drives every active program, reports finished snapshots, replies to
 * RenderEngine, then reads and answers one PlayerEngine message. When there is nothing to do, the
 * thread blocks on one of two native condition mutexes, which it shares with the inbound queues
 * and with each program. Callers construct the component, call startThread(), and finally call
 * release(), which stops the loop before freeing native state and programs.
 */
package com.jaltatia.media.rendercomponent;

import android.content.Context;
import android.os.Looper;
import android.util.SparseArray;

import com.jaltatia.applibs.util.TPByteArray;
import com.jaltatia.applibs.util.TPByteArrayJNI;
import com.jaltatia.applibs.util.TPCondMutexJNI;
import com.jaltatia.applibs.util.TPMessage;
import com.jaltatia.applibs.util.TPMessageJNI;
import com.jaltatia.applibs.util.TPMessageQueue;
import com.jaltatia.foundation.TPLog;
import com.jaltatia.media.common.SnapshotInfo;
import com.jaltatia.media.common.SyncInfo;
import com.jaltatia.media.common.TPTextureVideoView;

public class RenderComponent extends Thread {

    public static final String TAG = RenderComponent.class.getSimpleName();

    /**
     * Shared by all instances. The constructor increments it and wraps it back to 1 after 10000,
     * so 10000 becomes 10001 and then 1, and sequence numbers run from 1 to 10000 and then repeat.
     */
    private static int mRenderComponentSeqNum = 0;

    /**
     * Loads the native libraries when the class loads, before constructNative can run. TPMediaKit
     * is loaded last, after the libraries listed before it.
     */
    static
    {
        System.loadLibrary("c++_shared");
        System.loadLibrary("avutil");
        System.loadLibrary("avcodec");
        System.loadLibrary("swscale");
        System.loadLibrary("swresample");
        System.loadLibrary( "TPMediaKit");
    }

    /**
     * Native handle created in the constructor and handed out by getRenderAdapter(). It is passed
     * to deinitNative in release() and to finalizeNative in finalize, which then zeroes it.
     */
    private long mNativePointer;

    /**
     * Keyed by program id. Entries are added only in dispatchMessage, for message 15 with param0
     * 0, and are removed only by releaseRp().
     */
    private final SparseArray<RenderProgram> mRenderPrograms;

    /**
     * Called from the loop thread after a program is started or updated with a nonzero video frame
     * queue pointer.
     */
    public interface OnProgramChangeListener  {
        void onProgramAdd(TPTextureVideoView videoView, int programId, RenderComponent component);
    }

    private final OnProgramChangeListener mProgramChangeListener;

    private final Context mContextForView;
    private final TPMessageQueue mMsgQueueFromRE;
    private final TPMessageQueue mMsgQueueToRE;
    private final TPMessageQueue mMsgQueueFromPE;
    private final TPMessageQueue mMsgQueueToPE;
    /**
     * Both mutexes are passed by pointer to the two inbound queues and to every RenderProgram
     * created here. The loop waits on the data one when no data is queued and on the display one
     * when rendering is busy.
     */
    private final TPCondMutexJNI mCondMutex4Data;
    private final TPCondMutexJNI mCondMutex4Display;

    private static final int TPPLAYER_MAX_PROGRAMS = 64;
    /**
     * Display info per program id, filled from PlayerEngine message 37. The entry under key -1 is
     * the fallback for programs that have no entry of their own. The initial capacity is 65.
     */
    private final SparseArray<TPByteArrayJNI> mByteArray4DisplayInfo;

    /**
     * Identifies this instance in log lines and is passed to every RenderProgram it creates.
     */
    private int mMySeqNum;

    public RenderComponent(TPMessageQueue msgQueueFromRE, TPMessageQueue msgQueueToRE, TPMessageQueue msgQueueFromPE, TPMessageQueue msgQueueToPE, RenderComponent.OnProgramChangeListener listener,    Context context) {
        mNativePointer = constructNative();
        mRenderComponentSeqNum++;
        if( mRenderComponentSeqNum > 10000) {
            mRenderComponentSeqNum = 1;
        }
        mMySeqNum = mRenderComponentSeqNum;
        TPLog.d(TAG, "new a RenderComponent, my number is " + mMySeqNum + " native is " + mNativePointer);

        mMsgQueueFromRE = msgQueueFromRE;
        mMsgQueueToRE = msgQueueToRE;
        mMsgQueueFromPE = msgQueueFromPE;
        mMsgQueueToPE = msgQueueToPE;
        mCondMutex4Data = new TPCondMutexJNI();
        mCondMutex4Display = new TPCondMutexJNI();
        // Both inbound queues get the same pair of condition mutexes.
        mMsgQueueFromRE.setCondMutex(mCondMutex4Data.getPointer(), mCondMutex4Display.getPointer());
        mMsgQueueFromPE.setCondMutex(mCondMutex4Data.getPointer(), mCondMutex4Display.getPointer());
        mProgramChangeListener = listener;
        mContextForView = context;
        mRenderPrograms = new SparseArray<RenderProgram>();
        mByteArray4DisplayInfo = new SparseArray<TPByteArrayJNI>(TPPLAYER_MAX_PROGRAMS + 1);
    }

    /**
     * Frees the native object through finalizeNative. This is separate from the deinitNative call
     * made in release().
     */
    @Override
    protected void finalize() throws Throwable {
        TPLog.d(TAG, "RenderComponent:" + mMySeqNum + " finalize native:" + mNativePointer);
        finalizeNative(mNativePointer);
        mNativePointer = 0;
        super.finalize();
    }

    /**
     * Returns null when no program is registered under programId.
     */
    public TPByteArrayJNI getDisplayParams(int programId) {
        RenderProgram rp = mRenderPrograms.get(programId);
        if( rp != null ) {
            return rp.getDisplayParams();
        }
        return null;
    }

    public long getRenderAdapter() {
        return mNativePointer;
    }

    private native long constructNative();
    private native void deinitNative(long nativePointer);
    private native void finalizeNative(long nativePointer);

    @Override
    public void run() {

        // Looper.prepare() throws if the thread already has a Looper, so it is called only when
        // none exists.
        if (Looper.myLooper() == null) {
            Looper.prepare();
            LogD(mMySeqNum, -1, "Looper is prepared");
        }

        // These message objects are created once and reused on every pass, for both the
        // RenderEngine and the PlayerEngine sides.
        TPMessage messageReceived = new TPMessageJNI();
        TPByteArray byteArrayOfMsgRecvd  = messageReceived.array();
        TPMessage messageForResponse = new TPMessageJNI();

        int programId = -1;

        while(!Thread.interrupted()) {

            // When recv returns false, the pass still drives the programs and may wait further
            // down.
            boolean bReceivedMessage = mMsgQueueFromRE.recv(messageReceived);
            if( bReceivedMessage ) {
                // The response starts as a copy of the request, so unless a program replaces it,
                // the request itself is echoed back.
                messageForResponse.copyFrom(messageReceived);
                byteArrayOfMsgRecvd.flush();
                // The payload begins with the 4-byte program id. dispatchMessage reads the rest
                // from the position just after it.
                programId = byteArrayOfMsgRecvd.getInt();
                LogD(mMySeqNum, programId, "receive message from RenderEngine, ID = " + messageReceived.getID());

                if(programId < 0) {
                    // dispatch msg to all of the players
                    for(int i=0; i<mRenderPrograms.size(); i++) {
                        // A negative program id is a broadcast, so the same received message is
                        // dispatched once per registered program, each reading the payload from
                        // just after the program id. messageForResponse may be overwritten by each
                        // program in turn, so the last program wins.
                        byteArrayOfMsgRecvd.seek(4);
                        dispatchMessage(messageReceived, byteArrayOfMsgRecvd, messageForResponse, mRenderPrograms.keyAt(i));
                    }
                } else {
                    // A non-negative id goes only to that program. If no program is registered
                    // under it, only message 15 with param0 0 has any effect.
                    dispatchMessage(messageReceived, byteArrayOfMsgRecvd, messageForResponse, programId);
                }
            }

            // 和PE的队列没有关系，仅仅是为了截取用的
            for(int i=0; i<mRenderPrograms.size(); i++) {
                // pid is the map key. It is written into the snapshot report so the receiver knows
                // which program it refers to.
                int pid = mRenderPrograms.keyAt(i);
                RenderProgram rp = mRenderPrograms.valueAt(i);
                if (rp.isActive()) {
                    // With a null message, execute drives an active program's own work without any
                    // incoming request.
                    rp.execute(null);
                }
                if (rp != null) {
                    SnapshotInfo snapshotInfo = rp.getVideoOutSnapshotInfo();
                    if (snapshotInfo != null && snapshotInfo.isSnapshotFinish()) {
                        TPMessage messageForSnapshot = new TPMessageJNI();
                        messageForSnapshot.setID(16);
                        messageForSnapshot.setParam0(5);
                        messageForSnapshot.setParamL(snapshotInfo.getSnapshotExtraInfo());
                        // For example, a 20-character URI gives 8 + 20 + 1 = 29: four bytes of
                        // program id, four of result, then the string.
                        messageForSnapshot.setDataLength(8 + snapshotInfo.getSnapshotUri().length() + 1); // 4 for program id, 4 for result.
                        TPByteArray byteArrayOfSnapshot = messageForSnapshot.array();
                        byteArrayOfSnapshot.seek(0);
                        byteArrayOfSnapshot.putInt(pid);
                        byteArrayOfSnapshot.putInt(snapshotInfo.getSnapshotResult());
                        byteArrayOfSnapshot.putString(snapshotInfo.getSnapshotUri());

                        // Retries every 1 ms until the queue accepts the message. An interrupt
                        // only sets the flag again, so this retry continues, and the outer loop
                        // ends after the current pass.
                        while(!mMsgQueueToRE.send(messageForSnapshot)) {
                            LogD(mMySeqNum, i, "send response message to PlayerEngine failed, try again");
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                            }
                        }
                        // Clearing the flag keeps the same snapshot from being reported on the
                        // next pass.
                        snapshotInfo.setSnapshotFinish(false);
                    }
                }

            }

            // Sent only after the programs were driven. Exactly one reply goes out per received
            // message, even when it was broadcast to several programs.
            if( bReceivedMessage ) {
                while (!mMsgQueueToRE.send(messageForResponse)) {
                    LogD(mMySeqNum, programId, "send response message to RenderEngine failed, try again");
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }

            // The RenderEngine reply is already sent, so the same message objects can be refilled
            // here.
            bReceivedMessage = mMsgQueueFromPE.recv(messageReceived);
            if( bReceivedMessage ) {
                messageForResponse.copyFrom(messageReceived);
                byteArrayOfMsgRecvd.flush();
                programId = byteArrayOfMsgRecvd.getInt();
                LogD(mMySeqNum, programId, "receive message from PlayerEngine, ID = " + messageReceived.getID());

                switch (messageReceived.getID()) {
                    case 37: {
                        int displayInfoLength = byteArrayOfMsgRecvd.getInt();
                        // Copies displayInfoLength bytes from the current read position into a new
                        // native buffer. A later message 37 for the same id replaces the stored
                        // entry.
                        TPByteArrayJNI byteArray4DisplayInfo = new TPByteArrayJNI(displayInfoLength);
                        ((TPByteArrayJNI) byteArrayOfMsgRecvd).getObject(byteArray4DisplayInfo.getBufferPointer(), displayInfoLength);
                        mByteArray4DisplayInfo.put(programId, byteArray4DisplayInfo);
                        messageForResponse.setParam0(0);
                        break;
                    }
                    default: {
                        RenderProgram rp;
                        if (programId < 0) {
                            // A negative id from PlayerEngine goes to the program at index 0 only,
                            // not to every program, and to none while none is registered.
                            rp = mRenderPrograms.size() > 0 ? mRenderPrograms.valueAt(0) : null;
                        } else {
                            rp = mRenderPrograms.get(programId);
                        }
                        if (null != rp && rp.isActive()) {
                            TPMessage messageReturned = rp.execute(messageReceived);
                            // Only for message 34 is the program's param0 copied into the reply.
                            // For other ids the reply stays an echo of the request.
                            if(34 == messageReceived.getID()) {
                                if(null != messageReturned) {
                                    messageForResponse.setParam0(messageReturned.getParam0());
                                }
                            }
                        }
                        break;
                    }
                }

                // Every PlayerEngine message gets a reply, even one no program handled.
                while (!mMsgQueueToPE.send(messageForResponse)) {
                    LogD(mMySeqNum, programId, "send response message to PlayerEngine failed, try again");
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }

            // With no active programs, isQueueIdle stays true, so the thread waits on the data
            // condition whenever both queues are empty.
            boolean isQueueIdle = true;
            boolean isRenderBusy = true;

            mCondMutex4Data.condLock();
            for(int i=0; i<mRenderPrograms.size(); i++) {
                RenderProgram rp = mRenderPrograms.valueAt(i);
                if( rp != null && rp.isActive() ) {
                    isQueueIdle &= rp.isQueueIdle();
                }
            }
            // 当数据队列空闲时，等待
            // An interrupt from release() that came before this lock was taken is not waited out.
            if (isQueueIdle && isMsgIdle() && !isInterrupted()) {
                // release() signals this condition after interrupting, which wakes a thread
                // blocked here.
                mCondMutex4Data.condVarWait();
            }
            mCondMutex4Data.condUnlock();

            // The display wait is considered only when some active program has queued data.
            if (!isQueueIdle) {
                mCondMutex4Display.condLock();
                for (int i = 0; i < mRenderPrograms.size(); i++) {
                    RenderProgram rp = mRenderPrograms.valueAt(i);
                    if (rp != null && rp.isActive()) {
                        isRenderBusy &= rp.isRenderBusy();
                    }
                }
                // 当渲染忙且消息空闲时，等待
                if (isRenderBusy && isMsgIdle() && !isInterrupted()) {
                    mCondMutex4Display.condVarWait();
                }
                mCondMutex4Display.condUnlock();
            }

            try {
                // A short pause between passes. Catching the interrupt re-asserts the flag, so the
                // while condition ends the loop.
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * 根据IPC传送上来的消息分发给相应的RenderProgram
     */
    private void dispatchMessage(TPMessage messageReceived, TPByteArray byteArrayOfMsgRecvd, TPMessage messageForResponse, int programId) {
        // For message 15, param0 0 starts or creates the program and param0 2 forwards the message
        // to an existing active program. Message 15 with any other param0 does nothing. Every
        // other id goes to the registered program if it is active.
        RenderProgram rp = mRenderPrograms.get(programId);
        if( messageReceived.getID() == 15 ) {
            if( messageReceived.getParam0() == 0
                    || messageReceived.getParam0() == 2) {
                LogD(mMySeqNum, programId, "ProgramInfo param0 = " + messageReceived.getParam0() + ", param1 = " + messageReceived.getParam1());

                // After the program id, the payload holds the video queue pointer (8 bytes), the
                // audio queue pointer (8 bytes), the display params length (4 bytes) and then that
                // many bytes of display params.
                long pointerOfVideoFrameQueue = byteArrayOfMsgRecvd.getLong();
                long pointerOfAudioFrameQueue = byteArrayOfMsgRecvd.getLong();
                LogD(mMySeqNum, programId, "#### video: " + pointerOfVideoFrameQueue + ", audio = " + pointerOfAudioFrameQueue);
                int displayParamsLength = byteArrayOfMsgRecvd.getInt();
                TPByteArrayJNI byteArray4DisplayParams = new TPByteArrayJNI(displayParamsLength);
                ((TPByteArrayJNI) byteArrayOfMsgRecvd).getObject(byteArray4DisplayParams.getBufferPointer(), displayParamsLength);

                if( messageReceived.getParam0() == 0 ) {
                    if (rp != null) {
                        // An existing program is restarted with the new queues and params rather
                        // than replaced, so its map entry and view stay the same.
                        rp.start(mContextForView, pointerOfVideoFrameQueue, pointerOfAudioFrameQueue, mMySeqNum, programId, messageReceived.getParam1(), byteArray4DisplayParams);
                    } else {
                        rp = new RenderProgram(mContextForView, pointerOfVideoFrameQueue, pointerOfAudioFrameQueue, mMySeqNum, programId, messageReceived.getParam1(), byteArray4DisplayParams, mCondMutex4Data, mCondMutex4Display);
                        // The display info is looked up in this order: the entry for this program
                        // id, then the -1 entry, then none.
                        TPByteArrayJNI byteArray4DisplayInfo = mByteArray4DisplayInfo.get(programId);
                        if( byteArray4DisplayInfo == null ) {
                            byteArray4DisplayInfo = mByteArray4DisplayInfo.get(-1);
                        }
                        if( byteArray4DisplayInfo != null ) {
                            rp.setDisplayInfo(byteArray4DisplayInfo);
                        }
                        mRenderPrograms.put(programId, rp);
                    }
                } else if( messageReceived.getParam0() == 2 ) {
                    if( rp != null && rp.isActive() )  {
                        rp.execute(messageReceived);
                    }
                }

                // Only reached for param0 0 or 2. With param0 2 and no program registered for this
                // id, rp is null here and no view is announced.
                if( pointerOfVideoFrameQueue != 0 && rp != null ) {
                    mProgramChangeListener.onProgramAdd(rp.getView(), programId, this);
                }
            }
        } else {
            if( rp != null && rp.isActive() ) {
                TPMessage messageReturned = rp.execute(messageReceived);
                // The mode check runs after execute, so the program handles the message before it
                // is stopped. A program stopped for mode 4 or 5 stays registered in the map.
                if( messageReceived.getID() == 27) {
                    byteArrayOfMsgRecvd.seek(4); // 因为消息的前4个字节是programId，需要跳过
                    int renderMode = byteArrayOfMsgRecvd.getInt();
                    if( renderMode == 4 ||
                        renderMode == 5) {
                        LogD(mMySeqNum, programId, "stop a Render Program");
                        rp.stop();
                    }
                }
                // execute() returns null only for a null message, so messageReturned is set here.
                // A returned message with id 16 replaces the pending response, so the reply sent
                // back to RenderEngine carries the program's result.
                if( messageReturned.getID() == 16 ) {
                    messageForResponse.copyFrom(messageReturned);
                }
            }
        }
    }


    /**
     * Interrupting and then signalling both conditions wakes a loop blocked in either wait. Native
     * deinit and program release run only after the thread has ended, so the loop no longer
     * touches them. This must be called from a thread other than the render thread, because it
     * waits for the render thread to stop being alive.
     */
    public void release() {
        LogD(mMySeqNum, -1, "begin releasing RenderComponent");
        this.interrupt();
        mCondMutex4Data.condVarSafeSignal();
        mCondMutex4Display.condVarSafeSignal();

        while( this.isAlive() ) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                // An interrupt of the calling thread is only logged, and the wait for the render
                // thread continues.
                LogD(mMySeqNum, -1, ""+e);
            }
        }

        deinitNative(mNativePointer);
        releaseRp();
        LogD(mMySeqNum, -1, "end releasing RenderComponent");
    }

    /**
     * A programId of -1 marks log lines that concern the whole component rather than one program.
     */
    public static void LogD(int seqNum, int programId, String strMsg) {
        TPLog.d(TAG, "SeqNum: " + seqNum + ", ProgramId: " + programId + ", " + strMsg);
    }

    /**
     * Returns true only when neither inbound queue has a message to peek. A fresh message object
     * is allocated on every call.
     */
    private boolean isMsgIdle() {
        TPMessage messagePeek = new TPMessageJNI();
        if( !mMsgQueueFromPE.peek(messagePeek) &&
                !mMsgQueueFromRE.peek(messagePeek) ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Like isMsgIdle, but it additionally requires every active program to report idle.
     */
    private boolean isIdle() {
        TPMessage messagePeek = new TPMessageJNI();
        if( !mMsgQueueFromPE.peek(messagePeek) &&
                !mMsgQueueFromRE.peek(messagePeek) ) {
            for(int i=0; i<mRenderPrograms.size(); i++) {
                RenderProgram rp = mRenderPrograms.valueAt(i);
                if (rp != null && rp.isActive()) {
                    if( false == rp.isIdle() ) {
                        return false;
                    }
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Thread.start throws IllegalThreadStateException if it is called a second time.
     */
    public void startThread() {
        start();
    }

    /**
     * Returns null when no program is registered under programID.
     */
    public SyncInfo onGetSyncInfo(int programID)
    {
        RenderProgram rp = mRenderPrograms.get(programID);
        if( rp == null )
            return null;
        else
            return rp.getSyncInfo();
    }

    /**
     * Releases each program, then empties the map, so lookups made afterwards return null.
     */
    private void releaseRp() {
        for (int i =0; i<mRenderPrograms.size(); i++) {
            if (mRenderPrograms.valueAt(i) != null) {
                mRenderPrograms.valueAt(i).release();
            }
        }
        mRenderPrograms.clear();
    }
}
