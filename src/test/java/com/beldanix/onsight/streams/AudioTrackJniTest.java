/*
 * Drives AudioTrackJni, which pulls 640-byte blocks that the fake NativeCore has queued for a
 * native id and writes them to an AudioTrack. The tests check the played bytes and the saved WAV
 * against what was queued, and that stopping saving while a block waits on the file leaves
 * playback running. They also check that a failed write is reported back to the core as an error
 * code.
 */
package com.beldanix.onsight.streams;

import static com.beldanix.onsight.Jni.call;
import static com.beldanix.onsight.Jni.field;
import static com.beldanix.onsight.Jni.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.beldanix.onsight.nativecore.NativeCore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioTrackJniTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void blocksFromTheCoreArePlayedAndSaved() throws Exception {
        NativeCore.reset();
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // The listener sees every byte written to the track. It runs on the player thread, so both
        // the writes and the final read take the same lock on played.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (played) {
                played.write(data, 0, data.length);
            }
        });
        ByteArrayOutputStream queued = new ByteArrayOutputStream();
        // Three 640-byte blocks filled with 1, 2 and 3 are queued for id 5 before the player
        // exists, and queued keeps their expected concatenation.
        for (int b = 0; b < 3; b++) {
            byte[] block = new byte[640];
            Arrays.fill(block, (byte) (b + 1));
            queued.write(block, 0, block.length);
            NativeCore.queuePlayback(5L, block);
        }

        AudioTrackJni.mPCMFilePath = folder.getRoot().getPath();
        AudioTrackJni player = new AudioTrackJni(5L, 8000, 40, 2);
        // The first initialize returns a buffer size of at least 1920 bytes, the three queued
        // blocks together.
        assertTrue((Integer) call(player, "initialize", 1, 0) >= 1920);
        // A second initialize keeps the track it has.
        Object track = com.beldanix.onsight.Jni.field(player, "mPlayer");
        call(player, "initialize", 0, 0);
        assertTrue(track == com.beldanix.onsight.Jni.field(player, "mPlayer"));

        assertTrue((Boolean) call(player, "startSavingToFile"));
        assertTrue((Boolean) call(player, "start"));
        // Done means the core queue is empty and all 1920 bytes have been written to the track.
        assertTrue(waitFor(() -> NativeCore.pendingPlayback(5L) == 0 && played.size() >= 1920, 5000));
        assertTrue((Boolean) call(player, "stop"));
        call(player, "deinitialize");
        // After deinitialize the player has no track, so start fails.
        assertFalse((Boolean) call(player, "start"));

        synchronized (played) {
            assertArrayEquals(queued.toByteArray(), played.toByteArray());
        }
        File[] files = folder.getRoot().listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().startsWith("Playback_"));
        byte[] wav = Files.readAllBytes(files[0].toPath());
        // The saved samples after the 44-byte header equal the queued bytes in order.
        assertArrayEquals(queued.toByteArray(), Arrays.copyOfRange(wav, 44, wav.length));
        assertTrue(NativeCore.playbackErrors().isEmpty());
    }

    @Test
    public void savingStoppedWhileABlockIsOnItsWayToTheFileLeavesPlaybackRunning() {
        NativeCore.reset();
        AudioTrackJni.mPCMFilePath = folder.getRoot().getPath();
        AudioTrackJni player = new AudioTrackJni(7L, 8000, 40, 2);
        call(player, "initialize", 1, 0);
        assertTrue((Boolean) call(player, "startSavingToFile"));
        assertTrue((Boolean) call(player, "start"));
        Thread playerThread = (Thread) field(player, "mPlayerThread");
        // A played block waits for the file while saving stops.
        synchronized (field(player, "mSaveLock")) {
            NativeCore.queuePlayback(7L, new byte[640]);
            assertTrue(waitFor(() -> playerThread.getState() == Thread.State.BLOCKED, 5000));
            assertTrue((Boolean) call(player, "stopSavingToFile"));
        }
        // A block queued after the lock is released still drains, so playback continued.
        NativeCore.queuePlayback(7L, new byte[640]);
        assertTrue(waitFor(() -> NativeCore.pendingPlayback(7L) == 0, 5000));
        call(player, "deinitialize");
    }

    @Test
    public void aFailedWriteEndsPlaybackAndReachesTheCore() {
        NativeCore.reset();
        AudioTrackJni player = new AudioTrackJni(6L, 8000, 40, 2);
        call(player, "initialize", 1, 0);
        // A block longer than the play buffer can't be written.
        NativeCore.queuePlayback(6L, new byte[1000]);
        assertTrue((Boolean) call(player, "start"));
        assertTrue(waitFor(() -> !NativeCore.playbackErrors().isEmpty(), 5000));
        // The failed write's result, AudioTrack.ERROR_BAD_VALUE, is passed to the core as the
        // first playback error.
        assertEquals(android.media.AudioTrack.ERROR_BAD_VALUE, (int) NativeCore.playbackErrors().get(0));
        call(player, "deinitialize");
    }
}
