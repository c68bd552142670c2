package com.jaltatia.stubs;

import static com.jaltatia.stubs.EngineLink.message;

import com.jaltatia.applibs.util.NativeMemory;
import com.jaltatia.applibs.util.TPCondMutexJNI;
import com.jaltatia.applibs.util.TPMessage;
import com.jaltatia.foundation.TPLog;
import com.jaltatia.media.common.SyncInfo;
import com.jaltatia.media.jni.JNITPAVFrameQueue;
import com.jaltatia.media.jni.TPAVFrame;
import com.jaltatia.media.jni.TPAudioInfo;
import com.jaltatia.media.jni.TPMediaPlayer;
import com.jaltatia.media.rendercomponent.RenderComponent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Stand-in (stubs/) for TPMediaKit's player engine, which can't be had: a plain engine that plays
 * one stream of a file (file:// uri) or of a data source (StreamSource), read by MediaFile, as one
 * program (id 0), speaking the messages that RenderComponent handles over the four
 * queues of its EngineLink. Frames are fed at their pace from the engine's own thread; progress
 * is what the RenderComponent reports through the render adapter (onGetSyncInfo).
 */
@Implements(TPMediaPlayer.class)
public class ShadowTPMediaPlayer {
    static final int PROGRAM = 0;
    /** How long the end of the stream waits for its last frame to be shown. */
    static final long END_WAIT_MS = 500;

    @RealObject
    private TPMediaPlayer mPlayer;

    static final class Engine {
        final TPMediaPlayer player;
        final EngineLink link = new EngineLink();
        String uri;
        long dataSource;
        long renderAdapter;
        boolean repeat;
        int repeatInterval;
        int initialDisplayMode;
        byte[] initialDisplayParams = new byte[0];
        volatile int zoomStatus;
        int status = TPMediaPlayer.Status.TPPLAYER_STATUS_PLAYER_STOPPED;
        boolean stopping, programStarted;
        Thread feeder;
        MediaFile media;
        int index;
        long baseWallMs, basePtsMs, streamStartUtc, lastShown = -1;
        volatile long relativeMs = -1, playTimeUtc;

        // encode mode (play mode 1): the audio queue is encoded to the data out file, with none of
        // the speech processing (noise suppression, gain control, equalizer) the procSet calls ask
        int playMode;
        String dataOutPath;
        int codec;
        long encodeQueue;
        OutputStream dataOut;
        Thread encoder;
        volatile boolean encoding;
        final TPCondMutexJNI encodeCondMutex = new TPCondMutexJNI();

        Engine(TPMediaPlayer player) {
            this.player = player;
        }

        /** The encode thread: waits on the queue's cond-mutex and encodes each frame while data out runs. */
        void encode() {
            TPCondMutexJNI condMutex = encodeCondMutex;
            JNITPAVFrameQueue queue = null;
            while (encoding) {
                synchronized (this) {
                    if (queue == null && encodeQueue != 0 && dataOut != null) {
                        queue = new JNITPAVFrameQueue(encodeQueue);
                        queue.setCondMutex(condMutex.getPointer());
                    }
                }
                condMutex.condLock();
                if (encoding && (queue == null || queue.firstReadyFrame() == null)) {
                    condMutex.condVarWait();
                }
                condMutex.condUnlock();
                if (queue != null) {
                    drain(queue);
                }
            }
            synchronized (this) {
                if (queue != null) {
                    drain(queue);
                    queue.setCondMutex(-1);
                }
                closeDataOut();
            }
        }

        /** Encodes every ready frame's 16-bit PCM to the data out file. */
        synchronized void drain(JNITPAVFrameQueue queue) {
            TPAVFrame frame;
            while (dataOut != null && (frame = queue.firstReadyFrame()) != null) {
                ByteBuffer pcm = ShadowTPAVFrame.data(frame.getNativeAVFramePointer());
                byte[] encoded = new byte[pcm.remaining() / 2];
                for (int i = 0; i < encoded.length; i++) {
                    encoded[i] = G711.alaw(pcm.getShort());
                }
                try {
                    dataOut.write(encoded);
                } catch (IOException e) {
                    TPLog.e("PlayerEngine", "can't write " + dataOutPath, e);
                    closeDataOut();
                }
                queue.advance();
                queue.notifyProducer();
            }
        }

        synchronized void closeDataOut() {
            if (dataOut != null) {
                try {
                    dataOut.close();
                } catch (IOException e) {
                    TPLog.e("PlayerEngine", "can't close " + dataOutPath, e);
                }
                dataOut = null;
            }
        }

        void stopEncoding() {
            encoding = false;
            encodeCondMutex.condVarSafeSignal();
        }

        void callback(int statusType) {
            ReflectionHelpers.callInstanceMethod(player, "onMediaPlayerCallback",
                    ClassParameter.from(int.class, statusType), ClassParameter.from(int.class, PROGRAM));
        }

        /** The answer's param0, or -1 when none came. */
        int ask(boolean fromPlayerEngine, TPMessage message, int answerId) {
            TPMessage answer = link.ask(fromPlayerEngine, message, answerId);
            return answer == null ? -1 : answer.getParam0();
        }

        synchronized void rebase() {
            baseWallMs = now();
            basePtsMs = index < media.frames.size() ? media.ptsMs.get(index) : media.durationMs;
        }

        synchronized boolean stopped() {
            return stopping || status == TPMediaPlayer.Status.TPPLAYER_STATUS_PLAYER_STOPPED;
        }

        void play() {
            synchronized (this) {
                if (status == TPMediaPlayer.Status.TPPLAYER_STATUS_PLAYER_PAUSED) {
                    status = TPMediaPlayer.Status.TPPLAYER_STATUS_PLAYER_PLAYING;
                    rebase();
                    notifyAll();
                } else {
                    if (status == TPMediaPlayer.Status.TPPLAYER_STATUS_PLAYER_STOPPED) {
                        status = TPMediaPlayer.Status.TPPLAYER_STATUS_PLAYER_LOADING;
                        stopping = false;
                        feeder = new Thread(this::feed, "player engine stand-in");
                        feeder.start();
                    }
                    return;
                }
            }
            ask(false, message(27, 0, 0, PROGRAM, 1), 27);
        }

        void pause() {
            synchronized (this) {
                if (status != TPMediaPlayer.Status.TPPLAYER_STATUS_PLAYER_PLAYING) {
                    return;
                }
                status = TPMediaPlayer.Status.TPPLAYER_STATUS_PLAYER_PAUSED;
            }
            ask(false, message(27, 0, 0, PROGRAM, 2), 27);
        }

        void seek(long ms) {
            synchronized (this) {
                if (media == null || stopped()) {
                    return;
                }
                index = 0;
                while (index < media.frames.size() && media.ptsMs.get(index) < ms) {
                    index++;
                }
                rebase();
                notifyAll();
            }
            ask(false, message(17, 0, 0, PROGRAM), 17);
        }

        /** Ends the stream once: render mode 4, status stopped, then the player's callback. */
        void finish() {
            synchronized (this) {
                if (stopped()) {
                    return;
                }
                stopping = true;
                notifyAll();
            }
            if (programStarted) {
                ask(false, message(27, 0, 0, PROGRAM, 4), 27);
            }
            synchronized (this) {
                status = TPMediaPlayer.Status.TPPLAYER_STATUS_PLAYER_STOPPED;
                programStarted = false;
            }
            callback(TPMediaPlayer.StatusType.TPPLAYER_ST_PLAYER);
        }

        /** The engine thread: opens the stream, starts the program and feeds its frames. */
        void feed() {
            MediaFile media;
            try {
                media = uri != null ? MediaFile.read(uri) : MediaFile.read(StreamSource.open(dataSource));
            } catch (IOException | RuntimeException e) {
                TPLog.e("PlayerEngine", "can't play " + (uri != null ? uri : "data source " + dataSource), e);
                finish();
                return;
            }
            JNITPAVFrameQueue queue = new JNITPAVFrameQueue(ShadowJNITPAVFrameQueue.create(JNITPAVFrameQueue.TPAVFRAME_MAX_NUM));
            if (!media.video) {
                queue.allocAudioBuffers(media.bits == 8 ? 0 : JNITPAVFrameQueue.AV_SAMPLE_FMT_S16,
                        media.sampleRate * MediaFile.FRAME_MS / 1000, media.channels);
            }
            synchronized (this) {
                if (stopping) {
                    return;
                }
                this.media = media;
                index = 0;
                lastShown = -1;
                streamStartUtc = System.currentTimeMillis();
                programStarted = true;
            }
            long video = media.video ? queue.getNativePointer() : 0L, audio = media.video ? 0L : queue.getNativePointer();
            ask(false, message(15, 0, initialDisplayMode, PROGRAM, video, audio, initialDisplayParams.length, initialDisplayParams), 15);
            ask(false, message(27, 0, 0, PROGRAM, 1), 27);
            synchronized (this) {
                if (status == TPMediaPlayer.Status.TPPLAYER_STATUS_PLAYER_LOADING) {
                    status = TPMediaPlayer.Status.TPPLAYER_STATUS_PLAYER_PLAYING;
                }
                rebase();
            }
            long endSince = -1;
            while (true) {
                int next = -1;
                synchronized (this) {
                    if (stopping) {
                        return;
                    }
                    if (status == TPMediaPlayer.Status.TPPLAYER_STATUS_PLAYER_PAUSED) {
                        waitMs(5);
                    } else if (index < media.frames.size()) {
                        long due = baseWallMs + media.ptsMs.get(index) - basePtsMs - now();
                        if (due > 0) {
                            waitMs(Math.min(due, 5));
                        } else {
                            next = index++;
                        }
                        endSince = -1;
                    } else if (endSince < 0) {
                        endSince = now();
                    } else {
                        waitMs(5);
                    }
                }
                if (next >= 0) {
                    append(queue, next);
                }
                report();
                if (endSince >= 0 && (lastShown >= media.ptsMs.get(media.frames.size() - 1)
                        || now() - endSince > END_WAIT_MS)) {
                    show(media.durationMs);
                    if (!repeat) {
                        finish();
                        return;
                    }
                    synchronized (this) {
                        waitMs(repeatInterval);
                    }
                    ask(false, message(17, 0, 0, PROGRAM), 17);
                    synchronized (this) {
                        index = 0;
                        lastShown = -1;
                        rebase();
                    }
                    endSince = -1;
                }
            }
        }

        private void waitMs(long ms) {
            try {
                wait(Math.max(1, ms));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                stopping = true;
            }
        }

        private void append(JNITPAVFrameQueue queue, int i) {
            TPAVFrame frame;
            while ((frame = queue.appendPos(media.video ? JNITPAVFrameQueue.TRACK_VIDEO : JNITPAVFrameQueue.TRACK_AUDIO)) == null) {
                if (stopped()) {
                    return;
                }
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            byte[] data = media.frames.get(i);
            frame.pts = media.ptsMs.get(i);
            frame.utc = streamStartUtc + frame.pts;
            frame.ptsTimeScale = 1000;
            frame.timeScale = 1000;
            if (media.video) {
                frame.syncToNative();
                ShadowTPAVFrame.putPicture(frame.getNativeAVFramePointer(), MediaFile.FORMAT_I420, media.width, media.height, data);
            } else {
                frame.audioStream.put(data);
                frame.samplingFrequency = media.sampleRate;
                frame.numberOfBits = media.bits;
                frame.numberOfChannels = media.channels;
                frame.numberSamples = data.length / (media.channels * media.bits / 8);
                frame.linesize = data.length;
                frame.syncToNative();
            }
            queue.append();
        }

        /** Tells the player of the frame the RenderComponent reports shown. */
        private void report() {
            RenderComponent component = ShadowRenderComponent.component(renderAdapter);
            SyncInfo sync = component == null ? null : component.onGetSyncInfo(PROGRAM);
            long pts = sync == null ? -1 : media.video ? sync.getVideoPTS() : sync.getAudioPTS();
            if (pts >= 0 && pts != lastShown) {
                lastShown = pts;
                show(pts);
            }
        }

        private void show(long ms) {
            relativeMs = ms;
            playTimeUtc = streamStartUtc + ms;
            callback(TPMediaPlayer.StatusType.TPPLAYER_ST_PLAY_TIME);
        }

        void gesture(int param0, Object... payload) {
            if (programStarted) {
                Object[] fields = new Object[payload.length + 1];
                fields[0] = PROGRAM;
                System.arraycopy(payload, 0, fields, 1, payload.length);
                int result = ask(true, message(34, param0, 0, fields), 34);
                if (result >= 0) {
                    zoomStatus = result;
                }
            }
        }
    }

    /** Wall-clock ms: Robolectric's SystemClock stands still unless a test moves it. */
    static long now() {
        return System.nanoTime() / 1_000_000;
    }

    static Engine engine(long pointer) {
        return (Engine) NativeMemory.object(pointer);
    }

    @Implementation
    protected long constructNative() {
        return NativeMemory.register(new Engine(mPlayer));
    }

    @Implementation
    protected void finalizeNative(long pointer) {
        NativeMemory.free(pointer);
    }

    @Implementation
    protected void initNative(long pointer) {
    }

    @Implementation
    protected void deinitNative(long pointer) {
        Engine engine = engine(pointer);
        synchronized (engine) {
            engine.stopping = true;
            engine.notifyAll();
        }
    }

    @Implementation
    protected void setUriNative(long pointer, String uri, int format) {
        engine(pointer).uri = uri;
    }

    @Implementation
    protected void setDataSourceNative(long pointer, long dataSource) {
        engine(pointer).dataSource = dataSource;
    }

    @Implementation
    protected long getMsgQueueToRC4RENative(long pointer) {
        return engine(pointer).link.toRC4RE;
    }

    @Implementation
    protected long getMsgQueueFromRC4RENative(long pointer) {
        return engine(pointer).link.fromRC4RE;
    }

    @Implementation
    protected long getMsgQueueToRC4PENative(long pointer) {
        return engine(pointer).link.toRC4PE;
    }

    @Implementation
    protected long getMsgQueueFromRC4PENative(long pointer) {
        return engine(pointer).link.fromRC4PE;
    }

    @Implementation
    protected void setRenderAdapterNative(long pointer, long renderAdapter) {
        engine(pointer).renderAdapter = renderAdapter;
    }

    @Implementation
    protected void setRepeatModeNative(long pointer, boolean enable, int interval) {
        engine(pointer).repeat = enable;
        engine(pointer).repeatInterval = interval;
    }

    @Implementation
    protected void setInitialDisplayModeNative(long pointer, int displayMode, long displayParams, int length) {
        byte[] params = new byte[length];
        if (length > 0) {
            NativeMemory.at(displayParams).get(params);
        }
        engine(pointer).initialDisplayMode = displayMode;
        engine(pointer).initialDisplayParams = params;
    }

    @Implementation
    protected void setDisplayInfoNative(long pointer, long displayInfo, int length) {
        byte[] info = new byte[length];
        NativeMemory.at(displayInfo).get(info);
        engine(pointer).ask(true, message(37, 0, 0, ShadowTPMediaPlayer.PROGRAM, length, info), 37);
    }

    @Implementation
    protected void setDisplayModeNative(long pointer, int mode) {
        Engine engine = engine(pointer);
        if (engine.programStarted) {
            engine.ask(false, message(68026438, 7, 0, PROGRAM, mode), 68026438);
        } else {
            engine.initialDisplayMode = mode;
        }
    }

    /** The stand-in decodes in software whatever is asked: 0 (software) and 1 (hardware) are taken. */
    @Implementation
    protected int setDecodeModeNative(long pointer, int decoderMode) {
        return decoderMode == 0 || decoderMode == 1 ? 0 : -1;
    }

    @Implementation
    protected void playNative(long pointer) {
        engine(pointer).play();
    }

    @Implementation
    protected void pauseNative(long pointer) {
        engine(pointer).pause();
    }

    @Implementation
    protected void stopNative(long pointer) {
        engine(pointer).finish();
    }

    @Implementation
    protected void seekNative(long pointer, long offsetTime) {
        engine(pointer).seek(offsetTime);
    }

    @Implementation
    protected boolean isInStoppedStatusNative(long pointer) {
        synchronized (engine(pointer)) {
            return engine(pointer).status == TPMediaPlayer.Status.TPPLAYER_STATUS_PLAYER_STOPPED;
        }
    }

    @Implementation
    protected void destroyPlayerEngine(long pointer) {
        deinitNative(pointer);
    }

    @Implementation
    protected void setPlayModeNative(long pointer, int playMode) {
        engine(pointer).playMode = playMode;
    }

    /** In encode mode (1) starts the encode thread; playback runs on the thread play starts. */
    @Implementation
    protected void startThreadNative(long pointer) {
        Engine engine = engine(pointer);
        if (engine.playMode == 1 && !engine.encoding) {
            engine.encoding = true;
            engine.encoder = new Thread(engine::encode, "encoder stand-in");
            engine.encoder.start();
        }
    }

    @Implementation
    protected void stopThreadNative(long pointer) {
        engine(pointer).stopEncoding();
    }

    @Implementation
    protected void joinThreadNative(long pointer) {
        try {
            for (Thread thread : new Thread[] {engine(pointer).feeder, engine(pointer).encoder}) {
                if (thread != null && thread != Thread.currentThread()) {
                    thread.join();
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Implementation
    protected void setDataOurUriNative(long pointer, int programId, String uri, int format) {
        engine(pointer).dataOutPath = uri.replaceFirst("^file://", "");
    }

    /** Reads the codec to encode from TPAudioInfo's struct (ShadowMediaInfos). */
    @Implementation
    protected void encodeSetMediaInfoNative(long pointer, long audioInfo, long videoInfo) {
        if (audioInfo != 0) {
            engine(pointer).codec = NativeMemory.at(audioInfo).getInt(ShadowMediaInfos.AUDIO_CODEC);
        }
    }

    @Implementation
    protected void setEncoderFrameQueueNative(long pointer, long audioQueue, long videoQueue) {
        engine(pointer).encodeQueue = audioQueue;
    }

    @Implementation
    protected void encoderConfigSpeechNative(long pointer, int configType, long audioQueue) {
        engine(pointer).encodeQueue = audioQueue;
    }

    @Implementation
    protected void encodeDataOutStartNative(long pointer) {
        Engine engine = engine(pointer);
        synchronized (engine) {
            try {
                if (engine.codec != TPAudioInfo.TP_AVCODEC_PCM_ALAW) {
                    throw new IOException("the stand-in encodes only G.711 A-law, not codec " + engine.codec);
                }
                engine.dataOut = new FileOutputStream(engine.dataOutPath);
            } catch (IOException e) {
                TPLog.e("PlayerEngine", "can't open " + engine.dataOutPath, e);
            }
        }
        engine.encodeCondMutex.condVarSafeSignal();
    }

    /** Stops data out: the encode thread writes what is left, closes the file and ends. */
    @Implementation
    protected void encodeDataOutStopNative(long pointer) {
        Engine engine = engine(pointer);
        engine.stopEncoding();
        if (engine.encoder == null || !engine.encoder.isAlive()) {
            engine.closeDataOut();
        }
    }

    @Implementation
    protected long getPlayTimeNative(long pointer) {
        return engine(pointer).playTimeUtc;
    }

    @Implementation
    protected long getRelativeTimeNative(long pointer) {
        return engine(pointer).relativeMs;
    }

    @Implementation
    protected int getZoomStatusNative(long pointer) {
        return engine(pointer).zoomStatus;
    }

    @Implementation
    protected void singleTouchNative(long pointer, int action, int x, int y) {
        engine(pointer).gesture(5, action, x, y, now());
    }

    @Implementation
    protected void doubleTouchNative(long pointer, int action, int x1, int y1, int x2, int y2) {
        engine(pointer).gesture(6, action, x1, y1, x2, y2);
    }

    @Implementation
    protected void doubleClickNative(long pointer, int x, int y, int type) {
        engine(pointer).gesture(7, x, y, type);
    }
}
