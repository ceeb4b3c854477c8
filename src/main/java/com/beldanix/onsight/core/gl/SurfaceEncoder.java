package com.beldanix.onsight.core.gl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

import com.beldanix.onsight.core.AndroidRenderer;
import com.beldanix.onsight.core.EncodeTimer;
import com.beldanix.onsight.supportclasses.CLogger;

/**
 * Encoder input through the codec's Surface: at the encoder's frame rate, on the GL thread, the
 * encoder output renderer draws into an EGL window surface on that Surface, sharing the
 * viewfinder's context.
 */
public class SurfaceEncoder implements IEncoderInputRenderer {
    private static final String TAG = "SurfaceEncoder";

    private final AndroidRenderer mRenderer;
    private final OutputRenderer mEncoderRenderer;
    private final Surface mSurface;
    private final int mFps;
    private EncodeTimer mTimer = null;
    private EGLSurface mEglSurface = EGL14.EGL_NO_SURFACE;
    private long mStartTimeNs = 0;

    public SurfaceEncoder(AndroidRenderer renderer, OutputRenderer encoderRenderer, Surface encoderSurface,
                          int viewFinderRefreshRate, int encoderFps, int bitRate) {
        mRenderer = renderer;
        mEncoderRenderer = encoderRenderer;
        mSurface = encoderSurface;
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
                releaseEglSurface();
            }
        });
    }

    /**
     * GL thread: one frame into the codec's Surface, then the next tick is scheduled.
     */
    private void encodeFrame() {
        EncodeTimer timer;
        synchronized (this) {
            timer = mTimer;
        }
        if (timer == null) {
            return;
        }
        EGLDisplay display = EGL14.eglGetCurrentDisplay();
        EGLContext context = EGL14.eglGetCurrentContext();
        EGLSurface drawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        EGLSurface readSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        if (mEglSurface == EGL14.EGL_NO_SURFACE && display != null && context != null) {
            int[] configId = new int[1];
            EGL14.eglQueryContext(display, context, EGL14.EGL_CONFIG_ID, configId, 0);
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            EGL14.eglChooseConfig(display, new int[] { EGL14.EGL_CONFIG_ID, configId[0], EGL14.EGL_NONE }, 0, configs, 0, 1, count, 0);
            if (count[0] > 0) {
                mEglSurface = EGL14.eglCreateWindowSurface(display, configs[0], mSurface, new int[] { EGL14.EGL_NONE }, 0);
            }
        }
        if (mEglSurface != null && mEglSurface != EGL14.EGL_NO_SURFACE && EGL14.eglMakeCurrent(display, mEglSurface, mEglSurface, context)) {
            mEncoderRenderer.draw();
            EGLExt.eglPresentationTimeANDROID(display, mEglSurface, System.nanoTime() - mStartTimeNs);
            EGL14.eglSwapBuffers(display, mEglSurface);
            EGL14.eglMakeCurrent(display, drawSurface, readSurface, context);
        } else {
            CLogger.Warn(TAG, "encodeFrame: no EGL surface for the encoder");
        }
        timer.post();
    }

    private void releaseEglSurface() {
        if (mEglSurface != null && mEglSurface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(EGL14.eglGetCurrentDisplay(), mEglSurface);
        }
        mEglSurface = EGL14.EGL_NO_SURFACE;
    }
}
