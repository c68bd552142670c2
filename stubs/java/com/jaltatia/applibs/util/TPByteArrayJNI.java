package com.jaltatia.applibs.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in (stubs/) for the maker's applibs byte array over native memory, which can't be had.
 * The bytes live in {@link NativeMemory}; reads and writes past size() throw.
 */
public class TPByteArrayJNI implements TPByteArray {
    private long mPointer;
    private int mSize;
    private int mPosition;
    private boolean mOwner;

    public TPByteArrayJNI(int size) {
        mPointer = NativeMemory.alloc(size);
        mSize = size;
        mOwner = true;
    }

    /** A view on length bytes at address, memory that is owned elsewhere. */
    public TPByteArrayJNI(long address, int length) {
        mPointer = address;
        mSize = length;
    }

    public long getBufferPointer() {
        return mPointer;
    }

    public int size() {
        return mSize;
    }

    /** Gives this array a fresh zeroed block of size bytes, at position 0. */
    void resize(int size) {
        if (mOwner) {
            NativeMemory.free(mPointer);
        }
        mOwner = true;
        mPointer = NativeMemory.alloc(size);
        mSize = size;
        mPosition = 0;
    }

    private ByteBuffer window(int count) {
        if (count < 0 || mPosition + count > mSize) {
            throw new IndexOutOfBoundsException("position " + mPosition + " + " + count + " > size " + mSize);
        }
        ByteBuffer buffer = NativeMemory.at(mPointer + mPosition);
        buffer.limit(count);
        mPosition += count;
        return buffer;
    }

    @Override
    public void flush() {
        mPosition = 0;
    }

    @Override
    public void seek(int position) {
        mPosition = position;
    }

    @Override
    public void advance(int count) {
        mPosition += count;
    }

    @Override
    public int getInt() {
        return window(4).getInt();
    }

    @Override
    public long getLong() {
        return window(8).getLong();
    }

    @Override
    public double getDouble() {
        return window(8).getDouble();
    }

    @Override
    public String getString() {
        ByteBuffer rest = NativeMemory.at(mPointer + mPosition);
        int length = 0;
        while (mPosition + length < mSize && rest.get(length) != 0) {
            length++;
        }
        byte[] bytes = new byte[length];
        window(length + 1).get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Override
    public void putInt(int value) {
        window(4).putInt(value);
    }

    @Override
    public void putString(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        window(bytes.length + 1).put(bytes).put((byte) 0);
    }

    @Override
    public long curBufferPos() {
        return mPointer + mPosition;
    }

    /** Copies len bytes from the current position to dst and moves past them. */
    public void getObject(long dst, int len) {
        window(len);
        NativeMemory.copy(dst, mPointer + mPosition - len, len);
    }

    /** Copies len bytes from src to the current position and moves past them. */
    public void putObject(long src, int len) {
        window(len);
        NativeMemory.copy(mPointer + mPosition - len, src, len);
    }
}
