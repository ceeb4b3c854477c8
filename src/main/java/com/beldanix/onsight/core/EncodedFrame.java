package com.beldanix.onsight.core;

import java.nio.ByteBuffer;

/**
 * One encoder output buffer, handed out until releaseEncodedFrame gives it back to the codec.
 */
public class EncodedFrame extends DecodeFrameBuffer {
    public boolean mIsKeyFrame = false;

    public EncodedFrame(int index, ByteBuffer buffer, int size, long timestampUs) {
        super(index, buffer, size, timestampUs);
    }
}
