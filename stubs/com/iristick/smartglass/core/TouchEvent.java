// Stand-in for the headset SDK (not served on Maven Central); a plain stand-in device that the host drives.
package com.iristick.smartglass.core;

public class TouchEvent {
    public interface Callback {
        void onTouchEvent(TouchEvent event);
    }

    private final int mGestureCode;

    public TouchEvent(int gestureCode) {
        mGestureCode = gestureCode;
    }

    public int getGestureCode() {
        return mGestureCode;
    }
}
