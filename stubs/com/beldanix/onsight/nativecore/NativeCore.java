// Stand-in for the app's native core, which is the host and not part of this library. It
// implements the library's native methods as Robolectric shadows (listed in robolectric.properties):
// it keeps what the core receives and supplies what the core sends.
package com.beldanix.onsight.nativecore;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class NativeCore {
    /** One CoreSystemNative call. */
    public static class SystemCommand {
        public final long handle;
        public final int command;
        public final int value1;
        public final int value2;

        SystemCommand(long handle, int command, int value1, int value2) {
            this.handle = handle;
            this.command = command;
            this.value1 = value1;
            this.value2 = value2;
        }
    }

    private static final Map<Long, ByteArrayOutputStream> sRecorded = new HashMap<>();
    private static final Map<Long, Integer> sProcessed = new HashMap<>();
    private static final Map<Long, LinkedBlockingQueue<byte[]>> sPlayback = new HashMap<>();
    private static final List<Integer> sPlaybackErrors = new ArrayList<>();
    private static final List<Boolean> sAccessoryConnections = new ArrayList<>();
    private static final List<long[]> sIristickConnections = new ArrayList<>();
    private static final List<SystemCommand> sSystemCommands = new ArrayList<>();

    public static synchronized void reset() {
        sRecorded.clear();
        sProcessed.clear();
        sPlayback.clear();
        sPlaybackErrors.clear();
        sAccessoryConnections.clear();
        sIristickConnections.clear();
        sSystemCommands.clear();
    }

    static synchronized void audioProcessed(long nativeId) {
        sProcessed.merge(nativeId, 1, Integer::sum);
    }

    static synchronized void audioRecorded(long nativeId, byte[] block) {
        sRecorded.computeIfAbsent(nativeId, k -> new ByteArrayOutputStream()).write(block, 0, block.length);
    }

    /** The audio that reached the core for one client. */
    public static synchronized byte[] recordedAudio(long nativeId) {
        ByteArrayOutputStream out = sRecorded.get(nativeId);
        return out != null ? out.toByteArray() : new byte[0];
    }

    /** How many blocks the core processed for one client. */
    public static synchronized int processedBlocks(long nativeId) {
        return sProcessed.getOrDefault(nativeId, 0);
    }

    private static synchronized LinkedBlockingQueue<byte[]> playbackQueue(long nativeId) {
        return sPlayback.computeIfAbsent(nativeId, k -> new LinkedBlockingQueue<>());
    }

    /** The host queues a block for a player to play. */
    public static void queuePlayback(long nativeId, byte[] block) {
        playbackQueue(nativeId).add(block);
    }

    /** The next queued block, waiting at most one block's time for one. */
    static byte[] nextPlaybackBlock(long nativeId, long waitMs) {
        try {
            return playbackQueue(nativeId).poll(waitMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return null;
        }
    }

    public static synchronized int pendingPlayback(long nativeId) {
        return playbackQueue(nativeId).size();
    }

    static synchronized void playbackError(int error) {
        sPlaybackErrors.add(error);
    }

    public static synchronized List<Integer> playbackErrors() {
        return new ArrayList<>(sPlaybackErrors);
    }

    static synchronized void accessoryConnection(boolean connected) {
        sAccessoryConnections.add(connected);
    }

    public static synchronized List<Boolean> accessoryConnections() {
        return new ArrayList<>(sAccessoryConnections);
    }

    static synchronized void iristickConnection(long nativeObject, int event) {
        sIristickConnections.add(new long[] { nativeObject, event });
    }

    /** Each report as {native object, event}. */
    public static synchronized List<long[]> iristickConnections() {
        return new ArrayList<>(sIristickConnections);
    }

    static synchronized void systemCommand(long handle, int command, int value1, int value2) {
        sSystemCommands.add(new SystemCommand(handle, command, value1, value2));
    }

    public static synchronized List<SystemCommand> systemCommands() {
        return new ArrayList<>(sSystemCommands);
    }
}
