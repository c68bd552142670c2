package com.jaltatia.applibs.util;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stand-in (stubs/) for the maker's applibs native mutex and condition variable, which can't be
 * had. It is registered in {@link NativeMemory}, so native code reaches it by its pointer.
 */
public class TPCondMutexJNI {
    private final ReentrantLock mLock = new ReentrantLock();
    private final Condition mCondition = mLock.newCondition();
    private final long mPointer = NativeMemory.register(this);

    public long getPointer() {
        return mPointer;
    }

    public void condLock() {
        mLock.lock();
    }

    public void condUnlock() {
        mLock.unlock();
    }

    /** Waits for a signal with the lock held; an interrupt of the waiting thread also ends it. */
    public void condVarWait() {
        try {
            mCondition.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Locks, signals every waiter, unlocks. */
    public void condVarSafeSignal() {
        mLock.lock();
        try {
            mCondition.signalAll();
        } finally {
            mLock.unlock();
        }
    }
}
