package com.jaltatia.stubs;

import com.jaltatia.applibs.util.NativeMemory;
import com.jaltatia.media.jni.TPAVFrame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in (stubs/) for TPMediaKit's native frame, which can't be had. A native frame is a block
 * in NativeMemory holding the fields (layout below) and the address of its data: a picture (I420
 * for format 10, NV12 for 11, 32-bit ARGB for 12, width x height) or audio samples. Data is
 * reference-counted, so a frame that took a reference with RefFrom keeps its picture while the
 * frame it came from is refilled.
 */
@Implements(TPAVFrame.class)
public class ShadowTPAVFrame {
    static final int FORMAT = 0, WIDTH = 4, HEIGHT = 8, LINESIZE = 12, PTS = 16, UTC = 24, TIME = 32,
            TIME_SCALE = 40, PTS_TIME_SCALE = 44, SAMPLING_FREQUENCY = 48, NUMBER_OF_BITS = 52,
            NUMBER_OF_CHANNELS = 56, NUMBER_SAMPLES = 60, DATA = 64, DATA_CAPACITY = 72, DATA_LENGTH = 76,
            DATA_KIND = 80, SIZE = 84;
    static final int KIND_PICTURE = 1, KIND_AUDIO = 2;

    private static final Map<Long, Integer> sDataReferences = new HashMap<>();

    @RealObject
    private TPAVFrame mRealFrame;

    @Implementation
    protected long nativeConstruct() {
        return NativeMemory.alloc(SIZE);
    }

    @Implementation
    protected void nativeFinalize(long nativePointer) {
        attachData(nativePointer, 0, 0, 0);
        NativeMemory.free(nativePointer);
    }

    @Implementation
    protected void nativeRefFrom(long nativePointer, long otherNativePointer) {
        ByteBuffer other = NativeMemory.at(otherNativePointer);
        attachData(nativePointer, other.getLong(DATA), other.getInt(DATA_CAPACITY), other.getInt(DATA_KIND));
        other.limit(DATA);
        NativeMemory.at(nativePointer).put(other);
        NativeMemory.at(nativePointer).putInt(DATA_LENGTH, NativeMemory.at(otherNativePointer).getInt(DATA_LENGTH));
    }

    @Implementation
    protected void nativeSyncToNative(long nativePointer) {
        TPAVFrame f = mRealFrame;
        ByteBuffer h = NativeMemory.at(nativePointer);
        h.putInt(FORMAT, f.format).putInt(WIDTH, f.width).putInt(HEIGHT, f.height).putInt(LINESIZE, f.linesize)
                .putLong(PTS, f.pts).putLong(UTC, f.utc).putLong(TIME, f.time)
                .putInt(TIME_SCALE, f.timeScale).putInt(PTS_TIME_SCALE, f.ptsTimeScale)
                .putInt(SAMPLING_FREQUENCY, f.samplingFrequency).putInt(NUMBER_OF_BITS, f.numberOfBits)
                .putInt(NUMBER_OF_CHANNELS, f.numberOfChannels).putInt(NUMBER_SAMPLES, f.numberSamples);
        if (h.getInt(DATA_KIND) == KIND_AUDIO) {
            // an audio frame's linesize is the length of its samples in bytes
            h.putInt(DATA_LENGTH, Math.max(0, Math.min(f.linesize, h.getInt(DATA_CAPACITY))));
        }
    }

    @Implementation
    protected void nativeSyncFromNative(long nativePointer) {
        TPAVFrame f = mRealFrame;
        ByteBuffer h = NativeMemory.at(nativePointer);
        f.format = h.getInt(FORMAT);
        f.width = h.getInt(WIDTH);
        f.height = h.getInt(HEIGHT);
        f.linesize = h.getInt(LINESIZE);
        f.pts = h.getLong(PTS);
        f.utc = h.getLong(UTC);
        f.time = h.getLong(TIME);
        f.timeScale = h.getInt(TIME_SCALE);
        f.ptsTimeScale = h.getInt(PTS_TIME_SCALE);
        f.samplingFrequency = h.getInt(SAMPLING_FREQUENCY);
        f.numberOfBits = h.getInt(NUMBER_OF_BITS);
        f.numberOfChannels = h.getInt(NUMBER_OF_CHANNELS);
        f.numberSamples = h.getInt(NUMBER_SAMPLES);
        f.audioStream = h.getInt(DATA_KIND) == KIND_AUDIO ? data(nativePointer) : null;
    }

    /** The frame's data from its start to its length. */
    static ByteBuffer data(long frame) {
        ByteBuffer h = NativeMemory.at(frame);
        ByteBuffer data = NativeMemory.at(h.getLong(DATA));
        data.limit(h.getInt(DATA_LENGTH));
        return data;
    }

    /** The frame's data from its start to its capacity, for a producer to fill. */
    static ByteBuffer wholeData(long frame) {
        ByteBuffer h = NativeMemory.at(frame);
        ByteBuffer data = NativeMemory.at(h.getLong(DATA));
        data.limit(h.getInt(DATA_CAPACITY));
        return data;
    }

    /** Drops the frame's reference to its data and takes one to data (0 = none). */
    static synchronized void attachData(long frame, long data, int capacity, int kind) {
        ByteBuffer h = NativeMemory.at(frame);
        long old = h.getLong(DATA);
        if (data != 0) {
            sDataReferences.merge(data, 1, Integer::sum);
        }
        if (old != 0 && sDataReferences.merge(old, -1, Integer::sum) == 0) {
            sDataReferences.remove(old);
            NativeMemory.free(old);
        }
        h.putLong(DATA, data).putInt(DATA_CAPACITY, capacity).putInt(DATA_LENGTH, 0).putInt(DATA_KIND, kind);
    }

    /**
     * Makes sure the frame's data is its own and holds capacity bytes of the kind, so that a
     * producer may overwrite it; a picture or samples still referenced elsewhere are left alone.
     */
    static synchronized void ownData(long frame, int capacity, int kind) {
        ByteBuffer h = NativeMemory.at(frame);
        long data = h.getLong(DATA);
        int have = h.getInt(DATA_KIND) == kind ? h.getInt(DATA_CAPACITY) : 0;
        if (data == 0 || sDataReferences.getOrDefault(data, 0) > 1 || have < capacity) {
            int size = Math.max(capacity, have);
            attachData(frame, NativeMemory.alloc(size), size, kind);
        }
    }

    /** Fills the frame with a picture of the given format and size. */
    public static void putPicture(long frame, int format, int width, int height, byte[] pixels) {
        ownData(frame, pixels.length, KIND_PICTURE);
        wholeData(frame).put(pixels);
        NativeMemory.at(frame).putInt(DATA_LENGTH, pixels.length).putInt(FORMAT, format)
                .putInt(WIDTH, width).putInt(HEIGHT, height).putInt(LINESIZE, width);
    }
}
