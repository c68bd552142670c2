package com.jaltatia.stubs;

/**
 * Part of the TPMediaKit encoder stand-in (stubs/): G.711 A-law, 16-bit linear PCM to 8 bits.
 */
final class G711 {
    private static final int[] SEGMENT_ENDS = {0x1F, 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF};

    private G711() {
    }

    static byte alaw(short pcm) {
        int value = pcm >> 3;
        int mask = 0xD5;
        if (value < 0) {
            mask = 0x55;
            value = -value - 1;
        }
        int segment = 0;
        while (segment < SEGMENT_ENDS.length && value > SEGMENT_ENDS[segment]) {
            segment++;
        }
        if (segment == SEGMENT_ENDS.length) {
            return (byte) (0x7F ^ mask);
        }
        int code = segment << 4 | (value >> (segment < 2 ? 1 : segment)) & 0xF;
        return (byte) (code ^ mask);
    }
}
