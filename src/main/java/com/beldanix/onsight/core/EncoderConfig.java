package com.beldanix.onsight.core;

/**
 * What the encoder is asked to produce: size, bit rate (bits per second), frame rate and key
 * frame interval in frames.
 */
public class EncoderConfig {
    public AndroidCaptureManager.Resolution mResolution;
    public int mBitRate;
    public int mEncodeFrameRate;
    public int mGopSize;

    public EncoderConfig(int width, int height, int bitRate, int frameRate, int gopSize) {
        mResolution = new AndroidCaptureManager.Resolution(width, height);
        mBitRate = bitRate;
        mEncodeFrameRate = frameRate;
        mGopSize = gopSize;
    }
}
