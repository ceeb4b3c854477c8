/*
 * Draws the current source texture as a quad fitted into the frame, then draws the overlay on top.
 * Settings change under this object's monitor from any thread, and draw and the GL resource
 * methods run on the GL thread. recreateGlResources must run before draw does anything. Each draw
 * picks the program from the source's isEglImageExt, rewrites the quad to the fitted picture size,
 * and passes zoom, pan and flips to the program's model-view. getNormalizedPointLocation inverts
 * the same fit, zoom and pan to turn a touch point into a position in the picture.
 */
package com.beldanix.onsight.core.gl;

import android.graphics.PointF;
import android.opengl.GLES20;

import com.beldanix.onsight.core.AndroidCaptureManager;

/**
 * Draws one source texture into a frame of the bound surface, fitted to the output aspect, with
 * zoom, pan and flips, and its overlay on top.
 */
public class OutputRenderer {
    /**
     * Texture coordinates for the quad corners, in the same corner order as the vertices that draw
     * writes: bottom-left, bottom-right, top-left, top-right.
     */
    private static final float[] TEXTURE_COORDS = { 0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f };

    private final Overlay mOverlay;
    /**
     * Two programs are kept: the first draws sources that report isEglImageExt, the second draws
     * plain 2D textures. Both are rebuilt and released together.
     */
    private final BasicGLProgram mExtProgram;
    private final BasicGLProgram m2DProgram;
    /**
     * Set by recreateGlResources and cleared by releaseGlResources; while it is false, draw
     * returns at once, so GL objects are not touched before they exist or after they are deleted.
     */
    private boolean mGlReady = false;
    private int mVertexBuffer = 0;
    private int mTextureBuffer = 0;

    private ISourceInputTexture mSource = null;
    /**
     * A width or height of 0 means no output size is set, and getOutputResolution then falls back
     * to the source's size.
     */
    private final AndroidCaptureManager.Resolution mOutputResolution = new AndroidCaptureManager.Resolution(0, 0);
    /**
     * A frame is skipped by draw, and getNormalizedPointLocation returns the centre, whenever
     * right-left or top-bottom is not positive.
     */
    private int mLeft, mRight, mBottom, mTop;
    private boolean mFlipVertical = false;
    private boolean mFlipHorizontal = false;
    private boolean mDrawing = false;
    /**
     * The two zooms multiply: a fake digital zoom of 2 with a surface zoom of 1.5 scales the
     * picture by 3, in both draw and getNormalizedPointLocation.
     */
    private float mFakeDigitalZoom = 1.0f;
    private float mSurfaceZoom = 1.0f;
    /**
     * Pan is in surface pixels; it becomes frame units as 2*pan/size, so 100 px across a 1000 px
     * frame is 0.2.
     */
    private int mPanX = 0;
    private int mPanY = 0;

    public OutputRenderer(String name, Overlay overlay) {
        mOverlay = overlay;
        mExtProgram = new BasicGLProgram(name + "Ext", true);
        m2DProgram = new BasicGLProgram(name + "2D", false);
    }

    public void recreateGlResources() {
        mExtProgram.recreate();
        m2DProgram.recreate();
        // The vertex buffer starts as eight zeros and is refilled with the fitted quad on every
        // draw, while the texture buffer keeps its fixed coordinates.
        mVertexBuffer = GLUtils.generateBufferObject(new float[8]);
        mTextureBuffer = GLUtils.generateBufferObject(TEXTURE_COORDS);
        mGlReady = true;
    }

    public void releaseGlResources() {
        if (mGlReady) {
            mExtProgram.release();
            m2DProgram.release();
            GLES20.glDeleteBuffers(2, new int[] { mVertexBuffer, mTextureBuffer }, 0);
            mGlReady = false;
        }
    }

    public synchronized void setOutputSource(ISourceInputTexture source) {
        mSource = source;
    }

    public synchronized ISourceInputTexture getOutputSource() {
        return mSource;
    }

    public synchronized void setOutputResolution(int width, int height) {
        mOutputResolution.set(width, height);
    }

    /**
     * The size the output shows: the one set, or the source's own while none is set (0x0).
     */
    public synchronized AndroidCaptureManager.Resolution getOutputResolution() {
        // Both branches return a new Resolution object.
        if ((mOutputResolution.Width <= 0 || mOutputResolution.Height <= 0) && mSource != null) {
            return new AndroidCaptureManager.Resolution(mSource.getWidth(), mSource.getHeight());
        }
        return new AndroidCaptureManager.Resolution(mOutputResolution);
    }

    /**
     * The frame in bottom-up surface pixels.
     */
    public synchronized void setFrame(int left, int right, int bottom, int top) {
        mLeft = left;
        mRight = right;
        mBottom = bottom;
        mTop = top;
    }

    public synchronized void enableFlipVertical(boolean flip) {
        mFlipVertical = flip;
    }

    public synchronized void enableFlipHorizontal(boolean flip) {
        mFlipHorizontal = flip;
    }

    public synchronized void enableDrawing(boolean enabled) {
        mDrawing = enabled;
    }

    public synchronized void setFakeDigitalZoom(float zoom) {
        mFakeDigitalZoom = zoom;
    }

    public synchronized void setSurfaceZoom(float zoom) {
        mSurfaceZoom = zoom;
    }

    public synchronized void setSurfacePan(int dx, int dy) {
        mPanX = dx;
        mPanY = dy;
    }

    /**
     * Half the width and height, in frame units (-1 to 1), of the output picture fitted into the
     * frame.
     */
    private float[] pictureExtent() {
        // Callers hold the monitor. Example: for a 1920x1080 frame (aspect 1.778) and a 4:3
        // picture (1.333), the picture is narrower, so the extent is {0.75, 1} and there are bars
        // at the sides. For a picture of aspect 2.0, the extent is {1, 0.889} and there are bars
        // above and below.
        float frameAspect = (float) (mRight - mLeft) / (float) (mTop - mBottom);
        float pictureAspect = getOutputResolution().aspectRatio();
        // The negated test also catches NaN, so a 0x0 output with no source makes the picture fill
        // the frame.
        if (!(pictureAspect > 0) || Float.isInfinite(pictureAspect)) {
            return new float[] { 1f, 1f };
        }
        return pictureAspect > frameAspect ? new float[] { 1f, frameAspect / pictureAspect }
                : new float[] { pictureAspect / frameAspect, 1f };
    }

    /**
     * A point of the frame, in top-down pixels from its top-left corner, as a fraction (0 to 1)
     * of the source picture, taking fit, zoom and pan into account.
     */
    public synchronized PointF getNormalizedPointLocation(int x, int y) {
        int width = mRight - mLeft;
        int height = mTop - mBottom;
        if (width <= 0 || height <= 0) {
            return new PointF(0.5f, 0.5f);
        }
        float zoom = mFakeDigitalZoom * mSurfaceZoom;
        float[] extent = pictureExtent();
        // Pan is removed before dividing by zoom, mirroring draw. For example, in a 1000x500 frame
        // at zoom 2 with no pan and full extent, x=750 gives u=0.25, so px=0.625.
        float u = (2f * x / width - 1f - 2f * mPanX / width) / zoom;
        // y is top-down while v runs bottom-up, hence the sign flip; py then flips back, so 0 is
        // the top of the picture.
        float v = (1f - 2f * y / height - 2f * mPanY / height) / zoom;
        float px = (u / extent[0] + 1f) / 2f;
        float py = (1f - v / extent[1]) / 2f;
        // Points outside the picture are clamped to its nearest edge.
        return new PointF(Math.max(0f, Math.min(1f, px)), Math.max(0f, Math.min(1f, py)));
    }

    /**
     * Draws into the bound framebuffer. GL thread only.
     */
    public synchronized void draw() {
        int width = mRight - mLeft;
        int height = mTop - mBottom;
        // When any check fails, nothing is cleared, so the bound framebuffer keeps its previous
        // content.
        if (!mGlReady || !mDrawing || mSource == null || mSource.getTextureId() <= 0 || width <= 0 || height <= 0) {
            return;
        }
        GLES20.glViewport(mLeft, mBottom, width, height);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        // The black clear shows wherever the fitted quad does not reach, which gives the bars when
        // the aspects differ.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        float[] e = pictureExtent();
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mVertexBuffer);
        // 32 bytes hold eight floats: four x,y corners at ±extent, in the same order as
        // TEXTURE_COORDS.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, 32,
                GLUtils.allocateFloatBuffer(new float[] { -e[0], -e[1], e[0], -e[1], -e[0], e[1], e[0], e[1] }), GLES20.GL_DYNAMIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        float zoom = mFakeDigitalZoom * mSurfaceZoom;
        BasicGLProgram program = mSource.isEglImageExt() ? mExtProgram : m2DProgram;
        // Pan is passed in frame units divided by zoom; 100 px of pan in a 1000 px wide frame at
        // zoom 2 gives 0.1.
        program.setModelView(zoom, 2f * mPanX / width / zoom, 2f * mPanY / height / zoom, mFlipVertical, mFlipHorizontal);
        program.drawQuad(mSource.getTextureId(), mSource.getTextureMatrix(), mVertexBuffer, mTextureBuffer);
        program.setModelViewIdentity();
        program.unBind();

        // The overlay is laid out against the whole frame, not the fitted picture.
        if (mOverlay != null) {
            mOverlay.draw(width, height);
        }
    }
}
