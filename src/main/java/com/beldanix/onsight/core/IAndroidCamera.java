/*
 * The operations AndroidCaptureManager needs from a device camera: choosing and opening it,
 * preview target, orientation, zoom, flash, illumination, freeze, overlay and stills.
 * AndroidCameraBase keeps the shared settings, and subclasses drive the device.
 */
package com.beldanix.onsight.core;

import android.graphics.SurfaceTexture;

/**
 * A device camera as AndroidCaptureManager drives it, over either camera API.
 */
public interface IAndroidCamera {

    enum Facing {
        FRONT,
        BACK,
        EXTERNAL
    }

    /**
     * When flash tracks illumination, AndroidCameraBase only uses ON or OFF. AUTO takes effect
     * only when set directly.
     */
    enum FlashMode {
        OFF,
        ON,
        AUTO
    }

    /**
     * A camera the device has: its id and which way it faces.
     */
    class CameraId {
        public final String mId;
        public final Facing mFacing;

        public CameraId(String id, Facing facing) {
            mId = id;
            mFacing = facing;
        }
    }

    boolean open();

    boolean open(String id);

    boolean openMain();

    /**
     * AndroidCameraBase calls it with false from restart and when switching cameras, then opens
     * again.
     */
    void close(boolean removeSurfaceTexture);

    void restart();

    String getId();

    Facing getFacing();

    void updateAvailability();

    void setSurfaceTexture(SurfaceTexture surfaceTexture);

    int getOrientation();

    void setOrientation(int orientation);

    void lockOrientation();

    void unlockOrientation(int orientation);

    void setEncodingState(boolean encoding);

    float getMaxDigitalZoom();

    void setZoomFactor(float factor);

    FlashMode getFlashMode();

    void setFlashMode(FlashMode mode);

    void setFlashTrackIllumMode(boolean on);

    int getIlluminationLevel();

    boolean setIlluminationLevel(int level);

    boolean getIlluminationMode();

    void setIlluminationMode(boolean on);

    void setFreeze(boolean freeze);

    void setOverlay(boolean on, int alignment, String text, int borderSizePx, boolean dateTimestamp);

    void setStillImageAspect(float aspect);

    void setStillImageMaxHeight(float maxHeight);

    boolean setStillImageResolutionByProfile(AndroidCaptureManager.Resolution resolution);

    AndroidCaptureManager.Resolution getStillImageResolutions(int index);

    AndroidCaptureManager.Resolution getCurrentStillResolution();

    boolean captureStillImage(String filePath, int quality);

    /**
     * Waits up to waitMs only while a still is in progress; 0 returns the current state at once.
     */
    int getStillImageState(int waitMs);

    int getStillImageError();
}
