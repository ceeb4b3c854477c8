package com.beldanix.onsight.core.gl;

import android.opengl.GLES20;

import com.beldanix.onsight.core.AndroidEncoder;
import com.beldanix.onsight.core.AndroidRenderer;

import java.nio.ByteBuffer;

/**
 * Encoder input without a codec Surface: at the encoder's frame rate, on the GL thread, the
 * encoder output renderer draws into an offscreen texture whose pixels are read back and queued
 * to the codec.
 */
public class BufferEncoder extends TimedEncoderInput {
    private final AndroidEncoder mEncoder;
    private int mTexture = -1;
    private int mFramebuffer = -1;
    private int mWidth = 0;
    private int mHeight = 0;
    private long mLastPresentationTimeUs = -1;

    public BufferEncoder(AndroidEncoder encoder, AndroidRenderer renderer, OutputRenderer encoderRenderer,
                         int viewFinderRefreshRate, int encoderFps, int bitRate) {
        super(renderer, encoderRenderer, encoderFps);
        mEncoder = encoder;
    }

    @Override
    protected void encodeFrame() {
        if (mEncoder.getConfig() == null) {
            return;
        }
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

    @Override
    protected void releaseTarget() {
        if (mFramebuffer >= 0) {
            GLES20.glDeleteFramebuffers(1, new int[] { mFramebuffer }, 0);
            GLES20.glDeleteTextures(1, new int[] { mTexture }, 0);
        }
        mFramebuffer = -1;
        mTexture = -1;
    }
}
