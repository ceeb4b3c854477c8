package com.beldanix.onsight.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The view the app places for the viewfinder. It holds the renderer and learns from it the
 * output size and which source (0 camera or freeze, 1 decoder) is showing at what size.
 */
public class AndroidSurfaceView extends FrameLayout {
    private final AndroidRenderer mRenderer;
    private final AndroidCaptureManager.Resolution mOutputResolution = new AndroidCaptureManager.Resolution(0, 0);
    private final AndroidCaptureManager.Resolution mSourceResolution = new AndroidCaptureManager.Resolution(0, 0);
    private int mSourceId = -1;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public AndroidSurfaceView(Context context, AndroidRenderer renderer) {
        super(context);
        mRenderer = renderer;
        addView(renderer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public synchronized void surfaceChanged(int width, int height) {
        mOutputResolution.set(width, height);
    }

    public synchronized void frameAvailable(int sourceId, int width, int height) {
        mSourceId = sourceId;
        mSourceResolution.set(width, height);
    }

    public synchronized AndroidCaptureManager.Resolution getOutputResolution() {
        return new AndroidCaptureManager.Resolution(mOutputResolution);
    }

    public synchronized AndroidCaptureManager.Resolution getSourceResolution() {
        return new AndroidCaptureManager.Resolution(mSourceResolution);
    }

    public synchronized int getSourceId() {
        return mSourceId;
    }

    /** The preview is closed while the app is paused: the viewfinder is hidden. */
    public void pause() {
        mMainHandler.post(() -> mRenderer.setVisibility(View.INVISIBLE));
    }

    public void resume() {
        mMainHandler.post(() -> mRenderer.setVisibility(View.VISIBLE));
    }
}
