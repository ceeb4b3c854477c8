/*
 * Wraps an external OES texture and the SurfaceTexture bound to it, so a producer can draw frames
 * that the renderer then samples. recreateGlResources frees any old pair under the object's lock,
 * makes a new texture and SurfaceTexture, applies the stored size and routes frame callbacks to
 * onFrameAvailable, then hands the new SurfaceTexture to the subclass. updateSurfaceTexture queues
 * a task on the renderer's GL thread that latches the newest frame and refreshes the texture
 * matrix, turned about the texture centre when asked. The object's monitor guards the texture id,
 * the SurfaceTexture and the size across the producer, GL and caller threads.
 */
package com.beldanix.onsight.core.gl;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.beldanix.onsight.core.AndroidRenderer;

/**
 * An external OES texture fed by a SurfaceTexture that a producer (camera or decoder) draws
 * into. Each frame is latched into the texture on the renderer's GL thread.
 */
public abstract class SurfaceTextureSource implements ISourceInputTexture {
    protected final AndroidRenderer mRenderer;
    /**
     * Column-major 4x4 transform for texture coordinates. It is identity until the first latched
     * frame, then overwritten in place each frame, and getTextureMatrix returns this same array.
     */
    private final float[] mTextureMatrix = new float[16];
    /**
     * -1 means no texture. releaseGlResources deletes only ids above 0.
     */
    private int mTextureId = -1;
    private SurfaceTexture mSurfaceTexture = null;
    /**
     * A size of 0 means none is requested, and setDefaultBufferSize is not called.
     */
    private int mWidth = 0;
    private int mHeight = 0;

    protected SurfaceTextureSource(AndroidRenderer renderer) {
        mRenderer = renderer;
        Matrix.setIdentityM(mTextureMatrix, 0);
    }

    /** Called on the producer's thread for each new frame. */
    protected abstract void onFrameAvailable();

    /** Called when a new SurfaceTexture replaces the old one. */
    protected abstract void onSurfaceTextureCreated(SurfaceTexture surfaceTexture);

    @Override
    public void recreateGlResources() {
        // Copied out under the lock so that onSurfaceTextureCreated runs after the monitor is
        // released.
        SurfaceTexture surfaceTexture;
        synchronized (this) {
            // Deletes any earlier pair first, so a repeat call replaces the old texture and
            // SurfaceTexture instead of leaving them allocated.
            releaseGlResources();
            mTextureId = GLUtils.generateAndAllocTextureObject(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0, 0, null);
            mSurfaceTexture = new SurfaceTexture(mTextureId);
            // A size set before creation is applied here, because setTextureResolution can only
            // reach a SurfaceTexture that already exists.
            if (mWidth > 0 && mHeight > 0) {
                mSurfaceTexture.setDefaultBufferSize(mWidth, mHeight);
            }
            mSurfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture st) {
                    SurfaceTextureSource.this.onFrameAvailable();
                }
            });
            surfaceTexture = mSurfaceTexture;
        }
        onSurfaceTextureCreated(surfaceTexture);
    }

    @Override
    public synchronized void releaseGlResources() {
        if (mSurfaceTexture != null) {
            // The listener is cleared before release so that no further frame callback reaches the
            // subclass for this SurfaceTexture.
            mSurfaceTexture.setOnFrameAvailableListener(null);
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        // GL texture names start at 1, so 0 and -1 both mean there is nothing to delete.
        if (mTextureId > 0) {
            GLES20.glDeleteTextures(1, new int[] { mTextureId }, 0);
        }
        mTextureId = -1;
    }

    public synchronized SurfaceTexture getSurfaceTexture() {
        return mSurfaceTexture;
    }

    public synchronized void setTextureResolution(int width, int height) {
        mWidth = width;
        mHeight = height;
        // The size is stored even with no SurfaceTexture, and recreateGlResources applies it
        // later. Sizes that are not positive are stored but never applied.
        if (mSurfaceTexture != null && width > 0 && height > 0) {
            mSurfaceTexture.setDefaultBufferSize(width, height);
        }
    }

    /** Latches the newest frame on the GL thread. */
    public void updateSurfaceTexture() {
        updateSurfaceTexture(0);
    }

    /** Latches the newest frame on the GL thread and turns it by the given degrees. */
    public void updateSurfaceTexture(final int rotationDegrees) {
        // updateTexImage needs the GL context's thread, hence the queued event. The lock keeps a
        // release from slipping in between the null check and the latch.
        mRenderer.queueEvent(new Runnable() {
            @Override
            public void run() {
                synchronized (SurfaceTextureSource.this) {
                    if (mSurfaceTexture == null) {
                        return;
                    }
                    mSurfaceTexture.updateTexImage();
                    mSurfaceTexture.getTransformMatrix(mTextureMatrix);
                    // Builds T(0.5,0.5)·R·T(-0.5,-0.5) on the right of the SurfaceTexture's
                    // matrix. With 90 degrees, the coordinate (1, 0.5) becomes (0.5, 1) before the
                    // producer's own transform applies, and the centre stays put.
                    if (rotationDegrees != 0) {
                        Matrix.translateM(mTextureMatrix, 0, 0.5f, 0.5f, 0f);
                        Matrix.rotateM(mTextureMatrix, 0, rotationDegrees, 0f, 0f, 1f);
                        Matrix.translateM(mTextureMatrix, 0, -0.5f, -0.5f, 0f);
                    }
                }
            }
        });
    }

    @Override
    public synchronized int getWidth() {
        return mWidth;
    }

    @Override
    public synchronized int getHeight() {
        return mHeight;
    }

    @Override
    public synchronized int getTextureId() {
        return mTextureId;
    }

    /**
     * True because the texture is bound to GL_TEXTURE_EXTERNAL_OES rather than GL_TEXTURE_2D.
     */
    @Override
    public boolean isEglImageExt() {
        return true;
    }

    /**
     * Never stale at this level. A subclass has to override this to report staleness.
     */
    @Override
    public boolean isStale() {
        return false;
    }

    @Override
    public float[] getTextureMatrix() {
        return mTextureMatrix;
    }
}
