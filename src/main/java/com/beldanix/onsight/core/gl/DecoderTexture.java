package com.beldanix.onsight.core.gl;

import android.graphics.SurfaceTexture;

import com.beldanix.onsight.core.AndroidRenderer;

/**
 * The texture that decoded video is drawn into. Its SurfaceTexture reaches the renderer's
 * decoder listener, and each decoded frame asks the renderer to redraw.
 */
public class DecoderTexture extends SurfaceTextureSource {

    public DecoderTexture(AndroidRenderer renderer) {
        super(renderer);
    }

    @Override
    protected void onFrameAvailable() {
        mRenderer.updateDecoderTexture();
    }

    @Override
    protected void onSurfaceTextureCreated(SurfaceTexture surfaceTexture) {
        mRenderer.updateDecoderSurfaceTexture(surfaceTexture, 0, getSourceId());
    }

    @Override
    public int getSourceId() {
        return 1;
    }
}
