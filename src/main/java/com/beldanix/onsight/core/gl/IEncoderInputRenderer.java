package com.beldanix.onsight.core.gl;

/**
 * Feeds the encoder from the encoder output renderer while rendering is started.
 */
public interface IEncoderInputRenderer {
    void startRendering();

    void stopRendering();
}
