/*
 * Implements the base camera contract over the deprecated android.hardware.Camera API, whose
 * camera ids are the decimal indexes 0 to getNumberOfCameras()-1. A caller picks an id through
 * open(String) or openMain. open() then starts the device once a surface texture is set: it opens
 * the camera, asks for a 1280x720 preview on that texture, applies zoom and flash, and reports the
 * size actually used. applySettings pushes settings while the camera is open, and takePicture
 * hands its JPEG to onJpegTaken and then restarts the preview. Methods that touch mCamera, and the
 * picture callback's restart, synchronize on the instance.
 */
package com.beldanix.onsight.core;

import android.hardware.Camera;

import com.beldanix.onsight.supportclasses.CLogger;
import com.beldanix.onsight.supportclasses.CoreApi;

import java.io.IOException;
import java.util.List;

/**
 * A camera over the legacy android.hardware.Camera API.
 */
@SuppressWarnings("deprecation")
public class AndroidCamera extends AndroidCameraBase {
    /**
     * Preview size requested; the driver may settle on another, so startPreview reports what
     * getPreviewSize returns.
     */
    private static final int PREVIEW_WIDTH = 1280;
    private static final int PREVIEW_HEIGHT = 720;

    /**
     * Non-null exactly while a preview runs; isOpen reports this, and the field is only touched
     * under the instance lock.
     */
    private Camera mCamera = null;

    /**
     * One entry per index, with the index as the id string; the facing comes from CameraInfo,
     * where anything that is not front counts as back.
     */
    public static IAndroidCamera.CameraId[] getAvailableIds() {
        int count = Camera.getNumberOfCameras();
        IAndroidCamera.CameraId[] ids = new IAndroidCamera.CameraId[count];
        for (int i = 0; i < count; i++) {
            ids[i] = new IAndroidCamera.CameraId(String.valueOf(i), facingOf(i));
        }
        return ids;
    }

    private static Facing facingOf(int index) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(index, info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? Facing.FRONT : Facing.BACK;
    }

    /**
     * Converts an id to a camera index, or -1 when it is not a number or out of range; with one
     * camera, "1" gives -1.
     */
    private static int indexOf(String id) {
        try {
            int index = Integer.parseInt(id);
            return index >= 0 && index < Camera.getNumberOfCameras() ? index : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * 1 when the camera has a torch, 0 when it has none or is unknown. Back cameras carry the
     * flash on this API.
     */
    public static int getSupportedIlluminationModes(String id) {
        int index = indexOf(id);
        return index >= 0 && facingOf(index) == Facing.BACK ? 1 : 0;
    }

    /**
     * Equals getSupportedIlluminationModes, so a torch here has the single level 1.
     */
    public static int getMaxIlluminationLevel(String id) {
        return getSupportedIlluminationModes(id);
    }

    public static int getMinIlluminationLevel(String id) {
        return 0;
    }

    /**
     * Null when the id is not a valid index.
     */
    @Override
    protected Facing facingOf(String id) {
        int index = indexOf(id);
        return index >= 0 ? facingOf(index) : null;
    }

    @Override
    public boolean openMain() {
        IAndroidCamera.CameraId[] ids = getAvailableIds();
        for (IAndroidCamera.CameraId cameraId : ids) {
            if (cameraId.mFacing == Facing.BACK) {
                return open(cameraId.mId);
            }
        }
        return ids.length > 0 && open(ids[0].mId);
    }

    /**
     * Needs both a surface texture and a chosen id. If opening or configuring fails, a camera
     * already opened is released so mCamera stays null, and CameraOpenFailed is reported.
     */
    private synchronized boolean startPreview() {
        if (mSurfaceTexture == null || mId == null) {
            return false;
        }
        try {
            mCamera = Camera.open(Integer.parseInt(mId));
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setPreviewSize(PREVIEW_WIDTH, PREVIEW_HEIGHT);
            mCamera.setParameters(parameters);
            mCamera.setPreviewTexture(mSurfaceTexture);
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            CLogger.Error(TAG, "open: " + e.getMessage());
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
            reportSourceEvent(CoreApi.EVideoInitEventType.CameraOpenFailed);
            return false;
        }
        // Settings are applied once the preview runs; then the driver's actual preview size is
        // reported, or 1280x720 when it gives none.
        applySettings();
        Camera.Size size = mCamera.getParameters().getPreviewSize();
        previewStarted(size != null ? size.width : PREVIEW_WIDTH, size != null ? size.height : PREVIEW_HEIGHT);
        return true;
    }

    @Override
    public synchronized void close(boolean removeSurfaceTexture) {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
            previewStopped();
            stillCutOff();
        }
        if (removeSurfaceTexture) {
            mSurfaceTexture = null;
        }
    }

    @Override
    public boolean open() {
        // Selects the main camera when no id is chosen, and starts a preview only when none runs,
        // so a second call returns true without reopening.
        return (mId != null || openMain()) && (isOpen() || startPreview());
    }

    @Override
    protected synchronized boolean isOpen() {
        return mCamera != null;
    }

    @Override
    public void updateAvailability() {
        // No chosen id counts as available; otherwise the id must still be a valid index.
        setAvailable(mId == null || indexOf(mId) >= 0);
    }

    @Override
    public synchronized float getMaxDigitalZoom() {
        if (mCamera == null) {
            return 1.0f;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        if (!parameters.isZoomSupported() || parameters.getZoomRatios() == null) {
            return 1.0f;
        }
        List<Integer> ratios = parameters.getZoomRatios();
        return ratios.get(ratios.size() - 1) / 100.0f;
    }

    @Override
    protected synchronized void applySettings() {
        if (mCamera == null) {
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        if (parameters.isZoomSupported() && parameters.getZoomRatios() != null) {
            List<Integer> ratios = parameters.getZoomRatios();
            // Picks the highest level whose ratio does not exceed the wanted factor in hundredths:
            // with ratios 100, 150, 200, 300 and factor 2.4 (240), the loop stops at level 2,
            // ratio 200. The level is also capped by getMaxZoom.
            int wanted = Math.round(mZoomFactor * 100);
            int level = 0;
            while (level < ratios.size() - 1 && ratios.get(level + 1) <= wanted) {
                level++;
            }
            parameters.setZoom(Math.min(level, parameters.getMaxZoom()));
        }
        // The torch overrides the still flash mode while illumination is on; otherwise ON and AUTO
        // map to their flash modes and anything else to off.
        String flash;
        if (mIlluminationOn) {
            flash = Camera.Parameters.FLASH_MODE_TORCH;
        } else {
            switch (effectiveFlashMode()) {
                case ON: flash = Camera.Parameters.FLASH_MODE_ON; break;
                case AUTO: flash = Camera.Parameters.FLASH_MODE_AUTO; break;
                default: flash = Camera.Parameters.FLASH_MODE_OFF; break;
            }
        }
        List<String> flashModes = parameters.getSupportedFlashModes();
        // A null list means the supported modes are unknown, and the mode is set anyway; a list
        // without the mode leaves flash as it was.
        if (flashModes == null || flashModes.contains(flash)) {
            parameters.setFlashMode(flash);
        }
        mCamera.setParameters(parameters);
    }

    @Override
    public synchronized AndroidCaptureManager.Resolution getStillImageResolutions(int index) {
        if (mCamera == null) {
            return new AndroidCaptureManager.Resolution(0, 0);
        }
        List<Camera.Size> sizes = mCamera.getParameters().getSupportedPictureSizes();
        if (sizes == null || index < 0 || index >= sizes.size()) {
            return new AndroidCaptureManager.Resolution(0, 0);
        }
        return new AndroidCaptureManager.Resolution(sizes.get(index).width, sizes.get(index).height);
    }

    @Override
    protected synchronized boolean takePicture() {
        if (mCamera == null) {
            return false;
        }
        try {
            mCamera.takePicture(new Camera.ShutterCallback() {
                @Override
                public void onShutter() {
                    StillImageContext.playShutterSound();
                }
            }, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    onJpegTaken(data);
                    synchronized (AndroidCamera.this) {
                        if (mCamera != null) {
                            mCamera.startPreview();
                        }
                    }
                }
            });
            return true;
        } catch (RuntimeException e) {
            CLogger.Error(TAG, "takePicture: " + e.getMessage());
            return false;
        }
    }
}
