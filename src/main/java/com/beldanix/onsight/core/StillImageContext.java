package com.beldanix.onsight.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaActionSound;

import com.beldanix.onsight.core.gl.Overlay;
import com.beldanix.onsight.supportclasses.CLogger;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The state of one still capture: where it goes, how it is shaped, and how far it got. State
 * changes wake whoever waits on this object. Callers hold its monitor.
 */
public class StillImageContext {
    private static final String TAG = "StillImageContext";
    private static final int DEFAULT_MAX_HEIGHT = 1080;

    public String filename = null;
    public int jpegQuality = 90;
    public int maxHeight = DEFAULT_MAX_HEIGHT;
    public int lastError = AndroidCaptureManager.STILL_ERROR_NONE;
    private int mState = AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_STOPPED;
    private float mOutputAspect = -1f;

    public synchronized void setState(int state) {
        mState = state;
        notifyAll();
    }

    public synchronized int getState() {
        return mState;
    }

    public synchronized boolean inProgress() {
        return mState >= AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_STARTED
                && mState <= AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_SAVING;
    }

    /**
     * Ends the still with the given error.
     */
    public synchronized void fail(int error) {
        lastError = error;
        setState(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_ERROR);
    }

    public synchronized void reset() {
        filename = null;
        lastError = AndroidCaptureManager.STILL_ERROR_NONE;
        setState(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_STOPPED);
    }

    /**
     * The aspect stills are cropped to; -1 (or any value not above 0) for none.
     */
    public synchronized void setOutputAspect(float aspect) {
        mOutputAspect = aspect;
    }

    public synchronized boolean hasOutputAspect() {
        return mOutputAspect > 0;
    }

    /**
     * The aspect set, or 16:9 while none is.
     */
    public synchronized float getAspect() {
        return hasOutputAspect() ? mOutputAspect : AndroidCaptureManager.Resolution.ASPECT_16_9.aspectRatio();
    }

    /**
     * Turns a captured JPEG into the still (see saveStill). A JPEG that does not decode is a
     * camera failure.
     */
    public synchronized boolean createBitmap(byte[] jpeg, Overlay overlay, float zoom) {
        setState(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_PROCESSING);
        Bitmap bitmap = jpeg != null ? BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length) : null;
        if (bitmap == null) {
            CLogger.Error(TAG, "createBitmap: the JPEG does not decode");
            fail(AndroidCaptureManager.STILL_ERROR_CAMERA_FAILURE);
            return false;
        }
        return saveStill(bitmap, overlay, zoom);
    }

    /**
     * Makes the still from a captured image: cropped to the aspect set and to the zoom, no taller
     * than maxHeight, with the overlay drawn on when one is given, saved to filename. The state
     * ends at STOPPED, or at ERROR with lastError set.
     */
    public synchronized boolean saveStill(Bitmap bitmap, Overlay overlay, float zoom) {
        setState(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_PROCESSING);
        if (hasOutputAspect() || zoom > 1f) {
            float aspect = hasOutputAspect() ? mOutputAspect : (float) bitmap.getWidth() / bitmap.getHeight();
            bitmap = createCroppedBitmap(bitmap, aspect, zoom, null);
        }
        if (maxHeight > 0 && bitmap.getHeight() > maxHeight) {
            int width = (int) ((long) bitmap.getWidth() * maxHeight / bitmap.getHeight());
            bitmap = Bitmap.createScaledBitmap(bitmap, width, maxHeight, true);
        }
        if (overlay != null) {
            if (!bitmap.isMutable()) {
                bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
            overlay.drawOnBitmap(bitmap);
        }
        setState(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_SAVING);
        if (!saveBitmapToJpeg(bitmap, filename, jpegQuality)) {
            fail(AndroidCaptureManager.STILL_ERROR_DISK_WRITE_FAILURE);
            return false;
        }
        setState(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_STOPPED);
        return true;
    }

    /**
     * The centre of the bitmap at the given aspect, narrowed by the zoom, with the overlay drawn
     * on when one is given.
     */
    public static Bitmap createCroppedBitmap(Bitmap source, float aspect, float zoom, Overlay overlay) {
        int width = source.getWidth();
        int height = source.getHeight();
        if ((float) width / height > aspect) {
            width = Math.round(height * aspect);
        } else {
            height = Math.round(width / aspect);
        }
        if (zoom > 1f) {
            width = Math.round(width / zoom);
            height = Math.round(height / zoom);
        }
        width = Math.max(1, Math.min(width, source.getWidth()));
        height = Math.max(1, Math.min(height, source.getHeight()));
        Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - width) / 2, (source.getHeight() - height) / 2, width, height);
        if (overlay != null) {
            cropped = cropped.copy(Bitmap.Config.ARGB_8888, true);
            overlay.drawOnBitmap(cropped);
        }
        return cropped;
    }

    public static boolean saveBitmapToJpeg(Bitmap bitmap, String fileName, int quality) {
        if (bitmap == null || fileName == null) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(fileName)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            CLogger.Error(TAG, "saveBitmapToJpeg: " + e.getMessage());
            return false;
        }
    }

    public static void playShutterSound() {
        try {
            new MediaActionSound().play(MediaActionSound.SHUTTER_CLICK);
        } catch (RuntimeException e) {
            CLogger.Warn(TAG, "playShutterSound: " + e.getMessage());
        }
    }
}
