// Stand-in for the headset SDK (not served on Maven Central); a plain stand-in device that the host drives.
package com.iristick.smartglass.core.camera;

import android.view.Surface;

/** Progress of a capture; every callback does nothing unless overridden. */
public abstract class CaptureListener2 {
    public void onCaptureStarted(CaptureSession session, CaptureRequest request, long timestamp) {
    }

    public void onCaptureFailed(CaptureSession session, CaptureRequest request, CaptureFailure failure) {
    }

    public void onCaptureBufferLost(CaptureSession session, CaptureRequest request, Surface target, long frameNumber) {
    }

    public void onCaptureCompleted(CaptureSession session, CaptureRequest request, CaptureResult result) {
    }

    public void onCaptureSequenceCompleted(CaptureSession session, int sequenceId, long frameNumber) {
    }

    public void onCaptureSequenceAborted(CaptureSession session, int sequenceId) {
    }

    public void onPostProcessCompleted(CaptureSession session, CaptureRequest request, CaptureResult result) {
    }
}
