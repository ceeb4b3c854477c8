package com.beldanix.onsight.core.gl;

import android.graphics.SurfaceTexture;

import com.beldanix.onsight.core.AndroidRenderer;

/**
 * The live camera's texture. Its SurfaceTexture is handed to the capture managers through the
 * renderer, and each camera frame asks the renderer to redraw.
 */
public class CameraTexture extends SurfaceTextureSource {
    private boolean mCameraStarted = false;

    public CameraTexture(AndroidRenderer renderer) {
        super(renderer);
    }

    @Override
    protected void onFrameAvailable() {
        mRenderer.updateCameraTexture();
    }

    @Override
    protected void onSurfaceTextureCreated(SurfaceTexture surfaceTexture) {
        mRenderer.updateCameraSurfaceTexture(surfaceTexture, 0, getSourceId());
    }

    public synchronized void cameraStarted() {
        mCameraStarted = true;
    }

    public synchronized void cameraStopped() {
        mCameraStarted = false;
    }

    @Override
    public int getSourceId() {
        return 0;
    }

    /** Without a running camera the texture holds an old frame, or none. */
    @Override
    public synchronized boolean isStale() {
        return !mCameraStarted;
    }
}
