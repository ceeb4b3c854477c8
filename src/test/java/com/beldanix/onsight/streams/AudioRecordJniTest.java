/*
 * Drives the AudioRecordJni singleton through reflective calls to its JNI-facing methods, each
 * client named by a native id, with the fake NativeCore recording the audio it receives. A shadow
 * microphone source supplies a byte ramp, so any dropped or reordered byte shows up. The tests
 * cover delivery of whole blocks to the core and to a WAV file, and stopping saving while a block
 * waits on the file. They also cover two clients sharing one recorder and setting changes that
 * rebuild the recorder on its thread.
 */
package com.beldanix.onsight.streams;

import static com.beldanix.onsight.Jni.call;
import static com.beldanix.onsight.Jni.field;
import static com.beldanix.onsight.Jni.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.media.MediaRecorder;

import com.beldanix.onsight.nativecore.NativeCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioRecordJniTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The recorder is a process-wide singleton and is not recreated per test, which is why
     * tearDown deinitializes both client ids.
     */
    private final AudioRecordJni recorder = AudioRecordJni.getAudioRecordJni();
    /**
     * The counter keeps rising across reads and is cast to byte, so the ramp wraps from 127 to
     * -128 and keeps going.
     */
    private int nextSample = 0;

    @Before
    public void setUp() {
        NativeCore.reset();
        // The microphone yields a rising byte ramp, one 40 ms block about every 5 ms.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                try {
                    // The short sleep paces capture so the polling checks see data arrive
                    // gradually. Every read fills exactly the size requested.
                    Thread.sleep(5);
                } catch (InterruptedException ignored) {
                }
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (byte) nextSample++;
                }
                return size;
            }
        });
    }

    @After
    public void tearDown() {
        call(recorder, "deinitialize", 1L);
        call(recorder, "deinitialize", 2L);
    }

    private int initialize(long nativeId, int sampleRate) {
        // The arguments are the client id, the capture source, 40 ms blocks, the sample rate, then
        // 2 and 0, and the call returns a buffer size. At 8000 Hz with 16-bit mono, which the WAV
        // header below confirms, one block is 8000 × 0.04 × 2 = 640 bytes.
        return (Integer) call(recorder, "initialize", nativeId, MediaRecorder.AudioSource.VOICE_COMMUNICATION, 40, sampleRate, 2, 0);
    }

    private static boolean isRamp(byte[] data) {
        for (int i = 1; i < data.length; i++) {
            // Each byte must be one more than the previous (wrapping), except at 640-byte block
            // boundaries, where a jump is accepted.
            if ((byte) (data[i - 1] + 1) != data[i] && i % 640 != 0) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void capturedBlocksReachTheCoreAndTheWavFile() throws Exception {
        // The static path sends the WAV output into this test's temporary folder.
        AudioRecordJni.mPCMFilePath = folder.getRoot().getPath();
        assertTrue(initialize(1L, 8000) >= 1280);
        assertTrue((Boolean) call(recorder, "start", 1L));
        assertTrue((Boolean) call(recorder, "startSavingToFile"));
        // 6400 bytes is ten 640-byte blocks, which matches the check of at least 10 processed
        // blocks below.
        assertTrue(waitFor(() -> NativeCore.recordedAudio(1L).length >= 6400, 5000));
        assertTrue((Boolean) call(recorder, "stop", 1L));
        assertTrue((Boolean) call(recorder, "deinitialize", 1L));

        byte[] core = NativeCore.recordedAudio(1L);
        // The core only ever receives whole blocks.
        assertEquals(0, core.length % 640);
        assertTrue(isRamp(core));
        assertTrue(NativeCore.processedBlocks(1L) >= 10);

        File[] files = folder.getRoot().listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("Record_\\d{6}_\\d{6}\\.wav"));
        byte[] wav = Files.readAllBytes(files[0].toPath());
        // The RIFF header is little-endian. Offset 4 holds the size minus 8, 22 the channel count
        // 1, 24 the rate 8000, 28 the byte rate 8000 × 1 × 2 = 16000, 34 the 16 bits, and 40 the
        // data length after the 44-byte header.
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        assertEquals(wav.length - 8, header.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8, "US-ASCII"));
        assertEquals(1, header.getShort(22));
        assertEquals(8000, header.getInt(24));
        assertEquals(16000, header.getInt(28));
        assertEquals(16, header.getShort(34));
        assertEquals(wav.length - 44, header.getInt(40));
        assertTrue(wav.length > 44);
        byte[] samples = Arrays.copyOfRange(wav, 44, wav.length);
        // What was saved is what reached the core from the moment saving began.
        byte[] tail = Arrays.copyOfRange(core, core.length - samples.length, core.length);
        assertArrayEquals(tail, samples);
    }

    @Test
    public void savingStoppedWhileABlockIsOnItsWayToTheFileLeavesCaptureRunning() {
        AudioRecordJni.mPCMFilePath = folder.getRoot().getPath();
        initialize(1L, 8000);
        assertTrue((Boolean) call(recorder, "start", 1L));
        assertTrue((Boolean) call(recorder, "startSavingToFile"));
        Thread recordThread = (Thread) field(recorder, "mRecordThread");
        // A captured block waits for the file while saving stops.
        synchronized (field(recorder, "mSaveLock")) {
            assertTrue(waitFor(() -> recordThread.getState() == Thread.State.BLOCKED, 5000));
            assertTrue((Boolean) call(recorder, "stopSavingToFile"));
        }
        int before = NativeCore.recordedAudio(1L).length;
        assertTrue(waitFor(() -> NativeCore.recordedAudio(1L).length > before, 5000));
    }

    @Test
    public void clientsShareOneRecorderAndCaptureEndsWhenBothStop() {
        int size = initialize(1L, 8000);
        // A second client keeps the first one's settings.
        assertEquals(size, initialize(2L, 48000));
        assertEquals(8000, field(recorder, "mSampleRate"));
        // An id that was never initialized cannot start.
        assertFalse((Boolean) call(recorder, "start", 3L));
        assertTrue((Boolean) call(recorder, "start", 1L));
        assertTrue((Boolean) call(recorder, "start", 2L));
        assertTrue(waitFor(() -> NativeCore.recordedAudio(2L).length > 0, 5000));

        // Stopping one client leaves recording running for the other. Only after both stop does
        // mIsRecording go false and data stop arriving within 100 ms.
        call(recorder, "stop", 1L);
        int before = NativeCore.recordedAudio(2L).length;
        assertTrue(waitFor(() -> NativeCore.recordedAudio(2L).length > before, 5000));
        assertTrue((Boolean) field(recorder, "mIsRecording"));

        call(recorder, "stop", 2L);
        assertFalse((Boolean) field(recorder, "mIsRecording"));
        int after = NativeCore.recordedAudio(2L).length;
        assertFalse(waitFor(() -> NativeCore.recordedAudio(2L).length > after, 100));

        // deinitialize returns false for the first client to leave and true for the last one.
        assertFalse((Boolean) call(recorder, "deinitialize", 1L));
        assertTrue((Boolean) call(recorder, "deinitialize", 2L));
    }

    @Test
    public void settingChangesRebuildTheRecorderOnTheRecordThread() {
        initialize(1L, 8000);
        call(recorder, "start", 1L);
        // Each setting change below replaces mRecorder with a new object on the record thread, so
        // the test waits for the reference to change rather than checking right away.
        Object first = field(recorder, "mRecorder");
        call(recorder, "setRecordSource", MediaRecorder.AudioSource.MIC);
        assertTrue(waitFor(() -> field(recorder, "mRecorder") != first, 5000));
        assertEquals(MediaRecorder.AudioSource.MIC, field(recorder, "mRecordSource"));

        Object second = field(recorder, "mRecorder");
        call(recorder, "setNoiseSuppressionEnabled", MediaRecorder.AudioSource.MIC, false);
        assertTrue(waitFor(() -> field(recorder, "mRecorder") != second, 5000));

        Object third = field(recorder, "mRecorder");
        call(recorder, "switchPreferredAudioDevice", 7);
        assertTrue(waitFor(() -> field(recorder, "mRecorder") != third, 5000));
        assertNotSame(first, field(recorder, "mRecorder"));

        // Capture still delivers to the core after three rebuilds.
        int before = NativeCore.recordedAudio(1L).length;
        assertTrue(waitFor(() -> NativeCore.recordedAudio(1L).length > before, 5000));

        // Leaving while capturing ends capture, and a new client can capture again.
        assertTrue((Boolean) call(recorder, "deinitialize", 1L));
        assertFalse((Boolean) field(recorder, "mIsRecording"));
        initialize(2L, 8000);
        assertTrue((Boolean) call(recorder, "start", 2L));
        assertTrue(waitFor(() -> NativeCore.recordedAudio(2L).length > 0, 5000));
    }
}
