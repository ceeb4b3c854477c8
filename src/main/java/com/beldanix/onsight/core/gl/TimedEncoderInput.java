package com.beldanix.onsight.core.gl;

import com.beldanix.onsight.core.AndroidRenderer;
import com.beldanix.onsight.core.EncodeTimer;

/**
 * Encoder input driven by an EncodeTimer: at the encoder's frame rate one frame is encoded on
 * the renderer's GL thread, which then schedules the next.
 */
abstract class TimedEncoderInput implements IEncoderInputRenderer {
    protected final AndroidRenderer mRenderer;
    protected final OutputRenderer mEncoderRenderer;
    private final int mFps;
    private EncodeTimer mTimer = null;
    protected long mStartTimeNs = 0;

    TimedEncoderInput(AndroidRenderer renderer, OutputRenderer encoderRenderer, int encoderFps) {
        mRenderer = renderer;
        mEncoderRenderer = encoderRenderer;
        mFps = encoderFps;
    }

    /** GL thread: draws one frame into the encoder. */
    protected abstract void encodeFrame();

    /** GL thread: frees what encodeFrame set up. */
    protected abstract void releaseTarget();

    @Override
    public synchronized void startRendering() {
        if (mTimer != null) {
            return;
        }
        mStartTimeNs = System.nanoTime();
        mTimer = new EncodeTimer(mRenderer, new Runnable() {
            @Override
            public void run() {
                tick();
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

    private void tick() {
        EncodeTimer timer;
        synchronized (this) {
            timer = mTimer;
        }
        if (timer == null) {
            return;
        }
        encodeFrame();
        timer.post();
    }
}
