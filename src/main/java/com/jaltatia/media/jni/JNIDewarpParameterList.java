/*
 * Keeps a Java array of DewarpParameter objects alongside a native list of the same length, and
 * copies the entries across only on request. Callers edit entries obtained from
 * getDewarpParameter() and then call syncToNative(). Edits made after the last sync stay on the
 * Java side.
 */
package com.jaltatia.media.jni;

import com.jaltatia.media.common.DewarpParameter;

public class JNIDewarpParameterList {
    private long mNativePointer;
    private int mListSize;
    private DewarpParameter[] dewarpParameters;

    public JNIDewarpParameterList(int length)
    {
        mListSize = length;
        dewarpParameters = new DewarpParameter[length];
        for (int i=0; i<length; i++) {
            dewarpParameters[i] = new DewarpParameter();
        }
        mNativePointer = nativeConstruct(length);
    }

    private native long nativeConstruct(int length);
    private native void nativeFinalize(long nativePointer);
    @Override
    protected void finalize() throws Throwable {
        nativeFinalize(mNativePointer);
        super.finalize();
    }

    /**
     * Returns the live array element rather than a copy, and throws ArrayIndexOutOfBoundsException
     * for a position outside 0 to length minus one.
     */
    public DewarpParameter getDewarpParameter(int position) {
        return dewarpParameters[position];
    }

    // 将Java侧的参数逐个同步到native列表
    public void syncToNative() {
        for (int i=0; i<mListSize; i++) {
            nativeSyncToNative(mNativePointer, i, dewarpParameters[i]);
        }
    }
    private native void nativeSyncToNative(long nativePointer, int pos, DewarpParameter parameter);

    public long getNativePointer() {
        return mNativePointer;
    }
}
