// Stand-in for the app's native core: the Robolectric shadows through which the library's native
// methods reach NativeCore. Listed under shadows= in robolectric.properties.
package com.beldanix.onsight.nativecore;

import com.beldanix.onsight.core.iODManager;
import com.beldanix.onsight.iristick.IristickManager;
import com.beldanix.onsight.streams.AudioRecordJni;
import com.beldanix.onsight.streams.AudioTrackJni;
import com.beldanix.onsight.supportclasses.CoreApi;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

public class CoreShadows {

    static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implements(AudioRecordJni.class)
    public static class AudioRecord {
        @Implementation
        protected static void PCMSourceProcessAudio(long nativeId, int numAudioBytes) {
            NativeCore.audioProcessed(nativeId);
        }

        /** Copies the block out of the recorder's buffer, as the core reads it. */
        @Implementation
        protected static boolean PCMSourceDataAvailable(long nativeId, int numAudioBytes) {
            ByteBuffer buffer = ((ByteBuffer) field(AudioRecordJni.getAudioRecordJni(), "mRecordBuffer")).duplicate();
            byte[] block = new byte[Math.max(0, numAudioBytes)];
            buffer.rewind();
            buffer.get(block);
            NativeCore.audioRecorded(nativeId, block);
            return true;
        }
    }

    @Implements(AudioTrackJni.class)
    public static class AudioTrack {
        @RealObject
        private AudioTrackJni realObject;

        /** Fills the play buffer with the next queued block, or waits one block's time for none. */
        @Implementation
        protected int PCMSinkFillPlayBuffer(long nativeId, int numSamples, int bufferedSamples) {
            int blockMs = (Integer) field(realObject, "mPlayDurationMs");
            byte[] block = NativeCore.nextPlaybackBlock(nativeId, blockMs);
            if (block == null) {
                return 0;
            }
            ByteBuffer playBuffer = (ByteBuffer) field(realObject, "mPlayBuffer");
            playBuffer.rewind();
            playBuffer.put(block, 0, Math.min(block.length, playBuffer.capacity()));
            playBuffer.rewind();
            // The core reports the block's length, even one larger than the buffer.
            return block.length;
        }

        @Implementation
        protected void PCMSinkAudioTrackSetLastError(long nativeId, int errorValue) {
            NativeCore.playbackError(errorValue);
        }
    }

    @Implements(iODManager.class)
    public static class Accessory {
        @Implementation
        protected static void accessoryConnectionChange(boolean connected) {
            NativeCore.accessoryConnection(connected);
        }
    }

    @Implements(IristickManager.class)
    public static class Iristick {
        @Implementation
        protected static void iristickConnectionChange(long nativeObject, int event) {
            NativeCore.iristickConnection(nativeObject, event);
        }
    }

    @Implements(CoreApi.class)
    public static class System {
        @Implementation
        protected static void CoreSystemNative(long coreHandle, int command, int value1, int value2) {
            NativeCore.systemCommand(coreHandle, command, value1, value2);
        }
    }
}
