/*
 * Drives IristickCaptureManager against a simulated smart-glass Headset under Robolectric with
 * native graphics. Each test initializes IristickManager, installs a headset, starts the host
 * renderer and builds the manager around Host.CORE, and tearDown undoes that static state. The
 * tests cover friendly camera names mapped to headset ids, retrying a failed open, and preview
 * with autofocus and clamped zoom. They also cover torch and laser across pause and resume, stills
 * taken through the session or, in freeze, through the renderer, the shared encoder, and behaviour
 * with no headset. Camera work completes asynchronously, so checks poll with waitFor for up to 5
 * seconds.
 */
package com.beldanix.onsight.iristick;

import static com.beldanix.onsight.Jni.field;
import static com.beldanix.onsight.Jni.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ImageReader;

import com.beldanix.onsight.Host;
import com.beldanix.onsight.core.AndroidCaptureManager;
import com.beldanix.onsight.core.AndroidRenderer;
import com.beldanix.onsight.core.gl.CameraTexture;
import com.iristick.smartglass.core.Headset;
import com.iristick.smartglass.core.camera.CameraDevice;
import com.iristick.smartglass.core.camera.CaptureRequest;
import com.iristick.smartglass.core.camera.CaptureSession;
import com.iristick.smartglass.support.app.IristickApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IristickCaptureManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Headset headset;
    private AndroidRenderer renderer;

    /**
     * The manager instance is not kept; every test works through its static methods, which read
     * the state this constructor sets up.
     */
    @Before
    public void setUp() {
        IristickManager.Init((Application) RuntimeEnvironment.getApplication());
        headset = new Headset("IS-0042");
        IristickApp.setHeadset(headset);
        renderer = Host.startCapture();
        new IristickCaptureManager(Host.CORE);
    }

    /**
     * The manager, the headset registration and AndroidCaptureManager hold static state that would
     * otherwise carry into the next test. Encoding is stopped before the preview that feeds it.
     */
    @After
    public void tearDown() {
        IristickCaptureManager.stopEncoding();
        IristickCaptureManager.stopCameraPreview();
        IristickApp.setHeadset(null);
        AndroidCaptureManager.deinitialize();
    }

    /**
     * Reads the renderer's private camera texture by reflection; it is the texture the preview
     * frames land in and the one that goes stale on pause.
     */
    private CameraTexture cameraTexture() {
        return (CameraTexture) field(renderer, "mCameraTexture");
    }

    /**
     * Returns the session of the most recently opened camera, or null while no camera is open.
     */
    private CaptureSession session() {
        List<CameraDevice> open = headset.getOpenCameras();
        return open.isEmpty() ? null : open.get(open.size() - 1).getSession();
    }

    /**
     * startCameraPreview returns before the camera is streaming, so readiness is taken to be the
     * moment the session has a repeating request.
     */
    private void startPreview() {
        // The renderer's camera texture reaches this manager through AndroidCaptureManager.
        AndroidCaptureManager.updateCameraSurfaceTexture(cameraTexture().getSurfaceTexture());
        assertTrue(IristickCaptureManager.startCameraPreview());
        assertTrue(waitFor(() -> session() != null && session().getRepeatingRequest() != null, 5000));
    }

    private String path(String name) {
        return new File(folder.getRoot(), name).getPath();
    }

    @Test
    public void friendlyCameraIdsMapBothWays() {
        // Index 0 is "Wide Angle" and is the default. The headset ids checked below map "Zoom" to
        // "1" and "Wide Angle" to "0".
        assertArrayEquals(new String[] { "Wide Angle", "Zoom" }, IristickCaptureManager.getCameraIds());
        assertEquals("Wide Angle", IristickCaptureManager.getDefaultCameraId());
        assertTrue(IristickCaptureManager.openCamera("Zoom"));
        assertEquals("Zoom", IristickCaptureManager.getCurrentCameraId());
        assertTrue(waitFor(() -> !headset.getOpenCameras().isEmpty(), 5000));
        assertEquals("1", headset.getOpenCameras().get(0).getId());
        // An unknown name falls back to the wide angle camera.
        assertTrue(waitFor(() -> field(field(IristickCaptureManager.class, "mCamera"), "mIristickCameraDevice") != null, 5000));
        // "Thermal" is not one of the friendly names, which exercises the fallback described
        // above.
        assertTrue(IristickCaptureManager.openCamera("Thermal"));
        assertEquals("Wide Angle", IristickCaptureManager.getCurrentCameraId());
        // The zoom camera, open with no preview yet, was closed for the switch.
        assertTrue(waitFor(() -> headset.getOpenCameras().size() == 1 && headset.getOpenCameras().get(0).getId().equals("0"), 5000));
    }

    @Test
    public void aCameraThatFailsToOpenIsTriedAgain() {
        // A nonzero open error makes the headset fail the next open, and the current camera id
        // then reads empty.
        headset.setOpenError(1);
        assertTrue(IristickCaptureManager.openCamera("Zoom"));
        assertTrue(waitFor(() -> IristickCaptureManager.getCurrentCameraId().isEmpty(), 5000));
        // With the error cleared, the preview opens "1", so the requested Zoom camera was
        // remembered across the failure.
        headset.setOpenError(0);
        startPreview();
        assertEquals("1", headset.getOpenCameras().get(0).getId());
    }

    @Test
    public void previewZoomTorchAndLaserOnTheHeadset() {
        IristickCaptureManager.openCamera("Zoom");
        startPreview();
        assertTrue(IristickCaptureManager.isCameraPreviewing());
        assertTrue(waitFor(() -> !cameraTexture().isStale(), 5000));
        assertEquals(1280, cameraTexture().getWidth());
        CaptureRequest preview = session().getRepeatingRequest();
        // The repeating request uses template 1 and autofocus mode 1, and the first capture after
        // activation carries AF trigger 1.
        assertEquals(1, preview.getTemplate());
        assertEquals(1, (int) preview.get(CaptureRequest.CONTROL_AF_MODE));
        // Once active the session was asked to focus.
        assertEquals(1, (int) session().getCaptures().get(0).get(CaptureRequest.CONTROL_AF_TRIGGER));
        assertTrue(IristickCaptureManager.triggerAF());

        // setZoomFactor accepts 5 but clamps it to the maximum of 2, and the clamped value is what
        // the repeating request carries.
        assertTrue(IristickCaptureManager.setZoomFactor(5f));
        assertEquals(2f, IristickCaptureManager.getZoomFactor(), 0f);
        assertEquals(2f, IristickCaptureManager.getMaxZoomLevel(), 0f);
        assertEquals(2f, session().getRepeatingRequest().get(CaptureRequest.SCALER_ZOOM), 0f);

        assertTrue(IristickCaptureManager.setIlluminationState(true));
        assertTrue(IristickCaptureManager.setLaserState(true));
        assertTrue(headset.isTorchOn());
        assertTrue(headset.isLaserOn());

        // Pausing marks the camera texture stale and switches both the torch and the laser off on
        // the headset. Resuming reopens the camera asynchronously.
        IristickCaptureManager.onPause();
        assertTrue(cameraTexture().isStale());
        assertFalse(headset.isTorchOn());
        assertFalse(headset.isLaserOn());
        IristickCaptureManager.onResume();
        assertTrue(waitFor(() -> !cameraTexture().isStale(), 5000));
        // The reopened camera takes the torch and laser settings again.
        assertTrue(waitFor(headset::isTorchOn, 5000));
    }

    @Test
    public void stillsGoThroughTheSessionAndInFreezeThroughTheRenderer() {
        startPreview();
        assertTrue(IristickCaptureManager.captureStill(path("session.jpg"), 80));
        // While this still is pending, progress for argument 1 reads 1.
        assertEquals(1, IristickCaptureManager.getStillImageProgress(1));
        CaptureRequest still = session().getCaptures().get(session().getCaptures().size() - 1);
        assertEquals(2, still.getTemplate());
        ImageReader reader = (ImageReader) field(field(IristickCaptureManager.class, "mCamera"), "mImageReader");
        assertEquals(reader.getSurface(), still.getTargets().get(0));
        assertEquals(1920, reader.getWidth());

        // Another still while that one is in progress is refused.
        assertFalse(IristickCaptureManager.captureStill(path("second.jpg"), 80));
        // After the refused second request, the error reads 3 and progress reads 1000.
        assertEquals(3, IristickCaptureManager.getStillImageError());
        assertEquals(1000, IristickCaptureManager.getStillImageProgress(1));

        // The still resolution is chosen by height. The list entry at index 2 is 1600 wide, and an
        // out-of-range index such as 9 gives null.
        IristickCaptureManager.setStillImageResolution(360);
        assertEquals(360, IristickCaptureManager.getCurrentStillImageResolution().Height);
        assertEquals(1600, IristickCaptureManager.getStillImageResolution(2).Width);
        assertNull(IristickCaptureManager.getStillImageResolution(9));
        IristickCaptureManager.setFreeze(true);
        // Draining the renderer's GL work first means a frozen frame exists. In freeze the still
        // comes from the renderer at the chosen 640x360 and progress reads 0 as soon as
        // captureStill returns.
        Host.drainGl(renderer);
        assertTrue(IristickCaptureManager.captureStill(path("frozen.jpg"), 90));
        assertEquals(0, IristickCaptureManager.getStillImageProgress(1));
        Bitmap saved = BitmapFactory.decodeFile(path("frozen.jpg"));
        assertEquals(640, saved.getWidth());
        assertEquals(360, saved.getHeight());
    }

    @Test
    public void encodingUsesTheSharedEncoder() {
        // The stored encoder config keeps the bit rate of 500000 and an encode frame rate of 30.
        assertTrue(IristickCaptureManager.configureEncoder(320, 240, 30, 500000, 30));
        assertEquals(500000, IristickCaptureManager.getEncoderConfig().mBitRate);
        assertEquals(30, IristickCaptureManager.getEncoderConfig().mEncodeFrameRate);
        startPreview();
        // Encoding runs on the encoder owned by AndroidCaptureManager, so its running state
        // follows start and stop here.
        assertTrue(IristickCaptureManager.startEncoding());
        assertTrue(AndroidCaptureManager.getEncoder().isRunning());
        assertTrue(IristickCaptureManager.stopEncoding());
        assertFalse(AndroidCaptureManager.getEncoder().isRunning());
    }

    @Test
    public void withoutAHeadsetNothingOpens() {
        // With the headset removed, camera ids are null, opening and the torch fail, and a still
        // is refused with error 1.
        IristickApp.setHeadset(null);
        assertNull(IristickCaptureManager.getCameraIds());
        assertFalse(IristickCaptureManager.openCamera("Zoom"));
        assertFalse(IristickCaptureManager.setIlluminationState(true));
        assertFalse(IristickCaptureManager.getIlluminationState());
        assertFalse(IristickCaptureManager.captureStill(path("none.jpg"), 80));
        assertEquals(1, IristickCaptureManager.getStillImageError());
    }
}
