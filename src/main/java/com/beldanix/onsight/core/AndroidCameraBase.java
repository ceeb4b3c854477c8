package com.beldanix.onsight.core;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;

import com.beldanix.onsight.core.gl.GLLabelTexture;
import com.beldanix.onsight.core.gl.Overlay;
import com.beldanix.onsight.supportclasses.CLogger;
import com.beldanix.onsight.supportclasses.CoreApi;

/**
 * What both camera APIs share: the preview target, orientation, zoom, flash and illumination
 * settings, freeze, the stills overlay and the still capture sequence. Subclasses open the
 * device and apply the settings to it.
 */
public abstract class AndroidCameraBase implements IAndroidCamera {
    protected static final String TAG = "AndroidCamera";

    protected SurfaceTexture mSurfaceTexture = null;
    protected String mId = null;
    protected Facing mFacing = Facing.BACK;
    protected int mOrientation = 0;
    protected boolean mOrientationLocked = false;
    protected boolean mEncoding = false;
    protected float mZoomFactor = 1.0f;
    protected FlashMode mFlashMode = FlashMode.OFF;
    protected boolean mFlashTrackIllum = false;
    protected int mIlluminationLevel = 0;
    protected boolean mIlluminationOn = false;
    protected boolean mFreeze = false;
    protected final Overlay mOverlay = new Overlay(new GLLabelTexture(), new GLLabelTexture());
    protected final StillImageContext mStillImageContext = new StillImageContext();
    protected AndroidCaptureManager.Resolution mStillResolution = null;
    protected boolean mAvailable = true;

    @Override
    public void restart() {
        if (isOpen()) {
            close(false);
            open();
        }
    }

    protected abstract boolean isOpen();

    /** Which way the camera faces, or null when the device has no camera of that id. */
    protected abstract Facing facingOf(String id);

    /**
     * Selects the camera; the preview opens it. A running preview moves to the new camera.
     */
    @Override
    public boolean open(String id) {
        Facing facing = facingOf(id);
        if (facing == null) {
            CLogger.Error(TAG, "open: unknown camera " + id);
            return false;
        }
        boolean wasOpen = isOpen();
        if (wasOpen && id.equals(mId)) {
            return true;
        }
        if (wasOpen) {
            close(false);
        }
        mId = id;
        mFacing = facing;
        return !wasOpen || open();
    }

    /** Starts the device taking a still; the JPEG goes to onJpegTaken. */
    protected abstract boolean takePicture();

    /** Applies zoom, flash and torch to an open device. */
    protected abstract void applySettings();

    @Override
    public String getId() {
        return mId != null ? mId : "";
    }

    @Override
    public Facing getFacing() {
        return mFacing;
    }

    @Override
    public synchronized void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        mSurfaceTexture = surfaceTexture;
    }

    /** Reports a change in whether this camera can be opened. */
    protected void setAvailable(boolean available) {
        if (available != mAvailable) {
            mAvailable = available;
            AndroidCaptureManager.notifyVideoDeviceAvailabilityEvent();
        }
    }

    protected static void reportSourceEvent(CoreApi.EVideoInitEventType type) {
        AndroidCaptureManager.notifyVideoSourceEvent(type, CoreApi.ESeverity.Error);
    }

    /** Tells the renderer that frames of this size start, and the viewfinder orientation. */
    protected void previewStarted(int width, int height) {
        AndroidRenderer renderer = AndroidCaptureManager.getAndroidRenderer();
        if (renderer != null) {
            renderer.setCameraResolution(width, height, mFacing == Facing.FRONT);
            renderer.setViewfinderOrientation(mOrientation);
            renderer.cameraStarted();
        }
    }

    protected void previewStopped() {
        AndroidRenderer renderer = AndroidCaptureManager.getAndroidRenderer();
        if (renderer != null) {
            renderer.cameraStopped();
        }
    }

    @Override
    public int getOrientation() {
        return mOrientation;
    }

    @Override
    public void setOrientation(int orientation) {
        if (!mOrientationLocked) {
            mOrientation = orientation;
            AndroidRenderer renderer = AndroidCaptureManager.getAndroidRenderer();
            if (renderer != null) {
                renderer.setViewfinderOrientation(orientation);
            }
        }
    }

    @Override
    public void lockOrientation() {
        mOrientationLocked = true;
    }

    @Override
    public void unlockOrientation(int orientation) {
        mOrientationLocked = false;
        setOrientation(orientation);
    }

    @Override
    public void setEncodingState(boolean encoding) {
        mEncoding = encoding;
    }

    @Override
    public void setZoomFactor(float factor) {
        mZoomFactor = Math.max(1.0f, Math.min(factor, AndroidCaptureManager.MAX_ZOOM_FACTOR));
        applySettings();
    }

    @Override
    public FlashMode getFlashMode() {
        return mFlashMode;
    }

    @Override
    public void setFlashMode(FlashMode mode) {
        mFlashMode = mode;
        applySettings();
    }

    /** Track-illumination: the flash follows the illumination state. */
    @Override
    public void setFlashTrackIllumMode(boolean on) {
        mFlashTrackIllum = on;
        applySettings();
    }

    /** The flash mode in force: with track-illumination, on while the illumination is on. */
    protected FlashMode effectiveFlashMode() {
        if (mFlashTrackIllum) {
            return mIlluminationOn ? FlashMode.ON : FlashMode.OFF;
        }
        return mFlashMode;
    }

    @Override
    public int getIlluminationLevel() {
        return mIlluminationLevel;
    }

    @Override
    public boolean setIlluminationLevel(int level) {
        if (level < 0) {
            return false;
        }
        mIlluminationLevel = level;
        applySettings();
        return true;
    }

    @Override
    public boolean getIlluminationMode() {
        return mIlluminationOn;
    }

    @Override
    public void setIlluminationMode(boolean on) {
        mIlluminationOn = on;
        applySettings();
    }

    @Override
    public void setFreeze(boolean freeze) {
        mFreeze = freeze;
    }

    @Override
    public void setOverlay(boolean on, int alignment, String text, int borderSizePx, boolean dateTimestamp) {
        mOverlay.updateSettings(on, alignment, text, borderSizePx, dateTimestamp);
    }

    @Override
    public void setStillImageAspect(float aspect) {
        synchronized (mStillImageContext) {
            mStillImageContext.setOutputAspect(aspect);
        }
    }

    @Override
    public void setStillImageMaxHeight(float maxHeight) {
        synchronized (mStillImageContext) {
            mStillImageContext.maxHeight = (int) maxHeight;
            // Stills follow the latest size asked for.
            mStillResolution = null;
        }
    }

    @Override
    public boolean setStillImageResolutionByProfile(AndroidCaptureManager.Resolution resolution) {
        if (resolution == null || resolution.Width <= 0 || resolution.Height <= 0) {
            return false;
        }
        setStillImageMaxHeight(resolution.Height);
        mStillResolution = new AndroidCaptureManager.Resolution(resolution);
        return true;
    }

    @Override
    public AndroidCaptureManager.Resolution getCurrentStillResolution() {
        if (mStillResolution != null) {
            return new AndroidCaptureManager.Resolution(mStillResolution);
        }
        synchronized (mStillImageContext) {
            int height = mStillImageContext.maxHeight;
            return new AndroidCaptureManager.Resolution((int) (mStillImageContext.getAspect() * height), height);
        }
    }

    /**
     * Starts a still: from the renderer's frozen image while frozen, from the device otherwise.
     * Refused while another is in progress, and with an error without a path or an open camera.
     */
    @Override
    public boolean captureStillImage(String filePath, int quality) {
        synchronized (mStillImageContext) {
            if (mStillImageContext.inProgress()) {
                // The still in progress keeps its state.
                return false;
            }
            if (filePath == null) {
                mStillImageContext.fail(AndroidCaptureManager.STILL_ERROR_UNKNOWN);
                return false;
            }
            if (!mFreeze && !isOpen()) {
                mStillImageContext.fail(AndroidCaptureManager.STILL_ERROR_CAMERA_FAILURE);
                return false;
            }
            mStillImageContext.reset();
            mStillImageContext.filename = filePath;
            mStillImageContext.jpegQuality = quality;
            mStillImageContext.setState(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_STARTED);
        }
        if (mFreeze) {
            return captureFreezeFrame();
        }
        synchronized (mStillImageContext) {
            mStillImageContext.setState(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_FOCUS_DONE);
            mStillImageContext.setState(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_CAPTURING);
        }
        if (!takePicture()) {
            stillFailed(AndroidCaptureManager.STILL_ERROR_CAMERA_FAILURE);
            return false;
        }
        return true;
    }

    private boolean captureFreezeFrame() {
        AndroidRenderer renderer = AndroidCaptureManager.getAndroidRenderer();
        synchronized (mStillImageContext) {
            mStillImageContext.setState(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_CAPTURING);
        }
        StillImageContext.playShutterSound();
        // The frozen copy is taken before the renderer's zoom, which stands in for a camera that
        // can't zoom itself.
        float rendererZoom = getMaxDigitalZoom() == 1.0f ? mZoomFactor : 1.0f;
        Bitmap bitmap = renderer != null ? renderer.takeFreezeSnapshot(mStillImageContext.maxHeight, rendererZoom) : null;
        synchronized (mStillImageContext) {
            if (bitmap == null) {
                stillFailed(AndroidCaptureManager.STILL_ERROR_CAMERA_FAILURE);
                return false;
            }
            return mStillImageContext.saveStill(bitmap, stillOverlay(), 1f);
        }
    }

    private Overlay stillOverlay() {
        return mOverlay.isVisible() ? mOverlay : null;
    }

    /** The device delivered the still's JPEG. */
    protected void onJpegTaken(byte[] jpeg) {
        synchronized (mStillImageContext) {
            // A JPEG that comes after its still was ended is dropped.
            if (mStillImageContext.getState() == AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_CAPTURING) {
                mStillImageContext.createBitmap(jpeg, stillOverlay(), 1f);
            }
        }
    }

    /** The camera closed: a still still waiting for the device's image ends as a camera failure. */
    protected void stillCutOff() {
        synchronized (mStillImageContext) {
            if (mStillImageContext.getState() == AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_CAPTURING) {
                stillFailed(AndroidCaptureManager.STILL_ERROR_CAMERA_FAILURE);
            }
        }
    }

    protected void stillFailed(int error) {
        synchronized (mStillImageContext) {
            CLogger.Error(TAG, "still capture failed: " + error);
            mStillImageContext.fail(error);
        }
    }

    /**
     * The still state after waiting up to waitMs for it to change (0: no wait).
     */
    @Override
    public int getStillImageState(int waitMs) {
        synchronized (mStillImageContext) {
            if (waitMs > 0 && mStillImageContext.inProgress()) {
                try {
                    mStillImageContext.wait(waitMs);
                } catch (InterruptedException ignored) {
                }
            }
            return mStillImageContext.getState();
        }
    }

    @Override
    public int getStillImageError() {
        synchronized (mStillImageContext) {
            return mStillImageContext.lastError;
        }
    }
}
