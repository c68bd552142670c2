package com.jaltatia.applibs.util;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

/**
 * Stand-in (stubs/) for the maker's applibs clock helpers, which can't be had: wall-clock time.
 */
public class TPBasicUtil {
    /** Milliseconds since the epoch. */
    public static long tpgettime() {
        return System.currentTimeMillis();
    }

    /** Microseconds since the epoch. */
    public static long tpgetmicrosecond() {
        return ChronoUnit.MICROS.between(Instant.EPOCH, Instant.now());
    }
}
