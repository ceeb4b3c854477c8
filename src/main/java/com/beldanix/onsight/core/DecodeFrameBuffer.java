/*
 * Plain mutable holder for one frame buffer: an index (default -1), its data, valid size and
 * timestamp in microseconds, plus config and end-of-stream flags that the constructor leaves
 * false.
 */
package com.beldanix.onsight.core;

import java.nio.ByteBuffer;

public class DecodeFrameBuffer {
        public int mBufferIndex=-1;
        public ByteBuffer mBuffer=null;
        public long mTimestampUs=0;
        public boolean mIsConfigData=false;
        public boolean mIsEndOfStream=false;
        public int mSize;

        public DecodeFrameBuffer(int index, ByteBuffer buffer, int size, long timestampUs){
            mBufferIndex = index;
            mBuffer = buffer;
            mSize = size;
            mTimestampUs = timestampUs;
        }

}
