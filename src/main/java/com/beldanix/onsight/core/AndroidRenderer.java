/*
 * Runs the OpenGL pipeline for capture as a GLSurfaceView that draws one source texture to the
 * viewfinder and, while encoding, also to an encoder. The source is the camera texture, the freeze
 * texture or the decoder texture, picked by the freeze and decoding flags. Texture callbacks latch
 * new frames and call requestRender only when their texture is the source being shown, and
 * onDrawFrame then draws the viewfinder. Source changes are made in setOutputSources, usually
 * queued onto the GL thread. GL objects are rebuilt whenever the surface is created and whenever
 * the camera texture can no longer be bound, and snapshots block the caller until the GL thread
 * has read the pixels back.
 */
package com.beldanix.onsight.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.Surface;

import com.beldanix.onsight.core.gl.BufferEncoder;
import com.beldanix.onsight.core.gl.CameraTexture;
import com.beldanix.onsight.core.gl.DecoderTexture;
import com.beldanix.onsight.core.gl.FreezeTexture;
import com.beldanix.onsight.core.gl.GLLabelTexture;
import com.beldanix.onsight.core.gl.GLUtils;
import com.beldanix.onsight.core.gl.IEncoderInputRenderer;
import com.beldanix.onsight.core.gl.IOnSurfaceTextureUpdatedListener;
import com.beldanix.onsight.core.gl.ISourceInputTexture;
import com.beldanix.onsight.core.gl.OutputRenderer;
import com.beldanix.onsight.core.gl.Overlay;
import com.beldanix.onsight.core.gl.SurfaceEncoder;
import com.beldanix.onsight.iristick.IristickCaptureManager;
import com.beldanix.onsight.iristick.IristickManager;
import com.beldanix.onsight.supportclasses.CLogger;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GLSurfaceView class for rendering to the viewfinder, and providing input to the encoder.
 */
public class AndroidRenderer extends GLSurfaceView implements GLSurfaceView.Renderer {

    //region private members
    private static final String TAG = "AndroidRenderer";

    public static final boolean VERBOSE = false;

    /**
     * Set by onPause and cleared by onResume; while it is set, camera and decoder frame updates
     * are dropped.
     */
    private Boolean mRendererPaused = false;
    /**
     * True between onSurfaceCreated and onPause; onPause stops encoder input only while it is
     * true.
     */
    private Boolean mSurfaceCreated = false;
    // The flags above are reassigned, so each is guarded by a lock object of its own.
    private final Object mRendererPausedLock = new Object();
    private final Object mSurfaceCreatedLock = new Object();

    /**
     * Set by setCameraResolution and forced to false by setDecoderResolution; applied to both
     * renderers in setOutputSources and to the freeze capture.
     */
    private Boolean mFlipVertical = false;

    /**
     * Guarded by this object's monitor through the synchronized cameraStarted and cameraStopped
     * methods.
     */
    private int cameraRefCount = 0;

    /**
     * Also used as its own lock. It stays 0x0 until the first onSurfaceChanged.
     */
    private AndroidCaptureManager.Resolution mSurfaceResolution = new AndroidCaptureManager.Resolution(0, 0);
    /**
     * Output resolution of both renderers whenever no decoding is active.
     */
    private AndroidCaptureManager.Resolution mEncoderResolution = new AndroidCaptureManager.Resolution(0, 0);
    /**
     * Passed to the camera texture only on the Camera2 path.
     */
    private int mViewfinderOrientation = 0;
    /**
     * Viewfinder frame in top-down view coordinates, converted to GL coordinates in
     * updateViewfinderFrame.
     */
    private Rect mViewfinderFrame = new Rect(0, 0, 0, 0);

    /**
     * Guards mDecoding, mFreeze and the renderer source and resolution that setOutputSources
     * derives from them.
     */
    private Object mStateLock = new Object();
    /**
     * Decoding takes precedence over freeze when the source is chosen.
     */
    private boolean mDecoding = false;
    private boolean mFreeze = false;


    private FreezeTexture mFreezeTexture = null;
    private CameraTexture mCameraTexture = null;
    private DecoderTexture mDecoderTexture = null;


    /**
     * Receives each decoder SurfaceTexture update; it is cleared when decoding is disabled.
     */
    private IOnSurfaceTextureUpdatedListener mDecoderSurfaceTextureListener = null;
    private Object mDecoderSurfaceTextureListenerLock = new Object();

    /**
     * Null when not encoding; startEncode creates it, and stopEncode stops it and sets it back to
     * null.
     */
    private IEncoderInputRenderer mEncoderInputRenderer = null;
    private Object mEncoderInputRendererLock = new Object();

    private OutputRenderer mViewfinderRenderer = null;
    /**
     * This renderer is not drawn in onDrawFrame; it is handed to the encoder input renderer, which
     * drives its drawing.
     */
    private OutputRenderer mEncoderRenderer = null;

    /**
     * Both overlays share these two label textures, so the viewfinder and the encoded video show
     * the same labels.
     */
    private GLLabelTexture mUserGlLabel = null;
    private GLLabelTexture mDateGlLabel = null;
    private Overlay mViewfinderOverlay = null;
    private Overlay mEncoderOverlay = null;

    /**
     * A Handler made with no arguments is bound to the looper of the thread that constructs this
     * view; postOnMainThread posts to it.
     */
    private Handler mMainThreadHandler = null;

    private boolean mUsingCamera2Api;

    //endregion

    //region public and protected methods
    public AndroidRenderer(Context context, boolean usingCamera2Api) {

        super(context);

        mUsingCamera2Api = usingCamera2Api;

        // The EGL context is not kept across pause, so every GL object is rebuilt in
        // onSurfaceCreated after resume.
        setPreserveEGLContextOnPause(false);
        // The client version and config chooser must be set before setRenderer, and the render
        // mode after it, or GLSurfaceView throws.
        setEGLContextClientVersion(2);
        // RGBA 8888 with no depth or stencil buffer.
        setEGLConfigChooser(8, 8, 8, 8, 0, 0);
        setRenderer(this);

        // Frames are drawn only after requestRender, which is why the texture update and setter
        // methods call it.
        setRenderMode(RENDERMODE_WHEN_DIRTY);

        // Only Java objects are made here; their GL resources are created later on the GL thread
        // by initializeOpenGlResources.
        mMainThreadHandler = new Handler();
        mUserGlLabel = new GLLabelTexture();
        mDateGlLabel = new GLLabelTexture();
        mViewfinderOverlay = new Overlay(mUserGlLabel, mDateGlLabel);
        mEncoderOverlay = new Overlay(mUserGlLabel, mDateGlLabel);

        mViewfinderRenderer = new OutputRenderer("ViewfinderRenderer", mViewfinderOverlay);
        mEncoderRenderer = new OutputRenderer("EncoderRenderer", mEncoderOverlay);

        mFreezeTexture = new FreezeTexture();
        mCameraTexture = new CameraTexture(this);
        mDecoderTexture = new DecoderTexture(this);

    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Runs on the GL thread. Setting the flag under the same lock that onPause uses keeps
        // onPause from seeing a surface that is only half set up.
        synchronized (mSurfaceCreatedLock) {
            initializeOpenGlResources();
            mSurfaceCreated = true;
        }
    }

    public void onResume() {
        super.onResume();
        synchronized (mRendererPausedLock) {
            mRendererPaused = false;
        }

    }

    /**
     * Encoder input rendering is stopped before super.onPause pauses the GL thread and its context
     * is released; initializeOpenGlResources restarts it when the surface is created again.
     */
    public void onPause() {
        synchronized (mSurfaceCreatedLock) {
            if (mSurfaceCreated) {

                synchronized (mEncoderInputRendererLock) {
                    if (mEncoderInputRenderer != null) {
                        mEncoderInputRenderer.stopRendering();
                    }
                }
                mSurfaceCreated = false;
            }
        }


        synchronized (mRendererPausedLock) {
            mRendererPaused = true;
        }

        super.onPause();
    }


    public void postOnMainThread(Runnable r, long delayMilliseconds) {
        mMainThreadHandler.postDelayed(r, delayMilliseconds);
    }

    /**
     * The labels are rebuilt first because the overlays were built on them. The renderers and
     * textures follow, then setOutputSources rebinds the fresh textures, and encoder input is
     * restarted last, once everything it draws with exists.
     */
    private void initializeOpenGlResources() {
        mUserGlLabel.recreate();
        mDateGlLabel.recreate();
        mViewfinderOverlay.recreateGlResources();
        mEncoderOverlay.recreateGlResources();

        mViewfinderRenderer.recreateGlResources();

        mEncoderRenderer.recreateGlResources();

        mCameraTexture.recreateGlResources();
        mDecoderTexture.recreateGlResources();
        mFreezeTexture.recreateGlResources();
        setOutputSources();

        synchronized (mEncoderInputRendererLock) {
            if (mEncoderInputRenderer != null) {
                mEncoderInputRenderer.startRendering();
            }
        }

    }

    /**
     * Clears any pending GL error, then tries to bind the camera texture id as an external OES
     * texture. A nonzero error, for example an id that no longer exists in the current context,
     * returns false; the texture is unbound only when the bind succeeded.
     */
    private boolean checkGlState() {
        GLES20.glGetError();
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mCameraTexture.getTextureId());
        int error = GLES20.glGetError();
        if (error == 0) {
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        }
        return (error == 0);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Holding the resolution's own lock keeps updateViewfinderFrame from reading a
        // half-updated width and height.
        synchronized (mSurfaceResolution) {
            mSurfaceResolution.set(width, height);
        }
        if (!checkGlState()) {
            // the camera texture can no longer be bound, so the GL resources are recreated
            initializeOpenGlResources();
        }
        // The viewfinder frame is reapplied because its GL y coordinates depend on the new surface
        // height.
        updateViewfinderFrame();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        mViewfinderRenderer.draw();
    }

    /**
     * Called for each new camera frame. Holding the paused lock for the whole update keeps it from
     * overlapping onPause. The frame is always latched, but a render is requested only when the
     * camera is the shown source, so a frozen or decoded view is not redrawn by camera frames.
     */
    public void updateCameraTexture() {
        synchronized (mRendererPausedLock) {
            if (mRendererPaused) {
                return;
            }
            if (mUsingCamera2Api) {
                mCameraTexture.updateSurfaceTexture(mViewfinderOrientation);
            } else {
                mCameraTexture.updateSurfaceTexture();
            }
            synchronized (mStateLock) {
                if (!mFreeze && !mDecoding)
                    this.requestRender();
            }
        }
    }

    /**
     * Hands the camera SurfaceTexture to the capture managers on the handler's thread; the
     * Iristick manager gets it only when Iristick is supported.
     */
    public void updateCameraSurfaceTexture(final SurfaceTexture surfaceTexture, int nativeId, int surfaceType) {
        postOnMainThread(new Runnable() {
            @Override
            public void run() {
                AndroidCaptureManager.updateCameraSurfaceTexture(surfaceTexture);
                if (IristickManager.isSupported()) {
                    IristickCaptureManager.updateCameraSurfaceTexture(surfaceTexture);
                }
            }
        }, 0);
    }


    /**
     * Decoder counterpart of updateCameraTexture; it requests a render only while decoding, when
     * the decoder is the shown source.
     */
    public void updateDecoderTexture() {
        synchronized (mRendererPausedLock) {
            if (mRendererPaused) {
                return;
            }
            mDecoderTexture.updateSurfaceTexture();
            synchronized (mStateLock) {
                if (mDecoding) {
                    this.requestRender();
                }
            }
        }
    }

    /**
     * The listener is read under its lock but called outside it, so a listener cleared at the same
     * moment may still get this one update.
     */
    public void updateDecoderSurfaceTexture(final SurfaceTexture surfaceTexture, int nativeId, int surfaceType) {
        IOnSurfaceTextureUpdatedListener listener;
        synchronized (mDecoderSurfaceTextureListenerLock) {
            listener = mDecoderSurfaceTextureListener;
        }
        if (listener != null) {
            listener.onSurfaceTextureUpdated(surfaceTexture, nativeId, surfaceType);
        }
    }

    /**
     * The border size is doubled before it is passed on, for example 5 px becomes 10.
     */
    public void setOverlay(boolean visible, int alignment, String useridString, int borderSizePx, boolean dateTimestamp) {
        mViewfinderOverlay.updateSettings(visible, alignment, useridString, borderSizePx * 2, dateTimestamp);
        mEncoderOverlay.updateSettings(visible, alignment, useridString, borderSizePx * 2, dateTimestamp);
    }

    public void setFakeDigitalZoom(float fakeDigitalZoom) {
        mViewfinderRenderer.setFakeDigitalZoom(fakeDigitalZoom);
        mEncoderRenderer.setFakeDigitalZoom(fakeDigitalZoom);
    }

    /**
     * Read under mStateLock because setOutputSources changes the output resolution under that
     * lock.
     */
    public AndroidCaptureManager.Resolution getViewfinderResolution() {
        synchronized (mStateLock) {
            return mViewfinderRenderer.getOutputResolution();
        }
    }

    public PointF getNormalizedPointLocation(int x, int y) {
        synchronized (mStateLock) {
            return mViewfinderRenderer.getNormalizedPointLocation(x, y);
        }
    }

    /**
     * The parameters come in the order left, right, bottom, top, while Rect takes left, top,
     * right, bottom, so they are reordered here.
     */
    public void setViewfinderFrame(int left, int right, int bottom, int top) {
        mViewfinderFrame = new Rect(left, top, right, bottom);
        updateViewfinderFrame();
    }

    /**
     * Converts top-down view coordinates to bottom-up GL coordinates. Example: on a 1920x1080
     * surface, a frame with left -10, right 2000, top 100 and bottom 700 gives l 0 and r 1920
     * after clamping, t 980 and b 380.
     */
    private void updateViewfinderFrame() {
        synchronized (mSurfaceResolution) {
            int l = Math.max(mViewfinderFrame.left, 0);
            int r = Math.min(mViewfinderFrame.right, mSurfaceResolution.Width);
            int t = mSurfaceResolution.Height - mViewfinderFrame.top;
            int b = mSurfaceResolution.Height - mViewfinderFrame.bottom;
            mViewfinderRenderer.setFrame(l, r, b, t);

            // Reports the viewfinder's output resolution to the capture manager's surface view
            // after every frame change.
            AndroidCaptureManager.getSurfaceView().surfaceChanged(mViewfinderRenderer.getOutputResolution().Width, mViewfinderRenderer.getOutputResolution().Height);
        }
        requestRender();
    }

    /**
     * Written without a lock; updateCameraTexture reads it on the Camera2 path.
     */
    public void setViewfinderOrientation(int orientation) {
        mViewfinderOrientation = orientation;
    }

    public void setViewfinderVisible(boolean visible) {
        mViewfinderRenderer.enableDrawing(visible);
        requestRender();
    }

    public void setViewfinderZoom(float zoom) {
        mViewfinderRenderer.setSurfaceZoom(zoom);
        requestRender();
    }

    public void setViewfinderPan(int dx, int dy) {
        // dy is negated because the GL y axis points up while the view's points down.
        mViewfinderRenderer.setSurfacePan(dx, -dy);
        requestRender();
    }

    public void setEncodingResolution(int width, int height) {
        synchronized (mStateLock) {
            mEncoderResolution.set(width, height);
            // The encoder frame always spans the full encoding size, from 0 to width and 0 to
            // height.
            mEncoderRenderer.setFrame(0, width, 0, height);
        }
        // Rebinds the sources so that, when not decoding, both renderers pick up the new encoder
        // resolution.
        setOutputSources();
    }

    public void setCameraResolution(int width, int height, Boolean flipVertical) {
        mFlipVertical = flipVertical;
        // The flip is stored before the rebind so that setOutputSources applies it.
        mCameraTexture.setTextureResolution(width, height);
        setOutputSources();
    }

    public void setDecoderResolution(int width, int height) {
        // Decoded frames are never flipped vertically.
        mFlipVertical = false;
        mDecoderTexture.setTextureResolution(width, height);
        setOutputSources();
    }

    public void setDecoderSurfaceTextureListener(IOnSurfaceTextureUpdatedListener listener) {
        synchronized (mDecoderSurfaceTextureListenerLock) {
            mDecoderSurfaceTextureListener = listener;
        }
    }

    public SurfaceTexture getDecoderSurfaceTexture() {
        return mDecoderTexture.getSurfaceTexture();
    }


    /**
     * A SurfaceEncoder is used when an encoder Surface is given; otherwise a BufferEncoder works
     * from the encoder object. Only the buffer path flips horizontally, like the snapshot
     * renderer. Creating and starting it under the lock keeps onPause and stopEncode from seeing
     * it half made.
     */
    public void startEncode(final AndroidEncoder encoder, Surface encoderSurface, int viewFinderRefreshRate, int encoderFps, int bitRate) {
        synchronized (mEncoderInputRendererLock) {
            if (encoderSurface != null) {
                mEncoderInputRenderer = new SurfaceEncoder(this, mEncoderRenderer, encoderSurface, viewFinderRefreshRate, encoderFps, bitRate);

            } else {
                mEncoderInputRenderer = new BufferEncoder(encoder, this, mEncoderRenderer, viewFinderRefreshRate, encoderFps, bitRate);
            }
            mEncoderRenderer.enableFlipHorizontal(encoderSurface == null);

            mEncoderInputRenderer.startRendering();

        }
        mEncoderRenderer.enableDrawing(true);
    }

    public void stopEncode() {
        // Clearing the field keeps onPause and initializeOpenGlResources from stopping or
        // restarting a finished encoder.
        synchronized (mEncoderInputRendererLock) {

            if (mEncoderInputRenderer != null) {
                mEncoderInputRenderer.stopRendering();
                mEncoderInputRenderer = null;
            }
        }
        mEncoderRenderer.enableDrawing(false);
    }

    /**
     * Does nothing unless the flag changes. Freezing queues a GL-thread copy of the current camera
     * texture, with the stored vertical flip, into the freeze texture, then rebinds the sources.
     * Unfreezing clears the freeze texture at once and frees its GL objects on the GL thread.
     * Camera frames do not trigger renders while frozen, so the viewfinder holds the frozen image.
     */
    public void setFreeze(boolean freeze) {
        synchronized (mStateLock) {

            if (mFreeze != freeze) {
                mFreeze = freeze;
                mViewfinderOverlay.setFreeze(mFreeze);
                mEncoderOverlay.setFreeze(mFreeze);

                if (mFreeze) {
                    queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            mFreezeTexture.create(mCameraTexture, mFlipVertical);
                            setOutputSources();
                        }
                    });
                } else {
                    mFreezeTexture.clearTexture();
                    queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            mFreezeTexture.releaseGlResources();
                            setOutputSources();
                        }
                    });
                }
            }
        }
        // Requested even when nothing changed, which is harmless in when-dirty mode.
        requestRender();
    }

    public void enableDecode(boolean enabled) {
        // The listener is cleared before the flag changes, so decoder surface updates stop being
        // forwarded once decoding is off.
        if (!enabled) {
            synchronized (mDecoderSurfaceTextureListenerLock) {
                mDecoderSurfaceTextureListener = null;
            }
        }
        synchronized (mStateLock) {
            if (mDecoding != enabled) {
                mDecoding = enabled;
                // Overlays are hidden while decoding and shown again when it ends.
                mViewfinderOverlay.enableDrawing(!mDecoding);
                mEncoderOverlay.enableDrawing(!mDecoding);
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        setOutputSources();
                    }
                });
            }

        }
    }

    /**
     * Always reads the freeze texture, whatever the current source is.
     */
    public Bitmap takeFreezeSnapshot(int maxHeight, float fakeDigitalZoom) {
        return takeSnapshot(mFreezeTexture, maxHeight, fakeDigitalZoom);
    }

    /**
     * Uses whichever source the viewfinder currently shows, with no extra zoom.
     */
    public Bitmap takePlaybackSnapshot(int maxHeight) {
        ISourceInputTexture source;
        synchronized (mStateLock) {
            source = mViewfinderRenderer.getOutputSource();
        }
        return takeSnapshot(source, maxHeight, 1.0f);
    }

    /**
     * Blocks the calling thread until the GL thread has run the handler, so it must not be called
     * on the GL thread, which would wait on itself. The handler's monitor is taken before
     * queueing, so its notify in run cannot fire before wait has begun.
     */
    private Bitmap takeSnapshot(ISourceInputTexture source, int maxHeight, float fakeDigitalZoom) {
        TakeSnapshotHandler takePictureHandler = new TakeSnapshotHandler(source, maxHeight, fakeDigitalZoom);

        synchronized (takePictureHandler) {
            this.queueEvent(takePictureHandler);

            // wait until the GL thread has read back the pixels
            try {
                takePictureHandler.wait();
            } catch (InterruptedException e) {
                CLogger.Error("AndroidRenderer: takeSnapshot exception: " + e.toString());
            }
        }

        // If no pixels were read, the result is a blank bitmap of the computed size; with no size
        // to take (nothing frozen, or no source size yet) it is null.
        return takePictureHandler.getBitmap();
    }
    //endregion

    //region incapsulated classes
    private class TakeSnapshotHandler implements Runnable {
        /**
         * Set in run on the GL thread; getBitmap reads them after the caller wakes.
         */
        private int mWidth;
        private int mHeight;
        private int mMaxHeight;
        private ISourceInputTexture mSource;
        private float mZoomFactor;
        private ByteBuffer mPictureBuff = null;

        public TakeSnapshotHandler(ISourceInputTexture source, int maxHeight, float zoomFactor) {
            mSource = source;
            mMaxHeight = maxHeight;
            mZoomFactor = zoomFactor;
        }

        public Bitmap getBitmap() {
            // The size is set by run, and with no size there is no bitmap. The buffer is rewound
            // so copying starts at the first pixel.
            if (mWidth <= 0 || mHeight <= 0) {
                return null;
            }
            Bitmap outputBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
            if (mPictureBuff != null) {
                mPictureBuff.rewind();
                outputBitmap.copyPixelsFromBuffer(mPictureBuff);
            }
            return outputBitmap;
        }

        @Override
        public void run() {
            // Height is capped at maxHeight and width keeps the source aspect ratio with integer
            // division. Example: maxHeight 480 with a 1920x1080 source gives 480 and 480*1920/1080
            // = 853. A zero-height source gives width 0.
            mHeight = Math.min(mMaxHeight, mSource.getHeight());
            mWidth = mSource.getHeight() > 0 ? (mHeight * mSource.getWidth()) / mSource.getHeight() : 0;
            mPictureBuff = handleTakeSnapshot(mWidth, mHeight);
            // Notifies under the same monitor that takeSnapshot holds while it waits.
            synchronized (this) {
                this.notify();
            }
        }

        /**
         * Draws the source off screen into a temporary texture-backed framebuffer, using a one-off
         * renderer that shares the viewfinder overlay, and reads the pixels back. It then frees
         * the renderer, framebuffer and texture so each snapshot leaves no GL objects behind.
         */
        private ByteBuffer handleTakeSnapshot(int width, int height) {
            CLogger.Debug(TAG, "handleTakeSnapshot - width: " + width + ", height: " + height);
            if (mSource.getTextureId() <= 0 && width > 0 && height > 0) {
                return null;
            }
            ByteBuffer resultPictureBuff = null;
            int[] textures = new int[1];

            int texture = GLUtils.generateAndAllocTextureObject(GLES20.GL_TEXTURE_2D, width, height, null);
            // If allocation fails, null is returned and getBitmap yields a blank bitmap of the
            // computed size.
            if (texture <= 0) {
                return null;
            }
            textures[0] = texture;

            int textureFrameBuffer = GLUtils.generateFramebufferObject(textures[0]);

            OutputRenderer stillPictureRenderer = new OutputRenderer("StillPictureRenderer", mViewfinderOverlay);

            // Flipped horizontally, as on the buffer encoder path.
            stillPictureRenderer.enableFlipHorizontal(true);
            stillPictureRenderer.recreateGlResources();
            stillPictureRenderer.setOutputSource(mSource);
            stillPictureRenderer.setOutputResolution(width, height);
            stillPictureRenderer.enableDrawing(true);
            stillPictureRenderer.setFrame(0, width, 0, height);
            stillPictureRenderer.setFakeDigitalZoom(mZoomFactor);

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, textureFrameBuffer);
            stillPictureRenderer.draw();
            resultPictureBuff = GLUtils.readPixels(0, 0, width, height);
            // The default framebuffer is rebound before cleanup so later viewfinder drawing goes
            // to the screen.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

            stillPictureRenderer.releaseGlResources();

            GLES20.glDeleteFramebuffers(1, new int[]{textureFrameBuffer}, 0);
            GLES20.glDeleteTextures(1, textures, 0);
            GLUtils.checkError("handleTakePicture");

            CLogger.Debug(TAG, "handleTakeSnapshot 4");

            return resultPictureBuff;
        }
    }
    //endregion

    //region camera state and output sources
    public synchronized void cameraStarted() {
        // Only the first start of a series reaches the camera texture.
        cameraRefCount++;
        if (cameraRefCount == 1) {
            mCameraTexture.cameraStarted();
        }
    }

    /**
     * The count never goes below zero, but a stop with the count already at zero still notifies
     * the camera texture.
     */
    public synchronized void cameraStopped() {
        if (cameraRefCount > 0) {
            cameraRefCount--;
        }
        if (cameraRefCount == 0) {
            mCameraTexture.cameraStopped();
        }
    }

    /**
     * Picks the decoder texture when decoding; otherwise the freeze texture when frozen, or the
     * camera texture. The decoder path takes its resolution from the decoder texture size and the
     * others from the encoder resolution. Both renderers get the same source, resolution and flip,
     * and the surface view is then told the viewfinder resolution and the source id.
     */
    private void setOutputSources() {
        synchronized (mStateLock) {
            ISourceInputTexture source;
            AndroidCaptureManager.Resolution resolution;

            if (!mDecoding) {
                if (!mFreeze) {
                    source = mCameraTexture;
                } else {
                    source = mFreezeTexture;
                }

                resolution = mEncoderResolution;

            } else {
                source = mDecoderTexture;
                resolution = new AndroidCaptureManager.Resolution(mDecoderTexture.getWidth(), mDecoderTexture.getHeight());
            }

            mViewfinderRenderer.setOutputSource(source);
            mViewfinderRenderer.setOutputResolution(resolution.Width, resolution.Height);
            mViewfinderRenderer.enableFlipVertical(mFlipVertical);


            mEncoderRenderer.setOutputSource(source);
            mEncoderRenderer.setOutputResolution(resolution.Width, resolution.Height);
            mEncoderRenderer.enableFlipVertical(mFlipVertical);

            AndroidCaptureManager.Resolution viewResolution = mViewfinderRenderer.getOutputResolution();
            AndroidCaptureManager.getSurfaceView().surfaceChanged(viewResolution.Width, viewResolution.Height);
            AndroidCaptureManager.getSurfaceView().frameAvailable(source.getSourceId(), viewResolution.Width, viewResolution.Height);
        }
    }

    public void setIodFrameAvailable() {
        // source id 1 is the decoder (IoD) source
        AndroidCaptureManager.getSurfaceView().frameAvailable(1, mDecoderTexture.getWidth(), mDecoderTexture.getHeight());
    }
    //endregion
}
