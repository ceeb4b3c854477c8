/*
 * Robolectric test of the Camera2 path through AndroidCaptureManager. Two shadow cameras are
 * registered and a fresh capture pipeline is started, then each test drives the manager's static
 * API and checks the renderer's camera texture, the requests sent to the capture session and the
 * system commands recorded by NativeCore. RecordingSession keeps the last repeating request so
 * illumination and focus settings can be read back. Private state is reached through Jni.field.
 * Frame arrival is awaited with waitFor because the camera and GL work run on other threads.
 */
package com.beldanix.onsight.core;

import static com.beldanix.onsight.Jni.field;
import static com.beldanix.onsight.Jni.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Handler;
import android.view.View;

import com.beldanix.onsight.Host;
import com.beldanix.onsight.core.gl.CameraTexture;
import com.beldanix.onsight.nativecore.NativeCore;
import com.beldanix.onsight.supportclasses.CoreApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Installing the shadow for every test routes each preview request through RecordingSession.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidCamera2Test.RecordingSession.class)
public class AndroidCamera2Test {

    /** A capture session that keeps the last preview (repeating) request. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class RecordingSession extends ShadowCameraCaptureSessionImpl {
        /**
         * Volatile because the camera side writes it and the test thread reads it. It is static so
         * tests can read it without a handle on the session.
         */
        static volatile CaptureRequest preview;

        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
                throws CameraAccessException {
            preview = request;
            // Still delegates to the stock shadow, so the session behaves as it would without
            // recording.
            return super.setRepeatingRequest(request, callback, handler);
        }
    }
    private AndroidRenderer renderer;
    private CameraManager cameraManager;

    /**
     * Builds characteristics with one autofocus region and a 4000x3000 active array. The camera
     * with flash reports a torch strength of 4, the other 1.
     */
    private static CameraCharacteristics camera(int facing, boolean flash) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(c);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        shadow.set(CameraCharacteristics.FLASH_TORCH_STRENGTH_MAX_LEVEL, flash ? 4 : 1);
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        // Focus at a point maps onto this array, so the view's centre should land at (2000, 1500).
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        return c;
    }

    @Before
    public void setUp() {
        cameraManager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        shadowOf(cameraManager).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK, true));
        shadowOf(cameraManager).addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT, false));
        renderer = Host.startCapture();
        // Permission is granted after the start. The first test turns it off briefly to show that
        // no camera is listed without it.
        AndroidCaptureManager.setHasCameraPermission(true);
    }

    @After
    public void tearDown() {
        // Deinitializing here lets the next test's startCapture begin from a released manager.
        AndroidCaptureManager.deinitialize();
    }

    private CameraTexture cameraTexture() {
        return (CameraTexture) field(renderer, "mCameraTexture");
    }

    /**
     * Collects value2, the event type, of each video-initialization command in the order sent.
     */
    private static List<Integer> sourceEvents() {
        List<Integer> events = new ArrayList<>();
        for (NativeCore.SystemCommand c : NativeCore.systemCommands()) {
            if (c.command == CoreApi.ESystemCommand.NotifyVideoInitializationEvent.getValue()) {
                events.add(c.value2);
            }
        }
        return events;
    }

    @Test
    public void camerasAreListedOpenedAndPreviewedOnTheRenderersTexture() {
        AndroidCaptureManager.setHasCameraPermission(false);
        assertEquals(0, AndroidCaptureManager.getCameraIds().length);
        AndroidCaptureManager.setHasCameraPermission(true);
        IAndroidCamera.CameraId[] ids = AndroidCaptureManager.getCameraIds();
        assertEquals(2, ids.length);
        // Ids come back in registration order, so index 1 is camera "1", the front one.
        assertEquals(IAndroidCamera.Facing.FRONT, ids[1].mFacing);

        assertTrue(AndroidCaptureManager.openMainCamera());
        assertEquals("0", AndroidCaptureManager.getCameraId());
        assertFalse(AndroidCaptureManager.openCamera("9"));
        // The core hands ids over as new strings.
        assertTrue(AndroidCaptureManager.openCamera(new String("0")));
        assertTrue(AndroidCaptureManager.isUsingMainCamera());
        assertFalse(AndroidCaptureManager.usingFrontCamera());

        assertTrue(AndroidCaptureManager.startCameraPreview());
        assertTrue(AndroidCaptureManager.isCameraPreviewing());
        // The texture stays stale until a first frame arrives from another thread, hence the
        // polling wait.
        assertTrue(waitFor(() -> !cameraTexture().isStale(), 5000));
        // 1280 is the surface width that Host.startCapture gave the renderer.
        assertEquals(1280, cameraTexture().getWidth());

        // A second holder keeps the camera open when the first stops.
        assertTrue(AndroidCaptureManager.startCameraPreview());
        assertTrue(AndroidCaptureManager.stopCameraPreview(false));
        assertFalse(cameraTexture().isStale());

        // Switching cameras while previewing moves the preview.
        assertTrue(AndroidCaptureManager.openCamera("1"));
        assertTrue(AndroidCaptureManager.usingFrontCamera());
        assertFalse(AndroidCaptureManager.isUsingMainCamera());
        assertTrue(waitFor(() -> !cameraTexture().isStale(), 5000));

        // Switched again before "0" reports it opened, the preview takes "1", not the late "0".
        Object camera = field(AndroidCaptureManager.class, "mCamera");
        // Parks the camera's handler thread so that the opens of "0" and then "1" queue behind it.
        // Counting down the latch lets both run in that order.
        CountDownLatch hold = new CountDownLatch(1);
        ((Handler) field(camera, "mCameraHandler")).post(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        assertTrue(AndroidCaptureManager.openCamera("0"));
        assertTrue(AndroidCaptureManager.openCamera("1"));
        hold.countDown();
        assertTrue(waitFor(() -> !cameraTexture().isStale(), 5000));
        // The device left open is "1", the one requested last.
        assertEquals("1", ((CameraDevice) field(camera, "mDevice")).getId());

        // A still cut off by the camera closing ends as a camera failure.
        String still = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cut.jpg").getPath();
        assertTrue(AndroidCaptureManager.captureStill(still, 90));
        assertEquals(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_CAPTURING, AndroidCaptureManager.getStillImageState(0));
        // onPause closes the camera while the still is in flight. The texture goes stale and the
        // still's state turns to an error at once, with no idle needed.
        AndroidCaptureManager.onPause();
        assertTrue(cameraTexture().isStale());
        assertEquals(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_ERROR, AndroidCaptureManager.getStillImageState(0));
        assertEquals(AndroidCaptureManager.STILL_ERROR_CAMERA_FAILURE, AndroidCaptureManager.getStillImageError());
        // The view's visibility changes through the main looper, so that looper is idled before
        // each check.
        Host.idle();
        assertEquals(View.INVISIBLE, renderer.getVisibility());
        AndroidCaptureManager.onResume();
        Host.idle();
        assertEquals(View.VISIBLE, renderer.getVisibility());
        // After resume, the camera is handed the texture's SurfaceTexture again before frames can
        // flow.
        AndroidCaptureManager.updateCameraSurfaceTexture(cameraTexture().getSurfaceTexture());
        assertTrue(waitFor(() -> !cameraTexture().isStale(), 5000));
        assertTrue(AndroidCaptureManager.captureStill(still, 90));

        assertTrue(AndroidCaptureManager.stopCameraPreview(true));
        assertFalse(AndroidCaptureManager.isCameraPreviewing());
        assertTrue(cameraTexture().isStale());
    }

    @Test
    public void availabilityChangesAndDisconnectsReachTheCore() {
        assertTrue(AndroidCaptureManager.openMainCamera());
        assertTrue(AndroidCaptureManager.startCameraPreview());
        assertTrue(waitFor(() -> !cameraTexture().isStale(), 5000));

        Object camera = field(AndroidCaptureManager.class, "mCamera");
        CameraDevice device = (CameraDevice) field(camera, "mDevice");
        ((CameraDevice.StateCallback) field(camera, "mStateCallback")).onDisconnected(device);
        assertTrue(cameraTexture().isStale());
        // The first recorded command is the disconnect: event type in value2, severity Error in
        // value1, and the handle that Host passed to initialize.
        assertEquals(CoreApi.EVideoInitEventType.CameraDisconnected.getValue(), (int) sourceEvents().get(0));
        assertEquals(CoreApi.ESeverity.Error.getValue(), NativeCore.systemCommands().get(0).value1);
        assertEquals(Host.CORE, NativeCore.systemCommands().get(0).handle);

        // Once camera "0" is removed, an availability update makes the last command a
        // VideoDeviceAvailabilityChange, and that id no longer opens.
        shadowOf(cameraManager).removeCamera("0");
        AndroidCaptureManager.updateAvailability();
        int availability = CoreApi.ESystemCommand.VideoDeviceAvailabilityChange.getValue();
        assertEquals(availability, NativeCore.systemCommands().get(NativeCore.systemCommands().size() - 1).command);
        assertFalse(AndroidCaptureManager.openCamera("0"));
    }

    @Test
    public void illuminationFlashZoomAndFocusAtAPoint() {
        // The mode mask is 1 for the camera with flash and 0 without. Camera "0" reports levels 0
        // to 4, matching the torch strength set in camera().
        assertEquals(1, AndroidCaptureManager.getSupportedIlluminationModes("0"));
        assertEquals(0, AndroidCaptureManager.getSupportedIlluminationModes("1"));
        assertEquals(4, AndroidCaptureManager.getMaxIlluminationLevel("0"));
        assertEquals(0, AndroidCaptureManager.getMaxIlluminationLevel("1"));
        assertEquals(0, AndroidCaptureManager.getMinIlluminationLevel("0"));

        AndroidCaptureManager.openMainCamera();
        AndroidCaptureManager.startCameraPreview();
        assertTrue(waitFor(() -> !cameraTexture().isStale(), 5000));
        assertTrue(AndroidCaptureManager.setFlashMode(AndroidCaptureManager.FLASH_MODE_AUTO));
        assertEquals(AndroidCaptureManager.FLASH_MODE_AUTO, AndroidCaptureManager.getFlashMode());
        // Track-illumination leaves the flash mode as it was.
        assertTrue(AndroidCaptureManager.setFlashMode(AndroidCaptureManager.FLASH_MODE_TRACK_ILLUM));
        assertEquals(AndroidCaptureManager.FLASH_MODE_AUTO, AndroidCaptureManager.getFlashMode());
        AndroidCaptureManager.setIlluminationState(true);
        assertTrue(AndroidCaptureManager.getIlluminationState());
        // The level reaches the preview request as FLASH_STRENGTH_LEVEL. 3 passes through, and 9
        // is clamped to the maximum of 4.
        assertTrue(AndroidCaptureManager.setIlluminationLevel(3));
        assertEquals(3, AndroidCaptureManager.getIlluminationLevel());
        assertEquals(3, (int) RecordingSession.preview.get(CaptureRequest.FLASH_STRENGTH_LEVEL));
        assertTrue(AndroidCaptureManager.setIlluminationLevel(9));
        assertEquals(4, (int) RecordingSession.preview.get(CaptureRequest.FLASH_STRENGTH_LEVEL));

        // Without a digital zoom of its own, the camera's zoom is drawn by the renderer.
        AndroidCaptureManager.setZoomFactor(2f);
        assertEquals(2f, AndroidCaptureManager.getZoomFactor(), 0f);
        // The factor shows up in the renderer's viewfinder field mFakeDigitalZoom.
        assertEquals(2f, (Float) field(field(renderer, "mViewfinderRenderer"), "mFakeDigitalZoom"), 0f);
        // setZoom takes a step code. Here 1 ends at factor 3 and 2 goes back to 1. The change
        // lands on another thread, hence waitFor.
        AndroidCaptureManager.setZoom(1);
        assertTrue(waitFor(() -> AndroidCaptureManager.getZoomFactor() == 3f, 5000));
        AndroidCaptureManager.setZoom(2);
        assertTrue(waitFor(() -> AndroidCaptureManager.getZoomFactor() == 1f, 5000));

        assertTrue(AndroidCaptureManager.isFocusAtPointSupported());
        // The viewfinder frame is set first so a view point can be mapped. (640, 360), the middle
        // of 1280x720, lands at the array centre (2000, 1500).
        renderer.setViewfinderFrame(0, 1280, 720, 0);
        assertTrue(AndroidCaptureManager.setFocusAtPoint(640, 360));
        MeteringRectangle[] regions = ((AndroidCamera2) field(AndroidCaptureManager.class, "mCamera")).getFocusRegions();
        assertNotNull(regions);
        assertEquals(2000, regions[0].getRect().centerX());
        assertEquals(1500, regions[0].getRect().centerY());
        // Continuous AF focuses within the point's region; no trigger is needed.
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE, (int) RecordingSession.preview.get(CaptureRequest.CONTROL_AF_MODE));
        assertArrayEquals(regions, RecordingSession.preview.get(CaptureRequest.CONTROL_AF_REGIONS));
        // Clearing the point drops the stored regions back to null.
        assertTrue(AndroidCaptureManager.clearFocusAtPoint());
        assertNull(((AndroidCamera2) field(AndroidCaptureManager.class, "mCamera")).getFocusRegions());

        // After type 3 and level 2, setFocus(1) leaves the level read back as 0 while the type
        // stays 3.
        assertTrue(AndroidCaptureManager.setFocusType(3));
        assertTrue(AndroidCaptureManager.setFocusLevel(2));
        assertTrue(AndroidCaptureManager.setFocus(1));
        assertEquals(0, AndroidCaptureManager.getFocusLevel());
        assertArrayEquals(new int[] { 3 }, new int[] { AndroidCaptureManager.getFocusType() });
    }
}
