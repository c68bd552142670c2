package com.jaltatia.applibs.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in (stubs/) for the native heap that the maker's applibs library and the TPMediaKit
 * library share, neither of which can be had. Every address is a long that names either a block
 * of little-endian bytes (any address inside a block is valid) or a native object (a handle).
 * The applibs stand-ins and the native stand-ins (shadows) use this one registry, so a pointer
 * handed from Java to "native" and back names the same thing everywhere.
 */
public final class NativeMemory {
    private static final TreeMap<Long, Object> sEntries = new TreeMap<>();
    private static long sNextAddress = 0x10000;

    private NativeMemory() {
    }

    /** Allocates a zeroed block of size bytes and returns its address. */
    public static synchronized long alloc(int size) {
        long address = sNextAddress;
        // a gap after each block keeps one block's end from being another block's start
        sNextAddress += ((Math.max(size, 1) + 15) & ~15) + 16;
        sEntries.put(address, ByteBuffer.allocateDirect(Math.max(size, 1)).order(ByteOrder.LITTLE_ENDIAN));
        return address;
    }

    /** Registers a native object and returns its handle. */
    public static synchronized long register(Object object) {
        long handle = sNextAddress;
        sNextAddress += 16;
        sEntries.put(handle, object);
        return handle;
    }

    public static synchronized void free(long address) {
        sEntries.remove(address);
    }

    /** The native object registered under handle, or null. */
    public static synchronized Object object(long handle) {
        Object object = sEntries.get(handle);
        return object instanceof ByteBuffer ? null : object;
    }

    /**
     * A little-endian view of the memory from address to the end of its block, at position 0. It
     * shares the block's bytes.
     */
    public static synchronized ByteBuffer at(long address) {
        Map.Entry<Long, Object> entry = sEntries.floorEntry(address);
        if (entry == null || !(entry.getValue() instanceof ByteBuffer)
                || address - entry.getKey() > ((ByteBuffer) entry.getValue()).capacity()) {
            throw new IllegalArgumentException("no native memory at " + address);
        }
        ByteBuffer block = ((ByteBuffer) entry.getValue()).duplicate();
        block.position((int) (address - entry.getKey()));
        return block.slice().order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Copies len bytes from src to dst. */
    public static void copy(long dst, long src, int len) {
        ByteBuffer from = at(src);
        from.limit(len);
        at(dst).put(from);
    }
}
