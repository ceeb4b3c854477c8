// Stand-in for the headset SDK (not served on Maven Central); a plain stand-in device that the host drives.
package com.iristick.smartglass.core.camera;

import android.graphics.Point;
import android.view.Surface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CaptureRequest {
    public static class Key<T> {
        private final String mName;

        Key(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }
    }

    public static final Key<Float> SCALER_ZOOM = new Key<>("scaler.zoom");
    public static final Key<Point> SCALER_OFFSET = new Key<>("scaler.offset");
    public static final Key<Integer> CONTROL_AF_MODE = new Key<>("control.afMode");
    public static final Key<Integer> CONTROL_AF_TRIGGER = new Key<>("control.afTrigger");

    private final int mTemplate;
    private final List<Surface> mTargets;
    private final Map<Key<?>, Object> mValues;

    private CaptureRequest(int template, List<Surface> targets, Map<Key<?>, Object> values) {
        mTemplate = template;
        mTargets = targets;
        mValues = values;
    }

    public int getTemplate() {
        return mTemplate;
    }

    public List<Surface> getTargets() {
        return mTargets;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(Key<T> key) {
        return (T) mValues.get(key);
    }

    public static class Builder {
        private final int mTemplate;
        private final List<Surface> mTargets = new ArrayList<>();
        private final Map<Key<?>, Object> mValues = new HashMap<>();

        Builder(int template) {
            mTemplate = template;
        }

        public void addTarget(Surface surface) {
            mTargets.add(surface);
        }

        public <T> void set(Key<T> key, T value) {
            mValues.put(key, value);
        }

        public CaptureRequest build() {
            return new CaptureRequest(mTemplate, new ArrayList<>(mTargets), new HashMap<>(mValues));
        }
    }
}
