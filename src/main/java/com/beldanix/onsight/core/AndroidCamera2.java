/*
 * Implements the base camera contract over camera2, with every device, session and reader callback
 * delivered on one handler thread per instance. open() asks CameraManager to open the chosen or
 * main camera and returns at once. onOpened keeps the device only if it is still the one asked
 * for, and createSession then configures a session over a preview surface built from the surface
 * texture and a JPEG ImageReader. Once configured, applySettings starts a repeating preview
 * request and previewStarted reports its size; takePicture sends a single still request whose JPEG
 * reaches onJpegTaken through the reader. mOpening, mDevice and mSession, guarded by the instance
 * lock, tell a pending open from a running one, and close tears everything down.
 */
package com.beldanix.onsight.core;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;

import com.beldanix.onsight.supportclasses.CLogger;
import com.beldanix.onsight.supportclasses.CoreApi;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A camera over the android.hardware.camera2 API.
 */
public class AndroidCamera2 extends AndroidCameraBase {
    /**
     * Fallback preview size when the stream map offers no suitable 16:9 size.
     */
    private static final int PREVIEW_WIDTH = 1280;
    private static final int PREVIEW_HEIGHT = 720;
    /**
     * Half the side of the square focus region, in sensor active-array pixels.
     */
    private static final int FOCUS_AREA_HALF_SIZE = 50;

    /**
     * Answers about the device's cameras without opening one.
     */
    public static class CameraUtils {
        /**
         * Uses the library's stored application context, so that context must be set before any of
         * these helpers is called.
         */
        static CameraManager manager() {
            return (CameraManager) com.beldanix.onsight.supportclasses.Context.GetApplicationContext()
                    .getSystemService(Context.CAMERA_SERVICE);
        }

        /**
         * An access error yields an empty list rather than an exception.
         */
        static String[] ids() {
            try {
                return manager().getCameraIdList();
            } catch (CameraAccessException e) {
                return new String[0];
            }
        }

        /**
         * Null for a null or unlisted id, or when the query fails; callers treat null as an
         * unknown camera.
         */
        static CameraCharacteristics characteristics(String id) {
            try {
                return id != null && Arrays.asList(ids()).contains(id) ? manager().getCameraCharacteristics(id) : null;
            } catch (CameraAccessException | IllegalArgumentException e) {
                return null;
            }
        }

        static Facing facing(String id) {
            CameraCharacteristics c = characteristics(id);
            Integer facing = c != null ? c.get(CameraCharacteristics.LENS_FACING) : null;
            // An unknown camera, or one with no reported facing, also counts as external.
            if (facing == null || facing == CameraCharacteristics.LENS_FACING_EXTERNAL) {
                return Facing.EXTERNAL;
            }
            return facing == CameraCharacteristics.LENS_FACING_FRONT ? Facing.FRONT : Facing.BACK;
        }

        /** The first back camera, else the first camera, else "". */
        public static String getMainCameraId() {
            String[] ids = ids();
            for (String id : ids) {
                if (facing(id) == Facing.BACK) {
                    return id;
                }
            }
            return ids.length > 0 ? ids[0] : "";
        }

        public static boolean isFocusAtPointSupported(String id) {
            CameraCharacteristics c = characteristics(id);
            Integer regions = c != null ? c.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) : null;
            return regions != null && regions > 0;
        }
    }

    public static IAndroidCamera.CameraId[] getAvailableIds() {
        String[] ids = CameraUtils.ids();
        IAndroidCamera.CameraId[] cameraIds = new IAndroidCamera.CameraId[ids.length];
        for (int i = 0; i < ids.length; i++) {
            cameraIds[i] = new IAndroidCamera.CameraId(ids[i], CameraUtils.facing(ids[i]));
        }
        return cameraIds;
    }

    /** 1 when the camera has a flash unit (torch), else 0. */
    public static int getSupportedIlluminationModes(String id) {
        CameraCharacteristics c = CameraUtils.characteristics(id);
        Boolean flash = c != null ? c.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) : null;
        return flash != null && flash ? 1 : 0;
    }

    /** The highest torch strength a preview request can carry (FLASH_STRENGTH_LEVEL), 1 without one. */
    public static int getMaxIlluminationLevel(String id) {
        if (getSupportedIlluminationModes(id) == 0) {
            return 0;
        }
        // FLASH_TORCH_STRENGTH_MAX_LEVEL exists only from the VANILLA_ICE_CREAM API level on, so
        // older devices get 1. characteristics(id) is non-null here, because the mode check above
        // already needed it.
        Integer level = Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM
                ? CameraUtils.characteristics(id).get(CameraCharacteristics.FLASH_TORCH_STRENGTH_MAX_LEVEL) : null;
        return level != null && level > 0 ? level : 1;
    }

    public static int getMinIlluminationLevel(String id) {
        return 0;
    }

    /**
     * Started in the constructor, so each instance owns one camera thread; all camera, session,
     * capture and image callbacks run on it.
     */
    private final HandlerThread mCameraThread;
    private final Handler mCameraHandler;
    private CameraDevice mDevice = null;
    private CameraCaptureSession mSession = null;
    private Surface mPreviewSurface = null;
    private ImageReader mImageReader = null;
    /**
     * True from the openCamera request until onOpened takes the device or close clears it; isOpen
     * counts it, so a second open() does not ask again.
     */
    private boolean mOpening = false;
    /**
     * Autofocus region set by setFocusAtPoint; null means no region and is put into requests as
     * is.
     */
    private MeteringRectangle[] mFocusRegions = null;

    public AndroidCamera2() {
        mCameraThread = new HandlerThread("AndroidCamera2");
        mCameraThread.start();
        mCameraHandler = new Handler(mCameraThread.getLooper());
    }

    @Override
    protected Facing facingOf(String id) {
        // Null for an unknown id, where CameraUtils.facing alone would answer EXTERNAL.
        return CameraUtils.characteristics(id) != null ? CameraUtils.facing(id) : null;
    }

    @Override
    public boolean openMain() {
        String id = CameraUtils.getMainCameraId();
        // An empty id means there is no camera.
        return !id.isEmpty() && open(id);
    }

    @Override
    public synchronized boolean open() {
        // Returns true once the open request is made; success or failure comes later through
        // mStateCallback.
        if (mId == null && !openMain()) {
            return false;
        }
        if (isOpen()) {
            return true;
        }
        if (mSurfaceTexture == null) {
            return false;
        }
        try {
            mOpening = true;
            CameraUtils.manager().openCamera(mId, mStateCallback, mCameraHandler);
            return true;
        } catch (CameraAccessException | SecurityException | IllegalArgumentException e) {
            // Cleared so that a request that failed at once does not look pending to isOpen or
            // onOpened.
            mOpening = false;
            CLogger.Error(TAG, "open: " + e.getMessage());
            reportSourceEvent(CoreApi.EVideoInitEventType.CameraOpenFailed);
            return false;
        }
    }

    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            synchronized (AndroidCamera2.this) {
                // Only the camera asked for now is taken; one opened late for an earlier ask is closed.
                if (!mOpening || !camera.getId().equals(mId)) {
                    camera.close();
                    return;
                }
                mOpening = false;
                mDevice = camera;
                // Runs on the camera thread while holding the lock, so close cannot interleave
                // with building the session.
                createSession();
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            closeDevice(camera);
            reportSourceEvent(CoreApi.EVideoInitEventType.CameraDisconnected);
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            closeDevice(camera);
            reportSourceEvent(CoreApi.EVideoInitEventType.CameraError);
        }
    };

    private StreamConfigurationMap streamMap() {
        CameraCharacteristics c = CameraUtils.characteristics(mId);
        return c != null ? c.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) : null;
    }

    private Size[] jpegSizes() {
        StreamConfigurationMap map = streamMap();
        return map != null ? map.getOutputSizes(ImageFormat.JPEG) : null;
    }

    /**
     * Largest 16:9 size no taller than 1080. From 1920x1080, 1280x720 and 1440x1080 it picks
     * 1920x1080; 1440x1080 fails, since 1440*9 is not 1080*16. With no match it falls back to
     * 1280x720.
     */
    private Size previewSize() {
        StreamConfigurationMap map = streamMap();
        Size[] sizes = map != null ? map.getOutputSizes(SurfaceTexture.class) : null;
        Size best = null;
        if (sizes != null) {
            for (Size size : sizes) {
                if (size.getWidth() * 9 == size.getHeight() * 16 && size.getHeight() <= 1080
                        && (best == null || size.getHeight() > best.getHeight())) {
                    best = size;
                }
            }
        }
        return best != null ? best : new Size(PREVIEW_WIDTH, PREVIEW_HEIGHT);
    }

    /**
     * Largest JPEG size by pixel count, multiplied as long so the product cannot overflow int; the
     * preview size when no JPEG sizes are listed.
     */
    private Size stillSize() {
        Size[] sizes = jpegSizes();
        Size best = null;
        if (sizes != null) {
            for (Size size : sizes) {
                if (best == null || (long) size.getWidth() * size.getHeight() > (long) best.getWidth() * best.getHeight()) {
                    best = size;
                }
            }
        }
        return best != null ? best : previewSize();
    }

    /**
     * Relies on mDevice and mSurfaceTexture being set, which onOpened and open() ensure. The
     * preview size becomes the texture's default buffer size, which camera2 uses as a
     * SurfaceTexture output's size.
     */
    private void createSession() {
        Size preview = previewSize();
        mSurfaceTexture.setDefaultBufferSize(preview.getWidth(), preview.getHeight());
        mPreviewSurface = new Surface(mSurfaceTexture);
        Size still = stillSize();
        // The reader holds up to 2 images at the still size, and its listener runs on the camera
        // thread.
        mImageReader = ImageReader.newInstance(still.getWidth(), still.getHeight(), ImageFormat.JPEG, 2);
        mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                // acquireLatestImage drops older queued images and returns the newest, or null;
                // the image is closed right after its bytes are copied.
                Image image = reader.acquireLatestImage();
                if (image != null) {
                    ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                    byte[] jpeg = new byte[buffer.remaining()];
                    buffer.get(jpeg);
                    image.close();
                    onJpegTaken(jpeg);
                }
            }
        }, mCameraHandler);
        try {
            // The session has both outputs from the start, so a still needs no reconfiguration.
            mDevice.createCaptureSession(Arrays.asList(mPreviewSurface, mImageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            synchronized (AndroidCamera2.this) {
                                // A close during configuration leaves mDevice null, and the new
                                // session is then ignored.
                                if (mDevice == null) {
                                    return;
                                }
                                mSession = session;
                                applySettings();
                            }
                            previewStarted(preview.getWidth(), preview.getHeight());
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            CLogger.Error(TAG, "createSession: configuration failed");
                            reportSourceEvent(CoreApi.EVideoInitEventType.CameraOpenFailed);
                        }
                    }, mCameraHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            CLogger.Error(TAG, "createSession: " + e.getMessage());
            reportSourceEvent(CoreApi.EVideoInitEventType.CameraOpenFailed);
        }
    }

    /**
     * Called from device callbacks. A stale device is simply closed, while the current one goes
     * through close(false), which keeps the surface texture for a later open.
     */
    private void closeDevice(CameraDevice camera) {
        synchronized (this) {
            if (mDevice != camera) {
                camera.close();
                return;
            }
        }
        close(false);
    }

    @Override
    public void close(boolean removeSurfaceTexture) {
        boolean wasStarted;
        synchronized (this) {
            mOpening = false;
            wasStarted = mSession != null;
            if (mSession != null) {
                mSession.close();
                mSession = null;
            }
            if (mDevice != null) {
                mDevice.close();
                mDevice = null;
            }
            if (mImageReader != null) {
                mImageReader.close();
                mImageReader = null;
            }
            if (mPreviewSurface != null) {
                mPreviewSurface.release();
                mPreviewSurface = null;
            }
            if (removeSurfaceTexture) {
                mSurfaceTexture = null;
            }
        }
        if (wasStarted) {
            previewStopped();
            stillCutOff();
        }
    }

    @Override
    protected synchronized boolean isOpen() {
        return mDevice != null || mOpening;
    }

    @Override
    public void updateAvailability() {
        setAvailable(mId == null || CameraUtils.characteristics(mId) != null);
    }

    @Override
    public float getMaxDigitalZoom() {
        // Read from characteristics, so this works while the camera is closed; 1.0 when there is
        // no value.
        CameraCharacteristics c = CameraUtils.characteristics(mId);
        Float zoom = c != null ? c.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) : null;
        return zoom != null ? zoom : 1.0f;
    }

    /**
     * x and y are fractions of the sensor active array. For example, x 0.5 on a 4000-wide array
     * with left 0 gives cx 2000 and a region from 1950 to 2050, clipped to the array edges. The
     * new region takes effect through applySettings.
     */
    public synchronized void setFocusAtPoint(float x, float y) {
        CameraCharacteristics c = CameraUtils.characteristics(mId);
        Rect array = c != null ? c.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE) : null;
        if (array == null) {
            return;
        }
        int cx = array.left + Math.round(x * array.width());
        int cy = array.top + Math.round(y * array.height());
        Rect area = new Rect(Math.max(array.left, cx - FOCUS_AREA_HALF_SIZE), Math.max(array.top, cy - FOCUS_AREA_HALF_SIZE),
                Math.min(array.right, cx + FOCUS_AREA_HALF_SIZE), Math.min(array.bottom, cy + FOCUS_AREA_HALF_SIZE));
        mFocusRegions = new MeteringRectangle[] { new MeteringRectangle(area, MeteringRectangle.METERING_WEIGHT_MAX) };
        applySettings();
    }

    public synchronized void clearFocusAtPoint() {
        mFocusRegions = null;
        applySettings();
    }

    public synchronized MeteringRectangle[] getFocusRegions() {
        return mFocusRegions;
    }

    /**
     * Shared by preview and still requests, so both carry the same zoom, flash and focus settings.
     */
    private void setCommonSettings(CaptureRequest.Builder builder) {
        builder.set(CaptureRequest.CONTROL_ZOOM_RATIO, mZoomFactor);
        // The torch uses plain auto-exposure with FLASH_MODE_TORCH. A strength is set only when
        // the device reports more than one level, clamped to 1..max, so level 7 with max 5 gives
        // 5.
        if (mIlluminationOn) {
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            int maxLevel = getMaxIlluminationLevel(mId);
            if (maxLevel > 1) {
                builder.set(CaptureRequest.FLASH_STRENGTH_LEVEL, Math.max(1, Math.min(mIlluminationLevel, maxLevel)));
            }
        } else {
            // Otherwise auto-exposure drives the flash for stills: ON forces it, AUTO lets
            // exposure decide, and any other mode leaves it off.
            builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            switch (effectiveFlashMode()) {
                case ON: builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH); break;
                case AUTO: builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH); break;
                default: builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON); break;
            }
        }
        // Continuous AF keeps focusing, within the focus point's region while one is set.
        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        builder.set(CaptureRequest.CONTROL_AF_REGIONS, mFocusRegions);
    }

    /** The preview request with the current settings, repeated from now on. */
    @Override
    protected synchronized void applySettings() {
        // Does nothing until a session is configured; onConfigured calls it again at that point.
        if (mSession == null || mDevice == null) {
            return;
        }
        try {
            CaptureRequest.Builder builder = mDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(mPreviewSurface);
            setCommonSettings(builder);
            mSession.setRepeatingRequest(builder.build(), null, mCameraHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            CLogger.Error(TAG, "applySettings: " + e.getMessage());
        }
    }

    @Override
    public AndroidCaptureManager.Resolution getStillImageResolutions(int index) {
        Size[] sizes = jpegSizes();
        if (sizes == null || index < 0 || index >= sizes.length) {
            return new AndroidCaptureManager.Resolution(0, 0);
        }
        return new AndroidCaptureManager.Resolution(sizes[index].getWidth(), sizes[index].getHeight());
    }

    @Override
    protected synchronized boolean takePicture() {
        if (mSession == null || mDevice == null) {
            return false;
        }
        try {
            CaptureRequest.Builder builder = mDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(mImageReader.getSurface());
            setCommonSettings(builder);
            mSession.capture(builder.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
                    StillImageContext.playShutterSound();
                }

                @Override
                public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                    stillFailed(AndroidCaptureManager.STILL_ERROR_CAMERA_FAILURE);
                }
            }, mCameraHandler);
            return true;
        } catch (CameraAccessException | IllegalStateException e) {
            CLogger.Error(TAG, "takePicture: " + e.getMessage());
            return false;
        }
    }
}
