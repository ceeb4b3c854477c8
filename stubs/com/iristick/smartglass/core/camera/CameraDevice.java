// Stand-in for the headset SDK (not served on Maven Central); a plain stand-in device that the host drives.
package com.iristick.smartglass.core.camera;

import android.os.Handler;
import android.view.Surface;

import com.iristick.smartglass.core.Headset;

import java.util.List;

public class CameraDevice {
    public abstract static class Listener {
        public abstract void onOpened(CameraDevice camera);

        public abstract void onDisconnected(CameraDevice camera);

        public abstract void onError(CameraDevice camera, int error);

        public abstract void onClosed(CameraDevice camera);
    }

    private final String mId;
    private final Headset mHeadset;
    private CaptureSession mSession;

    public CameraDevice(String id, Headset headset) {
        mId = id;
        mHeadset = headset;
    }

    public String getId() {
        return mId;
    }

    public void close() {
        mHeadset.cameraClosed(this);
    }

    /** The session to the given targets, configured and active at once. */
    public void createCaptureSession(List<Surface> targets, CaptureSession.Listener listener, Handler handler) {
        final CaptureSession session = new CaptureSession(this, targets);
        mSession = session;
        Runnable configure = () -> {
            listener.onConfigured(session);
            listener.onActive(session);
        };
        if (handler != null) {
            handler.post(configure);
        } else {
            configure.run();
        }
    }

    /** The latest session, for the host. */
    public CaptureSession getSession() {
        return mSession;
    }

    public CaptureRequest.Builder createCaptureRequest(int template) {
        return new CaptureRequest.Builder(template);
    }
}
