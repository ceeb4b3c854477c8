/*
 * Streams raw PCM into a .wav file. open truncates the file and writes a 44-byte header with zero
 * sizes, write appends samples and counts their bytes, and close seeks back, rewrites the header
 * with the final sizes and closes the file. Calls must go open, then any number of writes, then
 * close. write and close return false when no file is open.
 */
package com.beldanix.onsight.supportclasses;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writes PCM samples to name.wav in a folder, behind a RIFF/WAVE header whose sizes are filled in
 * on close.
 */
public class WAVFileWriter {
    private final File mFile;
    private final int mSampleRate;
    private final int mBytesPerSample;
    private final int mChannels;
    private RandomAccessFile mOutput = null;
    /**
     * Sample bytes written so far. Both size fields of the header are derived from it.
     */
    private long mDataSize = 0;

    public WAVFileWriter(String name, String path, int sampleRate, int bytesPerSample, int channels) {
        mFile = new File(path, name + ".wav");
        mSampleRate = sampleRate;
        mBytesPerSample = bytesPerSample;
        mChannels = channels;
    }

    public boolean open() {
        try {
            mOutput = new RandomAccessFile(mFile, "rw");
            // Truncates the file so that a shorter recording leaves no tail from an earlier file
            // of the same name.
            mOutput.setLength(0);
            mDataSize = 0;
            writeHeader();
            return true;
        } catch (IOException e) {
            CLogger.Error("WAVFileWriter.open: " + e.getMessage());
            mOutput = null;
            return false;
        }
    }

    /** Writes the first length bytes of samples. */
    public boolean write(byte[] samples, int length) {
        if (mOutput == null) {
            return false;
        }
        try {
            mOutput.write(samples, 0, length);
            mDataSize += length;
            return true;
        } catch (IOException e) {
            CLogger.Error("WAVFileWriter.write: " + e.getMessage());
            return false;
        }
    }

    public boolean close() {
        if (mOutput == null) {
            return false;
        }
        try {
            mOutput.seek(0);
            writeHeader();
            mOutput.close();
            return true;
        } catch (IOException e) {
            CLogger.Error("WAVFileWriter.close: " + e.getMessage());
            return false;
        } finally {
            // Cleared even when close fails, so a later write or close returns false instead of
            // touching the stream.
            mOutput = null;
        }
    }

    private void writeHeader() throws IOException {
        int blockAlign = mBytesPerSample * mChannels;
        mOutput.writeBytes("RIFF");
        // The RIFF size counts everything after this field, which is 36 header bytes plus the
        // data. For example, 1000 data bytes give 1036.
        writeLittleEndian((int) (36 + mDataSize), 4);
        mOutput.writeBytes("WAVEfmt ");
        writeLittleEndian(16, 4);            // PCM format chunk size
        writeLittleEndian(1, 2);             // PCM
        writeLittleEndian(mChannels, 2);
        writeLittleEndian(mSampleRate, 4);
        // Byte rate is rate times block align. For example, 16000 Hz mono at 2 bytes gives 32000.
        writeLittleEndian(mSampleRate * blockAlign, 4);
        writeLittleEndian(blockAlign, 2);
        writeLittleEndian(8 * mBytesPerSample, 2);
        mOutput.writeBytes("data");
        writeLittleEndian((int) mDataSize, 4);
    }

    private void writeLittleEndian(int value, int bytes) throws IOException {
        for (int i = 0; i < bytes; i++) {
            // Low byte first: 0x3E80 written as 2 bytes gives 0x80 and then 0x3E.
            mOutput.write((value >> (8 * i)) & 0xff);
        }
    }
}
