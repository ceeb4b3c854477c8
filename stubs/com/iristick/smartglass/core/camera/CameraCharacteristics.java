// Stand-in for the headset SDK (not served on Maven Central); a plain stand-in device that the host drives.
package com.iristick.smartglass.core.camera;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CameraCharacteristics {
    public static class Key<T> {
        private final String mName;

        Key(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }
    }

    public static class StreamConfigurationMap {
        private final Point[] mSizes;

        public StreamConfigurationMap(Point[] sizes) {
            mSizes = sizes;
        }

        public Point[] getSizes() {
            return mSizes.clone();
        }
    }

    public static final Key<int[]> CONTROL_AF_AVAILABLE_MODES = new Key<>("control.afAvailableModes");
    public static final Key<int[]> CONTROL_AE_AVAILABLE_MODES = new Key<>("control.aeAvailableModes");
    public static final Key<int[]> CONTROL_AWB_AVAILABLE_MODES = new Key<>("control.awbAvailableModes");
    public static final Key<Float> SCALER_MAX_ZOOM = new Key<>("scaler.maxZoom");
    public static final Key<Point> SCALER_MAX_OFFSET = new Key<>("scaler.maxOffset");
    public static final Key<StreamConfigurationMap> SCALER_STREAM_CONFIGURATION_MAP = new Key<>("scaler.streamConfigurationMap");
    public static final Key<Float> LENS_SHORTEST_FOCUS_DISTANCE = new Key<>("lens.shortestFocusDistance");
    public static final Key<Long> SENSOR_MAX_EXPOSURE_TIME = new Key<>("sensor.maxExposureTime");
    public static final Key<Long> SENSOR_MAX_FRAME_DURATION = new Key<>("sensor.maxFrameDuration");
    public static final Key<Float> SENSOR_MAX_GAIN = new Key<>("sensor.maxGain");
    public static final Key<Long> SENSOR_MIN_EXPOSURE_TIME = new Key<>("sensor.minExposureTime");

    private final Map<Key<?>, Object> mValues = new HashMap<>();

    public <T> void put(Key<T> key, T value) {
        mValues.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(Key<T> key) {
        return (T) mValues.get(key);
    }

    public <T> T get(Key<T> key, T defaultValue) {
        T value = get(key);
        return value != null ? value : defaultValue;
    }

    public List<Key<?>> getKeys() {
        return new ArrayList<>(mValues.keySet());
    }

    public List<CaptureRequest.Key<?>> getAvailableCaptureRequestKeys() {
        return Arrays.asList(CaptureRequest.SCALER_ZOOM, CaptureRequest.SCALER_OFFSET,
                CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_TRIGGER);
    }
}
