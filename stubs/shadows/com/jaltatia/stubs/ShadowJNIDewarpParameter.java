package com.jaltatia.stubs;

import com.jaltatia.applibs.util.NativeMemory;
import com.jaltatia.media.common.DewarpParameter;
import com.jaltatia.media.jni.JNIDewarpParameter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

/**
 * Stand-in (stubs/) for TPMediaKit's native dewarp parameter, which can't be had: a struct of
 * SIZE bytes in NativeMemory holding the 15 values in DewarpParameter's field order (widthPre and
 * heightPre as ints, the others as floats).
 */
@Implements(JNIDewarpParameter.class)
public class ShadowJNIDewarpParameter {
    static final int SIZE = 60;

    @Implementation
    protected static int nativeObjectSize() {
        return SIZE;
    }

    @Implementation
    protected long nativeConstruct() {
        return NativeMemory.alloc(SIZE);
    }

    @Implementation
    protected void nativeFinalize(long p) {
        NativeMemory.free(p);
    }

    static void write(long address, DewarpParameter parameter) {
        NativeMemory.at(address)
                .putFloat(0, parameter.focal1x)
                .putFloat(4, parameter.focal1y)
                .putFloat(8, parameter.focal2x)
                .putFloat(12, parameter.focal2y)
                .putFloat(16, parameter.k1)
                .putFloat(20, parameter.k2)
                .putFloat(24, parameter.center1x)
                .putFloat(28, parameter.center1y)
                .putFloat(32, parameter.center2x)
                .putFloat(36, parameter.center2y)
                .putInt(40, parameter.widthPre)
                .putInt(44, parameter.heightPre)
                .putFloat(48, parameter.aspectRatioPost)
                .putFloat(52, parameter.k3)
                .putFloat(56, parameter.k4);
    }

    static DewarpParameter read(long address) {
        ByteBuffer s = NativeMemory.at(address);
        DewarpParameter parameter = new DewarpParameter();
        parameter.focal1x = s.getFloat(0);
        parameter.focal1y = s.getFloat(4);
        parameter.focal2x = s.getFloat(8);
        parameter.focal2y = s.getFloat(12);
        parameter.k1 = s.getFloat(16);
        parameter.k2 = s.getFloat(20);
        parameter.center1x = s.getFloat(24);
        parameter.center1y = s.getFloat(28);
        parameter.center2x = s.getFloat(32);
        parameter.center2y = s.getFloat(36);
        parameter.widthPre = s.getInt(40);
        parameter.heightPre = s.getInt(44);
        parameter.aspectRatioPost = s.getFloat(48);
        parameter.k3 = s.getFloat(52);
        parameter.k4 = s.getFloat(56);
        return parameter;
    }

    @Implementation
    protected float nativeGetFocal1X(long p) {
        return NativeMemory.at(p).getFloat(0);
    }

    @Implementation
    protected void nativeSetFocal1X(long p, float value) {
        NativeMemory.at(p).putFloat(0, value);
    }

    @Implementation
    protected float nativeGetFocal1Y(long p) {
        return NativeMemory.at(p).getFloat(4);
    }

    @Implementation
    protected void nativeSetFocal1Y(long p, float value) {
        NativeMemory.at(p).putFloat(4, value);
    }

    @Implementation
    protected float nativeGetFocal2X(long p) {
        return NativeMemory.at(p).getFloat(8);
    }

    @Implementation
    protected void nativeSetFocal2X(long p, float value) {
        NativeMemory.at(p).putFloat(8, value);
    }

    @Implementation
    protected float nativeGetFocal2Y(long p) {
        return NativeMemory.at(p).getFloat(12);
    }

    @Implementation
    protected void nativeSetFocal2Y(long p, float value) {
        NativeMemory.at(p).putFloat(12, value);
    }

    @Implementation
    protected float nativeGetK1(long p) {
        return NativeMemory.at(p).getFloat(16);
    }

    @Implementation
    protected void nativeSetK1(long p, float value) {
        NativeMemory.at(p).putFloat(16, value);
    }

    @Implementation
    protected float nativeGetK2(long p) {
        return NativeMemory.at(p).getFloat(20);
    }

    @Implementation
    protected void nativeSetK2(long p, float value) {
        NativeMemory.at(p).putFloat(20, value);
    }

    @Implementation
    protected float nativeGetCenter1X(long p) {
        return NativeMemory.at(p).getFloat(24);
    }

    @Implementation
    protected void nativeSetCenter1X(long p, float value) {
        NativeMemory.at(p).putFloat(24, value);
    }

    @Implementation
    protected float nativeGetCenter1Y(long p) {
        return NativeMemory.at(p).getFloat(28);
    }

    @Implementation
    protected void nativeSetCenter1Y(long p, float value) {
        NativeMemory.at(p).putFloat(28, value);
    }

    @Implementation
    protected float nativeGetCenter2X(long p) {
        return NativeMemory.at(p).getFloat(32);
    }

    @Implementation
    protected void nativeSetCenter2X(long p, float value) {
        NativeMemory.at(p).putFloat(32, value);
    }

    @Implementation
    protected float nativeGetCenter2Y(long p) {
        return NativeMemory.at(p).getFloat(36);
    }

    @Implementation
    protected void nativeSetCenter2Y(long p, float value) {
        NativeMemory.at(p).putFloat(36, value);
    }

    @Implementation
    protected int nativeGetWidthPre(long p) {
        return NativeMemory.at(p).getInt(40);
    }

    @Implementation
    protected void nativeSetWidthPre(long p, int value) {
        NativeMemory.at(p).putInt(40, value);
    }

    @Implementation
    protected int nativeGetHeightPre(long p) {
        return NativeMemory.at(p).getInt(44);
    }

    @Implementation
    protected void nativeSetHeightPre(long p, int value) {
        NativeMemory.at(p).putInt(44, value);
    }

    @Implementation
    protected float nativeGetAspectRatioPost(long p) {
        return NativeMemory.at(p).getFloat(48);
    }

    @Implementation
    protected void nativeSetAspectRatioPost(long p, float value) {
        NativeMemory.at(p).putFloat(48, value);
    }

    @Implementation
    protected float nativeGetK3(long p) {
        return NativeMemory.at(p).getFloat(52);
    }

    @Implementation
    protected void nativeSetK3(long p, float value) {
        NativeMemory.at(p).putFloat(52, value);
    }

    @Implementation
    protected float nativeGetK4(long p) {
        return NativeMemory.at(p).getFloat(56);
    }

    @Implementation
    protected void nativeSetK4(long p, float value) {
        NativeMemory.at(p).putFloat(56, value);
    }
}
