/*
 * Paces encoder frames: post schedules this runnable on the renderer's handler at the next ideal
 * time, and run then queues the encoder runnable on the GL thread unless the timer has been
 * stopped.
 */
package com.beldanix.onsight.core;

/**
 * Queues the encoder's runnable on the renderer's GL thread on a timer at the given frame rate.
 */
public class EncodeTimer implements Runnable {
    private double mIdealEncoderRenderTime = 0;
    private AndroidRenderer mAndroidRenderer;
    private Runnable mEncoderRunnable;
    private int mFps;
    private boolean mRunning = true;

    public EncodeTimer(AndroidRenderer renderer, Runnable encoderRunnable, int fps) {
        mAndroidRenderer = renderer;
        mEncoderRunnable = encoderRunnable;
        mFps = fps;
        mIdealEncoderRenderTime = System.currentTimeMillis();
    }

    synchronized public void post() {
        // Ideal times step by 1000/fps ms from construction, for example 33.3 ms at 30 fps, so
        // rounding does not pile up. When already late, the schedule restarts from now with no
        // delay.
        mIdealEncoderRenderTime += (1000.0f / (float) mFps);
        long delay = (long) mIdealEncoderRenderTime - System.currentTimeMillis();
        if (delay < 0) {
            mIdealEncoderRenderTime = System.currentTimeMillis();
            delay = 0;
        }
        mAndroidRenderer.postOnMainThread(this, delay);
    }

    synchronized public void stop() {
        mRunning = false;
    }

    @Override
    synchronized public void run() {
        // After stop, a run that was already posted does nothing.
        if (!mRunning) {
            return;
        }
        mAndroidRenderer.queueEvent(mEncoderRunnable);
    }
}
