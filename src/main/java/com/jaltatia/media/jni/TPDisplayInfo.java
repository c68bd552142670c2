/*
 * Base for display descriptions passed to native code as an address and a length, with mType
 * telling the kinds apart.
 */
package com.jaltatia.media.jni;

public abstract class TPDisplayInfo {
    public static final int TPPLAYER_DISPLAY_INFO_TYPE_NORMAL = 0;
    public static final int TPPLAYER_DISPLAY_INFO_TYPE_FISH_EYE = 1;

    protected int mType;

    public abstract long getNativePointer();
    public abstract int getNativeLength();
}
