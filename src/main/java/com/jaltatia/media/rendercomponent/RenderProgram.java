/*
 * Drives one program's video and audio output, fed by native frame queues whose addresses arrive
 * as longs. The constructor and start() build a fresh SyncInfo and create or restart a VideoOut
 * and an AudioOutThread through initAVOut. Later, execute routes each message by ID to video,
 * audio or both, creating or restarting outputs when a queue message arrives, and folds their
 * replies into one reused response. Render mode, volume and display info are held here so that
 * outputs created later start with the latest values. getSyncInfo merges video and audio timing
 * into the one SyncInfo object.
 */
package com.jaltatia.media.rendercomponent;

import android.content.Context;
import android.media.AudioTrack;

import com.jaltatia.applibs.util.TPByteArray;
import com.jaltatia.applibs.util.TPByteArrayJNI;
import com.jaltatia.applibs.util.TPCondMutexJNI;
import com.jaltatia.applibs.util.TPMessage;
import com.jaltatia.applibs.util.TPMessageJNI;
import com.jaltatia.media.common.SnapshotInfo;
import com.jaltatia.media.common.SyncInfo;
import com.jaltatia.media.common.TPTextureVideoView;
import com.jaltatia.media.jni.JNITPAVFrameQueue;
import com.jaltatia.media.rendercomponent.Audio.AudioOutThread;
import com.jaltatia.media.rendercomponent.Video.VideoOut;

public class RenderProgram {
    private final Context mContextForView;
    private int mSeqNumOfRC;
    private int mProgramId;
    /**
     * Reused for every execute call, so a returned response is overwritten by the next call.
     */
    private TPMessage mMessageForResponse;
    private VideoOut mVideoOut;
    private AudioOutThread mAudioOutThread;
    private boolean mIsActive;
    /**
     * Starts at 0 and is set by message 27. Only outputs created or restarted after that point
     * receive it as a constructor or restart argument.
     */
    private int mRenderMode;
    /**
     * Starts at the maximum AudioTrack gain and is updated by message 68026434, so a later
     * AudioOutThread starts at the last volume set.
     */
    private float mVolume;
    private TPCondMutexJNI mCondMutex4Data;
    private SyncInfo mSyncInfo;
    /**
     * Kept so that a VideoOut created after setDisplayInfo still receives it. It may be null until
     * setDisplayInfo is called.
     */
    private TPByteArrayJNI mByteArray4DisplayInfo;
    private TPCondMutexJNI mCondMutex4Display;

    public RenderProgram(Context ctx, long videoFrameQueueAddr, long audioFrameQueueAddr, int seqNumOfRC, int progId, int viewFlag, TPByteArrayJNI layoutParams, TPCondMutexJNI condMutex4Data, TPCondMutexJNI condMutex4Display) {
        mContextForView = ctx;
        mSeqNumOfRC = seqNumOfRC;
        mProgramId = progId;
        mMessageForResponse = new TPMessageJNI();
        mVideoOut = null;
        mAudioOutThread = null;
        mRenderMode = 0;
        mVolume = AudioTrack.getMaxVolume();
        mByteArray4DisplayInfo = null;
        mCondMutex4Data = condMutex4Data;
        mCondMutex4Display = condMutex4Display;

        // Also creates mSyncInfo, which getSyncInfo and execute rely on being non-null.
        initAVOut(ctx, videoFrameQueueAddr, audioFrameQueueAddr, seqNumOfRC, progId, viewFlag, layoutParams);
    }

    public void start(Context ctx, long videoFrameQueueAddr, long audioFrameQueueAddr, int seqNumOfRC, int progId, int viewFlag, TPByteArrayJNI layoutParams) {
        // Replaces mSyncInfo, so timing gathered before the restart is discarded.
        initAVOut(ctx, videoFrameQueueAddr, audioFrameQueueAddr, seqNumOfRC, progId, viewFlag, layoutParams);
    }

    public void setDisplayInfo(TPByteArrayJNI displayInfo){
        mByteArray4DisplayInfo = displayInfo;
        if (mVideoOut != null)
            mVideoOut.setDisplayInfo(mByteArray4DisplayInfo);
    }

    public void stop(){
        // Only drops the reference; the thread itself is not touched here. The VideoOut stays
        // until release().
        mAudioOutThread = null;
        mIsActive = false;
        mRenderMode = 0;
    }

    public boolean isActive(){
        return mIsActive;
    }

    /**
     * Reports idle when no VideoOut exists.
     */
    public boolean isQueueIdle(){
        if (mVideoOut == null) {
            return true;
        }
        return mVideoOut.isQueueIdle();
    }

    public boolean isRenderBusy(){
        if (mVideoOut != null && mVideoOut.isBusy())
            return true;
        return false;
    }

    public boolean isIdle(){
        if(mVideoOut != null){
            if (!mVideoOut.isIdle())
                return false;
        }
        return true;

    }

    public TPTextureVideoView getView() {
        return mVideoOut != null ? mVideoOut.getView() : null;
    }

    public SnapshotInfo getVideoOutSnapshotInfo(){
        if (mVideoOut == null) {
            return null;
        }
        return mVideoOut.getSnapshotInfo();
    }

    /**
     * Audio values stay at their initial values after execute releases the audio thread.
     */
    public SyncInfo getSyncInfo(){
        if (mVideoOut != null) {
            // The video output gives the video timing and the audio thread the audio timing; a
            // missing output leaves its previous values in place.
            mSyncInfo.updateFromSyncInfo(mVideoOut.getSyncInfo(), SyncInfo.SYNCINFO_TYPE_VIDEO);
        }
        if (mAudioOutThread != null) {
            mSyncInfo.updateFromSyncInfo(mAudioOutThread.getSyncInfo(), SyncInfo.SYNCINFO_TYPE_AUDIO);
        }
        return mSyncInfo;
    }

    public TPByteArrayJNI getDisplayParams(){
        if (mVideoOut != null) {
            return mVideoOut.getDisplayParams();
        }
        return null;
    }

    /**
     * With a null message nothing is routed, but a running VideoOut still gets execute(null), and
     * null is returned.
     */
    public TPMessage execute(TPMessage message){
        TPMessage msgForVideo = null;
        TPMessage msgForAudio = null;
        boolean isAudioOutThreadNeedRel = false;
        if(message != null){
            switch (message.getID()){
                // These IDs go to the video output only.
                case 1:
                case 34:
                case 68026438:
                case 68026444:
                {
                    msgForVideo = message;
                }
                break;

                case 27:
                {
                    TPByteArray paramBuffer = message.array();
                    // Render mode is the int at byte offset 4 of the payload; the message also
                    // goes to both outputs.
                    paramBuffer.seek(0x4);
                    mRenderMode = paramBuffer.getInt();

                    RenderComponent.LogD(mSeqNumOfRC, mProgramId, "RP:recieve message set_rendermode: " + mRenderMode);

                    msgForVideo = message;
                    msgForAudio = message;
                }
                break;

                case 17:{
                    msgForVideo = message;
                    msgForAudio = message;
                }
                break;

                case 15: {
                    // Only param0 == 2 goes on to the queue handling below
                    if(message.getParam0() != 0x2)
                        break;
                }
                // Payload from offset 4: video queue address (long), audio queue address (long).
                // For message 15 these are followed by an int byte count and that many layout
                // bytes, which are copied into a new buffer.
                case 31: {
                    TPByteArrayJNI arrayJNI = (TPByteArrayJNI) message.array();
                    arrayJNI.seek(0x4);
                    long ptrVideoQueue = arrayJNI.getLong();
                    long ptrAudioQueue = arrayJNI.getLong();
                    TPByteArrayJNI layoutParams = null;
                    if (message.getID() != 31) {
                        int paramCount = arrayJNI.getInt();
                        layoutParams = new TPByteArrayJNI(paramCount);
                        arrayJNI.getObject(layoutParams.getBufferPointer(), paramCount);
                    }

                    // A running VideoOut gets the message. A stopped one is restarted only for a
                    // non-zero video address. With none, one is created only for a non-zero
                    // address.
                    if (mVideoOut != null) {
                        if (!mVideoOut.isStopped())
                            msgForVideo = message;
                        else {
                            if(mVideoOut.isStopped() && ptrVideoQueue != 0)
                                mVideoOut.restart(new JNITPAVFrameQueue(ptrVideoQueue), mRenderMode, message.getParam1(), layoutParams);
                        }
                    }
                    else {
                        if(ptrVideoQueue != 0x0) {
                            mVideoOut = new VideoOut(mContextForView, new JNITPAVFrameQueue(ptrVideoQueue), mSeqNumOfRC, mProgramId, mRenderMode, message.getParam1(), layoutParams, mCondMutex4Data, mCondMutex4Display);
                            mVideoOut.setDisplayInfo(mByteArray4DisplayInfo);
                        }
                    }
                    // An existing audio thread still receives this message. If the audio address
                    // is 0, the thread is dropped after it handles the message.
                    if(mAudioOutThread != null){
                        msgForAudio = message;
                        if(ptrAudioQueue == 0)
                            isAudioOutThreadNeedRel = true;
                    }
                    else {
                        if(ptrAudioQueue != 0x0){
                            JNITPAVFrameQueue audioFrameQueueJNI = new JNITPAVFrameQueue(ptrAudioQueue);
                            // The audio queue shares the data condition mutex, as in initAVOut.
                            audioFrameQueueJNI.setCondMutex(mCondMutex4Data.getPointer());
                            mAudioOutThread = new AudioOutThread(audioFrameQueueJNI, mSeqNumOfRC, mProgramId, mRenderMode, mVolume);
                            mAudioOutThread.start();
                        }
                    }
                }
                break;

                case 68026434:
                {
                    msgForAudio = message;

                    TPByteArray paramBuffer = message.array();
                    paramBuffer.seek(0x4);
                    // The message always goes to audio. The volume (a double at offset 4) is
                    // stored only when param0 is 2.
                    if(message.getParam0() == 0x2)
                        mVolume = (float)paramBuffer.getDouble();
                }
                break;

                default:
                    break;
            }

            // The response starts as a copy of the request with param0 set to 0. The steps below
            // may overwrite it.
            mMessageForResponse.copyFrom(message);
            mMessageForResponse.setParam0(0);
        }

        // A stopped VideoOut gets no message at all. The attempt is only logged.
        if(mVideoOut != null && !mVideoOut.isStopped()) {
            TPMessage newMsg = mVideoOut.execute(msgForVideo);
            if (newMsg != null) {
                // A reply with ID 16 replaces the whole response. A reply with ID 34, or any
                // nonzero param0, sets only param0.
                if (newMsg.getID() == 16)
                    mMessageForResponse.copyFrom(newMsg);
                else if(newMsg.getID() == 34 || newMsg.getParam0() != 0)
                    mMessageForResponse.setParam0(newMsg.getParam0());
            }
        }else if(mVideoOut != null)
            RenderComponent.LogD(mSeqNumOfRC, mProgramId, "Error: VideoOut is stopped when run execute ");

        // Runs after the video step, so a nonzero audio param0 overrides the video one. For
        // example, video 3 then audio 5 returns 5.
        if(mAudioOutThread != null && msgForAudio != null) {
            TPMessage msg = mAudioOutThread.handleMsg(msgForAudio);
            if(msg != null && msg.getParam0() != 0)
                mMessageForResponse.setParam0(msg.getParam0());
        }

        // Handled last so that the audio thread processes the message before it is dropped. Only
        // the audio half of mSyncInfo is reset.
        if(isAudioOutThreadNeedRel) {
            RenderComponent.LogD(mSeqNumOfRC, mProgramId, "audioOutThread is released");
            mAudioOutThread = null;
            mSyncInfo.updateAudioInfo(SyncInfo.SYNCINFO_PTS_INITIAL_VALUE, SyncInfo.SYNCINFO_BUFFER_DURATION_INITIAL_VALUE);
        }

        return message != null ? mMessageForResponse : null;
    }

    private void initAVOut(Context ctx, long videoFrameQueueAddr, long audioFrameQueueAddr, int seqNumOfRC, int progId, int viewFlag, TPByteArrayJNI layoutParams){
        // Both video and audio timing start at the initial PTS and buffer-duration values.
        mSyncInfo = new SyncInfo(SyncInfo.SYNCINFO_PTS_INITIAL_VALUE, SyncInfo.SYNCINFO_BUFFER_DURATION_INITIAL_VALUE,
                SyncInfo.SYNCINFO_PTS_INITIAL_VALUE, SyncInfo.SYNCINFO_BUFFER_DURATION_INITIAL_VALUE);
        // Set on every initAVOut call, undoing stop().
        mIsActive = true;

        if(videoFrameQueueAddr != 0x0){
            // A non-zero address reuses an existing VideoOut through restart; a zero address
            // releases it.
            if (mVideoOut == null) {
                mVideoOut = new VideoOut(ctx, new JNITPAVFrameQueue(videoFrameQueueAddr), seqNumOfRC, progId, mRenderMode, viewFlag, layoutParams, mCondMutex4Data, mCondMutex4Display);
                // Applies display info stored before the output existed, which may still be null.
                mVideoOut.setDisplayInfo(mByteArray4DisplayInfo);
            }else {
                mVideoOut.restart(new JNITPAVFrameQueue(videoFrameQueueAddr), mRenderMode, viewFlag, layoutParams);
            }
        }
        else release();

        // A non-zero address always builds and starts a new thread, replacing any previous
        // reference. A zero address clears it.
        if(audioFrameQueueAddr != 0x0){
            JNITPAVFrameQueue audioFrameQueueJNI = new JNITPAVFrameQueue(audioFrameQueueAddr);
            audioFrameQueueJNI.setCondMutex(mCondMutex4Data.getPointer());
            mAudioOutThread = new AudioOutThread(audioFrameQueueJNI, seqNumOfRC, progId, mRenderMode, mVolume);
            mAudioOutThread.start();
        }
        else mAudioOutThread = null;
    }

    /**
     * Clears the reference after release so that later calls see no video output and the next
     * queue message creates a new one.
     */
    public void release() {
        if (mVideoOut != null) {
            mVideoOut.release();
            mVideoOut =null;
        }
    }
}
