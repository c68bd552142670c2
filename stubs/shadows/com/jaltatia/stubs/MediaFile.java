package com.jaltatia.stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Part of the TPMediaKit stand-in (stubs/): the demuxer and decoder the engine stand-ins use in
 * place of the native library's. It reads two plain formats, told apart by their first bytes:
 * YUV4MPEG2 (.y4m, 4:2:0) video, whose frames are I420 (format 10) pictures, and RIFF WAVE PCM
 * audio, cut into frames of FRAME_MS. Anything else is an IOException.
 */
public final class MediaFile {
    public static final int FORMAT_I420 = 10;
    public static final int FRAME_MS = 20;

    public final boolean video;
    public final int width, height;              // video
    public final int sampleRate, channels, bits; // audio
    /** Frames in order: I420 pictures or PCM bytes. */
    public final List<byte[]> frames = new ArrayList<>();
    /** Each frame's start in ms since the stream's start; durationMs is where the last ends. */
    public final List<Long> ptsMs = new ArrayList<>();
    public final long durationMs;

    private MediaFile(boolean video, int width, int height, int sampleRate, int channels, int bits, long durationMs) {
        this.video = video;
        this.width = width;
        this.height = height;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bits = bits;
        this.durationMs = durationMs;
    }

    /** Reads a file; the path may carry the {@code file://} that the players add. */
    public static MediaFile read(String path) throws IOException {
        try (InputStream in = new FileInputStream(new File(path.replaceFirst("^file://", "")))) {
            return read(in);
        }
    }

    public static MediaFile read(InputStream in) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        in.transferTo(all);
        byte[] bytes = all.toByteArray();
        MediaFile file;
        if (startsWith(bytes, "YUV4MPEG2 ")) {
            file = y4m(bytes);
        } else if (startsWith(bytes, "RIFF") && bytes.length >= 12 && new String(bytes, 8, 4, StandardCharsets.US_ASCII).equals("WAVE")) {
            file = wav(bytes);
        } else {
            throw new IOException("not a y4m or wav stream");
        }
        if (file.frames.isEmpty()) {
            throw new IOException("a stream without frames");
        }
        return file;
    }

    private static boolean startsWith(byte[] bytes, String magic) {
        return bytes.length >= magic.length()
                && new String(bytes, 0, magic.length(), StandardCharsets.US_ASCII).equals(magic);
    }

    private static MediaFile y4m(byte[] bytes) throws IOException {
        int end = indexOf(bytes, 0);
        // With no F tag the rate falls back to 25 frames a second, so a header that YUV4MPEG2
        // would reject for lacking F is read here.
        int width = 0, height = 0, rateNum = 25, rateDen = 1;
        // Interlace (I), pixel aspect (A) and extension (X) tags are ignored, so an interlaced
        // stream is read as progressive frames.
        for (String token : new String(bytes, 0, end, StandardCharsets.US_ASCII).split(" ")) {
            if (token.startsWith("W")) {
                width = Integer.parseInt(token.substring(1));
            } else if (token.startsWith("H")) {
                height = Integer.parseInt(token.substring(1));
            } else if (token.startsWith("F")) {
                String[] rate = token.substring(1).split(":");
                rateNum = Integer.parseInt(rate[0]);
                rateDen = Integer.parseInt(rate[1]);
            } else if (token.startsWith("C") && !token.startsWith("C420")) {
                throw new IOException("y4m colour space " + token + " is not 4:2:0");
            }
        }
        if (width <= 0 || height <= 0) {
            throw new IOException("y4m without a size");
        }
        int frameSize = width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2);
        List<byte[]> frames = new ArrayList<>();
        for (int at = end + 1; at < bytes.length; ) {
            int header = indexOf(bytes, at);
            if (!new String(bytes, at, Math.min(5, header - at), StandardCharsets.US_ASCII).equals("FRAME")
                    || header + 1 + frameSize > bytes.length) {
                throw new IOException("broken y4m frame at byte " + at);
            }
            frames.add(Arrays.copyOfRange(bytes, header + 1, header + 1 + frameSize));
            at = header + 1 + frameSize;
        }
        MediaFile file = new MediaFile(true, width, height, 0, 0, 0, frames.size() * 1000L * rateDen / rateNum);
        for (int i = 0; i < frames.size(); i++) {
            file.frames.add(frames.get(i));
            file.ptsMs.add(i * 1000L * rateDen / rateNum);
        }
        return file;
    }

    private static int indexOf(byte[] bytes, int from) throws IOException {
        for (int i = from; i < bytes.length; i++) {
            if (bytes[i] == '\n') {
                return i;
            }
        }
        throw new IOException("y4m line without an end");
    }

    private static MediaFile wav(byte[] bytes) throws IOException {
        ByteBuffer in = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        int rate = 0, channels = 0, bits = 0;
        for (int at = 12; at + 8 <= bytes.length; ) {
            String id = new String(bytes, at, 4, StandardCharsets.US_ASCII);
            int size = in.getInt(at + 4);
            if (id.equals("fmt ")) {
                // Only format tag 1 passes, so a WAVE_FORMAT_EXTENSIBLE fmt chunk (tag 0xFFFE),
                // which may also carry PCM, is rejected here.
                if (in.getShort(at + 8) != 1) {
                    throw new IOException("wav is not PCM");
                }
                channels = in.getShort(at + 10);
                rate = in.getInt(at + 12);
                bits = in.getShort(at + 22);
            } else if (id.equals("data")) {
                if (rate <= 0 || channels <= 0 || bits <= 0) {
                    throw new IOException("wav data before its format");
                }
                int frameBytes = channels * bits / 8;
                // A data size that runs past the end of the bytes is cut to what is there rather
                // than rejected.
                int length = Math.min(size, bytes.length - at - 8) / frameBytes * frameBytes;
                int chunk = rate * FRAME_MS / 1000 * frameBytes;
                MediaFile file = new MediaFile(false, 0, 0, rate, channels, bits, length / frameBytes * 1000L / rate);
                for (int offset = 0; offset < length; offset += chunk) {
                    file.frames.add(Arrays.copyOfRange(bytes, at + 8 + offset, at + 8 + Math.min(length, offset + chunk)));
                    file.ptsMs.add(offset / frameBytes * 1000L / rate);
                }
                return file;
            }
            at += 8 + size + (size & 1);
        }
        throw new IOException("wav without data");
    }

    /** ARGB pixels, top row first, as JPEG bytes. */
    public static byte[] jpeg(int[] argb, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, argb, 0, width);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** A frame's picture as ARGB pixels. */
    public int[] argb(int index) {
        return ShadowJNIGLProgram.toArgb(ByteBuffer.wrap(frames.get(index)), FORMAT_I420, width, height);
    }
}
