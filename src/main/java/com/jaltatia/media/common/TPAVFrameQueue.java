/*
 * Declares a TPAVFrame queue's operations: frame lookups, append and advance steps, counts, a
 * native pointer, a condition mutex setter and producer and consumer notifications.
 */
package com.jaltatia.media.common;

import com.jaltatia.media.jni.TPAVFrame;

public interface TPAVFrameQueue {
	boolean reset();
	int getSize();
	TPAVFrame firstFrame();
	TPAVFrame firstReadyFrame();
	TPAVFrame lastReadyFrame();
	TPAVFrame appendPos(int track);
	TPAVFrame latestConsumedFrame();
	boolean append();
	boolean advance();
	boolean advanceAfter(TPAVFrame frameToAdvance);
	int numberFrames();
	long getNativePointer();
	
	void setCondMutex(long rawCondMutexId);
	
	void notifyConsumer();
	void notifyProducer();
}
