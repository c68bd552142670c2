package com.jaltatia.stubs;

import com.jaltatia.applibs.util.NativeMemory;
import com.jaltatia.applibs.util.TPCondMutexJNI;
import com.jaltatia.media.jni.JNITPAVFrameQueue;
import com.jaltatia.media.jni.TPAVFrame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in (stubs/) for TPMediaKit's native frame queue, which can't be had: a ring of frame slots
 * registered in NativeMemory. A producer fills the slot that appendPos gives and publishes it with
 * append; a consumer reads ready frames oldest first and consumes them with advance or
 * advanceAfter. The slot of the latest consumed frame is not handed out again until another frame
 * is consumed. append, notifyConsumer and notifyProducer signal the queue's cond-mutex.
 */
@Implements(JNITPAVFrameQueue.class)
public class ShadowJNITPAVFrameQueue {
    private static final int[] BYTES_PER_SAMPLE = {1, 2, 4, 4, 8}; // u8, s16, s32, float, double

    static final class Queue {
        final TPAVFrame[] slots;
        int head;            // oldest ready frame
        int ready;           // published, not consumed
        int latestConsumed = -1;
        boolean filling;     // appendPos handed out the slot after the ready ones
        long condMutex;

        Queue(int capacity, long condMutex) {
            slots = new TPAVFrame[capacity];
            for (int i = 0; i < capacity; i++) {
                slots[i] = new TPAVFrame();
            }
            this.condMutex = condMutex;
        }

        int slot(int index) {
            return (head + index) % slots.length;
        }

        TPAVFrame handOut(int slot) {
            slots[slot].syncFromNative();
            return slots[slot];
        }

        void signal() {
            Object condMutex = NativeMemory.object(this.condMutex);
            if (condMutex instanceof TPCondMutexJNI) {
                ((TPCondMutexJNI) condMutex).condVarSafeSignal();
            }
        }
    }

    static Queue queue(long pointer) {
        return (Queue) NativeMemory.object(pointer);
    }

    /** Makes a queue of capacity slots; its pointer is what native code hands on. */
    static long create(int capacity) {
        return NativeMemory.register(new Queue(capacity, -1));
    }

    @Implementation
    protected long nativeConstruct(int maxFrameNum, int mutexAndConditionStruct) {
        return NativeMemory.register(new Queue(maxFrameNum, mutexAndConditionStruct));
    }

    @Implementation
    protected void nativeFinalize(long pointer) {
        NativeMemory.free(pointer);
    }

    @Implementation
    protected void nativeAllocAudioBuffers(long pointer, int type, int frameSize, int channels) {
        Queue q = queue(pointer);
        synchronized (q) {
            for (TPAVFrame frame : q.slots) {
                ShadowTPAVFrame.ownData(frame.getNativeAVFramePointer(),
                        frameSize * channels * BYTES_PER_SAMPLE[type], ShadowTPAVFrame.KIND_AUDIO);
            }
        }
    }

    @Implementation
    protected boolean nativeReset(long pointer) {
        Queue q = queue(pointer);
        synchronized (q) {
            q.head = 0;
            q.ready = 0;
            q.latestConsumed = -1;
            q.filling = false;
        }
        return true;
    }

    @Implementation
    protected int nativeGetSize(long pointer) {
        return queue(pointer).slots.length;
    }

    @Implementation
    protected TPAVFrame nativeAppendPos(long pointer, int track) {
        Queue q = queue(pointer);
        synchronized (q) {
            if (q.ready + (q.latestConsumed < 0 ? 0 : 1) >= q.slots.length) {
                return null;
            }
            q.filling = true;
            TPAVFrame frame = q.slots[q.slot(q.ready)];
            long nativeFrame = frame.getNativeAVFramePointer();
            ShadowTPAVFrame.ownData(nativeFrame, 0, track == JNITPAVFrameQueue.TRACK_AUDIO
                    ? ShadowTPAVFrame.KIND_AUDIO : ShadowTPAVFrame.KIND_PICTURE);
            frame.syncFromNative();
            if (frame.audioStream != null) {
                frame.audioStream = ShadowTPAVFrame.wholeData(nativeFrame);
            }
            return frame;
        }
    }

    @Implementation
    protected boolean nativeAppend(long pointer) {
        Queue q = queue(pointer);
        synchronized (q) {
            if (!q.filling) {
                return false;
            }
            q.filling = false;
            q.ready++;
        }
        q.signal();
        return true;
    }

    @Implementation
    protected boolean nativeAdvance(long pointer) {
        Queue q = queue(pointer);
        synchronized (q) {
            if (q.ready == 0) {
                return false;
            }
            consume(q, 1);
            return true;
        }
    }

    private static void consume(Queue q, int count) {
        q.latestConsumed = q.slot(count - 1);
        q.head = q.slot(count);
        q.ready -= count;
    }

    @Implementation
    protected boolean nativeAdvanceAfter(long pointer, long avFramePointer) {
        Queue q = queue(pointer);
        synchronized (q) {
            for (int i = 0; i < q.ready; i++) {
                if (q.slots[q.slot(i)].getNativeAVFramePointer() == avFramePointer) {
                    consume(q, i + 1);
                    return true;
                }
            }
            return false;
        }
    }

    @Implementation
    protected int nativeNumberFrames(long pointer) {
        return queue(pointer).ready;
    }

    @Implementation
    protected TPAVFrame nativeLastReadyFrame(long pointer) {
        Queue q = queue(pointer);
        synchronized (q) {
            return q.ready == 0 ? null : q.handOut(q.slot(q.ready - 1));
        }
    }

    @Implementation
    protected TPAVFrame nativeFirstReadyFrame(long pointer) {
        Queue q = queue(pointer);
        synchronized (q) {
            return q.ready == 0 ? null : q.handOut(q.head);
        }
    }

    @Implementation
    protected TPAVFrame nativeLatestConsumedFrame(long pointer) {
        Queue q = queue(pointer);
        synchronized (q) {
            return q.latestConsumed < 0 ? null : q.handOut(q.latestConsumed);
        }
    }

    /** The queue's first slot. */
    @Implementation
    protected TPAVFrame nativeFirstFrame(long pointer) {
        Queue q = queue(pointer);
        synchronized (q) {
            return q.handOut(0);
        }
    }

    @Implementation
    protected void nativeSetCondMutex(long pointer, long mutexAndConditionStruct) {
        queue(pointer).condMutex = mutexAndConditionStruct;
    }

    @Implementation
    protected void nativeNotifyConsumer(long pointer) {
        queue(pointer).signal();
    }

    @Implementation
    protected void nativeNotifyProducer(long pointer) {
        queue(pointer).signal();
    }
}
