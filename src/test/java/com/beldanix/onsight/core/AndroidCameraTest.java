/*
 * Exercises the capture manager on the legacy camera API under Robolectric. A shadow camera hands
 * back a prepared JPEG on the main looper, so a still stays in its capturing state until the test
 * idles that looper. setUp registers one back and one front camera, starts capture through Host,
 * grants camera permission and prepares a 1600x1200 JPEG, and tearDown deinitializes the manager
 * after each test. Private fields are read by name to check the wrapped Camera's parameters and
 * the renderer's camera texture. The tests cover preview and flash modes, still cropping and
 * progress, failed or interrupted stills, and stills taken while frozen.
 */
package com.beldanix.onsight.core;

import static com.beldanix.onsight.Host.idle;
import static com.beldanix.onsight.Jni.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import com.beldanix.onsight.Host;
import com.beldanix.onsight.core.gl.CameraTexture;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * The android.hardware.Camera API is deprecated, hence the suppression. Native graphics mode makes
 * Bitmap compression and decoding work on real pixels, which the size checks on saved files rely
 * on.
 */
@SuppressWarnings("deprecation")
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidCameraTest.JpegCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AndroidCameraTest {

    /** A camera whose pictures are real JPEGs, delivered on the main looper. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * Shared by every shadowed camera instance. Tests replace it before capturing, and setUp
         * fills it with a decodable image.
         */
        static byte[] jpeg = new byte[0];

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpegCallback) {
            shutter.onShutter();
            // The array is taken when the picture is requested, so replacing JpegCamera.jpeg
            // afterwards does not change a picture already in flight.
            byte[] data = jpeg;
            // Posting instead of calling directly is what leaves captureStill returning while the
            // still is still capturing. The picture arrives only when the main looper is idled,
            // and the Camera argument is null.
            new Handler(Looper.getMainLooper()).post(() -> jpegCallback.onPictureTaken(data, null));
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AndroidRenderer renderer;

    /**
     * Compresses a blank ARGB bitmap at quality 90, giving a JPEG that decodes back to exactly
     * width x height.
     */
    private static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Before
    public void setUp() {
        // This device's profile uses the legacy camera API.
        ShadowBuild.setModel("HMT-1");
        // Back is index 0 and front is index 1, so getCameraIds yields two ids and id "1" is the
        // front camera.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        renderer = Host.startCapture();
        AndroidCaptureManager.setHasCameraPermission(true);
        // A 4:3 picture, which the still test crops to 16:9.
        JpegCamera.jpeg = jpeg(1600, 1200);
    }

    @After
    public void tearDown() {
        AndroidCaptureManager.deinitialize();
    }

    private String path(String name) {
        return new File(folder.getRoot(), name).getPath();
    }

    /**
     * Makes two reflective hops, first to the manager's camera wrapper and then to the Camera it
     * holds. It reads the parameters afresh on each call, so every flash check sees the current
     * mode.
     */
    private static Camera.Parameters parameters() {
        Object camera = field(AndroidCaptureManager.class, "mCamera");
        return ((Camera) field(camera, "mCamera")).getParameters();
    }

    @Test
    public void previewAndFlashOnTheLegacyCamera() {
        // With the model set in setUp, the manager wraps the legacy API in AndroidCamera.
        assertTrue(field(AndroidCaptureManager.class, "mCamera") instanceof AndroidCamera);
        assertEquals(2, AndroidCaptureManager.getCameraIds().length);
        assertTrue(AndroidCaptureManager.openMainCamera());
        assertTrue(AndroidCaptureManager.isUsingMainCamera());
        assertEquals(1, AndroidCaptureManager.getSupportedIlluminationModes("0"));
        assertEquals(0, AndroidCaptureManager.getMaxIlluminationLevel("1"));

        assertTrue(AndroidCaptureManager.startCameraPreview());
        // Torch is added to the device's flash-mode list after preview starts, so the later
        // illumination step has a torch mode to select.
        Camera device = (Camera) field(field(AndroidCaptureManager.class, "mCamera"), "mCamera");
        Camera.Parameters torch = device.getParameters();
        torch.set("flash-mode-values", "off,auto,on,torch");
        device.setParameters(torch);
        CameraTexture texture = (CameraTexture) field(renderer, "mCameraTexture");
        // Starting preview has fed the camera texture, and its height is 720.
        assertFalse(texture.isStale());
        assertEquals(720, texture.getHeight());

        AndroidCaptureManager.setFlashMode(AndroidCaptureManager.FLASH_MODE_ON);
        assertEquals(Camera.Parameters.FLASH_MODE_ON, parameters().getFlashMode());
        // Illumination tracking leaves the flash off until illumination is switched on, and then
        // selects torch.
        AndroidCaptureManager.setFlashMode(AndroidCaptureManager.FLASH_MODE_TRACK_ILLUM);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, parameters().getFlashMode());
        AndroidCaptureManager.setIlluminationState(true);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, parameters().getFlashMode());

        // Switching to the front camera keeps the texture live. Only stopCameraPreview(true) marks
        // it stale.
        AndroidCaptureManager.openCamera("1");
        assertTrue(AndroidCaptureManager.usingFrontCamera());
        assertFalse(texture.isStale());
        AndroidCaptureManager.stopCameraPreview(true);
        assertTrue(texture.isStale());
    }

    @Test
    public void aStillIsCroppedScaledAndSavedWhileItsProgressIsReported() {
        AndroidCaptureManager.openMainCamera();
        AndroidCaptureManager.startCameraPreview();
        // The 1600x1200 profile matches the shadow's JPEG and is reported back unchanged.
        assertTrue(AndroidCaptureManager.setStillImageResolutionByProfile(1600, 1200));
        assertTrue(AndroidCaptureManager.getCurrentStillResolution().compare(new AndroidCaptureManager.Resolution(1600, 1200)));
        assertTrue(AndroidCaptureManager.setStillImageResolution(360));
        ((IAndroidCamera) field(AndroidCaptureManager.class, "mCamera")).setStillImageAspect(16f / 9f);
        // The later max height is what stills, and the size reported, follow.
        assertTrue(AndroidCaptureManager.getCurrentStillResolution().compare(new AndroidCaptureManager.Resolution(640, 360)));
        // The overlay is switched on so the still is saved with it enabled.
        AndroidCaptureManager.setOverlay(true, 0, "Inspector", 2, true);

        // Accepted at once. The JPEG is only posted, so the state stays capturing until idle().
        assertTrue(AndroidCaptureManager.captureStill(path("still.jpg"), 80));
        assertEquals(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_CAPTURING, AndroidCaptureManager.getStillImageState(0));
        // A second still while one is in progress is refused.
        assertFalse(AndroidCaptureManager.captureStill(path("other.jpg"), 80));
        assertEquals(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_CAPTURING, AndroidCaptureManager.getStillImageState(0));

        // Delivers the JPEG. The 1600x1200 picture is cut to 16:9 as 1600x900, then scaled by
        // 360/900 = 0.4 to 640x360.
        idle();
        assertEquals(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_STOPPED, AndroidCaptureManager.getStillImageState(100));
        assertEquals(AndroidCaptureManager.STILL_ERROR_NONE, AndroidCaptureManager.getStillImageError());
        Bitmap saved = BitmapFactory.decodeFile(path("still.jpg"));
        assertEquals(640, saved.getWidth());
        assertEquals(360, saved.getHeight());
        // The refused second request left no file behind.
        assertFalse(new File(path("other.jpg")).exists());
    }

    @Test
    public void aJpegThatDoesNotDecodeIsACameraFailure() {
        // Three bytes that do not form a JPEG, so decoding fails once the picture arrives.
        JpegCamera.jpeg = new byte[] { 1, 2, 3 };
        AndroidCaptureManager.openMainCamera();
        AndroidCaptureManager.startCameraPreview();
        // Still accepted, because the bytes are only decoded later, on the main looper.
        assertTrue(AndroidCaptureManager.captureStill(path("bad.jpg"), 80));
        idle();
        assertEquals(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_ERROR, AndroidCaptureManager.getStillImageState(0));
        assertEquals(AndroidCaptureManager.STILL_ERROR_CAMERA_FAILURE, AndroidCaptureManager.getStillImageError());

        // A still cut off by closing the camera ends as a camera failure; its late JPEG is dropped.
        JpegCamera.jpeg = jpeg(64, 48);
        // The 64x48 JPEG is picked up by takePicture during this call, before the camera is
        // stopped.
        assertTrue(AndroidCaptureManager.captureStill(path("cut.jpg"), 80));
        AndroidCaptureManager.stopCameraPreview(false);
        // The posted picture is delivered after the camera has already stopped.
        idle();
        assertEquals(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_ERROR, AndroidCaptureManager.getStillImageState(0));
        assertEquals(AndroidCaptureManager.STILL_ERROR_CAMERA_FAILURE, AndroidCaptureManager.getStillImageError());
        assertFalse(new File(path("cut.jpg")).exists());

        // Without an open camera no still starts.
        assertFalse(AndroidCaptureManager.captureStill(path("none.jpg"), 80));
    }

    @Test
    public void inFreezeTheStillIsTheFrozenImage() {
        AndroidCaptureManager.openMainCamera();
        AndroidCaptureManager.startCameraPreview();
        // Freezing needs the queued GL work drained before a still can use the frozen copy.
        AndroidCaptureManager.freeze(true);
        Host.drainGl(renderer);
        assertTrue(AndroidCaptureManager.captureStill(path("frozen.jpg"), 90));
        // The state is already stopped with no idle(), because no camera round trip happens in
        // freeze.
        assertEquals(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_STOPPED, AndroidCaptureManager.getStillImageState(0));
        Bitmap saved = BitmapFactory.decodeFile(path("frozen.jpg"));
        // The still takes the 1280x720 preview size, not the 1600x1200 JPEG the shadow camera
        // would deliver.
        assertEquals(1280, saved.getWidth());
        assertEquals(720, saved.getHeight());
    }
}
