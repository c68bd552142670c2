package com.jaltatia.applibs.util;

import java.util.ArrayDeque;

/**
 * Stand-in (stubs/) for the native side of the maker's applibs message queue, which can't be had:
 * a bounded queue of message copies, registered in {@link NativeMemory} under its handle. Native
 * code (the engine stand-ins) makes one with {@link #create}; Java wraps it in TPMessageQueueJNI.
 */
public final class NativeMessageQueue {
    public static final int DEFAULT_CAPACITY = 64;

    final ArrayDeque<TPMessageJNI> mMessages = new ArrayDeque<>();
    final int mCapacity;
    long mCondMutex4Data;
    long mCondMutex4Display;

    private NativeMessageQueue(int capacity) {
        mCapacity = capacity;
    }

    /** Makes a queue that holds up to capacity messages and returns its handle. */
    public static long create(int capacity) {
        return NativeMemory.register(new NativeMessageQueue(capacity));
    }
}
