package com.jaltatia.applibs.util;

/**
 * Stand-in (stubs/) for the maker's applibs message queue over a native queue, which can't be
 * had. Wraps the {@link NativeMessageQueue} at an address.
 */
public class TPMessageQueueJNI implements TPMessageQueue {
    private final NativeMessageQueue mQueue;

    public TPMessageQueueJNI(long address) {
        mQueue = (NativeMessageQueue) NativeMemory.object(address);
        if (mQueue == null) {
            throw new IllegalArgumentException("no message queue at " + address);
        }
    }

    @Override
    public boolean send(TPMessage message) {
        long data;
        long display;
        synchronized (mQueue) {
            if (mQueue.mMessages.size() >= mQueue.mCapacity) {
                return false;
            }
            TPMessageJNI copy = new TPMessageJNI();
            copy.copyFrom(message);
            mQueue.mMessages.add(copy);
            data = mQueue.mCondMutex4Data;
            display = mQueue.mCondMutex4Display;
        }
        signal(data);
        signal(display);
        return true;
    }

    private static void signal(long condMutex) {
        Object object = NativeMemory.object(condMutex);
        if (object instanceof TPCondMutexJNI) {
            ((TPCondMutexJNI) object).condVarSafeSignal();
        }
    }

    @Override
    public boolean recv(TPMessage message) {
        TPMessageJNI head;
        synchronized (mQueue) {
            head = mQueue.mMessages.poll();
        }
        if (head == null) {
            return false;
        }
        message.copyFrom(head);
        return true;
    }

    @Override
    public boolean peek(TPMessage message) {
        TPMessageJNI head;
        synchronized (mQueue) {
            head = mQueue.mMessages.peek();
        }
        if (head == null) {
            return false;
        }
        message.copyFrom(head);
        return true;
    }

    @Override
    public void setCondMutex(long condMutex4Data, long condMutex4Display) {
        synchronized (mQueue) {
            mQueue.mCondMutex4Data = condMutex4Data;
            mQueue.mCondMutex4Display = condMutex4Display;
        }
    }
}
