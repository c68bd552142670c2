/*
 * Exposes a native frame queue through the TPAVFrameQueue interface by passing the stored native
 * address to a matching native method for each call. All queue state lives in native memory; this
 * class holds only the address and an ownership flag. Frame accessors return TPAVFrame objects
 * produced by native code, and advanceAfter() passes back a frame's own native address. The
 * no-argument constructor creates a queue that this object owns and frees in finalize(). The
 * pointer constructor wraps a queue owned elsewhere.
 */
package com.jaltatia.media.jni;

import com.jaltatia.media.common.TPAVFrameQueue;

public class JNITPAVFrameQueue implements TPAVFrameQueue{

    private boolean mIsAttached;
    private long mNativePointer;

    public static final int AV_SAMPLE_FMT_S16 = 1;        ///< signed 16 bits

    /**
     * Frame capacity passed to nativeConstruct() by the no-argument constructor, so an owned queue
     * is built with room for 20 frames.
     */
    public static final int TPAVFRAME_MAX_NUM = 20;
    /**
     * Track identifiers in the form taken by the track argument of appendPos().
     */
    public static final int TRACK_AUDIO = 0;
    public static final int TRACK_VIDEO = 1;

    /**
     * 创建并持有native队列对象，由finalize()负责释放
     */
    public JNITPAVFrameQueue()
    {
        // Passes -1 in place of a mutex and condition object; setCondMutex() is the method that
        // supplies one later as a long address.
        mNativePointer = nativeConstruct(TPAVFRAME_MAX_NUM, -1);
        mIsAttached = false;
    }

    /**
     * Wraps an existing native queue; because mIsAttached is set, finalize() leaves the queue for
     * its owner to free.
     */
    public JNITPAVFrameQueue(long nativePointerOfTPAVFrameQueue) {
        mNativePointer = nativePointerOfTPAVFrameQueue;
        mIsAttached = true;
    }

    /**
     * 为音频数据分配内存
     * @param type sample format
     * @param frameSize 单个chanel的音频样本数
     * @param channels 通道数量
     */
    public void allocAudioBuffers(int type, int frameSize, int channels) {
        // frameSize counts samples per channel, so the total sample count is frameSize times
        // channels; for example, 1024 samples on 2 channels gives 2048 samples.
        nativeAllocAudioBuffers(mNativePointer, type, frameSize, channels);
    }

    @Override
    public long getNativePointer() {
        return mNativePointer;
    }

    @Override
    public void setCondMutex(long mutexAndConditionStruct) {
        nativeSetCondMutex(mNativePointer, mutexAndConditionStruct);
    }

    @Override
    public void notifyConsumer() {
        nativeNotifyConsumer(mNativePointer);
    }

    @Override
    public void notifyProducer() {
        nativeNotifyProducer(mNativePointer);
    }

    @Override
    public boolean advance() {
       return nativeAdvance(mNativePointer);
    }

    @Override
    public boolean advanceAfter(TPAVFrame frame) {
        // Hands the native queue the frame's own native address rather than the Java object.
        return nativeAdvanceAfter(mNativePointer, frame.getNativeAVFramePointer());
    }

    @Override
    public TPAVFrame firstFrame() {
        return nativeFirstFrame(mNativePointer);
    }

    @Override
    public TPAVFrame firstReadyFrame() {
        return nativeFirstReadyFrame(mNativePointer);
    }

    @Override
    public TPAVFrame lastReadyFrame() {
        return nativeLastReadyFrame(mNativePointer);
    }

    @Override
    public boolean reset() {
        return nativeReset(mNativePointer);
    }

    @Override
    public int getSize() {
        return nativeGetSize(mNativePointer);
    }

    @Override
    public TPAVFrame appendPos(int track) {
        return nativeAppendPos(mNativePointer, track);
    }

    @Override
    public TPAVFrame latestConsumedFrame() {
        return nativeLatestConsumedFrame(mNativePointer);
    }

    @Override
    public boolean append() {
        return nativeAppend(mNativePointer);
    }

    @Override
    public int numberFrames() {
        return nativeNumberFrames(mNativePointer);
    }

    @Override
    protected void finalize() throws Throwable {
        // The try/finally ensures the superclass finalizer still runs even if the native release
        // throws.
        try {
            if (!mIsAttached) {
                nativeFinalize(mNativePointer);
            }
        } finally {
            super.finalize();
        }
    }

// APIs
    /**
     * 申请一定数量的frame空间
     * @param maxFrameNum 容量大小
     * @param  mutexAndConditionStruct mutex和conditon对象
     * @return pointer native实例地址
     */
    private native long nativeConstruct(int maxFrameNum, int mutexAndConditionStruct);

    private native void nativeFinalize(long TPAVFrameQueueNativePointer);

    private native void nativeAllocAudioBuffers(long TPAVFrameQueueNativePointer, int type, int frameSize, int channels);

    private native boolean nativeReset(long TPAVFrameQueueNativePointer);

    private native int nativeGetSize(long TPAVFrameQueueNativePointer);

    private native TPAVFrame nativeAppendPos(long TPAVFrameQueueNativePointer, int track);

    private native boolean nativeAppend(long TPAVFrameQueueNativePointer);

    private native boolean nativeAdvance(long TPAVFrameQueueNativePointer);

    private native boolean nativeAdvanceAfter(long TPAVFrameQueueNativePointer, long avFramePointer);

    private native int nativeNumberFrames(long TPAVFrameQueueNativePointer);

    private native TPAVFrame nativeLastReadyFrame(long TPAVFrameQueueNativePointer);

    private native TPAVFrame nativeFirstReadyFrame(long TPAVFrameQueueNativePointer);

    private native TPAVFrame nativeLatestConsumedFrame(long TPAVFrameQueueNativePointer);

    private native TPAVFrame nativeFirstFrame(long TPAVFrameQueueNativePointer);

    private native void nativeSetCondMutex(long TPAVFrameQueueNativePointer, long mutexAndConditionStruct);

    private native void nativeNotifyConsumer(long TPAVFrameQueueNativePointer);

    private native void nativeNotifyProducer(long TPAVFrameQueueNativePointer);

}
