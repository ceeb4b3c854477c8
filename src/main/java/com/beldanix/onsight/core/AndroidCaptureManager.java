/*
 * Exposes one process-wide camera pipeline as static calls: initialize creates a camera object
 * (using whichever camera API the device profile selects), a video encoder, and a renderer built
 * later on the main looper; deinitialize stops and drops the camera and encoder. Preview use is
 * reference-counted under a shared mutex: the camera opens on the first reference and closes on
 * the last, and activity pause and resume close it and resume the surface view around those
 * counts. startEncoding and stopEncoding add and release one preview reference and lock or restore
 * camera orientation around the encoder. Zoom, focus, flash, illumination, still capture and
 * overlay calls are forwarded to the current camera or renderer and mostly return a fallback value
 * when none exists. A background worker steps the zoom while a direction is held, and the nested
 * Resolution type carries sizes and reads and writes them as XML.
 */
package com.beldanix.onsight.core;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.beldanix.onsight.iristick.IristickCaptureManager;
import com.beldanix.onsight.iristick.IristickManager;
import com.beldanix.onsight.supportclasses.CLogger;
import com.beldanix.onsight.supportclasses.CoreApi;
import com.beldanix.onsight.supportclasses.Device;
import com.beldanix.onsight.supportclasses.USBDeviceListener;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * All state is static, so every caller in the process shares one camera, encoder, renderer and
 * preview count.
 */
public class AndroidCaptureManager {
    public static final String TAG = "AndroidCaptureManager";
    public static final boolean VERBOSE = false;

    /**
     * Mutable width and height pair, used both for pixel sizes and for aspect ratios such as the
     * 4x3 and 16x9 constants.
     */
    public static class Resolution {
        public static final Resolution ASPECT_4_3 = new Resolution(4, 3);
        public static final Resolution ASPECT_16_9 = new Resolution(16, 9);

        public int Width;
        public int Height;
        public Resolution(int width, int height) {
            Width = width;
            Height = height;
        }

        /**
         * A null argument raises InvalidParameterException instead of a NullPointerException.
         */
        public Resolution(Resolution res) {
            if (res == null) {
                throw new InvalidParameterException("null Resolution");
            }
            Width = res.Width;
            Height = res.Height;
        }

        public void set(int width, int height) {
            Width = width;
            Height = height;
        }

        /**
         * Uses float division, e.g. 1920x1080 gives about 1.778. A zero Height yields infinity, or
         * NaN when both are zero, instead of throwing.
         */
        public float aspectRatio() {
            return (float)Width / (float)Height;
        }

        public long pixels() {
            return Width*Height;
        }

        public int gcd() {
            return gcd(Width, Height);
        }

        /**
         * Euclid's algorithm by recursion: gcd(1920,1080) goes to (1080,840), (840,240),
         * (240,120), (120,0) and returns 120, so 1920x1080 reduces to 16x9. When b is 0 the result
         * is a, and gcd(0,0) is 0.
         */
        public static int gcd(int a, int b) {
            return b == 0 ? a : gcd(b, a % b);
        }

        /**
         * Null-safe field comparison. It does not override equals, so hash-based collections will
         * not treat equal sizes as equal.
         */
        public boolean compare(Resolution other) {
            return other != null && other.Width == Width && other.Height == Height;
        }

        @Override
        public String toString() {
            return Width + "x" + Height;
        }

        /**
         * Writes one resolution element with Width and Height attributes. A null serializer writes
         * nothing.
         */
        public void toXml(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException {
            if (serializer != null) {
                serializer.startTag(null, "resolution");
                serializer.attribute("", "Width", ""+Width);
                serializer.attribute("", "Height", ""+Height);
                serializer.endTag(null, "resolution");
            }
        }

        /**
         * Null entries are skipped, so fewer elements than the array length can be written. The
         * array reader below expects an exact count.
         */
        public static void toXml(XmlSerializer serializer, Resolution[] res) throws IllegalArgumentException, IllegalStateException, IOException {
            if (res != null) {
                for (Resolution r : res) {
                    if (r != null) {
                        r.toXml(serializer);
                    }
                }
            }
        }

        /**
         * Fills this object from the stream and returns it. The first event is taken with next(),
         * so the parser must sit just before the resolution start tag. A stack tracks element
         * depth, text events are ignored, and reading stops once the outermost element closes. If
         * Width or Height is absent, parseInt receives null and throws NumberFormatException.
         */
        public Resolution fromXml(XmlPullParser parser) throws XmlPullParserException, IOException {
            Stack<String> tags = new Stack<>();

            int eventType = parser.next();
            while (true)
            {
                if (eventType == XmlPullParser.START_TAG)
                {
                    tags.push(parser.getName());

                    // Only the outermost tag is checked. Nested tags of any name are accepted, and
                    // a nested resolution tag overwrites the fields again.
                    if ((tags.size() == 1) && (tags.peek().compareTo("resolution") != 0))
                    {
                        throw new IllegalStateException("incorrect starting tag "+tags.peek()+", looking for resolution");
                    }

                    if (tags.peek().compareTo("resolution") == 0)
                    {
                        Width = Integer.parseInt(parser.getAttributeValue(null, "Width"));
                        Height = Integer.parseInt(parser.getAttributeValue(null, "Height"));
                    }
                }
                else if (eventType == XmlPullParser.END_TAG)
                {
                    tags.pop();
                    // An empty stack means the outermost element just closed. The parser is left
                    // on that end tag, so the next read starts right after it.
                    if (tags.size() == 0)
                    {
                        break;
                    }
                }
                eventType = parser.next();
            }

            return this;
        }

        /**
         * Reads numElements consecutive resolution elements in order. A count of 0 returns an
         * empty array without touching the parser, and a negative count throws
         * NegativeArraySizeException.
         */
        public static Resolution[] fromXml(XmlPullParser parser, int numElements) throws XmlPullParserException, IOException {
            Resolution[] res = new Resolution[numElements];
            for (int i = 0; i < numElements; ++i) {
                res[i] = new Resolution(0,0);
                res[i].fromXml(parser);
            }
            return res;
        }
    }

    private static final int INTERNAL_VIDEO = 0;
    private static final int EXTERNAL_VIDEO = 1;

    /**
     * Progress codes reported by getStillImageState. The error code 1000 stands outside the
     * stepwise sequence and is also returned when there is no camera.
     */
    public static final int STILL_IMAGE_CAPTURE_PROGRESS_STOPPED = 0;
    public static final int STILL_IMAGE_CAPTURE_PROGRESS_STARTED = 1;
    public static final int STILL_IMAGE_CAPTURE_PROGRESS_STABILIZING = 2;
    public static final int STILL_IMAGE_CAPTURE_PROGRESS_FOCUS_DONE = 3;
    public static final int STILL_IMAGE_CAPTURE_PROGRESS_CAPTURING = 4;
    public static final int STILL_IMAGE_CAPTURE_PROGRESS_PROCESSING = 5;
    public static final int STILL_IMAGE_CAPTURE_PROGRESS_SAVING = 6;
    public static final int STILL_IMAGE_CAPTURE_PROGRESS_ERROR = 1000;

    /**
     * Codes reported by getStillImageError. UNKNOWN is also the answer when there is no camera.
     */
    public static final int STILL_ERROR_NONE = 0;
    public static final int STILL_ERROR_CAMERA_FAILURE = 1; // capture error
    public static final int STILL_ERROR_DISK_WRITE_FAILURE = 2; // storage error
    public static final int STILL_ERROR_UNKNOWN = 3;

    /**
     * Bounds that the zoom worker clamps to. The maximum is copied into mMaxZoomFactor.
     */
    protected static final int MAX_ZOOM_FACTOR = 3;
    protected static final int MIN_ZOOM_FACTOR = 1;

    /**
     * Direction codes passed to setZoom. UNCHANGED stops the zoom worker.
     */
    private static final int ZOOM_UNCHANGED = 0;
    private static final int ZOOM_TELE = 1;
    private static final int ZOOM_WIDE = 2;

    private static final int FOCUS_TYPE_AUTO = 2;
    private static final int FOCUS_TYPE_MANUAL = 3;

    private static final int FOCUS_MIN_RATE = 0;
    private static final int FOCUS_MAX_RATE = 0;
    private static final int FOCUS_FAR_VALUE = 0;
    private static final int FOCUS_NEAR_VALUE = 0;

    /**
     * FOCUS_STOP is the value deinitialize and setFocus store into mFocusLevel.
     */
    private static final int FOCUS_STOP = 0;
    private static final int FOCUS_FAR = 1;
    private static final int FOCUS_NEAR = 2;

    /**
     * getIlluminationLevel reports the MAX value when there is no camera.
     */
    private static final int ILLUMINATION_LEVEL_OFF = 0;
    private static final int ILLUMINATION_LEVEL_MAX = 7;

    /**
     * TRACK_ILLUM has no FlashMode counterpart. Selecting it turns on illumination tracking in the
     * camera and leaves the camera's flash mode as it was.
     */
    public static final int FLASH_MODE_OFF = 0;
    public static final int FLASH_MODE_ON = 1;
    public static final int FLASH_MODE_AUTO = 2;
    public static final int FLASH_MODE_TRACK_ILLUM = 3;

    // handle to native core
    private static long mCoreHandle;
    /**
     * Set by setView. It is paused and resumed by the lifecycle calls only while a preview
     * reference is held.
     */
    private static AndroidSurfaceView mSurfaceView;
    /**
     * The camera is opened only once this texture has been supplied through
     * updateCameraSurfaceTexture.
     */
    private static SurfaceTexture mSurfaceTexture;
    /**
     * Count of successful startCameraPreview calls not yet matched by stopCameraPreview. The
     * camera opens on the 0 to 1 step and closes on the 1 to 0 step.
     */
    private static int mCameraPreviewRefCount;
    private static IAndroidCamera mCamera;
    private static AndroidRenderer mRenderer;
    private static AndroidEncoder mEncoder;
    /**
     * Last orientation applied to the preview. It is handed back to the camera when orientation is
     * unlocked after encoding.
     */
    private static int mOrientation;
    /**
     * Read and advanced by the zoom worker without the mutex.
     */
    private static float mZoomFactor = 1.0f;

    private static int mFocusType = FOCUS_TYPE_AUTO;
    private static int mFocusLevel;
    private static int mMaxZoomFactor = MAX_ZOOM_FACTOR;
    private static ZoomThread mZoomThread;
    /**
     * Guards the preview count, camera open and close, and the encoding sequence. Many setters,
     * such as setZoomFactor and setFlashMode, run without it.
     */
    private static Object mMutex = new Object(); // used to synchronize APIs
    private static boolean mHasCameraPermission;

    /**
     * Set on every initialize from the device profile. It chooses the camera class and gates the
     * casts used for focus-at-point. The camera-id and illumination queries read the profile again
     * instead of this flag.
     */
    private static boolean mUsingCamera2Api;
    /**
     * Set by onPause and cleared by onResume. While set, it stops the first preview reference from
     * opening the camera.
     */
    private static boolean mActivityPaused;

    /**
     * Broadcast action and extra that report which sensor is active. The receiver is registered
     * only when Build.DEVICE equals RW_NAVIGATOR_500.
     */
    private static final String ACTION_RW_CAMERA_GET = "com.android.settings.realwear_camera_GET";
    private static final String EXTRA_RW_SENSOR = "sensor";
    private static final String RW_NAVIGATOR_500 = "Navigator-500";
    private static final String RW_TELEPHOTO_ON = "full";
    /**
     * Last reported sensor state. It starts false, so a first broadcast reporting the telephoto
     * value counts as a change.
     */
    private static boolean mRwTelephotoOn;

    private static BroadcastReceiver mCameraReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_RW_CAMERA_GET.equals(action)) {
                boolean telephotoOn = intent.getStringExtra(EXTRA_RW_SENSOR).equals(RW_TELEPHOTO_ON);
                // The main camera is restarted only on an actual change of sensor state, so that
                // it picks up the other sensor. The stored state is updated after this comparison.
                if (isUsingMainCamera() && mRwTelephotoOn != telephotoOn) {
                    mCamera.restart();
                }
                mRwTelephotoOn = telephotoOn;
            }
        }
    };

    //
    // Public API
    //

    public static void initialize(long coreHandle)
    {
        // Safe to call again: each object is created only when it is null, so repeated calls keep
        // the existing camera and encoder but refresh the core handle and the API flag.
        mCoreHandle = coreHandle;
        if (mZoomThread == null) {
            mZoomThread = new ZoomThread();
        }

        mUsingCamera2Api = Device.getProfile().useCamera2Api();

        if (mCamera == null) {
            mCamera = mUsingCamera2Api ? new AndroidCamera2() : new AndroidCamera();
        }

        if (mEncoder == null) {
            mEncoder = new AndroidEncoder();
        }

        if (mRenderer == null) {
            // The renderer is built later on the main looper. Until that runnable runs, mRenderer
            // stays null and getAndroidRenderer returns null.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mRenderer = new AndroidRenderer(com.beldanix.onsight.supportclasses.Context.GetApplicationContext(), mUsingCamera2Api);
                }
            });
        }

        // Registration depends on the same device check as the unregistration in deinitialize, and
        // the two checks must stay paired.
        if (android.os.Build.DEVICE.equals(RW_NAVIGATOR_500)) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_RW_CAMERA_GET);
            com.beldanix.onsight.supportclasses.Context.GetApplicationContext().registerReceiver(mCameraReceiver, filter);
        }
    }

    public static void deinitialize()
    {
        // close(true) also removes the surface texture from the camera. mRenderer,
        // mSurfaceTexture, the permission flag and the sensor state are not reset here.
        if (mCamera != null) {
            // stop preview and close the camera
            mCamera.close(true);
            mCamera = null;
        }

        if (mEncoder != null) {
            mEncoder.stop();
            mEncoder = null;
        }

        if (android.os.Build.DEVICE.equals(RW_NAVIGATOR_500)) {
            com.beldanix.onsight.supportclasses.Context.GetApplicationContext().unregisterReceiver(mCameraReceiver);
        }

        mSurfaceView = null;
        mCameraPreviewRefCount = 0;
        mOrientation = 0;
        mZoomFactor = 1.0f;
        mFocusLevel = FOCUS_STOP;
        mFocusType = FOCUS_TYPE_AUTO;
        // The zoom worker is dropped, so initialize must run again before setZoom is used.
        mZoomThread = null;
        mActivityPaused = false;
    }

    public static void setView(AndroidSurfaceView surfaceView)
    {
        mSurfaceView = surfaceView;
    }

    public static AndroidEncoder getEncoder() {
        return mEncoder;
    }

    public static AndroidSurfaceView getSurfaceView() {
        return mSurfaceView;
    }

    public static AndroidRenderer getAndroidRenderer() {
        return mRenderer;
    }

    public static void setHasCameraPermission(boolean hasIt) {
        mHasCameraPermission = hasIt;
    }

    public static boolean getHasCameraPermission() {
        return mHasCameraPermission;
    }

    public static IAndroidCamera.CameraId[] getCameraIds() {
        synchronized (mMutex) {
            // Without camera permission this returns an empty array and never queries the camera
            // classes. The query is static and does not depend on mCamera.
            if (mHasCameraPermission) {
                return Device.getProfile().useCamera2Api() ?
                        AndroidCamera2.getAvailableIds() : AndroidCamera.getAvailableIds();
            }
            else {
                return new IAndroidCamera.CameraId[0];
            }
        }
    }

    public static boolean openCamera(String id) {
        synchronized (mMutex) {
            if (mCamera != null) {
                // Returns false when initialize has not created a camera.
                return mCamera.open(id);
            }
            else {
                return false;
            }
        }
    }

    public static boolean openMainCamera() {
        synchronized (mMutex) {
            return mCamera != null ? mCamera.openMain() : false;
        }
    }

    public static String getCameraId() {
        synchronized (mMutex) {
            // Returns an empty string when there is no camera.
            return mCamera != null ? mCamera.getId() : "";
        }
    }

    public static boolean isUsingMainCamera() {
        synchronized (mMutex) {
            if (mCamera != null) {
                // With the camera2 API the main camera is the one whose id matches the main camera
                // id. With the older API it is any back-facing camera.
                if (mUsingCamera2Api) {
                    return mCamera.getId().equals(AndroidCamera2.CameraUtils.getMainCameraId());
                }
                else {
                    return mCamera.getFacing() == IAndroidCamera.Facing.BACK;
                }
            }
            return false;
        }
    }

    public static void updateAvailability() {
        synchronized (mMutex) {
            if (mCamera != null) {
                mCamera.updateAvailability();
            }
        }
    }

    public static void notifyVideoSourceEvent(CoreApi.EVideoInitEventType eType, CoreApi.ESeverity severity)
    {
        // Forwards the event type and severity to the native core through a system command. It
        // relies on the handle stored by initialize.
        CoreApi.CoreSystemNative(mCoreHandle,
                CoreApi.ESystemCommand.NotifyVideoInitializationEvent.getValue(), severity.getValue(), eType.getValue());
    }

    public static void notifyVideoDeviceAvailabilityEvent()
    {
        CoreApi.CoreSystemNative(mCoreHandle,
                CoreApi.ESystemCommand.VideoDeviceAvailabilityChange.getValue(), 0, 0);
    }

    public static boolean isCameraPreviewing() {
        synchronized (mMutex) {
            return mCameraPreviewRefCount > 0;
        }
    }

    public static boolean startCameraPreview() {
        synchronized (mMutex) {
            boolean ok = true;
            // Only the first reference tries to open the camera. When the activity is paused or no
            // texture exists, the open is skipped, but the count still rises and true is returned.
            // For example, a call made while paused leaves the count at 1 with the camera closed,
            // and a later updateCameraSurfaceTexture sees a preview in progress and opens it. If
            // the internal start fails, the count stays unchanged.
            if ((mCameraPreviewRefCount == 0) && !mActivityPaused && mSurfaceTexture != null) {
                ok = startCameraPreviewInternal();
            }
            if (ok) {
                mCameraPreviewRefCount++;
            }
            return ok;
        }
    }

    /**
     * Returns true whenever a camera and a texture exist. The outcome of open() is not examined.
     */
    private static boolean startCameraPreviewInternal() {
        if (mCamera != null && mSurfaceTexture != null) {
            mCamera.setSurfaceTexture(mSurfaceTexture);
            mCamera.open();
            return true;
        }
        else {
            return false;
        }
    }

    public static void updateCameraSurfaceTexture(SurfaceTexture surfaceTexture) {
        synchronized (mMutex) {
            mSurfaceTexture = surfaceTexture;
            // isCameraPreviewing takes mMutex again, which is allowed because Java monitors are
            // reentrant. The preview is closed while the texture is kept, then reopened on the new
            // texture. If the new texture is null, the camera stays closed and the count is
            // unchanged.
            if (isCameraPreviewing()) {
                // restart camera preview with the new surface
                stopCameraPreviewInternal(false);
                startCameraPreviewInternal();
            }
            // The same texture is also passed to the secondary capture manager whenever its
            // isSupported check passes.
            if (IristickManager.isSupported()) {
                IristickCaptureManager.updateCameraSurfaceTexture(surfaceTexture);
            }
        }
    }

    public static boolean stopCameraPreview(boolean removeSurfaceTexture) {
        synchronized (mMutex) {
            boolean ok = true;
            // Only the last reference closes the camera. A close that fails for lack of a camera
            // leaves the count at 1. A call made at count 0 does nothing and returns true.
            if (mCameraPreviewRefCount == 1) {
                ok = stopCameraPreviewInternal(removeSurfaceTexture);
            }
            if (ok) {
                if (mCameraPreviewRefCount > 0) {
                    mCameraPreviewRefCount--;
                }
            }
            return ok;
        }
    }

    private static boolean stopCameraPreviewInternal(boolean removeSurfaceTexture) {
        if (mCamera != null) {
            mCamera.close(removeSurfaceTexture);
            return true;
        }
        else {
            return false;
        }
    }

    public static int convertRotationToOrientation(int rotation) {
        // Any value other than the four Surface rotation constants throws
        // InvalidParameterException.
        switch (rotation) {
            case Surface.ROTATION_0: return 0;
            case Surface.ROTATION_90: return 90;
            case Surface.ROTATION_180: return 180;
            case Surface.ROTATION_270: return 270;
            default:
                throw new InvalidParameterException("invalid Surface.ROTATION");
        }
    }

    public static int getCameraPreviewOrientation() {
        return (mCamera != null) ? mCamera.getOrientation() : 0;
    }

    public static void setCameraPreviewOrientation(int orientation) {
        // Stored so that clearEncodingState can restore this orientation after encoding.
        mOrientation = orientation;
        if (mCamera != null) mCamera.setOrientation(orientation);
    }

    public static void setCameraPreviewOrientation(Activity activity) {
        if (activity != null) {
            // The display rotation is converted to degrees, and portrait configurations add 90
            // degrees modulo 360. For example, ROTATION_0 in portrait gives 90, and ROTATION_270
            // in portrait gives 360 % 360 = 0.
            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

            if (android.os.Build.MANUFACTURER.contains("motorola") &&
                    USBDeviceListener.isDeviceConnected("ThinkReality A3")) {
                // with a ThinkReality A3 on a Motorola phone, always treat the display as rotated 90 degrees
                rotation = Surface.ROTATION_90;
            }

            int orientation = convertRotationToOrientation(rotation);

            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                orientation = (orientation + 90) % 360;
            }

            setCameraPreviewOrientation(orientation);
        }
    }

    public static int getSupportedIlluminationModes(String id) {
        synchronized (mMutex) {
            // The camera API is chosen from the profile on each call, and the id is passed through
            // unchanged.
            if (Device.getProfile().useCamera2Api()) {
                return AndroidCamera2.getSupportedIlluminationModes(id);
            }
            else {
                return AndroidCamera.getSupportedIlluminationModes(id);
            }
        }
    }

    public static int getMaxIlluminationLevel(String id) {
        synchronized (mMutex) {
            return Device.getProfile().useCamera2Api() ? AndroidCamera2.getMaxIlluminationLevel(id)
                    : AndroidCamera.getMaxIlluminationLevel(id);
        }
    }

    public static int getMinIlluminationLevel(String id) {
        synchronized (mMutex) {
            return Device.getProfile().useCamera2Api() ? AndroidCamera2.getMinIlluminationLevel(id)
                    : AndroidCamera.getMinIlluminationLevel(id);
        }
    }

    public static boolean usingFrontCamera() {
        synchronized (mMutex) {
            return mCamera != null ? mCamera.getFacing() == IAndroidCamera.Facing.FRONT : false;
        }
    }

    public static float getZoomFactor() {
        return mZoomFactor;
    }

    public static boolean setZoomFactor(float factor) {
        // The factor is stored even when there is no camera and is not clamped here; only the zoom
        // worker clamps. When the camera reports a maximum digital zoom of exactly 1.0, the
        // renderer also applies the factor through its fake digital zoom.
        mZoomFactor = factor;
        if (mCamera != null) {
            mCamera.setZoomFactor(factor);
            if(mCamera.getMaxDigitalZoom() == 1.0f) {
                if (mRenderer != null) {
                    mRenderer.setFakeDigitalZoom(factor);
                }
            }
        }
        return true;
    }

    public static boolean setZoom(int direction) {
        synchronized (mMutex) {
            // The worker decides whether to start, replace or stop its thread. It is called under
            // mMutex.
            mZoomThread.setZoomDir(direction);
            return true;
        }
    }

    public static int getMaxZoomLevel() {
        // Always MAX_ZOOM_FACTOR, since nothing in this class assigns mMaxZoomFactor after its
        // declaration.
        return mMaxZoomFactor;
    }

    public static int getFocusLevel() {
        return mFocusLevel;
    }

    public static boolean setFocusLevel(int level) {
        // The level is only stored and is not forwarded to the camera.
        mFocusLevel = level;
        return true;
    }

    public static int getFocusType() {
        return mFocusType;
    }

    public static boolean setFocusType(int standardFocusType) {
        mFocusType = standardFocusType;
        return true;
    }

    public static boolean setFocus(int focusCommand) {
        // Commands 1 and 2 both reset the level to FOCUS_STOP. Other values are ignored, and the
        // result is always true.
        switch (focusCommand) {
            case 1:
                mFocusLevel = FOCUS_STOP;
                break;
            case 2:
                mFocusLevel = FOCUS_STOP;
                break;
        }
        return true;
    }

    public static boolean isFocusAtPointSupported() {
        // Always false with the older camera API. Otherwise it asks whether the main camera
        // supports focus at a point.
        return mUsingCamera2Api ?
                AndroidCamera2.CameraUtils.isFocusAtPointSupported(AndroidCamera2.CameraUtils.getMainCameraId())
                : false;
    }

    public static boolean setFocusAtPoint(int x, int y) {
        if (mUsingCamera2Api && mCamera != null) {
            // The renderer maps the view coordinates to normalized coordinates before they reach
            // the camera2 camera.
            PointF pt = mRenderer.getNormalizedPointLocation(x, y);
            ((AndroidCamera2)mCamera).setFocusAtPoint(pt.x, pt.y);
            return true;
        }
        else {
            return false;
        }
    }

    public static boolean clearFocusAtPoint() {
        if (mUsingCamera2Api && mCamera != null) {
            ((AndroidCamera2)mCamera).clearFocusAtPoint();
            return true;
        }
        else {
            return false;
        }
    }

    public static boolean freeze(boolean freeze) {
        // Freeze is applied to both the camera and the renderer, and true is returned even when
        // neither exists.
        if (mCamera != null) {
            mCamera.setFreeze(freeze);
        }
        if (mRenderer != null) {
            mRenderer.setFreeze(freeze);
        }
        return true;
    }

    public static int getIlluminationLevel() {
        // With no camera this reports the maximum level, and setIlluminationLevel reports success.
        return mCamera != null ? mCamera.getIlluminationLevel() : ILLUMINATION_LEVEL_MAX;
    }

    public static boolean setIlluminationLevel(int level) {
        return mCamera != null ? mCamera.setIlluminationLevel(level) : true;
    }

    public static boolean getIlluminationState() {
        return mCamera!= null ? mCamera.getIlluminationMode() : false;
    }

    public static boolean setIlluminationState(boolean on) {
        if (mCamera != null) {
            mCamera.setIlluminationMode(on);
            return true;
        }
        return false;
    }

    private static IAndroidCamera.FlashMode convertToFlashMode(int mode) {
        // Unknown codes, including TRACK_ILLUM, map to OFF.
        switch (mode) {
            case FLASH_MODE_ON: return IAndroidCamera.FlashMode.ON;
            case FLASH_MODE_AUTO: return IAndroidCamera.FlashMode.AUTO;
            default: return IAndroidCamera.FlashMode.OFF;
        }
    }

    private static int convertFromFlashMode(IAndroidCamera.FlashMode mode) {
        // Never produces TRACK_ILLUM, so getFlashMode reports the camera's underlying flash mode
        // even while tracking is on.
        switch (mode) {
            case ON: return FLASH_MODE_ON;
            case AUTO: return FLASH_MODE_AUTO;
            default: return FLASH_MODE_OFF;
        }
    }

    public static boolean setFlashMode(int mode) {
        if (mCamera != null) {
            // For any mode other than tracking, tracking is switched off before the flash mode is
            // set. Tracking mode only turns tracking on.
            if (mode != FLASH_MODE_TRACK_ILLUM) {
                mCamera.setFlashTrackIllumMode(false);
                mCamera.setFlashMode(convertToFlashMode(mode));
            }
            else {
                mCamera.setFlashTrackIllumMode(true);
            }
            return true;
        }
        else {
            return false;
        }
    }

    public static int getFlashMode() {
        return mCamera != null ? convertFromFlashMode(mCamera.getFlashMode()) : FLASH_MODE_OFF;
    }

    public static boolean setOverlay(boolean on, int width, String cmdText, int displayTime, boolean isProcessed)
    {
        // The overlay settings go to both the renderer and the camera, each only when it exists.
        if (mRenderer != null) {
            mRenderer.setOverlay(on, width, cmdText, displayTime, isProcessed);
        }
        if (mCamera != null) {
            mCamera.setOverlay(on, width, cmdText, displayTime, isProcessed);
        }
        return true;
    }

    public static boolean startEncoding() {
        synchronized (mMutex) {
            boolean ok = false;
            if (mEncoder != null && mCamera != null) {
                // If the encoder is already running, this returns true without taking another
                // preview reference, so only the start that actually began encoding is matched by
                // stopEncoding.
                if (!mEncoder.isRunning()) {
                    // Order matters here. The preview reference is taken first, then the camera is
                    // marked as encoding and its orientation locked, all before the encoder
                    // starts. If the encoder fails, the encoding state, the encoding size and still
                    // aspect, and the lock are undone and the reference released, this time also
                    // removing the surface texture.
                    if (startCameraPreview()) {
                        mCamera.setEncodingState(true);
                        // Orientation lock and unlock are skipped for the same device name in
                        // startEncoding and clearEncodingState, and both checks must stay paired.
                        if (!Device.getProfile().deviceName().equals("HMT-1")) {
                            mCamera.lockOrientation();
                        }

                        // With a configured size such as 1280x720, the renderer receives 1280x720
                        // and the still aspect becomes 1280/720, about 1.78. Without a configured
                        // size, both keep their current values.
                        if (mEncoder.getConfig() != null && mEncoder.getConfig().mResolution != null) {
                            Resolution res = mEncoder.getConfig().mResolution;
                            mRenderer.setEncodingResolution(res.Width, res.Height);
                            mCamera.setStillImageAspect((float)res.Width / (float)res.Height);
                        }

                        ok = mEncoder.start();
                        if (!ok) {
                            clearEncodingState();
                            stopCameraPreview(true);
                        }
                    }
                } else {
                    ok = true;
                }
            }
            return ok;
        }
    }

    public static boolean stopEncoding() {
        synchronized (mMutex) {
            if (mEncoder != null) {
                boolean ok = true;
                // When the encoder is not running, nothing is released and true is returned. The
                // preview reference is released first. Because the stop call comes before the &&
                // operator, the encoder is stopped even when the release failed, and the result is
                // false if either step failed.
                if (mEncoder.isRunning()) {
                    ok = stopCameraPreview(false);
                    ok = mEncoder.stop() && ok;
                    clearEncodingState();
                }
                return ok;
            }
            else {
                return false;
            }
        }
    }

    /**
     * Undoes what startEncoding set on the camera and renderer before the encoder started.
     */
    private static void clearEncodingState() {
        mCamera.setEncodingState(false);
        if (!Device.getProfile().deviceName().equals("HMT-1")) {
            // The camera is handed mOrientation, which may have changed through
            // setCameraPreviewOrientation while the orientation was locked.
            mCamera.unlockOrientation(mOrientation);
        }
        // These reset values, 0x0 and -1, match what startEncoding replaces when the encoder has a
        // configured resolution.
        mRenderer.setEncodingResolution(0, 0);
        mCamera.setStillImageAspect(-1);
    }

    public static EncodedFrame getNextEncodedFrame(int maxWaitTimeMS) {
        if (mEncoder != null) {
            // When there is no encoder, the call sleeps for the full wait and returns null, so a
            // polling caller still waits maxWaitTimeMS per call. An interrupt only cuts the sleep
            // short.
            return mEncoder.getNextEncodedFrame(maxWaitTimeMS);
        }
        else {
            try {
                Thread.sleep(maxWaitTimeMS, 0);
            } catch (InterruptedException ignored) {
            }
            return null;
        }
    }

    public static void releaseEncodedFrame(EncodedFrame frame) {
        if (mEncoder != null) {
            mEncoder.releaseEncodedFrame(frame);
        }
    }

    public static boolean configureEncoder(int width, int height, int bitRate, int frameRate, int gopLength) {
        // The config is built before the encoder check, and false means there was no encoder to
        // receive it.
        EncoderConfig config = new EncoderConfig(width, height, bitRate, frameRate, gopLength);
        if (mEncoder != null) {
            mEncoder.setConfig(config);
            return true;
        }
        else {
            return false;
        }
    }

    public static EncoderConfig getEncoderConfig() {
        if (mEncoder != null) {
            EncoderConfig ec = mEncoder.getConfig();
            if (ec != null && ec.mResolution != null) {
                // Returns a new EncoderConfig built from the current values, or null when there is
                // no encoder or no configured resolution.
                return new EncoderConfig(ec.mResolution.Width, ec.mResolution.Height, ec.mBitRate, ec.mEncodeFrameRate, ec.mGopSize);
            }
        }
        return null;
    }

    public static boolean validEncodingResolution(int width, int height) {
        // Linear scan of the profile's blocked sizes. Any size not listed counts as valid,
        // including zero or negative ones.
        for (Resolution res : Device.getProfile().invalidEncodingResolutions()) {
            if (res.Width == width && res.Height == height) {
                return false;
            }
        }
        return true;
    }

    //
    //  Still Image Support
    //
    public static int getStillImageState(int camera) {
        // Returns the ERROR progress code when there is no camera.
        return mCamera != null ? mCamera.getStillImageState(camera) : STILL_IMAGE_CAPTURE_PROGRESS_ERROR;
    }

    public static Resolution getCurrentStillResolution() {
        // Without a camera, a new 0x0 Resolution is returned instead of null.
        Resolution res = new Resolution(0,0);
        if (mCamera != null) {
            res = mCamera.getCurrentStillResolution();
        }
        return res;
    }

    public static Resolution getStillImageResolutions(int camera) {
        Resolution res = new Resolution(0,0);
        if (mCamera != null) {
            res = mCamera.getStillImageResolutions(camera);
        }
        return res;
    }

    public static int getStillImageError() {
        return mCamera != null ? mCamera.getStillImageError() : STILL_ERROR_UNKNOWN;
    }

    public static boolean captureStill(String filePath, int quality) {
        return mCamera != null ? mCamera.captureStillImage(filePath, quality) : false;
    }

    public static boolean setStillImageResolution(float maxHeight)
    {
        if (mCamera != null) {
            // Only a maximum height is given, and the camera picks the still size from it.
            mCamera.setStillImageMaxHeight(maxHeight);
            return true;
        }
        else {
            return false;
        }
    }

    public static boolean setStillImageResolutionByProfile(int width, int height) {
        return mCamera != null ? mCamera.setStillImageResolutionByProfile(new Resolution(width, height)) : false;
    }

    public static native int encodeYUV420(ByteBuffer srcY, ByteBuffer srcUV, int width, int height, int strideY, int strideUV, boolean verticalFlip);

    public static void onResume() {
        synchronized (mMutex) {
            // The renderer always resumes, but the surface view resumes only while a preview
            // reference is held. The camera itself is not reopened here. mActivityPaused is
            // cleared after the lock is released.
            if (mRenderer != null) {
                mRenderer.onResume();
            }
            if (mCameraPreviewRefCount > 0) {
                if (mSurfaceView != null) {
                    mSurfaceView.resume();
                }
            }
        }
        mActivityPaused = false;
    }

    public static void onPause() {
        synchronized (mMutex) {
            if (mRenderer != null) {
                mRenderer.onPause();
            }
            // The camera is closed while the texture and the reference count are kept, so
            // references taken before the pause remain valid.
            if (mCameraPreviewRefCount > 0) {
                stopCameraPreviewInternal(false);
                if (mSurfaceView != null) {
                    mSurfaceView.pause();
                }
            }
            // The secondary capture manager is paused only when it is supported and its headset is
            // connected.
            if (IristickManager.isSupported() && IristickManager.isHeadsetConnected()) {
                IristickCaptureManager.onPause();
            }
        }
        mActivityPaused = true;
    }

    public static void SaveIodImage(byte[] jpegData, String fileName, int quality, int bitmapMaxHeight)
    {
        CLogger.Debug(TAG, "SaveIodImage " + (jpegData != null ? jpegData.length : "null"));
        // A null array or a failed decode is logged rather than thrown. Images taller than
        // bitmapMaxHeight are scaled to that height while keeping the aspect ratio. For example,
        // 4000x3000 with a maximum of 1080 gives a width of (4000/3000)*1080 = 1440.
        Bitmap bitmap = jpegData != null ? BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length) : null;
        if (bitmap != null) {
            if (bitmap.getHeight() > bitmapMaxHeight) {
                int w = (int)(((double)bitmap.getWidth() / (double)bitmap.getHeight()) * bitmapMaxHeight);
                bitmap = Bitmap.createScaledBitmap(bitmap, w, bitmapMaxHeight, false);
            }
            if (!StillImageContext.saveBitmapToJpeg(bitmap, fileName, quality)) {
                CLogger.Error(TAG, "Can't save bitmap to file");
            }
        }
        else {
            CLogger.Error(TAG, "Can't save bitmap to file. Decode failed");
        }
    }

    public static void SetIodFrameAvailable()
    {
        // Forwards directly to the renderer.
        mRenderer.setIodFrameAvailable();
    }

    public static int convertFromOrientationToRotation(int orientation) {
        // Rounds down to the nearest quarter turn: 359 gives ROTATION_270, 100 gives ROTATION_90,
        // and any value below 90, including negative ones, gives ROTATION_0.
        if (orientation >= 270)
            return Surface.ROTATION_270;
        else if (orientation >= 180)
            return Surface.ROTATION_180;
        else if (orientation >= 90)
            return Surface.ROTATION_90;
        else
            return Surface.ROTATION_0;
    }

    /**
     * A Runnable, not a thread. Each change to a non-neutral direction starts a new Thread that
     * runs this object.
     */
    private static class ZoomThread implements Runnable {

        private volatile int mZoomDir;
        // Only the newest worker loops; one that a later direction change replaced ends at its
        // next check.
        private volatile Thread mWorker;
        private static final float ZOOM_STEP = 0.05f;
        private static final float ZOOM_PERIOD_MS = 25.0f;
        private static final float ZOOM_RATE = 2.0f;

        public ZoomThread() {
            mZoomDir = ZOOM_UNCHANGED;
        }

        public void setZoomDir(int dir)
        {
            // Repeating the current direction is ignored, so a held control does not spawn
            // threads. Setting UNCHANGED starts nothing and ends the running loop at its next
            // check. Switching straight from tele to wide starts a new worker and retires the old
            // one.
            if (dir != mZoomDir) {
                mZoomDir = dir;
                if (mZoomDir != ZOOM_UNCHANGED) {
                    mWorker = new Thread(this);
                    mWorker.start();
                }
            }
        }

        @Override
        public void run() {
            while (mZoomDir != ZOOM_UNCHANGED && mWorker == Thread.currentThread()) {
                try {
                    // Every 25 ms the factor moves by 0.05, about 2.0 per second, so going from
                    // 1.0 to 3.0 takes 40 steps, roughly one second. An interrupted sleep is
                    // swallowed and the loop conditions are checked again.
                    Thread.sleep((long) ZOOM_PERIOD_MS);
                    float f = getZoomFactor();
                    switch (mZoomDir) {
                        case ZOOM_WIDE:
                            f -= ZOOM_STEP;
                            if (f < MIN_ZOOM_FACTOR) {
                                f = MIN_ZOOM_FACTOR;
                                // Reaching a bound clamps the factor and sets the direction back
                                // to UNCHANGED through setZoom. The clamped factor is still
                                // applied below before the loop ends.
                                AndroidCaptureManager.setZoom(ZOOM_UNCHANGED);
                            }
                            break;
                        case ZOOM_TELE:
                            f += ZOOM_STEP;
                            if (f > mMaxZoomFactor) {
                                f = mMaxZoomFactor;
                                AndroidCaptureManager.setZoom(ZOOM_UNCHANGED);
                            }
                            break;
                    }
                    // Applied through setZoomFactor, so the renderer's fake digital zoom follows
                    // whenever the camera has no digital zoom of its own.
                    AndroidCaptureManager.setZoomFactor(f);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }
}
