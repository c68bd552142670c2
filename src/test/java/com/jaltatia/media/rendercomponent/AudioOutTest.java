/*
 * Exercises RenderComponent's audio output through the engine message queues that EngineLink
 * provides. setUp starts a component; each test then hands a frame queue over with message 15 and
 * starts it with render mode 1, and frames appended to that queue are expected to reach
 * AudioTrack. One ShadowAudioTrack listener captures every byte written to any track and records
 * each new track with its format, in first-write order; ShadowSpeaker exposes a track's volume.
 * Further tests drive AudioOutThread directly and check that AudioTrackStatic finishes and replays
 * a clip.
 */
package com.jaltatia.media.rendercomponent;

import static com.jaltatia.media.jni.TPMediaPlayerTest.await;
import static com.jaltatia.stubs.EngineLink.message;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioTrack;

import com.jaltatia.applibs.util.TPMessageQueueJNI;
import com.jaltatia.media.common.AudioTrackStatic;
import com.jaltatia.media.common.SyncInfo;
import com.jaltatia.media.jni.JNITPAVFrameQueue;
import com.jaltatia.media.jni.TPAVFrame;
import com.jaltatia.media.rendercomponent.Audio.AudioOutThread;
import com.jaltatia.stubs.EngineLink;
import com.jaltatia.stubs.ShadowSpeaker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioOutTest {
    /**
     * Each frame holds 160 samples per channel: 320 bytes in mono, 640 in stereo.
     */
    static final int PROGRAM = 5, SAMPLES = 160;

    private EngineLink link;
    private RenderComponent component;
    private JNITPAVFrameQueue audio;
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private final List<AudioTrack> tracks = new CopyOnWriteArrayList<>();
    private final List<AudioFormat> formats = new CopyOnWriteArrayList<>();
    /**
     * The order of tracks matches the order in which each track first wrote, and formats stays
     * aligned with it index by index.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, bytes, format) -> {
        synchronized (played) {
            played.write(bytes, 0, bytes.length);
        }
        if (!tracks.contains(track)) {
            tracks.add(track);
            formats.add(format);
        }
    };

    @Before
    public void setUp() {
        ShadowAudioTrack.addAudioDataListener(listener);
        link = new EngineLink();
        // The lambda ignores its view, program and component arguments; no test here needs them.
        component = new RenderComponent(new TPMessageQueueJNI(link.toRC4RE), new TPMessageQueueJNI(link.fromRC4RE),
                new TPMessageQueueJNI(link.toRC4PE), new TPMessageQueueJNI(link.fromRC4PE),
                (view, programId, rc) -> { }, RuntimeEnvironment.getApplication());
        component.startThread();
        audio = new JNITPAVFrameQueue();
        audio.allocAudioBuffers(JNITPAVFrameQueue.AV_SAMPLE_FMT_S16, 2 * SAMPLES, 2);
    }

    @After
    public void tearDown() {
        // RenderComponent.release() leaves audio threads running; render mode 4 ends them
        link.ask(false, message(27, 0, 0, PROGRAM, 4), 27);
        component.release();
        ShadowAudioTrack.removeAudioDataListener(listener);
    }

    /** Appends a frame of 16-bit samples whose bytes count up from first; returns its bytes. */
    static byte[] appendAudio(JNITPAVFrameQueue queue, long pts, int rate, int channels, int first) {
        // The bytes count up from first and wrap at 256, so each frame's content is known and any
        // ordering error shows.
        byte[] bytes = new byte[SAMPLES * channels * 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (first + i);
        }
        TPAVFrame frame = queue.appendPos(JNITPAVFrameQueue.TRACK_AUDIO);
        frame.audioStream.put(bytes);
        frame.pts = pts;
        // A time scale of 1000 makes pts milliseconds; 160 samples at 8000 Hz span 20 ms, the
        // spacing the tests use.
        frame.ptsTimeScale = 1000;
        frame.samplingFrequency = rate;
        frame.numberOfBits = 16;
        frame.numberOfChannels = channels;
        frame.numberSamples = SAMPLES;
        frame.linesize = bytes.length;
        // The fields are synced to native memory before append adds the frame to the queue.
        frame.syncToNative();
        queue.append();
        return bytes;
    }

    private void start(long video) {
        // Hands over the video and audio queue pointers for PROGRAM, then sends render mode 1;
        // each ask must get a reply.
        assertNotNull(link.ask(false, message(15, 0, 0, PROGRAM, video, audio.getNativePointer(), 0), 15));
        assertNotNull(link.ask(false, message(27, 0, 0, PROGRAM, 1), 27));
    }

    private byte[] played() {
        synchronized (played) {
            return played.toByteArray();
        }
    }

    private ShadowSpeaker speaker(int index) {
        return Shadow.extract(tracks.get(index));
    }

    @Test
    public void appendedPcmReachesTheTrackInOrderAndANewFormatRebuildsIt() {
        start(0);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        for (int i = 0; i < 3; i++) {
            // Frames at pts 0, 20 and 40, in 8000 Hz mono, each with its own byte run.
            expected.writeBytes(appendAudio(audio, 20 * i, 8000, 1, i * 7));
        }
        await("three frames", () -> played().length == expected.size());
        assertArrayEquals(expected.toByteArray(), played());
        assertEquals(8000, formats.get(0).getSampleRate());
        assertEquals(AudioFormat.CHANNEL_OUT_MONO, formats.get(0).getChannelMask());
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, formats.get(0).getEncoding());

        expected.writeBytes(appendAudio(audio, 60, 16000, 2, 99));
        await("the stereo frame", () -> played().length == expected.size());
        assertArrayEquals(expected.toByteArray(), played());
        // A 16000 Hz stereo frame gets a new track, and the first track is left uninitialized.
        assertEquals(2, tracks.size());
        assertEquals(16000, formats.get(1).getSampleRate());
        assertEquals(AudioFormat.CHANNEL_OUT_STEREO, formats.get(1).getChannelMask());
        assertEquals(AudioTrack.STATE_UNINITIALIZED, tracks.get(0).getState());
    }

    @Test
    public void renderModesVolumeFlushAndAZeroQueueDriveTheTrack() {
        start(0);
        appendAudio(audio, 0, 8000, 1, 0);
        await("the track", () -> !tracks.isEmpty());
        AudioTrack track = tracks.get(0);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());

        // Message 68026434 with 2 and 0.5 sets the volume to 0.5; the one with 5 and 0.5 is
        // expected to leave 0.25.
        link.ask(false, message(68026434, 2, 0, PROGRAM, 0.5), 68026434);
        assertEquals(0.5f, speaker(0).volume(), 1e-6);
        link.ask(false, message(68026434, 5, 0, PROGRAM, 0.5), 68026434);
        assertEquals(0.25f, speaker(0).volume(), 1e-6);
        await("the head moving", () -> track.getPlaybackHeadPosition() > 0);
        // Message 17 rewinds the head to 0 but keeps the track playing.
        link.ask(false, message(17, 0, 0, PROGRAM), 17);
        assertEquals(0, track.getPlaybackHeadPosition());
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());

        link.ask(false, message(27, 0, 0, PROGRAM, 2), 27);
        // Render mode 2 pauses the track.
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, track.getPlayState());
        appendAudio(audio, 20, 8000, 1, 0);
        link.ask(false, message(27, 0, 0, PROGRAM, 3), 27);
        // Render mode 3 plays at minimum volume, and later volume messages must not lift it.
        assertEquals(AudioTrack.getMinVolume(), speaker(0).volume(), 1e-6);
        // The first frame's 320 bytes plus the muted frame's 320 give 4 * SAMPLES = 640.
        await("the muted frame played", () -> played().length == 4 * SAMPLES);
        link.ask(false, message(68026434, 2, 0, PROGRAM, 0.8), 68026434);
        link.ask(false, message(68026434, 5, 0, PROGRAM, 1.0), 68026434);
        assertEquals(AudioTrack.getMinVolume(), speaker(0).volume(), 1e-6);

        link.ask(false, message(17, 0, 0, PROGRAM), 17);
        assertEquals(0, track.getPlaybackHeadPosition());
        assertEquals(-1, component.onGetSyncInfo(PROGRAM).getAudioPTS());

        // Message 31 with a zero audio pointer ends the track.
        link.ask(false, message(31, 0, 0, PROGRAM, 0L, 0L), 31);
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());

        // a new audio queue starts a new thread, which render mode 4 ends with its track
        link.ask(false, message(31, 0, 0, PROGRAM, 0L, audio.getNativePointer()), 31);
        appendAudio(audio, 40, 8000, 1, 0);
        await("a second track", () -> tracks.size() == 2);
        link.ask(false, message(27, 0, 0, PROGRAM, 4), 27);
        assertEquals(AudioTrack.STATE_UNINITIALIZED, tracks.get(1).getState());
        appendAudio(audio, 60, 8000, 1, 0);
        link.ask(false, message(17, 0, 0, PROGRAM), 17);
        // The frame appended after mode 4 ended the thread stays queued, and message 17 leaves it
        // there.
        assertEquals(1, audio.numberFrames());
    }

    @Test
    public void syncInfoFollowsThePlayingAudioAndTheLastVideoFrame() {
        JNITPAVFrameQueue video = new JNITPAVFrameQueue();
        start(video.getNativePointer());
        // Ten audio frames cover pts 1000 to 1200 at 20 ms each; the video frame sits at 1040.
        for (int i = 0; i < 10; i++) {
            appendAudio(audio, 1000 + 20 * i, 8000, 1, i);
        }
        RenderComponentVideoTest.appendFrame(video, 1040, RenderComponentVideoTest.RED,
                RenderComponentVideoTest.RED, RenderComponentVideoTest.RED, RenderComponentVideoTest.RED);

        await("audio playing", () -> component.onGetSyncInfo(PROGRAM).getAudioPTS() > 1000);
        SyncInfo info = component.onGetSyncInfo(PROGRAM);
        long firstPts = info.getAudioPTS();
        // Starting playback sets a positive audio start time.
        assertTrue(info.getAVStartTime(SyncInfo.SYNCINFO_TYPE_AUDIO) > 0);
        await("the video frame", () -> component.onGetSyncInfo(PROGRAM).getVideoPTS() == 1040);
        await("the audio clock moving", () -> component.onGetSyncInfo(PROGRAM).getAudioPTS() > firstPts + 40);
        // The audio clock must not pass 1200, the end of the last queued frame.
        assertTrue(component.onGetSyncInfo(PROGRAM).getAudioPTS() <= 1200);
    }

    @Test
    public void aMessageAfterTheOutputThreadEndedIsNotWaitedFor() throws Exception {
        // Built without a RenderComponent, to test the case of a thread that has already ended.
        AudioOutThread out = new AudioOutThread(audio, 0, PROGRAM, 1, 1f);
        out.start();
        out.handleMsg(message(27, 0, 0, PROGRAM, 4));
        // Render mode 4 ends the thread, and the join waits for that.
        out.join(5000);
        Thread caller = new Thread(() -> out.handleMsg(message(68026434, 2, 0, PROGRAM, 0.5)));
        caller.start();
        caller.join(5000);
        // handleMsg on the ended thread must return within 5 s rather than block its caller.
        assertFalse(caller.isAlive());
    }

    @Test
    public void staticClipFinishesAtItsEndAndReplays() {
        // 16-bit mono, 16-bit stereo and 8-bit mono clips of 800 frames, 100 ms each at 8000 Hz.
        int[][] clips = {{16, 1, 1600}, {16, 2, 3200}, {8, 1, 800}};
        // Each clip holds 800 sample frames: 1600/2, 3200/(2*2) and 800/1 bytes.
        for (int[] c : clips) {
            AtomicInteger finished = new AtomicInteger();
            AudioTrackStatic player = new AudioTrackStatic().setAudioParams(8000, c[0], c[1])
                    .setPCMBytes(new byte[c[2]]).setListener(finished::incrementAndGet);
            // tracks.get(before) is then the clip's track, the first new one to write.
            int before = tracks.size();
            assertTrue(player.start());
            long started = System.currentTimeMillis();
            await("the end of the clip", () -> finished.get() == 1);
            // Allows 10 ms of slack under the clip's 100 ms.
            assertTrue(System.currentTimeMillis() - started >= 90);
            assertEquals(800, tracks.get(before).getPlaybackHeadPosition());

            // rePlay plays the same bytes again and must fire the listener a second time.
            player.rePlay();
            await("the end of the replay", () -> finished.get() == 2);
            player.release();
        }
    }
}
