/*
 * Sends each encoder frame to the codec's Surface through an EGL window surface made on it. Each
 * call saves the current display, context and surfaces, and creates the window surface if there is
 * none yet. It then makes that surface current, draws, stamps the presentation time and swaps.
 * Last, it restores the saved surfaces so the viewfinder continues with its own. releaseTarget
 * destroys the window surface using the current display, so it relies on the same display still
 * being current.
 */
package com.beldanix.onsight.core.gl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

import com.beldanix.onsight.core.AndroidRenderer;
import com.beldanix.onsight.supportclasses.CLogger;

/**
 * Encoder input through the codec's Surface: at the encoder's frame rate, on the GL thread, the
 * encoder output renderer draws into an EGL window surface on that Surface, sharing the
 * viewfinder's context.
 */
public class SurfaceEncoder extends TimedEncoderInput {
    private static final String TAG = "SurfaceEncoder";

    private final Surface mSurface;
    private EGLSurface mEglSurface = EGL14.EGL_NO_SURFACE;

    public SurfaceEncoder(AndroidRenderer renderer, OutputRenderer encoderRenderer, Surface encoderSurface,
                          int viewFinderRefreshRate, int encoderFps, int bitRate) {
        super(renderer, encoderRenderer, encoderFps);
        mSurface = encoderSurface;
    }

    @Override
    protected void encodeFrame() {
        // These are saved so the viewfinder's draw and read surfaces can be made current again
        // after the encoder frame.
        EGLDisplay display = EGL14.eglGetCurrentDisplay();
        EGLContext context = EGL14.eglGetCurrentContext();
        EGLSurface drawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        EGLSurface readSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        if (mEglSurface == EGL14.EGL_NO_SURFACE && display != null && context != null) {
            // The config is looked up by the current context's config id, so the new window
            // surface matches the context it is made current with.
            int[] configId = new int[1];
            EGL14.eglQueryContext(display, context, EGL14.EGL_CONFIG_ID, configId, 0);
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            EGL14.eglChooseConfig(display, new int[] { EGL14.EGL_CONFIG_ID, configId[0], EGL14.EGL_NONE }, 0, configs, 0, 1, count, 0);
            if (count[0] > 0) {
                // Created once and reused until releaseTarget. If no config matches, it stays
                // EGL_NO_SURFACE, a warning is logged, and the next frame tries again.
                mEglSurface = EGL14.eglCreateWindowSurface(display, configs[0], mSurface, new int[] { EGL14.EGL_NONE }, 0);
            }
        }
        if (mEglSurface != null && mEglSurface != EGL14.EGL_NO_SURFACE && EGL14.eglMakeCurrent(display, mEglSurface, mEglSurface, context)) {
            mEncoderRenderer.draw();
            // The time is in nanoseconds since mStartTimeNs, as eglPresentationTimeANDROID
            // expects, and it is set before the swap that delivers the frame to the codec.
            EGLExt.eglPresentationTimeANDROID(display, mEglSurface, System.nanoTime() - mStartTimeNs);
            EGL14.eglSwapBuffers(display, mEglSurface);
            EGL14.eglMakeCurrent(display, drawSurface, readSurface, context);
        } else {
            CLogger.Warn(TAG, "encodeFrame: no EGL surface for the encoder");
        }
    }

    @Override
    protected void releaseTarget() {
        if (mEglSurface != null && mEglSurface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(EGL14.eglGetCurrentDisplay(), mEglSurface);
        }
        // The reset makes the next encodeFrame create a fresh window surface.
        mEglSurface = EGL14.EGL_NO_SURFACE;
    }
}
