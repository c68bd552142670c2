package com.jaltatia.stubs;

import com.jaltatia.applibs.util.NativeMemory;
import com.jaltatia.media.common.DewarpParameter;
import com.jaltatia.media.jni.JNIDewarpParameterList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in (stubs/) for TPMediaKit's native dewarp parameter list, which can't be had: length
 * dewarp parameter structs back to back in NativeMemory.
 */
@Implements(JNIDewarpParameterList.class)
public class ShadowJNIDewarpParameterList {

    @Implementation
    protected long nativeConstruct(int length) {
        return NativeMemory.alloc(length * ShadowJNIDewarpParameter.SIZE);
    }

    @Implementation
    protected void nativeFinalize(long nativePointer) {
        NativeMemory.free(nativePointer);
    }

    @Implementation
    protected void nativeSyncToNative(long nativePointer, int pos, DewarpParameter parameter) {
        ShadowJNIDewarpParameter.write(nativePointer + (long) pos * ShadowJNIDewarpParameter.SIZE, parameter);
    }
}
