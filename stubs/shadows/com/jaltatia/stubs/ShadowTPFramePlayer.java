package com.jaltatia.stubs;

import com.jaltatia.applibs.util.NativeMemory;
import com.jaltatia.foundation.TPLog;
import com.jaltatia.media.jni.TPAVFrame;
import com.jaltatia.media.jni.TPFramePlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Stand-in (stubs/) for TPMediaKit's frame player, which can't be had. It reads the file with
 * MediaFile (y4m, whatever TS/CS value the format has) on its own thread and hands each frame, as
 * I420 with its PTS in ms, to onFrameDisplay, one every mInterval ms of the config. It reports
 * onStatusChanged(status, errorCode) with these values:
 * <ul>
 * <li>STATUS_PLAYING, 0 as playing starts;</li>
 * <li>STATUS_STOPPED, 0 at the end of the stream or on stop;</li>
 * <li>STATUS_ERROR, ERROR_OPEN when the file can't be read (missing, or not a video).</li>
 * </ul>
 * getImagesFromFile and getImagesFromTs (the stream last played) give one JPEG per frame, at the
 * frame's size; outputOption is the most images to return, 0 for all; null when the file can't
 * be read or nothing was played.
 */
@Implements(TPFramePlayer.class)
public class ShadowTPFramePlayer {
    public static final int STATUS_STOPPED = 0, STATUS_PLAYING = 1, STATUS_ERROR = 2;
    public static final int ERROR_OPEN = -1;

    @RealObject
    private TPFramePlayer mRealPlayer;

    static final class Player {
        final TPFramePlayer.TPFramePlayerConfigParam config;
        MediaFile lastPlayed;
        Thread thread;
        boolean paused, stopped;

        Player(TPFramePlayer.TPFramePlayerConfigParam config) {
            this.config = config;
        }
    }

    private static Player player(long pointer) {
        return (Player) NativeMemory.object(pointer);
    }

    private int status(int status, int errorCode) {
        return ReflectionHelpers.callInstanceMethod(mRealPlayer, "onStatusChanged",
                ClassParameter.from(int.class, status), ClassParameter.from(int.class, errorCode));
    }

    @Implementation
    protected long constructNative(TPFramePlayer.TPFramePlayerConfigParam config) {
        return NativeMemory.register(new Player(config));
    }

    @Implementation
    protected void deInitNative(long pointer) {
        stopNative(pointer);
        NativeMemory.free(pointer);
    }

    @Implementation
    protected void playNative(long pointer, String url, int format) {
        Player player = player(pointer);
        stopNative(pointer);
        synchronized (player) {
            player.paused = false;
            player.stopped = false;
            player.thread = new Thread(() -> play(player, url), "frame player stand-in");
            player.thread.start();
        }
    }

    private void play(Player player, String url) {
        MediaFile media;
        try {
            media = MediaFile.read(url);
            if (!media.video) {
                throw new IOException("not a video");
            }
        } catch (IOException e) {
            TPLog.e("FramePlayer", "can't play " + url, e);
            status(STATUS_ERROR, ERROR_OPEN);
            return;
        }
        synchronized (player) {
            player.lastPlayed = media;
        }
        status(STATUS_PLAYING, 0);
        TPAVFrame frame = new TPAVFrame();
        for (int i = 0; i < media.frames.size(); i++) {
            synchronized (player) {
                try {
                    while (player.paused && !player.stopped) {
                        player.wait();
                    }
                    if (player.stopped) {
                        return;
                    }
                } catch (InterruptedException e) {
                    return;
                }
            }
            frame.pts = media.ptsMs.get(i);
            frame.ptsTimeScale = 1000;
            frame.syncToNative();
            ShadowTPAVFrame.putPicture(frame.getNativeAVFramePointer(), MediaFile.FORMAT_I420, media.width, media.height, media.frames.get(i));
            frame.syncFromNative();
            ReflectionHelpers.callInstanceMethod(mRealPlayer, "onFrameDisplay", ClassParameter.from(TPAVFrame.class, frame));
            try {
                Thread.sleep(Math.max(1, player.config.mInterval));
            } catch (InterruptedException e) {
                return;
            }
        }
        synchronized (player) {
            if (player.stopped) {
                return;
            }
            player.stopped = true;
        }
        status(STATUS_STOPPED, 0);
    }

    @Implementation
    protected void stopNative(long pointer) {
        Player player = player(pointer);
        Thread thread;
        synchronized (player) {
            thread = player.thread;
            if (thread == null || player.stopped) {
                return;
            }
            player.stopped = true;
            player.notifyAll();
        }
        if (thread != Thread.currentThread()) {
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        status(STATUS_STOPPED, 0);
    }

    @Implementation
    protected void pauseNative(long pointer) {
        synchronized (player(pointer)) {
            player(pointer).paused = true;
        }
    }

    @Implementation
    protected void resumeNative(long pointer) {
        synchronized (player(pointer)) {
            player(pointer).paused = false;
            player(pointer).notifyAll();
        }
    }

    @Implementation
    protected ArrayList<byte[]> getJpegListFromMemoryNative(long pointer, int outputOption) {
        MediaFile media;
        synchronized (player(pointer)) {
            media = player(pointer).lastPlayed;
        }
        return media == null ? null : jpegs(media, outputOption);
    }

    @Implementation
    protected ArrayList<byte[]> getImagesFromFileNative(long pointer, int outputOption, String path, int format) {
        try {
            MediaFile media = MediaFile.read(path);
            return media.video ? jpegs(media, outputOption) : null;
        } catch (IOException e) {
            TPLog.e("FramePlayer", "can't read " + path, e);
            return null;
        }
    }

    private static ArrayList<byte[]> jpegs(MediaFile media, int outputOption) {
        ArrayList<byte[]> images = new ArrayList<>();
        int count = outputOption <= 0 ? media.frames.size() : Math.min(outputOption, media.frames.size());
        try {
            for (int i = 0; i < count; i++) {
                images.add(MediaFile.jpeg(media.argb(i), media.width, media.height));
            }
        } catch (IOException e) {
            return null;
        }
        return images;
    }
}
