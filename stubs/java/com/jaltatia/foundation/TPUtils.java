package com.jaltatia.foundation;

import android.graphics.PointF;

/**
 * Stand-in (stubs/) for the maker's foundation utilities, which can't be had.
 */
public class TPUtils {
    public static float getDistanceBetween(PointF p1, PointF p2) {
        return (float) Math.hypot(p1.x - p2.x, p1.y - p2.y);
    }
}
