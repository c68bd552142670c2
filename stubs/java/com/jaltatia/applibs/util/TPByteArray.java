package com.jaltatia.applibs.util;

/**
 * Stand-in (stubs/) for the maker's applibs byte array, which can't be had: a little-endian
 * payload read and written at a current position.
 */
public interface TPByteArray {
    /** Back to position 0. */
    void flush();

    void seek(int position);

    void advance(int count);

    int getInt();

    long getLong();

    double getDouble();

    /** Reads a NUL-terminated string and moves past its terminator. */
    String getString();

    void putInt(int value);

    /** Writes the string and its NUL terminator. */
    void putString(String value);

    /** The native address of the current position. */
    long curBufferPos();
}
