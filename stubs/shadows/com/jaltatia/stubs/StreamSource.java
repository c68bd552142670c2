package com.jaltatia.stubs;

import com.jaltatia.applibs.util.NativeMemory;

import java.io.InputStream;

/**
 * Stand-in (stubs/) for the caller's stream library, a host that isn't here: it hands
 * TPMediaPlayer a data source as a pointer. Here a data source is a readable stream registered in
 * NativeMemory; the engine stand-in reads it as it reads a file.
 */
public final class StreamSource {
    private StreamSource() {
    }

    /** Registers the stream and returns the data source pointer for TPMediaPlayer. */
    public static long register(InputStream stream) {
        return NativeMemory.register(stream);
    }

    static InputStream open(long pointer) {
        return (InputStream) NativeMemory.object(pointer);
    }
}
