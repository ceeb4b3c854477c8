// Stand-in for the headset SDK (not served on Maven Central); a plain stand-in device that the host drives.
package com.iristick.smartglass.core;

import android.graphics.Point;
import android.os.Handler;

import com.iristick.smartglass.core.camera.CameraCharacteristics;
import com.iristick.smartglass.core.camera.CameraDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * A headset with a wide angle camera "0" and a zoom camera "1", a torch, a laser pointer and a
 * touch pad.
 */
public class Headset {
    private final String mSerialNumber;
    private boolean mTorchOn;
    private boolean mLaserOn;
    private final List<TouchEvent.Callback> mTouchCallbacks = new ArrayList<>();
    private final List<CameraDevice> mOpenCameras = new ArrayList<>();
    private volatile int mOpenError = 0;

    public Headset(String serialNumber) {
        mSerialNumber = serialNumber;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    /** A fresh array on each call, since callers may rewrite it. */
    public String[] getCameraIdList() {
        return new String[] { "0", "1" };
    }

    public CameraCharacteristics getCameraCharacteristics(String cameraId) {
        boolean zoomCamera = "1".equals(cameraId);
        CameraCharacteristics c = new CameraCharacteristics();
        c.put(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new CameraCharacteristics.StreamConfigurationMap(
                new Point[] { new Point(1920, 1080), new Point(1280, 720), new Point(1600, 1200), new Point(640, 480) }));
        c.put(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, zoomCamera ? new int[] { 0, 1 } : new int[] { 0 });
        c.put(CameraCharacteristics.SCALER_MAX_ZOOM, zoomCamera ? 4.0f : 2.0f);
        c.put(CameraCharacteristics.SCALER_MAX_OFFSET, new Point(100, 100));
        return c;
    }

    /** The host makes the cameras fail to open with this error; 0 lets them open. */
    public void setOpenError(int error) {
        mOpenError = error;
    }

    public void openCamera(String cameraId, final CameraDevice.Listener listener, Handler handler) {
        final CameraDevice device = new CameraDevice(cameraId, this);
        final int error = mOpenError;
        handler.post(() -> {
            if (error != 0) {
                listener.onError(device, error);
                return;
            }
            synchronized (mOpenCameras) {
                mOpenCameras.add(device);
            }
            listener.onOpened(device);
        });
    }

    public void cameraClosed(CameraDevice device) {
        synchronized (mOpenCameras) {
            mOpenCameras.remove(device);
        }
    }

    /** The cameras that are open now, for the host. */
    public List<CameraDevice> getOpenCameras() {
        synchronized (mOpenCameras) {
            return new ArrayList<>(mOpenCameras);
        }
    }

    public void setTorchMode(boolean on) {
        mTorchOn = on;
    }

    public boolean isTorchOn() {
        return mTorchOn;
    }

    public void setLaserPointer(boolean on) {
        mLaserOn = on;
    }

    public boolean isLaserOn() {
        return mLaserOn;
    }

    public void registerTouchEventCallback(TouchEvent.Callback callback, Handler handler, int flags) {
        synchronized (mTouchCallbacks) {
            mTouchCallbacks.add(callback);
        }
    }

    public void unregisterTouchEventCallback(TouchEvent.Callback callback) {
        synchronized (mTouchCallbacks) {
            mTouchCallbacks.remove(callback);
        }
    }

    /** The wearer touches the pad: each registered callback gets the gesture. */
    public void touch(int gestureCode) {
        List<TouchEvent.Callback> callbacks;
        synchronized (mTouchCallbacks) {
            callbacks = new ArrayList<>(mTouchCallbacks);
        }
        for (TouchEvent.Callback callback : callbacks) {
            callback.onTouchEvent(new TouchEvent(gestureCode));
        }
    }
}
