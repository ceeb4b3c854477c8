// Stand-in for the headset SDK (not served on Maven Central); a plain stand-in device that the host drives.
package com.iristick.smartglass.core.camera;

import android.os.Handler;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

public class CaptureSession {
    public abstract static class Listener {
        public abstract void onConfigured(CaptureSession session);

        public abstract void onConfigureFailed(CaptureSession session, int reason);

        public abstract void onReady(CaptureSession session);

        public abstract void onCaptureQueueEmpty(CaptureSession session);

        public abstract void onClosed(CaptureSession session);

        public abstract void onActive(CaptureSession session);
    }

    private final CameraDevice mDevice;
    private final List<Surface> mTargets;
    private final List<CaptureRequest> mCaptures = new ArrayList<>();
    private CaptureRequest mRepeatingRequest;

    CaptureSession(CameraDevice device, List<Surface> targets) {
        mDevice = device;
        mTargets = targets;
    }

    public CameraDevice getDevice() {
        return mDevice;
    }

    public List<Surface> getTargets() {
        return mTargets;
    }

    /** Takes one capture; the listener hears that it started. */
    public synchronized void capture(final CaptureRequest request, final CaptureListener2 listener, Handler handler) {
        // Only onCaptureStarted follows; the headset SDK also reports each capture's completion or
        // failure, which this stub never does.
        mCaptures.add(request);
        if (listener != null) {
            final long timestamp = System.nanoTime();
            Runnable started = () -> listener.onCaptureStarted(this, request, timestamp);
            if (handler != null) {
                handler.post(started);
            } else {
                started.run();
            }
        }
    }

    public synchronized void setRepeatingRequest(CaptureRequest request, CaptureListener2 listener, Handler handler) {
        // The listener and handler are ignored here, so no callbacks follow, unlike the SDK.
        mRepeatingRequest = request;
    }

    public synchronized CaptureRequest getRepeatingRequest() {
        return mRepeatingRequest;
    }

    public synchronized List<CaptureRequest> getCaptures() {
        return new ArrayList<>(mCaptures);
    }
}
