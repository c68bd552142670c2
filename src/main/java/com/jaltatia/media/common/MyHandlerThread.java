package com.jaltatia.media.common;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A HandlerThread that makes a Handler on its own looper once the looper is prepared.
 */
public class MyHandlerThread extends HandlerThread {
    /**
     * Null until the looper is prepared.
     */
    public volatile Handler mHandler;

    public MyHandlerThread(String name) {
        super(name);
    }

    @Override
    protected void onLooperPrepared() {
        // Runs on the new thread before its loop starts; other threads see null until then, and
        // volatile makes the later write visible.
        mHandler = new Handler(getLooper());
    }
}
