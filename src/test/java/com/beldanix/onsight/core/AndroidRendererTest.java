/*
 * Checks the renderer that feeds camera, frozen and decoded sources into the viewfinder and
 * encoder outputs. setUp starts capture, takes the manager's surface view and sets a 1280x720
 * camera resolution. GL work the renderer queues runs only on drainGl, and main-looper callbacks
 * run only on idle. Private renderer fields are read by name to inspect textures, output
 * renderers, overlays and labels. The tests cover the camera texture hand-off, touch mapping under
 * letterbox, zoom and pan, freeze, decode, overlay layout, and the saving and announcing of images
 * through SaveIodImage and SetIodFrameAvailable.
 */
package com.beldanix.onsight.core;

import static com.beldanix.onsight.Host.drainGl;
import static com.beldanix.onsight.Host.idle;
import static com.beldanix.onsight.Jni.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;

import com.beldanix.onsight.Host;
import com.beldanix.onsight.core.gl.CameraTexture;
import com.beldanix.onsight.core.gl.DecoderTexture;
import com.beldanix.onsight.core.gl.FreezeTexture;
import com.beldanix.onsight.core.gl.GLLabelTexture;
import com.beldanix.onsight.core.gl.OutputRenderer;
import com.beldanix.onsight.core.gl.Overlay;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AndroidRendererTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AndroidRenderer renderer;
    private AndroidSurfaceView view;

    @Before
    public void setUp() {
        renderer = Host.startCapture();
        view = AndroidCaptureManager.getSurfaceView();
        renderer.setCameraResolution(1280, 720, false);
    }

    private OutputRenderer output(String name) {
        return (OutputRenderer) field(renderer, name);
    }

    @Test
    public void theCameraTextureReachesTheCaptureManagerAndTheViewLearnsTheSource() {
        // The SurfaceTexture the manager hands the camera is the renderer's own camera texture
        // surface, not a copy.
        SurfaceTexture cameraSurface = (SurfaceTexture) field(AndroidCaptureManager.class, "mSurfaceTexture");
        assertNotNull(cameraSurface);
        assertSame(((CameraTexture) field(renderer, "mCameraTexture")).getSurfaceTexture(), cameraSurface);

        // A camera frame is latched on the GL thread, turned by the viewfinder orientation.
        renderer.setViewfinderOrientation(90);
        renderer.updateCameraTexture();
        drainGl(renderer);
        // Indices 12 and 13 are the x and y translation of the column-major 4x4 matrix. A quarter
        // turn of the unit texture square shifts it by one along x and not at all along y.
        float[] matrix = ((CameraTexture) field(renderer, "mCameraTexture")).getTextureMatrix();
        assertEquals(1f, matrix[12], 1e-5);
        assertEquals(0f, matrix[13], 1e-5);

        // Source id 0 is the camera and 1 the decoder. Without encoding, the output size follows
        // the 1280x720 source.
        assertEquals(0, view.getSourceId());
        assertTrue(view.getSourceResolution().compare(new AndroidCaptureManager.Resolution(1280, 720)));
        assertTrue(view.getOutputResolution().compare(new AndroidCaptureManager.Resolution(1280, 720)));

        // While encoding, both outputs take the encoding size.
        renderer.setEncodingResolution(640, 360);
        assertTrue(view.getOutputResolution().compare(new AndroidCaptureManager.Resolution(640, 360)));
        assertTrue(output("mEncoderRenderer").getOutputResolution().compare(new AndroidCaptureManager.Resolution(640, 360)));
    }

    @Test
    public void viewfinderPointsFollowFrameFitZoomAndPan() {
        // An 800x600 frame shows the 16:9 picture letterboxed, 450 high.
        renderer.setViewfinderFrame(100, 900, 700, 100);
        // The frame is 900-100 = 800 wide and 700-100 = 600 high. The picture is 800x450, leaving
        // (600-450)/2 = 75 pixels above it, so point (0,75) is its top left corner.
        PointF centre = renderer.getNormalizedPointLocation(400, 300);
        assertEquals(0.5f, centre.x, 1e-4);
        assertEquals(0.5f, centre.y, 1e-4);
        PointF pictureTop = renderer.getNormalizedPointLocation(0, 75);
        assertEquals(0f, pictureTop.x, 1e-4);
        assertEquals(0f, pictureTop.y, 1e-4);
        // A point in the bar above the picture is clamped to the top edge, y 0.
        assertEquals(0f, renderer.getNormalizedPointLocation(400, 0).y, 1e-4);

        renderer.setViewfinderZoom(2f);
        // Zoom 2 shows half the picture across 800 pixels, so each pixel covers 1/1600 of it.
        // Screen x 0 then maps to 0.25, and a 200 pixel pan moves that same point to x 200.
        assertEquals(0.25f, renderer.getNormalizedPointLocation(0, 300).x, 1e-4);
        renderer.setViewfinderPan(200, 0);
        assertEquals(0.25f, renderer.getNormalizedPointLocation(200, 300).x, 1e-4);
        renderer.setFakeDigitalZoom(2f);
        // Along that same 1/1600 scale, screen x 600 lies 400 pixels past the panned 0.25 point,
        // giving 0.5. The fake digital zoom must leave the mapping there.
        assertEquals(0.5f, renderer.getNormalizedPointLocation(600, 300).x, 1e-4);
    }

    @Test
    public void freezeSwitchesBothOutputsToTheFrozenCopyAndBack() {
        // Nothing is frozen yet, so there is no snapshot to take.
        assertNull(renderer.takeFreezeSnapshot(360, 1f));
        // The overlay is shown first so that freezing can be seen to hide it.
        AndroidCaptureManager.setOverlay(true, Overlay.ALIGN_TOP_LEFT, "user", 2, false);
        AndroidCaptureManager.freeze(true);
        // The switch to the frozen copy happens on the GL queue, so it must be drained before
        // checking.
        drainGl(renderer);
        assertTrue(output("mViewfinderRenderer").getOutputSource() instanceof FreezeTexture);
        assertTrue(output("mEncoderRenderer").getOutputSource() instanceof FreezeTexture);
        assertFalse(((Overlay) field(renderer, "mViewfinderOverlay")).isVisible());

        // A 360 high snapshot of the 1280x720 frozen frame keeps the 16:9 shape: 360 * 1280 / 720
        // = 640 wide.
        Bitmap snapshot = renderer.takeFreezeSnapshot(360, 1f);
        assertEquals(640, snapshot.getWidth());
        assertEquals(360, snapshot.getHeight());

        AndroidCaptureManager.freeze(false);
        drainGl(renderer);
        assertTrue(output("mViewfinderRenderer").getOutputSource() instanceof CameraTexture);
        assertTrue(((Overlay) field(renderer, "mViewfinderOverlay")).isVisible());
    }

    @Test
    public void decodingShowsTheDecoderAndHandsOnItsSurfaceTexture() {
        SurfaceTexture[] received = new SurfaceTexture[1];
        // Records whatever surface texture the renderer announces for the decoder.
        renderer.setDecoderSurfaceTextureListener((surfaceTexture, nativeId, surfaceType) -> received[0] = surfaceTexture);
        // Simulates GL surface creation with no GL objects. The announcement is expected only
        // after the main looper is idled.
        renderer.onSurfaceCreated(null, null);
        idle();
        assertNotNull(received[0]);
        assertSame(renderer.getDecoderSurfaceTexture(), received[0]);

        renderer.enableDecode(true);
        renderer.setDecoderResolution(640, 480);
        drainGl(renderer);
        assertTrue(output("mViewfinderRenderer").getOutputSource() instanceof DecoderTexture);
        // Decoding switches the view to source 1, and its output follows the 640x480 decoder size.
        assertEquals(1, view.getSourceId());
        assertTrue(view.getOutputResolution().compare(new AndroidCaptureManager.Resolution(640, 480)));
        // The encoder overlay is hidden while decoding.
        assertFalse(((Overlay) field(renderer, "mEncoderOverlay")).isVisible());

        // A 240 high snapshot of 640x480 scales by one half to 320x240.
        Bitmap snapshot = renderer.takePlaybackSnapshot(240);
        assertEquals(320, snapshot.getWidth());
        assertEquals(240, snapshot.getHeight());

        renderer.enableDecode(false);
        drainGl(renderer);
        assertEquals(0, view.getSourceId());
        received[0] = null;
        // With decoding off, announcing the decoder texture again must not reach the listener.
        renderer.updateDecoderSurfaceTexture(renderer.getDecoderSurfaceTexture(), 0, 1);
        assertEquals(null, received[0]);
    }

    @Test
    public void overlaySettingsReachBothOutputs() {
        // Bottom-right alignment, a user label, border 5 and a date label, checked on both
        // overlays below.
        AndroidCaptureManager.setOverlay(true, Overlay.ALIGN_BOTTOM_RIGHT, "Inspector 7", 5, true);
        GLLabelTexture user = (GLLabelTexture) field(renderer, "mUserGlLabel");
        GLLabelTexture date = (GLLabelTexture) field(renderer, "mDateGlLabel");
        assertEquals("Inspector 7", user.getText());
        // The date label uses numeric year-month-day and hour:minute:second fields.
        assertTrue(date.getText().matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));

        for (String name : new String[] { "mViewfinderOverlay", "mEncoderOverlay" }) {
            Overlay overlay = (Overlay) field(renderer, name);
            assertTrue(overlay.isVisible());
            // The border arrives doubled; the labels stack in the bottom right corner.
            Rect userRect = overlay.getLabelRect(user, 1280, 720);
            Rect dateRect = overlay.getLabelRect(date, 1280, 720);
            // A border of 5 doubled gives 10: 1280-10 = 1270 on the right and 720-10 = 710 at the
            // bottom. The user label sits directly above the date label.
            assertEquals(1270, userRect.right);
            assertEquals(1270, dateRect.right);
            assertEquals(710, dateRect.bottom);
            assertEquals(dateRect.top, userRect.bottom);
        }
        AndroidCaptureManager.setOverlay(false, Overlay.ALIGN_TOP_LEFT, "", 0, false);
        assertFalse(((Overlay) field(renderer, "mViewfinderOverlay")).isVisible());
    }

    @Test
    public void iodImagesAreScaledSavedAndAnnounced() throws Exception {
        // Builds a 4:3 1600x1200 JPEG in memory to be saved.
        Bitmap source = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        source.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        File file = new File(folder.getRoot(), "iod.jpg");
        // Without data nothing is saved, and the caller goes on.
        AndroidCaptureManager.SaveIodImage(null, file.getPath(), 80, 480);
        assertFalse(file.exists());
        // At a 480 maximum height the 1600x1200 image scales by 0.4 to 640x480.
        AndroidCaptureManager.SaveIodImage(jpeg.toByteArray(), file.getPath(), 80, 480);
        Bitmap saved = BitmapFactory.decodeFile(file.getPath());
        assertEquals(640, saved.getWidth());
        assertEquals(480, saved.getHeight());

        renderer.setDecoderResolution(800, 600);
        // Announcing a frame switches the view to source 1 at the decoder's 800x600 size.
        AndroidCaptureManager.SetIodFrameAvailable();
        assertEquals(1, view.getSourceId());
        assertTrue(view.getSourceResolution().compare(new AndroidCaptureManager.Resolution(800, 600)));
    }
}
