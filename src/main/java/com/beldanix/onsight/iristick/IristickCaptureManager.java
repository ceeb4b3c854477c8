/*
 * Static front end for the Iristick headset camera: it drives one shared IristickCamera for
 * preview, still capture, zoom, freeze and autofocus, and switches the headset torch and laser
 * pointer. Encoding, the renderer and encoded frames come from AndroidCaptureManager. The
 * constructor must run before the static methods, since it creates the camera. Preview needs a
 * SurfaceTexture from updateCameraSurfaceTexture, and startEncoding only starts the encoder once
 * the preview is on. mMutex guards the preview count, the texture and the camera calls that start,
 * stop or reconfigure capture.
 */
package com.beldanix.onsight.iristick;

import android.graphics.SurfaceTexture;

import com.iristick.smartglass.core.Headset;
import com.iristick.smartglass.support.app.IristickApp;
import com.beldanix.onsight.core.AndroidCaptureManager;
import com.beldanix.onsight.core.AndroidEncoder;
import com.beldanix.onsight.core.AndroidRenderer;
import com.beldanix.onsight.core.AndroidSurfaceView;
import com.beldanix.onsight.core.EncodedFrame;
import com.beldanix.onsight.core.EncoderConfig;

public class IristickCaptureManager {

    public static final boolean DBG = false;
    public static final String TAG = "IristickCaptureManager";

    /**
     * Native handle stored by the constructor; nothing else in this class reads it.
     */
    private static long mCoreHandle;
    private static Object mMutex = new Object();    // to protect targets for the camera class

    private static IristickCamera mCamera;
    private static SurfaceTexture mSurfaceTexture;

    private static AndroidSurfaceView mSurfaceView = null;

    private static boolean mTorchMode = false;

    private static boolean mLaserMode = false;

    /**
     * Can only be 0 or 1, because startCameraPreview increments it only from 0. onPause, onResume
     * and a texture change restart the camera without touching it, so it records whether the
     * preview should be running.
     */
    private static int mCameraPreviewRefCount = 0;

    /**
     * Stores the handle and camera in static fields. getCameraIds, getCurrentCameraId, openCamera
     * and triggerAF use mCamera without a null check, so this must run before any of them.
     */
    IristickCaptureManager(long coreHandle)
    {
        mCoreHandle = coreHandle;

        // init the iristick camera class
        mCamera = new IristickCamera();
    }

    public static void setView(AndroidSurfaceView isv)
    {
        mSurfaceView = isv;
    }

    public static AndroidSurfaceView getSurfaceView() { return mSurfaceView; }

    public static AndroidRenderer getAndroidRenderer()
    {
        return AndroidCaptureManager.getAndroidRenderer();
    }

    public static boolean isCameraPreviewing()
    {
        synchronized (mMutex) {
            // Java monitors are reentrant, so callers that already hold mMutex, such as
            // updateCameraSurfaceTexture and startEncoding, can call this safely.
            return mCameraPreviewRefCount > 0;
        }
    }

    public static String[] getCameraIds()
    {
        synchronized (mMutex)
        {
            return mCamera.getCameraIds();
        }
    }

    public static String getCurrentCameraId()
    {
        return mCamera.getCurrentCameraId();
    }

    public static String getDefaultCameraId()
    {
        // Returns the first id the camera reports, or null when the list is null or empty.
        String[] cameraIds = getCameraIds();
        if (cameraIds != null && cameraIds.length >= 1)
            return cameraIds[0];
        return null;
    }

    public static boolean startCameraPreview()
    {
        synchronized(mMutex) {
            boolean res = true;

            // When the preview is already on, nothing is reopened and the result stays true, so
            // repeated calls keep the count at 1.
            if( (mCameraPreviewRefCount == 0) && (mCamera != null) && (mSurfaceTexture != null) )
            {
                res = startCameraPreviewInternal();
                if(res) {
                    mCameraPreviewRefCount++;
                }
            }

            return res;
        }
    }

    private static boolean startCameraPreviewInternal() {
        if(mCamera != null && mSurfaceTexture != null) {
            // The texture must be handed over before openCamera so the camera has a target for its
            // frames.
            mCamera.setSurfaceTexture(mSurfaceTexture);

            return mCamera.openCamera();
        }
        return false;
    }

    public static boolean stopCameraPreview()
    {
        synchronized(mMutex) {
            boolean res = false;
            if (mCamera != null)
            {
                res = stopCameraPreviewInternal();

                // The count drops only when closeCamera reports success, so a failed close leaves
                // the preview marked as running.
                if(res) {

                    if(mCameraPreviewRefCount > 0) {
                        mCameraPreviewRefCount--;
                    }
                }
            }

            return true;
        }
    }

    private static boolean stopCameraPreviewInternal()
    {
        if(mCamera != null) {
            return mCamera.closeCamera();
        }
        return false;
    }

    public static void updateCameraSurfaceTexture(SurfaceTexture texture)
    {
        synchronized(mMutex)
        {
            mSurfaceTexture = texture;

            // Uses the private helpers so the count stays as it is. The camera is closed and
            // reopened on the new texture, and a null texture makes the restart return false.
            if(isCameraPreviewing())
            {
                // The preview is currently going on, stop it and restart
                stopCameraPreviewInternal();
                startCameraPreviewInternal();
            }
        }
    }

    public static boolean openCamera(String cameraId) {

        synchronized(mMutex)
        {
            return mCamera.openCamera(cameraId);
        }
    }

    public static boolean triggerAF()
    {
        synchronized(mMutex) {
            return mCamera.triggerAF();
        }
    }


    private static AndroidEncoder getEncoder()
    {
        return AndroidCaptureManager.getEncoder();
    }

    public static boolean startEncoding()
    {
        synchronized(mMutex) {
            boolean res = false;

            // make sure we have an encoder and a valid camera
            if (getEncoder() != null && mCamera != null) {
                // only start if we're not already running and the preview is on
                if ((!getEncoder().isRunning()) && isCameraPreviewing()) {
                    // make sure the the encoder configuration has been set before we try to start it.
                    // if mResolution in the encoder config is non-null, we have been properly configured.
                    if(getEncoder().getConfig() != null && getEncoder().getConfig().mResolution != null)
                    {
                        // For a 1280x720 configuration, the renderer gets 1280 and 720 and the
                        // still aspect ratio becomes 1280/720, about 1.78.
                        AndroidCaptureManager.Resolution encodingResolution = getEncoder().getConfig().mResolution;

                        // update the renderer to get the proper scissoring for the preview
                        getAndroidRenderer().setEncodingResolution(encodingResolution.Width, encodingResolution.Height);
                        mCamera.setStillImageAspectRatio((float)encodingResolution.Width/(float)encodingResolution.Height);// update the still image aspect ratio
                    }

                     // Runs whether or not a resolution was configured; only the renderer and
                     // still-ratio updates depend on it.
                     res = getEncoder().start();

                    if (!res) {
                        // A failed start also goes through stopCameraPreview, which closes the
                        // camera and brings the count back to 0.
                        stopCameraPreview();
                    }
                } else {
                    // Reached when the encoder is already running or the preview is off; both
                    // return true.
                    res = true;
                }
            }

            return res;
        }
    }

    public static boolean stopEncoding()
    {
        synchronized(mMutex)
        {
            boolean res = false;

            if (getEncoder() != null) {
                if (getEncoder().isRunning()) {
                    // The renderer and still-ratio settings are cleared even when stop returns
                    // false.
                    res = getEncoder().stop();

                    // get rid of the aspect ratio information now that we have stopped encoding
                    getAndroidRenderer().setEncodingResolution(0, 0);
                    mCamera.setStillImageAspectRatio(-1f);// update the still image aspect ratio
                } else {
                    res = true;
                }
            }

            return res;
        }
    }

    public static boolean configureEncoder(int width, int height, int frameRate, int bitRate, int keyframeIntervalInFrames)
    {
        // Passes the arguments straight through; AndroidCaptureManager receives bitRate in the
        // third position and frameRate in the fourth.
        return AndroidCaptureManager.configureEncoder(width, height, bitRate, frameRate, keyframeIntervalInFrames);
    }

    public static EncoderConfig getEncoderConfig()
    {
        return AndroidCaptureManager.getEncoderConfig();
    }

    public static EncodedFrame getNextEncodedFrame(int timeout)
    {
        return AndroidCaptureManager.getNextEncodedFrame(timeout);
    }

    public static void releaseEncodedFrame(EncodedFrame ef)
    {
        AndroidCaptureManager.releaseEncodedFrame(ef);
    }

    public static boolean captureStill(String filename, int quality)
    {
        synchronized(mMutex)
        {
            if(mCamera != null)
            {
                return mCamera.captureStillImage(filename, quality);
            }

            return false;
        }
    }

    /**
     * Unlike captureStill, this and the still-image getters and setters below do not take mMutex.
     */
    public static int getStillImageProgress(int timeout)
    {
        if(mCamera != null)
        {
            return mCamera.getStillImageProgress(timeout);
        }

        return AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_ERROR;
    }

    public static int getStillImageError()
    {
        if(mCamera != null)
        {
            return mCamera.getStillImageError();
        }

        return AndroidCaptureManager.STILL_ERROR_UNKNOWN;
    }

    public static boolean setStillImageResolution(float maxHeight)              // set maximum still height
    {
        if(mCamera != null)
        {
            mCamera.setStillImageResolution(maxHeight);

            return true;
        }

        return false;
    }

    public static AndroidCaptureManager.Resolution getStillImageResolution(int index)                  // 0 - smallest res > maxRes
    {
        if(mCamera != null)
        {
            return mCamera.getStillImageResolution(index);
        }

        // With no camera, a 0x0 resolution is returned instead of null, so callers can read Width
        // and Height without a null check.
        return new AndroidCaptureManager.Resolution(0,0);
    }

    public static AndroidCaptureManager.Resolution getCurrentStillImageResolution()
    {
        if(mCamera != null)
        {
            return mCamera.getCurrentStillImageResolution();
        }

        return new AndroidCaptureManager.Resolution(0,0);
    }

    /**
     * Returns true even when neither the camera nor the renderer exists.
     */
    public static boolean setFreeze(boolean freeze)
    {
        // freeze the camera preview
        if(mCamera != null)
        {
            mCamera.setFreeze(freeze);
        }

        // freeze the hardware layer frames also
        if(getAndroidRenderer() != null)
        {
            getAndroidRenderer().setFreeze(freeze);
        }

        return true;
    }

    public static boolean setIlluminationState(boolean state)
    {
        // The headset is looked up on every call, so a headset connected after startup is still
        // reached.
        Headset h = IristickApp.getHeadset();

        if(h != null)
        {
            h.setTorchMode(state);
            mTorchMode = state;

            return true;
        }
        else
        {
            // With no headset, the cached state falls back to off, so getIlluminationState reports
            // false.
            mTorchMode = false;
        }

        return false;
    }

    public static boolean getIlluminationState()
    {
        // Reports the last state set through this class; it does not query the headset.
        return mTorchMode;
    }

    public static boolean setLaserState(boolean state)
    {
        Headset h = IristickApp.getHeadset();

        if(h != null)
        {
            h.setLaserPointer(state);
            // Caches the requested state for getLaserState, the same way the torch cache works.
            mLaserMode = state;

            return true;
        }
        else
        {
            mLaserMode = false;
        }

        return false;
    }

    public static boolean getLaserState()
    {
        return mLaserMode;
    }

    // return current zoom factor
    public static float getZoomFactor()
    {
        if(mCamera != null)
        {
            return mCamera.getZoomFactor();
        }

        // 1.0 is reported as the neutral zoom when there is no camera.
        return 1.0f;
    }

    // set zoom, return if the zoom was successful or not
    public static boolean setZoomFactor(float zoom)
    {
        if(mCamera != null)
        {
            return mCamera.setZoomFactor(zoom);
        }

        return false;
    }

    // maximum zoom factor available on current camera
    public static float getMaxZoomLevel()
    {
        if(mCamera != null)
        {
            return mCamera.getMaxZoomLevel();
        }

        return 1.0f;
    }

    public static void onPause()
    {
        // Closes the camera but keeps the count at 1, so onResume knows to reopen it.
        synchronized(mMutex) {
            if (mCameraPreviewRefCount > 0) {
                stopCameraPreviewInternal();
            }
        }
    }

    public static void onResume()
    {
        synchronized(mMutex) {
            if(mCameraPreviewRefCount > 0) {
                // Reopens on the stored mSurfaceTexture, which may have changed while paused.
                startCameraPreviewInternal();
            }
        }
    }
}
