/*
 * Drives an Iristick headset camera for live preview and still capture. Camera-device, ImageReader
 * and still-capture callbacks run on a HandlerThread created in the constructor. Opening a camera
 * records its index and starts an asynchronous open. Once both the device (onOpened) and a
 * SurfaceTexture (setSurfaceTexture) exist, createCaptureSession builds a session over the preview
 * Surface and a JPEG ImageReader, and onConfigured starts a repeating preview request with the
 * current zoom, offset and autofocus mode. Camera and session fields are guarded by mMutex;
 * still-capture state lives in mStillImageContext, whose monitor also lets getStillImageProgress
 * wait. A still comes either from a renderer snapshot when freeze is on, or from a still request
 * whose JPEG bytes arrive through the ImageReader listener.
 */
package com.beldanix.onsight.iristick;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Pair;
import android.view.Surface;

import com.iristick.smartglass.core.Headset;
import com.iristick.smartglass.core.camera.CameraCharacteristics;
import com.iristick.smartglass.core.camera.CameraDevice;
import com.iristick.smartglass.core.camera.CaptureFailure;
import com.iristick.smartglass.core.camera.CaptureListener2;
import com.iristick.smartglass.core.camera.CaptureRequest;
import com.iristick.smartglass.core.camera.CaptureResult;
import com.iristick.smartglass.core.camera.CaptureSession;
import com.iristick.smartglass.support.app.IristickApp;
import com.beldanix.onsight.core.AndroidCaptureManager;
import com.beldanix.onsight.core.StillImageContext;
import com.beldanix.onsight.supportclasses.CLogger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public class IristickCamera {
    /**
     * Marks that no camera is selected; any negative mCameraIndex is treated the same way by
     * several checks below.
     */
    private static final int INVALID_CAMERA_INDEX = -1;

    /**
     * Preview buffer size; its ratio, 1280/720 ≈ 1.778, is also the target when picking stream
     * sizes.
     */
    private static final int FRAME_WIDTH = 1280;
    private static final int FRAME_HEIGHT = 720;
    /**
     * Upper cap on zoom, applied even when the camera reports a larger maximum.
     */
    private static final float MAX_ZOOM_FACTOR = 2.0f;
    private static final int DEFAULT_CAMERA_INDEX = 0;

    /**
     * Device ids "0" and "1" are shown to callers as these friendly names; any other id passes
     * through unchanged in both directions.
     */
    private static final String WIDE_ANGLE_FRIENDLY_ID = "Wide Angle";
    private static final String WIDE_ANGLE_DEVICE_ID = "0";
    private static final String ZOOM_FRIENDLY_ID = "Zoom";
    private static final String ZOOM_DEVICE_ID = "1";

    public static final boolean DBG = false;
    public static final String TAG = "IristickCamera";

    public static final boolean DUMP_CHARACTERISTICS = false;

    /**
     * Set as soon as an open is requested, before onOpened arrives, so a valid index with a null
     * device means an open is pending.
     */
    private int mCameraIndex = INVALID_CAMERA_INDEX;
    /**
     * Index that the no-argument openCamera reopens; refreshed on close, disconnect and failed
     * open.
     */
    private int mLastCameraIndex = DEFAULT_CAMERA_INDEX;

    private Handler mCameraHandler;

    private CameraDevice mIristickCameraDevice = null;
    private CaptureSession mIristickCaptureSession = null;

    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;
    private float mMaxZoom = MAX_ZOOM_FACTOR;
    private float mZoom = 1.0f;
    private Point mOffset = null;
    /**
     * Autofocus mode sent in every request: 1 when the camera lists mode 1, otherwise 0.
     */
    private int mAFMode;
    /**
     * When true, captureStillImage saves a renderer snapshot instead of issuing a still request.
     */
    private boolean mFreeze = false;
    /**
     * Preview orientation saved in onOpened and restored to the renderer on close or disconnect.
     */
    private int lastOrientation = 0;

    private Point mMaxOffset;

    private HandlerThread mCameraThread = null;

    /**
     * Holds the still-capture state; its monitor guards that state and is what
     * getStillImageProgress waits on.
     */
    private StillImageContext mStillImageContext = new StillImageContext();

    private ImageReader mImageReader = null;

    /**
     * Lock for the camera device, session, surface and index fields shared between caller threads
     * and camera callbacks.
     */
    private Object mMutex = new Object();

    /**
     * Returns the handler bound to the camera thread's looper, not the thread itself; passing it
     * routes callbacks onto that thread.
     */
    private Handler getCameraThread() { return mCameraHandler; }

    /**
     * Starts the callback thread at construction, so the handler exists before any open or capture
     * call uses it.
     */
    public IristickCamera(){
        mCameraThread = new HandlerThread("IristickCameraThread");
        mCameraThread.start();
        mCameraHandler = new Handler(mCameraThread.getLooper());
    }

    private final CameraDevice.Listener mCameraListener = new CameraDevice.Listener(){
        @Override
        public void onOpened(CameraDevice camera){
            synchronized(mMutex) {
                mIristickCameraDevice = camera;
                // Rederives the index from the device id, e.g. "1" maps to "Zoom", which is index
                // 1 in the friendly list ["Wide Angle", "Zoom"].
                mCameraIndex = findCameraIndex(mapDeviceIdToFriendlyId(camera.getId()));

                // Does nothing until a SurfaceTexture has been set; setSurfaceTexture then creates
                // the session instead.
                createCaptureSession();
                IristickCaptureManager.getAndroidRenderer().cameraStarted();
                // The renderer's orientation is saved before it is forced to 0 for the headset
                // camera, so close and disconnect can restore it.
                lastOrientation = AndroidCaptureManager.getCameraPreviewOrientation();
                IristickCaptureManager.getAndroidRenderer().setViewfinderOrientation(0);
                // Re-applies the current illumination and laser states by setting each one to its
                // own getter's value.
                IristickCaptureManager.setIlluminationState( IristickCaptureManager.getIlluminationState());
                IristickCaptureManager.setLaserState( IristickCaptureManager.getLaserState());
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera){

            synchronized(mMutex) {
                // Releases the camera and session fields under the same lock as closeCamera, so
                // either path leaves the same state.
                IristickCaptureManager.getAndroidRenderer().cameraStopped();
                IristickCaptureManager.getAndroidRenderer().setViewfinderOrientation(lastOrientation);
                mIristickCameraDevice = null;
                mIristickCaptureSession = null;
                // Falls back to camera 0 when the index was already invalid, for example after
                // closeCamera ran first.
                mLastCameraIndex = mCameraIndex >= 0 ? mCameraIndex : DEFAULT_CAMERA_INDEX;
                mCameraIndex = INVALID_CAMERA_INDEX;
            }
        }

        @Override
        public void onError(CameraDevice camera, int error){
            CLogger.Error(TAG, String.format("onError error openning Iristick camera %d", error));
            synchronized(mMutex) {
                // A camera that failed to open is dropped, so the next openCamera tries it again.
                if (mIristickCameraDevice == null && mCameraIndex != INVALID_CAMERA_INDEX) {
                    mLastCameraIndex = mCameraIndex;
                    mCameraIndex = INVALID_CAMERA_INDEX;
                }
            }
        }

        @Override
        public void onClosed(CameraDevice camera){
        }
    };

    /**
     * Reopens the last used camera, or reports success if one is already open or pending.
     */
    public boolean openCamera() {
        synchronized(mMutex) {
            if(mCameraIndex != INVALID_CAMERA_INDEX) {
                return true;
            }

            int cameraToOpen;
            // Reaching this point means mCameraIndex is -1, so this always picks mLastCameraIndex.
            cameraToOpen = mCameraIndex < 0 ? mLastCameraIndex : mCameraIndex;

            return openCameraInternal(cameraToOpen);
        }
    }

    /**
     * Takes a friendly name such as "Zoom"; an unknown name falls back to camera 0, and a
     * different open camera is closed first.
     */
    public boolean openCamera(String cameraId) {
        synchronized(mMutex) {
            int startupCameraId = findCameraIndex(cameraId);
            if(startupCameraId < 0) {
                CLogger.Warn(TAG, String.format("openCamera camera %s not found. Attempt to use default camera.", cameraId));
                startupCameraId = DEFAULT_CAMERA_INDEX;
            }

            if(mCameraIndex == startupCameraId) {
                return true;
            }
            if(mCameraIndex != INVALID_CAMERA_INDEX)
                closeCamera();

            return openCameraInternal(startupCameraId);
        }
    }

    /**
     * Reads autofocus and zoom limits for the chosen index, then starts the asynchronous open;
     * true means the request was sent, not that the camera opened.
     */
    private boolean openCameraInternal(int cameraToOpen) {
        String[] cameraIds;
        Headset headset = IristickApp.getHeadset();
        if (headset == null) {
            CLogger.Error(TAG, "openCameraInternal Iristick headset not connected");
            return false;
        }

        // The requested camera is already open with a live device, so no second open is issued.
        if(cameraToOpen == mCameraIndex && mIristickCameraDevice != null){
            return true;
        }

        cameraIds = headset.getCameraIdList();

        // Rejects an index beyond the headset's camera list, e.g. index 2 when only "0" and "1"
        // exist.
        if( cameraToOpen >= cameraIds.length ){
            CLogger.Error(TAG,String.format("openCameraInternal: camera %d not available", mCameraIndex));
            return false;
        }

        int[] modes;
        String cameraId = cameraIds[cameraToOpen];

        CameraCharacteristics characteristics = headset.getCameraCharacteristics(cameraId);

        // 0 = autofocus off, 1 = auto focus mode
        mAFMode = 0;
        modes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        // Picks mode 1 only if listed; with no list or without 1, autofocus stays off.
        if(modes != null){
            for(int mode : modes){
                if(mode == 1 && mAFMode == 0)
                {
                    mAFMode = mode;
                }
            }
        }

        // E.g. a reported max of 4.0 is capped to 2.0, and a missing value defaults to 1.0, which
        // disables zoom.
        mMaxZoom = Math.min(MAX_ZOOM_FACTOR, characteristics.get( CameraCharacteristics.SCALER_MAX_ZOOM , 1.0f));
        mMaxOffset = characteristics.get(CameraCharacteristics.SCALER_MAX_OFFSET);
        // A camera that reports no maximum offset gets (0,0).
        if(mMaxOffset == null){
            mMaxOffset = new Point(0,0);
        }

        // Set before the open completes so repeated open calls return early and onError can
        // recognise a pending open.
        mCameraIndex = cameraToOpen;

        headset.openCamera(cameraId, mCameraListener, getCameraThread());

        return true;
    }

    /**
     * Searches the friendly-name list, so callers must pass a name such as "Wide Angle", not a
     * device id; -1 when absent or no headset.
     */
    private int findCameraIndex(String deviceName) {
        Headset headset = IristickApp.getHeadset();
        if (headset == null) {
            return INVALID_CAMERA_INDEX;
        }

        String[] ids = getFriendlyCameraIdList(headset);
        for (int i=0 ; i < ids.length; i++) {
            if (ids[i].equals(deviceName)) {
                return i;
            }
        }
        return INVALID_CAMERA_INDEX;
    }

    /**
     * Returns friendly names, or null when no headset is connected.
     */
    public String[] getCameraIds() {
        Headset headset = IristickApp.getHeadset();
        if (headset == null) {
            CLogger.Error(TAG, "getCameraIds Iristick headset not connected");
            return null;
        }
        return getFriendlyCameraIdList(headset);
    }

    /**
     * The result follows the headset's camera order, so its positions are the indexes used
     * throughout this class.
     */
    private String[] getFriendlyCameraIdList(Headset headset) {
        String []cameraIds = headset.getCameraIdList();
        String []friendlyIds = cameraIds;
        for(int i = 0; i < cameraIds.length; ++i) {
            friendlyIds[i] = mapDeviceIdToFriendlyId(cameraIds[i]);
        }
        return friendlyIds;
    }

    private String mapDeviceIdToFriendlyId(String deviceId)  {
            if(deviceId.equals(WIDE_ANGLE_DEVICE_ID))
                return WIDE_ANGLE_FRIENDLY_ID;
            else if(deviceId.equals(ZOOM_DEVICE_ID))
                return ZOOM_FRIENDLY_ID;
            return deviceId;
    }

    private String mapFriendlyIdToDeviceId(String friendlyId)  {
        if(friendlyId.equals(WIDE_ANGLE_FRIENDLY_ID))
            return WIDE_ANGLE_DEVICE_ID;
        else if(friendlyId.equals(ZOOM_FRIENDLY_ID))
            return ZOOM_DEVICE_ID;
        return friendlyId;
    }

    /**
     * Returns "" when no headset or no camera index; a pending open already reports its name.
     */
    public String getCurrentCameraId() {
        Headset headset = IristickApp.getHeadset();
        if (headset == null  || mCameraIndex < 0)
            return "";
        String []ids = getFriendlyCameraIdList(headset);
        return ids[mCameraIndex];
    }

    public boolean closeCamera(){
        synchronized(mMutex) {
            // With no device, including during a pending open, nothing is closed and true is
            // returned.
            if(mIristickCameraDevice == null || mCameraIndex < 0)
                return true;
            mLastCameraIndex = mCameraIndex;
            // The index is invalidated before the device closes so that a late onConfigured
            // ignores the old session.
            mCameraIndex = INVALID_CAMERA_INDEX;
            mIristickCameraDevice.close();
            mIristickCameraDevice = null;
            mIristickCaptureSession = null;
            IristickCaptureManager.getAndroidRenderer().cameraStopped();
            IristickCaptureManager.getAndroidRenderer().setViewfinderOrientation(lastOrientation);
            Headset headset = IristickApp.getHeadset();
            // Torch and laser pointer are switched off with the camera.
            headset.setTorchMode(false);
            headset.setLaserPointer(false);

            return true;
        }
    }

    private final CaptureSession.Listener mCaptureSessionListener = new CaptureSession.Listener(){
        @Override
        public void onConfigured (CaptureSession session){
            synchronized(mMutex) {
                // Ignores a session that finished configuring after the camera was closed, so no
                // repeating request goes to a closed camera.
                if(mCameraIndex == INVALID_CAMERA_INDEX)
                    return;
                mIristickCaptureSession = session;
                // Starts the preview as soon as the session is usable.
                setCapture();
            }
        }
        @Override
        public void onConfigureFailed (CaptureSession session, int reason){
            CLogger.Error(TAG, String.format("onConfigureFailed failed to configure capture listener {%d}", reason));
        }
        @Override
        public void onReady(CaptureSession session) {
        }
        @Override
        public void onCaptureQueueEmpty(CaptureSession session) {
        }
        @Override
        public void onClosed(CaptureSession session) {
            synchronized(mMutex) {
                // Only clears the field if it still holds this session, since a newer session may
                // already have replaced it.
                if(mIristickCaptureSession == session)
                    mIristickCaptureSession = null;
            }
        }
        @Override
        public void onActive(CaptureSession session) {
            // Fires a one-shot autofocus when the session starts processing requests.
            triggerAF();
        }
    };

    public void setSurfaceTexture( SurfaceTexture surfaceTexture ){
        synchronized(mMutex) {
            mSurfaceTexture = surfaceTexture;
            // The old Surface is released before the new texture is wrapped, so only one Surface
            // exists at a time.
            if (mSurface != null)
                mSurface.release();
            mSurface = new Surface( mSurfaceTexture );

            // If the camera is already open, this builds the session; otherwise onOpened will.
            createCaptureSession();
        }
    }

    public boolean triggerAF(){
        // This runs from onActive on the camera thread too, so it takes mMutex against a close.
        synchronized(mMutex) {
            // Autofocus needs a configured session, a preview surface and an open camera; any
            // missing piece returns false.
            if(mIristickCaptureSession == null  || mSurface == null  || mCameraIndex == INVALID_CAMERA_INDEX){
                return false;
            }

            // Cameras without autofocus mode 1 never get a trigger.
            if(mAFMode != 1){
                return false;
            }

            CaptureRequest request = createCaptureRequest(true);
            // A one-shot capture without a listener; the repeating preview request keeps running.
            mIristickCaptureSession.capture(request, null, null);

            return true;
        }
    }

    /**
     * Returns (preview, picture) sizes whose width/height ratios lie within 0.1 of the target,
     * preferring the largest preview size; both may be null, and the whole result is null without
     * headset or characteristics.
     */
    private Pair<Point, Point> chooseResolutions(String cameraId, float ratio){
        Headset headset = IristickApp.getHeadset();
        if (headset == null) {
            CLogger.Error("chooseResolutions: Error Iristick headset not connected");
            return null;
        }
        // Mapping leaves device ids like "0" unchanged, so either a friendly name or a device id
        // resolves.
        CameraCharacteristics characteristics = headset.getCameraCharacteristics(mapFriendlyIdToDeviceId(cameraId));
        if(characteristics == null){
            CLogger.Error("chooseResolutions: Error getting camera characteristics");
            return null;
        }
        double aspectRatioThreshold = 0.1;
        Point selPreviewSize = null, selPictureSize = null;
        if(characteristics != null){
            CameraCharacteristics.StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Point[] previewSizes = map.getSizes();
            Point[] pictureSizes = map.getSizes();
            List<Point> candidatePreviewSizes = new LinkedList<Point>();

            for(Point p : previewSizes){
                // E.g. target 1.778: 1920x1080 (1.778) passes, 640x480 (1.333, off by 0.444) is
                // dropped.
                float aspect = (float)p.x / (float)p.y;
                float delta = Math.abs(aspect - ratio);
                if( delta <= aspectRatioThreshold ){
                    candidatePreviewSizes.add(p);
                }
            }

            Collections.sort(candidatePreviewSizes, new Comparator<Point>(){
                @Override
                public int compare(Point p1, Point p2){
                    int sz1 = p1.y * p1.x, sz2 = p2.y * p2.x;
                    if( sz1 < sz2 )
                        return -1;
                    else if( sz1 > sz2 )
                        return 1;
                    return 0;
                }

            });
            // Sorting by area ascending and then reversing puts the largest candidate first.
            Collections.reverse(candidatePreviewSizes);
            selPreviewSize = candidatePreviewSizes.size() > 0 ?  candidatePreviewSizes.get(0) : null;
            for(Point s : candidatePreviewSizes){
                // The picture size is the first entry in the map's order whose ratio is within 0.1
                // of the candidate's, not necessarily the largest.
                for(Point p : pictureSizes){
                    float aspect = (float)s.x / (float)s.y;
                    float delta = Math.abs(aspect - (float) p.x / (float)p.y);
                    if( delta <= aspectRatioThreshold ){
                        selPreviewSize = s;
                        selPictureSize = p;
                        break;
                    }
                }

                if(selPictureSize != null){
                    break;
                }
            }

        }
        return new Pair<>(selPreviewSize, selPictureSize);
    }

    private void createCaptureSession(){
        // Needs both an opened device and a surface; onOpened and setSurfaceTexture each call
        // this, so whichever comes last builds the session.
        if(mIristickCameraDevice == null || mSurfaceTexture == null  || mSurface == null  || mCameraIndex == INVALID_CAMERA_INDEX){
            return;
        }

        Pair<Point, Point> selectedSizes = chooseResolutions(mIristickCameraDevice.getId(), (float)FRAME_WIDTH / (float)(FRAME_HEIGHT));
        // The preview buffer is always 1280x720, whatever preview size chooseResolutions picked.
        mSurfaceTexture.setDefaultBufferSize(FRAME_WIDTH, FRAME_HEIGHT);
        IristickCaptureManager.getAndroidRenderer().setCameraResolution(FRAME_WIDTH, FRAME_HEIGHT, false);

        // The reader is created once and kept across sessions and camera switches, so its size
        // comes from the first chosen picture size; it holds at most 2 images.
        if(mImageReader == null) {
            mImageReader = ImageReader.newInstance(selectedSizes.second.x, selectedSizes.second.y, ImageFormat.JPEG, 2);
            mImageReader.setOnImageAvailableListener(new IristickStillImageListener(), getCameraThread());
        }

        // Cleared so that, until onConfigured stores the new session, capture calls see none.
        mIristickCaptureSession = null;

        List<Surface> targets = new ArrayList<>();
        targets.add(mSurface);
        targets.add(mImageReader.getSurface());
        try {
            // Targets both preview and still surfaces, so later still requests need no new
            // session; a failure is logged and leaves the session null.
            mIristickCameraDevice.createCaptureSession(targets, mCaptureSessionListener, null);
        } catch (Exception ex) {
            CLogger.Error(TAG, "createCaptureSession: failed to create the capture session: " + ex);
        }
    }

    private void setCapture()  {
        // Called from onConfigured and on each zoom change; before a session exists it only logs.
        if(mIristickCaptureSession == null  || mSurface == null ){
            CLogger.Error(TAG, "setCapture: the capture session is not configured");
            return;
        }

        try {
            CaptureRequest request = createCaptureRequest(false);
            // Replaces any previous repeating request, which is how zoom changes reach the
            // preview; exceptions, including those from requireNonNull, are logged.
            mIristickCaptureSession.setRepeatingRequest(request, null, null);
        } catch (Exception ex)  {
            CLogger.Error(TAG, "setCapture: failed to set the repeating request: " + ex);
        }
    }

    private CaptureRequest createCaptureRequest(boolean triggerAF){
        // template 1 = preview
        CaptureRequest.Builder builder = Objects.requireNonNull(mIristickCameraDevice)
                .createCaptureRequest(1);
        // Requests target only the preview surface; stills use the ImageReader through a separate
        // request.
        builder.addTarget(Objects.requireNonNull(mSurface));
        // Zoom and offset go into every request, so autofocus triggers keep the preview's framing.
        builder.set(CaptureRequest.SCALER_ZOOM,mZoom);
        if(mOffset != null)
            builder.set(CaptureRequest.SCALER_OFFSET, mOffset);
        builder.set(CaptureRequest.CONTROL_AF_MODE, mAFMode);
        // The trigger is sent only when autofocus mode 1 was chosen.
        if(triggerAF && mAFMode != 0){
            // 1 = start autofocus trigger
            builder.set(CaptureRequest.CONTROL_AF_TRIGGER, 1);
        }

        return builder.build();
    }

    public float getZoomFactor(){
        return mZoom;
    }

    public boolean setZoomFactor(float zoom){
        // Clamps into [1, max], e.g. 3.0 becomes 2.0 and 0.5 becomes 1.0; the value is kept even
        // if no session exists to receive it.
        mZoom = Math.max(1.0f, Math.min(zoom,mMaxZoom));
        setCapture();
        return true;
    }

    public float getMaxZoomLevel(){
        return mMaxZoom;
    }

    public void setFreeze(boolean freeze){
        mFreeze = freeze;
    }

    public boolean getFreeze() {
        return mFreeze;
    }

    public AndroidCaptureManager.Resolution getCurrentStillImageResolution() {
        synchronized(mStillImageContext) {
            // Only the height limit is tracked, so the width is reported as 0.
            return new AndroidCaptureManager.Resolution(0,mStillImageContext.maxHeight);
        }
    }

    public AndroidCaptureManager.Resolution getStillImageResolution(int index) {
        Headset headset = IristickApp.getHeadset();
        if (headset == null) {
            CLogger.Error("getStillImageResolution: Error Iristick headset not connected");
            return null;
        }
        if (mCameraIndex == INVALID_CAMERA_INDEX) {
            CLogger.Error("getStillImageResolution: Iristick camera not open");
            return null;
        }
        // The friendly name of the current camera is mapped back to its device id to look up its
        // characteristics.
        CameraCharacteristics characteristics = headset.getCameraCharacteristics(mapFriendlyIdToDeviceId(getCurrentCameraId()));
        if(characteristics == null){
            CLogger.Error("getStillImageResolution: Error getting camera characteristics");
            return null;
        }
        CameraCharacteristics.StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Point[] pictureSizes = map.getSizes();
        // Valid indexes are 0 to sizes-1; anything else logs and returns null, which callers can
        // use to end an enumeration.
        if( index >= 0 && index < pictureSizes.length) {
            Point point = pictureSizes[index];
            return new AndroidCaptureManager.Resolution(point.x, point.y);
        }
        CLogger.Error("getStillImageResolution: No more resolutons");
        return null;
    }

    public void setStillImageResolution(float maxHeight){
        synchronized(mStillImageContext) {
            // The float is truncated, e.g. 719.9 becomes 719.
            mStillImageContext.maxHeight = (int) maxHeight;
        }
    }

    public void setStillImageAspectRatio(float aspect){
        synchronized(mStillImageContext) {
            mStillImageContext.setOutputAspect(aspect);
        }
    }

    public boolean captureStillImage(String filename, int quality) {
        synchronized(mStillImageContext) {
            // A null filename or a capture already in progress is rejected and recorded as an
            // unknown error.
            if (filename == null || mStillImageContext.inProgress()) {
                CLogger.Error("IristickCamera.captureStillImage: invalid parameters");
                mStillImageContext.fail(AndroidCaptureManager.STILL_ERROR_UNKNOWN);
                return false;
            }

            // Without a configured session no capture is possible, so a camera failure is
            // recorded.
            if (mIristickCaptureSession == null) {
                mStillImageContext.fail(AndroidCaptureManager.STILL_ERROR_CAMERA_FAILURE);
                return false;
            }

            // Reset comes before filename and quality are stored, so stale values from a previous
            // capture are cleared first.
            mStillImageContext.reset();
            mStillImageContext.filename = filename;
            mStillImageContext.jpegQuality = quality;

            // The freeze path finishes synchronously here; the other path returns after sending
            // the request and finishes in the ImageReader listener.
            if( mFreeze){
                captureFreezeFrame();
            }else {
                // Both progress states are set back to back, since no stabilisation step waits in
                // between.
                mStillImageContext.setState(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_STABILIZING);
                mStillImageContext.setState(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_STARTED);
                sendStillImageCaptureRequest();
            }
            return true;
        }
    }

    /**
     * Builds the still from the renderer's current snapshot: crop to the requested aspect if
     * needed, scale down to the height limit, then save as JPEG; when called from
     * captureStillImage it runs holding the mStillImageContext lock.
     */
    void captureFreezeFrame(){
        mStillImageContext.setState(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_CAPTURING);
        StillImageContext.playShutterSound();
        mStillImageContext.setState(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_PROCESSING);
        Bitmap bitmap = IristickCaptureManager.getAndroidRenderer().takeFreezeSnapshot(mStillImageContext.maxHeight,mZoom);
        if (bitmap == null) {
            mStillImageContext.fail(AndroidCaptureManager.STILL_ERROR_CAMERA_FAILURE);
            return;
        }

        AndroidCaptureManager.Resolution capturedSize = new AndroidCaptureManager.Resolution(bitmap.getWidth(), bitmap.getHeight());
        // Desired width is the context aspect times maxHeight, e.g. aspect 1.5 with maxHeight 720
        // gives 1080x720.
        AndroidCaptureManager.Resolution desiredSize = new AndroidCaptureManager.Resolution((int)(mStillImageContext.getAspect() * (float)mStillImageContext.maxHeight),
                mStillImageContext.maxHeight);

        float capturedAspect = capturedSize.aspectRatio();
        float desiredAspect = desiredSize.aspectRatio();

        // Crops only when the ratios differ by at least 0.1, e.g. a 1.778 snapshot against a
        // desired 1.5.
        if(Math.abs(capturedAspect - desiredAspect) >= .1f){
            Bitmap tmp = StillImageContext.createCroppedBitmap(bitmap, desiredAspect, 1f, null);
            if(bitmap != null)
                bitmap.recycle();
            bitmap = tmp;
        }

        // Scales only when taller than the limit, and then to the exact desired size, so smaller
        // snapshots are never enlarged.
        if( bitmap.getHeight() > mStillImageContext.maxHeight){
            Bitmap tmp = Bitmap.createScaledBitmap(bitmap, desiredSize.Width, desiredSize.Height, true);
            if(bitmap != null)
                bitmap.recycle();
            bitmap = tmp;
        }

        mStillImageContext.setState(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_SAVING);
        // A failed write is recorded as a disk-write error instead of ending in the stopped state.
        if(StillImageContext.saveBitmapToJpeg(bitmap, mStillImageContext.filename, mStillImageContext.jpegQuality)){
            mStillImageContext.setState(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_STOPPED);
        }else{
            mStillImageContext.fail(AndroidCaptureManager.STILL_ERROR_DISK_WRITE_FAILURE);
        }
    }

    private void sendStillImageCaptureRequest(){
        // Without a session the request is silently skipped, leaving the state set by
        // captureStillImage.
        if(mIristickCaptureSession != null) {
            // template 2 = still capture
            CaptureRequest.Builder builder = Objects.requireNonNull(mIristickCameraDevice)
                    .createCaptureRequest(2);
            // Only the ImageReader surface is targeted, so the JPEG goes to the reader and the
            // preview is not part of this request.
            builder.addTarget(mImageReader.getSurface());

            // The still uses the preview's zoom and offset, so it matches what the user sees.
            builder.set(CaptureRequest.SCALER_ZOOM, mZoom);
            if(mOffset != null)
                builder.set(CaptureRequest.SCALER_OFFSET,mOffset);

            CaptureRequest request = builder.build();
            // The listener runs on the camera thread and plays the shutter sound on start or
            // records a failure.
            mIristickCaptureSession.capture(request, new IristickCaptureListener2(), getCameraThread());
        }
    }

    /**
     * Waits up to timeout milliseconds (0 means indefinitely, per Object.wait) for a notify on the
     * context, then returns its state whether or not one arrived.
     */
    public int getStillImageProgress(int timeout) {
        int state;
        synchronized(mStillImageContext) {
            try {
                // wait releases the context lock, so the listener threads can update the state
                // meanwhile; an interrupt just ends the wait early.
                mStillImageContext.wait(timeout);
            }catch (InterruptedException e) {
            }
            state = mStillImageContext.getState();
        }
        return state;
    }

    public int getStillImageError () {
        synchronized(mStillImageContext) {
            return mStillImageContext.lastError;
        }
    }

    /**
     * Logs output sizes, characteristic and request keys, autofocus, exposure and white-balance
     * modes, and scaler and sensor limits; takes a device id, not a friendly name.
     */
    static public void dumpCharacteristics(String id){
        Log.d(TAG, "");
        Log.d(TAG, "==========================================");
        Log.d(TAG, "*** Camera " + id + " ***");
        Headset headset = IristickApp.getHeadset();
        if (headset == null) {
            Log.d(TAG, ".dumpCharacteristics: Error getting headset");
            return;
        }
        CameraCharacteristics characteristics = headset.getCameraCharacteristics(id);
        if(characteristics == null){
            Log.d(TAG, ".dumpCharacteristics: Error getting camera characteristics");
            return;
        }
        CameraCharacteristics.StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

        Log.d(TAG, "---- Output Sizes ----");
        Point[] pictureSizes = map.getSizes();
        for(Point p : pictureSizes)
            Log.d(TAG, String.format("%dx%d", p.x, p.y));

        {
            Log.d(TAG, "CameraCharacteristics GetKeys:");
            Iterator<CameraCharacteristics.Key<?>> it = characteristics.getKeys().iterator();
            while (it.hasNext()) {
                CameraCharacteristics.Key<?> key = it.next();
                Log.d(TAG, "    " + key.getName());
            }
        }


        Log.d(TAG, "CaptureRequestKeys:");
        {
            Iterator<CaptureRequest.Key<?>> it = characteristics.getAvailableCaptureRequestKeys().iterator();
            while(it.hasNext()){
                CaptureRequest.Key<?> key = it.next();
                Log.d(TAG, "    " + key.getName() + ":");
            }
        }

        Log.d(TAG, "CONTROL_AE_AVAILABLE_MODES:");
        int[] modes = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
        for( int m : modes){
            Log.d(TAG, "    " + m);
        }

        Log.d(TAG, "CONTROL_AF_AVAILABLE_MODES:");
        modes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        for( int m : modes){
            Log.d(TAG, "    " + m);
        }


        Log.d(TAG, "CONTROL_AWB_AVAILABLE_MODES:");
        modes = characteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
        for( int m : modes){
            Log.d(TAG, "    " + m);
        }

        Log.d(TAG, "LENS_SHORTEST_FOCUS_DISTANCE: " + characteristics.get(CameraCharacteristics.LENS_SHORTEST_FOCUS_DISTANCE));
        Log.d(TAG, "SCALER_MAX_OFFSET: " + characteristics.get(CameraCharacteristics.SCALER_MAX_OFFSET));
        Log.d(TAG, "SCALER_MAX_ZOOM: " + characteristics.get(CameraCharacteristics.SCALER_MAX_ZOOM));
        Log.d(TAG, "SENSOR_MAX_EXPOSURE_TIME: " + characteristics.get(CameraCharacteristics.SENSOR_MAX_EXPOSURE_TIME));
        Log.d(TAG, "SENSOR_MAX_FRAME_DURATION: " + characteristics.get(CameraCharacteristics.SENSOR_MAX_FRAME_DURATION));
        Log.d(TAG, "SENSOR_MAX_GAIN: " + characteristics.get(CameraCharacteristics.SENSOR_MAX_GAIN));
        Log.d(TAG, "SENSOR_MIN_EXPOSURE_TIME: " + characteristics.get(CameraCharacteristics.SENSOR_MIN_EXPOSURE_TIME));
    }

    /**
     * Runs on the camera thread when the still request's JPEG reaches the reader, and passes its
     * bytes to the still-image context.
     */
    class IristickStillImageListener implements ImageReader.OnImageAvailableListener {
        @Override
        public void onImageAvailable(ImageReader imageReader){
            synchronized(mStillImageContext) {
                // The state is set under the lock, but the image is acquired outside it so waiters
                // are not blocked while it is fetched.
                mStillImageContext.setState(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_PROCESSING);
            }

            Image image = null;
            try {
                // Can throw IllegalStateException when the reader's 2-image limit is already held;
                // that case is logged and the image is skipped.
                image = imageReader.acquireLatestImage();
            }catch(IllegalStateException e){
                CLogger.Error(TAG, String.format("IristickStillImageListener.onImageAvailable: Exception calling acquireNextImage: %s", e.toString()));
                image = null;
            }

            if( image != null) {
                synchronized (mStillImageContext) {

                    if (image.getPlanes().length > 0) {
                        // A JPEG image carries its compressed data in the single first plane,
                        // which is copied out before the image is closed.
                        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                        byte[] bytes = new byte[buffer.remaining()];
                        buffer.get(bytes);

                        mStillImageContext.createBitmap(bytes, null, 1f);
                        image.close();
                    }
                }
            }
        }
    }

    /**
     * Receives callbacks for the still request only: the shutter sound on start and a camera
     * failure on error; the other callbacks are empty.
     */
    class IristickCaptureListener2 extends CaptureListener2 {
        @Override
        public void onCaptureStarted(CaptureSession session, CaptureRequest request, long timestamp){
            StillImageContext.playShutterSound();
        }

        @Override
        public void onCaptureFailed(CaptureSession session, CaptureRequest request, CaptureFailure failure){
            synchronized(mStillImageContext) {
                // The failure is recorded under the context lock, the same lock captureStillImage
                // and the progress waiters use.
                mStillImageContext.fail(AndroidCaptureManager.STILL_ERROR_CAMERA_FAILURE);
            }
        }

        @Override
        public void onCaptureBufferLost (CaptureSession session, CaptureRequest request,Surface target,long frameNumber){
        }

        @Override
        public void onCaptureCompleted (CaptureSession session, CaptureRequest request, CaptureResult result){
        }

        @Override
        public void onCaptureSequenceCompleted(CaptureSession session, int sequenceId, long frameNumber){
        }

        @Override
        public void onCaptureSequenceAborted (CaptureSession session, int sequenceId){
        }

        @Override
        public void onPostProcessCompleted (CaptureSession session,
                                            CaptureRequest request,
                                            CaptureResult result){
        }
    }

}
