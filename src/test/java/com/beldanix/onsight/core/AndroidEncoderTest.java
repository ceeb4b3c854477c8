/*
 * Drives video encoding through the capture manager. setUp registers one back camera with the
 * camera2 CameraManager shadow, installs a fake AVC encoder that copies each input buffer to its
 * output, starts capture and opens the main camera. Encoding is pumped by advancing the main
 * looper in 40 ms steps and polling for encoded frames, each of which is released once recorded.
 * The tests check the stored encoder config, the preview reference count read by reflection, the
 * orientation lock while encoding, the refusal to start without a config or after deinitialize,
 * and device-profile size limits.
 */
package com.beldanix.onsight.core;

import static com.beldanix.onsight.Jni.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;

import com.beldanix.onsight.Host;
import com.beldanix.onsight.core.gl.BufferEncoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodec;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidEncoderTest {
    private AndroidRenderer renderer;

    @Before
    public void setUp() {
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera("0", back);
        // The codec passes each input buffer, a whole frame, through as one output buffer.
        int frameSize = 320 * 240 * 3 / 2;
        // Input and output buffers are both one frame in size, 320*240*3/2 = 115200 bytes, so each
        // frame passes through as a single output buffer.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(frameSize, frameSize, (in, out) -> out.put(in)));
        renderer = Host.startCapture();
        AndroidCaptureManager.setHasCameraPermission(true);
        AndroidCaptureManager.openMainCamera();
    }

    @After
    public void tearDown() {
        AndroidCaptureManager.stopEncoding();
        AndroidCaptureManager.deinitialize();
    }

    /** Lets the encode timer tick for a while, collecting what the encoder hands out. */
    private static List<EncodedFrame> encodeFor(int ticks) {
        List<EncodedFrame> frames = new ArrayList<>();
        for (int i = 0; i < ticks; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            EncodedFrame frame = AndroidCaptureManager.getNextEncodedFrame(50);
            if (frame != null) {
                frames.add(frame);
                AndroidCaptureManager.releaseEncodedFrame(frame);
            }
        }
        return frames;
    }

    private static int previewHolders() {
        // A private counter of preview holders, unboxed from the reflected Integer.
        return (Integer) field(AndroidCaptureManager.class, "mCameraPreviewRefCount");
    }

    @Test
    public void framesReadBackFromTheRendererComeOutEncoded() {
        // Width 320, height 240, then bit rate, frame rate and GOP size, matching the config
        // checks below.
        assertTrue(AndroidCaptureManager.configureEncoder(320, 240, 500000, 30, 30));
        EncoderConfig config = AndroidCaptureManager.getEncoderConfig();
        assertEquals(500000, config.mBitRate);
        assertEquals(30, config.mEncodeFrameRate);
        assertEquals(30, config.mGopSize);
        assertTrue(config.mResolution.compare(new AndroidCaptureManager.Resolution(320, 240)));

        assertTrue(AndroidCaptureManager.startEncoding());
        assertTrue(AndroidCaptureManager.getEncoder().isRunning());
        // The renderer now reads frames back into buffers for the encoder.
        assertTrue(field(renderer, "mEncoderInputRenderer") instanceof BufferEncoder);
        // Without an input Surface the codec is configured for the buffers it is given.
        MediaCodec codec = (MediaCodec) field(AndroidCaptureManager.getEncoder(), "mCodec");
        assertEquals(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar, codec.getInputFormat().getInteger(MediaFormat.KEY_COLOR_FORMAT));
        // Starting to encode took one preview reference.
        assertEquals(1, previewHolders());
        // A second start while running takes no second preview reference.
        assertTrue(AndroidCaptureManager.startEncoding());
        assertEquals(1, previewHolders());
        // The orientation stays locked while encoding.
        AndroidCaptureManager.setCameraPreviewOrientation(90);
        assertEquals(0, AndroidCaptureManager.getCameraPreviewOrientation());

        // Twenty ticks give 800 ms of looper time, and at least three frames are expected, with
        // strictly rising timestamps.
        List<EncodedFrame> frames = encodeFor(20);
        assertTrue("frames: " + frames.size(), frames.size() >= 3);
        for (int i = 1; i < frames.size(); i++) {
            assertTrue(frames.get(i).mTimestampUs > frames.get(i - 1).mTimestampUs);
        }
        // One frame of 320x240 in YUV 4:2:0.
        assertEquals(320 * 240 * 3 / 2, frames.get(0).mSize);

        assertTrue(AndroidCaptureManager.stopEncoding());
        assertFalse(AndroidCaptureManager.getEncoder().isRunning());
        // Stopping gives back the preview reference and applies the orientation requested earlier.
        assertEquals(0, previewHolders());
        assertEquals(90, AndroidCaptureManager.getCameraPreviewOrientation());
        // Once stopped, the timer hands out nothing more.
        assertTrue(encodeFor(5).isEmpty());
    }

    @Test
    public void aStartThatFailsReleasesThePreviewAndTheOrientation() {
        // No encoder was configured, so the start fails, and neither the preview reference nor the
        // orientation lock is left behind.
        assertFalse(AndroidCaptureManager.startEncoding());
        assertEquals(0, previewHolders());
        AndroidCaptureManager.setCameraPreviewOrientation(180);
        assertEquals(180, AndroidCaptureManager.getCameraPreviewOrientation());

        long start = System.currentTimeMillis();
        // With nothing encoding, the call blocks for the full 200 ms and returns null. The 190 ms
        // bound leaves slack for timer granularity.
        assertNull(AndroidCaptureManager.getNextEncodedFrame(200));
        assertTrue(System.currentTimeMillis() - start >= 190);

        // After deinitialize, both starting and configuring are refused.
        AndroidCaptureManager.deinitialize();
        assertFalse(AndroidCaptureManager.startEncoding());
        assertFalse(AndroidCaptureManager.configureEncoder(320, 240, 500000, 30, 30));
    }

    @Test
    public void encodingSizesAreCheckedAgainstTheDeviceProfile() {
        assertTrue(AndroidCaptureManager.validEncodingResolution(1920, 1080));
        // Setting this model selects a profile that rejects 1920x1080 but still accepts 1280x720.
        ShadowBuild.setModel("HMT-1");
        assertFalse(AndroidCaptureManager.validEncodingResolution(1920, 1080));
        assertTrue(AndroidCaptureManager.validEncodingResolution(1280, 720));
    }
}
