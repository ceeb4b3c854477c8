package com.beldanix.onsight.core.gl;

import android.opengl.GLES20;

import com.beldanix.onsight.core.AndroidEncoder;
import com.beldanix.onsight.core.AndroidRenderer;
import com.beldanix.onsight.core.EncodeTimer;

import java.nio.ByteBuffer;

/**
 * Encoder input without a codec Surface: at the encoder's frame rate, on the GL thread, the
 * encoder output renderer draws into an offscreen texture whose pixels are read back and queued
 * to the codec.
 */
public class BufferEncoder implements IEncoderInputRenderer {
    private final AndroidEncoder mEncoder;
    private final AndroidRenderer mRenderer;
    private final OutputRenderer mEncoderRenderer;
    private final int mFps;
    private EncodeTimer mTimer = null;
    private int mTexture = -1;
    private int mFramebuffer = -1;
    private int mWidth = 0;
    private int mHeight = 0;
    private long mStartTimeNs = 0;
    private long mLastPresentationTimeUs = -1;

    public BufferEncoder(AndroidEncoder encoder, AndroidRenderer renderer, OutputRenderer encoderRenderer,
                         int viewFinderRefreshRate, int encoderFps, int bitRate) {
        mEncoder = encoder;
        mRenderer = renderer;
        mEncoderRenderer = encoderRenderer;
        mFps = encoderFps;
    }

    @Override
    public synchronized void startRendering() {
        if (mTimer != null) {
            return;
        }
        mStartTimeNs = System.nanoTime();
        mTimer = new EncodeTimer(mRenderer, new Runnable() {
            @Override
            public void run() {
                encodeFrame();
            }
        }, mFps);
        mTimer.post();
    }

    @Override
    public synchronized void stopRendering() {
        if (mTimer != null) {
            mTimer.stop();
            mTimer = null;
        }
        mRenderer.queueEvent(new Runnable() {
            @Override
            public void run() {
                releaseTarget();
            }
        });
    }

    /**
     * GL thread: one frame into the codec, then the next tick is scheduled.
     */
    private void encodeFrame() {
        EncodeTimer timer;
        synchronized (this) {
            timer = mTimer;
        }
        if (timer == null) {
            return;
        }
        if (mEncoder.getConfig() != null) {
            int width = mEncoder.getConfig().mResolution.Width;
            int height = mEncoder.getConfig().mResolution.Height;
            if (width != mWidth || height != mHeight || mFramebuffer < 0) {
                releaseTarget();
                mTexture = GLUtils.generateAndAllocTextureObject(GLES20.GL_TEXTURE_2D, width, height, null);
                mFramebuffer = GLUtils.generateFramebufferObject(mTexture);
                mWidth = width;
                mHeight = height;
            }
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFramebuffer);
            mEncoderRenderer.draw();
            ByteBuffer pixels = GLUtils.readPixels(0, 0, width, height);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            // The codec needs rising presentation times, even from a coarse clock.
            mLastPresentationTimeUs = Math.max((System.nanoTime() - mStartTimeNs) / 1000, mLastPresentationTimeUs + 1);
            mEncoder.queueInputFrame(pixels, width, height, mLastPresentationTimeUs);
        }
        timer.post();
    }

    private void releaseTarget() {
        if (mFramebuffer >= 0) {
            GLES20.glDeleteFramebuffers(1, new int[] { mFramebuffer }, 0);
            GLES20.glDeleteTextures(1, new int[] { mTexture }, 0);
        }
        mFramebuffer = -1;
        mTexture = -1;
    }
}
