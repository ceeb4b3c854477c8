package com.beldanix.onsight.core.gl;

/**
 * A texture that an OutputRenderer draws from: the live camera, the frozen copy or the decoder.
 */
public interface ISourceInputTexture {
    void recreateGlResources();

    void releaseGlResources();

    int getWidth();

    int getHeight();

    int getTextureId();

    /**
     * 0 for the camera and its frozen copy, 1 for the decoder.
     */
    int getSourceId();

    boolean isEglImageExt();

    boolean isStale();

    float[] getTextureMatrix();
}
