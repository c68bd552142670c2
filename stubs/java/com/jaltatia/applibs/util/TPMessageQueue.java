package com.jaltatia.applibs.util;

/**
 * Stand-in (stubs/) for the maker's applibs message queue, which can't be had. Every call is
 * non-blocking.
 */
public interface TPMessageQueue {
    /** Queues a copy of message; false when the queue is full. */
    boolean send(TPMessage message);

    /** Takes the oldest message into message; false when the queue is empty. */
    boolean recv(TPMessage message);

    /** Copies the oldest message into message without taking it; false when the queue is empty. */
    boolean peek(TPMessage message);

    /** Every later send signals both cond-mutexes (given by their pointers; 0 = none). */
    void setCondMutex(long condMutex4Data, long condMutex4Display);
}
