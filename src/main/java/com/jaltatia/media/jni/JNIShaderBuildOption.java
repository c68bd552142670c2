package com.jaltatia.media.jni;

/**
 * Options for building a shader program, copied to a native struct in the constructor.
 */
public class JNIShaderBuildOption {
    /**
     * The struct is freed only in finalize, so a pointer from getNativePointer is valid only while
     * this object is reachable.
     */
    private final long mNativePointer;

    /**
     * @param dewarpParameterAddress native pointer of the JNIDewarpParameter to use, 0 for none
     */
    public JNIShaderBuildOption(boolean verticalMirror, boolean horizontalMirror, boolean hazerm,
                                boolean dewarp, long dewarpParameterAddress, int displayMode) {
        // The arguments are copied into the struct here and are not kept on the Java side.
        mNativePointer = nativeConstruct(verticalMirror, horizontalMirror, hazerm, dewarp,
                dewarpParameterAddress, displayMode);
    }

    public long getNativePointer() {
        return mNativePointer;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            nativeFinalize(mNativePointer);
        } finally {
            super.finalize();
        }
    }

    private native long nativeConstruct(boolean verticalMirror, boolean horizontalMirror, boolean hazerm,
                                        boolean dewarp, long dewarpParameterAddress, int displayMode);
    private native void nativeFinalize(long nativePointer);
}
