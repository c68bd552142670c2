/*
 * Checks the two audio capture paths against ShadowMicrophone, whose sample source and accepted
 * rates are static and set per test. One test records a 400 Hz tone to an A-law file twice with
 * the same recorder and decodes each file back. The other checks that TPAudioRecorder settles on
 * the first rate that initialises and that queued frames carry consistent format and microsecond
 * time stamps.
 */
package com.jaltatia.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.media.AudioFormat;

import com.jaltatia.media.jni.JNITPAVFrameQueue;
import com.jaltatia.media.jni.TPAVFrame;
import com.jaltatia.stubs.ShadowMicrophone;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicLong;

@RunWith(RobolectricTestRunner.class)
public class SoundRecorderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        // The microphone settings are static, so each test's source is reset to silence and its
        // rates are reset with setRates() and no arguments.
        ShadowMicrophone.hear(index -> 0);
        ShadowMicrophone.setRates();
    }

    static short sine(long index) {
        // 400 Hz at 8000 samples a second gives a 20-sample period, peaking at 8000.
        return (short) Math.round(8000 * Math.sin(2 * Math.PI * 400 * index / 8000.0));
    }

    /** G.711 A-law back to 16-bit linear. */
    static int alawToLinear(byte code) {
        // Example: code 0xD5 gives a = 0x80, t = 0, segment 0, then t = 8 with a positive sign, so
        // +8; code 0x55 gives -8.
        int a = (code ^ 0x55) & 0xff;
        int t = (a & 0xf) << 4;
        int segment = (a & 0x70) >> 4;
        t += segment == 0 ? 8 : 0x108;
        if (segment > 1) {
            // Segments above 1 double the step per segment: code 0xAA gives a = 0xFF and t = 240 +
            // 264 = 504, shifted by 6 to 32256.
            t <<= segment - 1;
        }
        return (a & 0x80) != 0 ? t : -t;
    }

    private static void sleep(long ms) throws InterruptedException {
        Thread.sleep(ms);
    }

    @Test
    public void recordsTheMicrophoneToAnALawFileAndRecordsAgain() throws Exception {
        AtomicLong heard = new AtomicLong();
        ShadowMicrophone.hear(index -> {
            heard.set(index + 1);
            return sine(index);
        });
        File file = new File(folder.getRoot(), "speech.g711a");
        TPMediaPlayerSoundRecorder recorder = new TPMediaPlayerSoundRecorder(file.getPath());
        for (int take = 0; take < 2; take++) {
            // Each take restarts the count, and sample i of the file is compared with sine(i), so
            // each recording must start at index 0 and overwrite the file.
            heard.set(0);
            assertTrue(recorder.initAudioRecorder());
            recorder.start();
            sleep(300);
            recorder.stop();

            byte[] alaw = Files.readAllBytes(file.toPath());
            // data out stops before the microphone: what it hears after that is not in the file
            assertTrue(alaw.length + " of " + heard.get(), alaw.length <= heard.get() && heard.get() - alaw.length < 8000 / 10);
            // 800 samples is a tenth of a second at 8000 a second, well under the 300 ms recorded.
            assertTrue("only " + alaw.length + " samples", alaw.length >= 8000 / 10);
            for (int i = 0; i < alaw.length; i++) {
                int expected = sine(i);
                // A-law steps grow with magnitude, so the tolerance is a sixteenth of the expected
                // sample, and at least 16.
                assertEquals("sample " + i, expected, alawToLinear(alaw[i]), Math.max(16, Math.abs(expected) / 16.0));
            }
        }
    }

    @Test
    public void takesTheFirstRateThatInitialisesAndStampsEachFrame() throws Exception {
        JNITPAVFrameQueue queue = new JNITPAVFrameQueue();
        queue.allocAudioBuffers(JNITPAVFrameQueue.AV_SAMPLE_FMT_S16, 1024, 1);
        ShadowMicrophone.setRates(16000, 44100);
        try {
            // With only 16000 and 44100 set, asking for 44101 must fail, since no set rate lies
            // above 44100.
            TPAudioRecorder.newInstanse(queue, 44101, 1, AudioFormat.ENCODING_PCM_16BIT);
            fail("no rate above 44100");
        } catch (Exception expected) {
        }
        TPAudioRecorder recorder = TPAudioRecorder.newInstanse(queue, 8000, 1, AudioFormat.ENCODING_PCM_16BIT);
        // Asking for 8000 gives 16000, the first set rate that initialises.
        assertEquals(16000, recorder.getSampleRate());

        recorder.start();
        long deadline = System.currentTimeMillis() + 5000;
        long lastTime = -1;
        int frames = 0;
        while (frames < 5 && System.currentTimeMillis() < deadline) {
            TPAVFrame frame = queue.firstReadyFrame();
            if (frame == null) {
                sleep(1);
                continue;
            }
            assertEquals(16000, frame.samplingFrequency);
            assertEquals(16, frame.numberOfBits);
            assertEquals(1, frame.numberOfChannels);
            // Two bytes per 16-bit mono sample.
            assertEquals(frame.audioStream.remaining() / 2, frame.numberSamples);
            assertEquals(1000000, frame.timeScale);
            if (lastTime >= 0) {
                // Consecutive frames lie numberSamples samples apart in microseconds; for example,
                // 1024 samples at 16000 a second give 64000.
                assertEquals(frame.numberSamples * 1000000L / 16000, frame.time - lastTime);
            }
            assertTrue(frame.time > 0);
            lastTime = frame.time;
            queue.advance();
            frames++;
        }
        recorder.stop();
        assertEquals(5, frames);
    }
}
