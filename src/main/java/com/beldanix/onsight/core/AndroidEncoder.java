/*
 * Encodes the renderer's frames to H.264 with a MediaCodec and queues the results for the core.
 * setConfig must come before start, which configures the codec for Surface input, or for YUV
 * buffer input if the codec gives no input surface. start then launches a thread that moves output
 * buffers into mEncodedFrames, and hands the renderer the surface (or null). The core polls frames
 * with getNextEncodedFrame and gives each buffer back with releaseEncodedFrame. mCodec is shared
 * with that thread under this object's monitor, while mRunning is volatile and ends the thread's
 * loop.
 */
package com.beldanix.onsight.core;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import com.beldanix.onsight.supportclasses.CLogger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * H.264 encoder fed by the renderer: through its input Surface where the codec gives one, or
 * with frames read back from the encoder output renderer otherwise. Every output buffer is
 * queued as an EncodedFrame until the core releases it.
 */
public class AndroidEncoder {
    private static final String TAG = "AndroidEncoder";
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final int VIEWFINDER_REFRESH_RATE = 30;
    /**
     * 10000 µs is 10 ms: it is the wait for a free input or output buffer, and divided by 1000 it
     * is the drain thread's sleep in milliseconds.
     */
    private static final long DEQUEUE_TIMEOUT_US = 10000;

    private EncoderConfig mConfig = null;
    private MediaCodec mCodec = null;
    private Surface mInputSurface = null;
    private Thread mOutputThread = null;
    private volatile boolean mRunning = false;
    /**
     * Each queued frame holds a codec output buffer index; the codec can't reuse that buffer until
     * releaseEncodedFrame returns it.
     */
    private final LinkedBlockingQueue<EncodedFrame> mEncodedFrames = new LinkedBlockingQueue<>();

    public synchronized void setConfig(EncoderConfig config) {
        mConfig = config;
    }

    public synchronized EncoderConfig getConfig() {
        return mConfig;
    }

    public boolean isRunning() {
        return mRunning;
    }

    /**
     * Starts the codec and the renderer's encoder input. Fails without a config or a renderer,
     * or when the codec can't be made.
     */
    public synchronized boolean start() {
        // A second start keeps the running codec and ignores any newer config; a new config needs
        // stop first.
        if (mRunning) {
            return true;
        }
        AndroidRenderer renderer = AndroidCaptureManager.getAndroidRenderer();
        if (mConfig == null || mConfig.mResolution == null || renderer == null) {
            CLogger.Error(TAG, "start: no config or renderer");
            return false;
        }
        try {
            mCodec = MediaCodec.createEncoderByType(MIME_TYPE);
            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mConfig.mResolution.Width, mConfig.mResolution.Height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, mConfig.mBitRate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, mConfig.mEncodeFrameRate);
            // The key frame interval is in seconds, the GOP length divided by the frame rate and
            // at least 1: GOP 60 at 30 fps gives 2, and GOP 15 at 30 fps gives 0, which becomes 1.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, Math.max(1, mConfig.mGopSize / Math.max(1, mConfig.mEncodeFrameRate)));
            mCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            try {
                // The input surface can only be made between configure and start.
                mInputSurface = mCodec.createInputSurface();
            } catch (IllegalStateException e) {
                mInputSurface = null;
            }
            if (mInputSurface == null) {
                // Buffer input: the codec takes YUV 4:2:0 semi-planar frames instead.
                mCodec.reset();
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
                mCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            }
            mCodec.start();
        } catch (IOException | RuntimeException e) {
            CLogger.Error(TAG, "start: failed to start the codec: " + e.getMessage());
            releaseCodec();
            return false;
        }
        // Frames left from an earlier run are dropped before new ones can arrive.
        mEncodedFrames.clear();
        // mRunning is set before the thread starts because drainOutput only loops while it is
        // true.
        mRunning = true;
        mOutputThread = new Thread(this::drainOutput, TAG);
        mOutputThread.start();
        // A null surface tells the renderer to feed frames through queueInputFrame instead.
        renderer.startEncode(this, mInputSurface, VIEWFINDER_REFRESH_RATE, mConfig.mEncodeFrameRate, mConfig.mBitRate);
        return true;
    }

    /**
     * Only parts of stop hold the monitor: drainOutput takes it to read mCodec, so holding it
     * through the join would stall that thread until the timeout.
     */
    public boolean stop() {
        AndroidRenderer renderer = AndroidCaptureManager.getAndroidRenderer();
        Thread outputThread;
        synchronized (this) {
            if (!mRunning) {
                return true;
            }
            mRunning = false;
            outputThread = mOutputThread;
            mOutputThread = null;
        }
        if (renderer != null) {
            renderer.stopEncode();
        }
        try {
            // With mRunning false, the thread leaves after at most one dequeue wait and one sleep,
            // so the 2 s bound is rarely reached.
            outputThread.join(2000);
        } catch (InterruptedException e) {
            CLogger.Warn(TAG, "stop: interrupted waiting for the output thread");
        }
        synchronized (this) {
            // Queued frames refer to buffers of the codec that is released next.
            mEncodedFrames.clear();
            releaseCodec();
        }
        return true;
    }

    private void releaseCodec() {
        if (mCodec != null) {
            try {
                // stop throws IllegalStateException on a codec that never started, as on the start
                // failure path; it is ignored so release still runs.
                mCodec.stop();
            } catch (IllegalStateException ignored) {
            }
            mCodec.release();
            mCodec = null;
        }
        if (mInputSurface != null) {
            mInputSurface.release();
            mInputSurface = null;
        }
    }

    /**
     * The next encoded frame, or null when none comes within the wait.
     */
    public EncodedFrame getNextEncodedFrame(int maxWaitTimeMS) {
        try {
            // A wait of 0 or less returns at once. An interrupt is reported as no frame.
            return mEncodedFrames.poll(maxWaitTimeMS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return null;
        }
    }

    public synchronized void releaseEncodedFrame(EncodedFrame frame) {
        // Once stop has run, the codec is gone and frames from the old run are not released.
        if (frame != null && mCodec != null && mRunning) {
            mCodec.releaseOutputBuffer(frame.mBufferIndex, false);
        }
    }

    /**
     * Buffer input: one RGBA frame read back from the renderer (bottom row first), converted to
     * the codec's YUV 4:2:0 semi-planar layout and queued with its presentation time.
     */
    public void queueInputFrame(ByteBuffer rgba, int width, int height, long presentationTimeUs) {
        MediaCodec codec;
        synchronized (this) {
            // The codec is read under the lock but used outside it, so the 10 ms input wait
            // doesn't block stop or the drain thread.
            codec = mCodec;
            if (!mRunning || codec == null) {
                return;
            }
        }
        try {
            int index = codec.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
            // With no free input buffer within 10 ms, the frame is dropped.
            if (index < 0) {
                return;
            }
            ByteBuffer input = codec.getInputBuffer(index);
            byte[] yuv = rgbaToNv12(rgba, width, height);
            input.clear();
            // When the codec's buffer is smaller than the converted frame, only as much as fits is
            // queued.
            int size = Math.min(yuv.length, input.remaining());
            input.put(yuv, 0, size);
            codec.queueInputBuffer(index, 0, size, presentationTimeUs, 0);
        } catch (IllegalStateException e) {
            CLogger.Warn(TAG, "queueInputFrame: " + e.getMessage());
        }
    }

    static byte[] rgbaToNv12(ByteBuffer rgba, int width, int height) {
        // NV12 takes width*height luma bytes plus half as many interleaved chroma bytes: 640x480
        // gives 307200 + 153600 = 460800.
        byte[] yuv = new byte[width * height * 3 / 2];
        int uvStart = width * height;
        rgba.rewind();
        for (int row = 0; row < height; row++) {
            // Read-back rows start at the bottom, so they are stored upside down.
            int srcRow = (height - 1 - row) * width * 4;
            for (int col = 0; col < width; col++) {
                int p = srcRow + col * 4;
                int r = rgba.get(p) & 0xff;
                int g = rgba.get(p + 1) & 0xff;
                int b = rgba.get(p + 2) & 0xff;
                // BT.601 limited-range coefficients scaled by 256, so luma runs from 16 to 235.
                yuv[row * width + col] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Each 2x2 block gets one U,V pair, taken from its top-left pixel without
                // averaging.
                if ((row & 1) == 0 && (col & 1) == 0) {
                    // A chroma row is width bytes of U,V pairs: for width 4, row 2 and col 2, U is
                    // at uvStart + 4 + 2 and V follows it.
                    int uv = uvStart + (row / 2) * width + col;
                    yuv[uv] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[uv + 1] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return yuv;
    }

    private void drainOutput() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (mRunning) {
            MediaCodec codec;
            synchronized (this) {
                codec = mCodec;
            }
            // A released codec ends the loop.
            if (codec == null) {
                break;
            }
            int index;
            try {
                index = codec.dequeueOutputBuffer(info, DEQUEUE_TIMEOUT_US);
            } catch (IllegalStateException e) {
                break;
            }
            if (index < 0) {
                // Other negative results, such as a format change, are polled again at once
                // without sleeping.
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    try {
                        Thread.sleep(DEQUEUE_TIMEOUT_US / 1000);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                continue;
            }
            ByteBuffer data = codec.getOutputBuffer(index);
            if (data != null) {
                // Position and limit leave just the payload visible to the consumer.
                data.position(info.offset);
                data.limit(info.offset + info.size);
            }
            EncodedFrame frame = new EncodedFrame(index, data, info.size, info.presentationTimeUs);
            // Config data carries the codec-specific headers rather than a picture.
            frame.mIsConfigData = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
            frame.mIsKeyFrame = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
            frame.mIsEndOfStream = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            // The queue has no bound: the codec stalls once the consumer holds all of its output
            // buffers.
            mEncodedFrames.add(frame);
        }
    }
}
