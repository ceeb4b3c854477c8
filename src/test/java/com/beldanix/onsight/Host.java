package com.beldanix.onsight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.beldanix.onsight.core.AndroidCaptureManager;
import com.beldanix.onsight.core.AndroidRenderer;
import com.beldanix.onsight.core.AndroidSurfaceView;
import com.beldanix.onsight.nativecore.NativeCore;
import com.beldanix.onsight.supportclasses.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the capture pipeline as the app and its core do, and plays the GL thread's part.
 */
public final class Host {
    public static final long CORE = 77L;

    private Host() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A fresh pipeline: the renderer of an earlier test lost its GL thread when that test ended. */
    public static AndroidRenderer startCapture() {
        NativeCore.reset();
        Application app = RuntimeEnvironment.getApplication();
        Context.SetApplicationContext(app);
        AndroidCaptureManager.deinitialize();
        setStatic(AndroidCaptureManager.class, "mRenderer", null);
        setStatic(AndroidCaptureManager.class, "mSurfaceTexture", null);
        AndroidCaptureManager.initialize(CORE);
        idle();
        AndroidRenderer renderer = AndroidCaptureManager.getAndroidRenderer();
        AndroidCaptureManager.setView(new AndroidSurfaceView(app, renderer));
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1280, 720);
        idle();
        return renderer;
    }

    /** Waits until the GL thread has run everything queued so far. */
    public static void drainGl(AndroidRenderer renderer) {
        CountDownLatch done = new CountDownLatch(1);
        renderer.queueEvent(done::countDown);
        try {
            if (!done.await(5, TimeUnit.SECONDS)) {
                throw new AssertionError("GL thread stalled");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    public static void setStatic(Class<?> type, String name, Object value) {
        try {
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(name, e);
        }
    }
}
