/*
 * Places a user text label and an optional date label, stacked in one corner, over the live GL
 * output and over still bitmaps. Both paths use getLabelRect, so labels land in the same place
 * whenever the output and the bitmap have the same size. Settings change under this object's
 * monitor. The date label is refreshed on every draw, so the timestamp advances.
 * recreateGlResources must run on the GL thread before draw does anything.
 */
package com.beldanix.onsight.core.gl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.opengl.GLES20;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The user text and, when asked, the current date, drawn over an output in one corner. It is
 * hidden while frozen or while the renderer disables it (decoding).
 */
public class Overlay {
    /**
     * getLabelRect treats any value other than these four as top-left.
     */
    public static final int ALIGN_TOP_LEFT = 0;
    public static final int ALIGN_TOP_RIGHT = 1;
    public static final int ALIGN_BOTTOM_LEFT = 2;
    public static final int ALIGN_BOTTOM_RIGHT = 3;

    /**
     * Unlike OutputRenderer's coordinates, these pair the bottom vertices with v=1, the last
     * bitmap row, so text uploaded from the bitmap shows upright.
     */
    private static final float[] TEXTURE_COORDS = { 0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f };

    private final GLLabelTexture mUserLabel;
    private final GLLabelTexture mDateLabel;
    private final BasicGLProgram mProgram = new BasicGLProgram("Overlay", false);
    /**
     * draw returns at once until recreateGlResources has run.
     */
    private boolean mGlReady = false;
    private int mVertexBuffer = 0;
    private int mTextureBuffer = 0;

    /**
     * isVisible combines these three flags: labels show only when visible is set, the overlay is
     * not frozen and drawing is enabled.
     */
    private boolean mVisible = false;
    private boolean mFrozen = false;
    private boolean mEnabled = true;
    private int mAlignment = ALIGN_TOP_LEFT;
    /**
     * The inset in pixels from both edges of the chosen corner. It is not scaled to the size of
     * the target.
     */
    private int mBorder = 0;
    private boolean mShowDate = false;
    /**
     * SimpleDateFormat is not thread-safe; here it is used only through updateDate, which is
     * called only from synchronized methods.
     */
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    public Overlay(GLLabelTexture userLabel, GLLabelTexture dateLabel) {
        mUserLabel = userLabel;
        mDateLabel = dateLabel;
    }

    public synchronized void updateSettings(boolean visible, int alignment, String userText, int borderSizePx, boolean dateTimestamp) {
        mVisible = visible;
        mAlignment = alignment;
        mBorder = borderSizePx;
        mShowDate = dateTimestamp;
        // setText returns early on unchanged text, so repeated settings updates do not re-render
        // the label.
        mUserLabel.setText(userText);
        // With the timestamp off, the date label gets empty text, so it has no bitmap and no
        // texture.
        updateDate();
    }

    public synchronized void setFreeze(boolean freeze) {
        mFrozen = freeze;
    }

    public synchronized void enableDrawing(boolean enabled) {
        mEnabled = enabled;
    }

    public synchronized boolean isVisible() {
        return mVisible && !mFrozen && mEnabled;
    }

    public void recreateGlResources() {
        mProgram.recreate();
        mVertexBuffer = GLUtils.generateBufferObject(new float[8]);
        mTextureBuffer = GLUtils.generateBufferObject(TEXTURE_COORDS);
        mGlReady = true;
    }

    /**
     * The labels that show, user text first.
     */
    private GLLabelTexture[] labels() {
        // The date label is stacked after the user label, so it sits below it.
        return mShowDate ? new GLLabelTexture[] { mUserLabel, mDateLabel } : new GLLabelTexture[] { mUserLabel };
    }

    private void updateDate() {
        mDateLabel.setText(mShowDate ? mDateFormat.format(new Date()) : "");
    }

    /**
     * Where a label goes in an output of the given size, in top-down pixels: stacked in the
     * aligned corner, inset by the border.
     */
    public synchronized Rect getLabelRect(GLLabelTexture label, int width, int height) {
        GLLabelTexture[] labels = labels();
        int offset = 0;
        int total = 0;
        // A label with no bitmap has height 0 and takes no space. For example, with labels 32 px
        // high, a border of 10 and top alignment, the user label gets top 10 and the date label
        // top 42. With bottom alignment in a 1080 px output, they get 1006 and 1038.
        for (GLLabelTexture l : labels) {
            if (l == label) {
                offset = total;
            }
            total += l.getHeight();
        }
        boolean right = mAlignment == ALIGN_TOP_RIGHT || mAlignment == ALIGN_BOTTOM_RIGHT;
        boolean bottom = mAlignment == ALIGN_BOTTOM_LEFT || mAlignment == ALIGN_BOTTOM_RIGHT;
        // Labels of different widths each keep their own right edge at width-border.
        int left = right ? width - mBorder - label.getWidth() : mBorder;
        int top = (bottom ? height - mBorder - total : mBorder) + offset;
        return new Rect(left, top, left + label.getWidth(), top + label.getHeight());
    }

    /**
     * Draws the labels over the bound framebuffer, whose viewport is width by height.
     */
    public synchronized void draw(int width, int height) {
        if (!mGlReady || !isVisible() || width <= 0 || height <= 0) {
            return;
        }
        // setText re-renders only when the formatted text changes, so a new bitmap is made at most
        // once per second.
        updateDate();
        for (GLLabelTexture label : labels()) {
            // getTextureId uploads any changed label here, which is why this needs the GL thread.
            // An empty label has no bitmap, returns -1 and is skipped.
            int textureId = label.getTextureId();
            if (textureId <= 0) {
                continue;
            }
            Rect r = getLabelRect(label, width, height);
            // Converts the top-down pixel rectangle to clip space, flipping y. For example, left
            // 10 in a 1000 px width gives -0.98.
            float l = 2f * r.left / width - 1f;
            float rt = 2f * r.right / width - 1f;
            float t = 1f - 2f * r.top / height;
            float b = 1f - 2f * r.bottom / height;
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mVertexBuffer);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, 32,
                    GLUtils.allocateFloatBuffer(new float[] { l, b, rt, b, l, t, rt, t }), GLES20.GL_DYNAMIC_DRAW);
            mProgram.drawQuad(textureId, null, mVertexBuffer, mTextureBuffer);
        }
    }

    /**
     * Draws the labels into a still image of any size.
     */
    public synchronized void drawOnBitmap(Bitmap bitmap) {
        // Uses the label bitmaps and a Canvas, so no GL context is needed. The label size and
        // border stay in pixels whatever the size of the still.
        if (!isVisible()) {
            return;
        }
        updateDate();
        Canvas canvas = new Canvas(bitmap);
        for (GLLabelTexture label : labels()) {
            Bitmap labelBitmap = label.getBitmap();
            if (labelBitmap != null) {
                Rect r = getLabelRect(label, bitmap.getWidth(), bitmap.getHeight());
                canvas.drawBitmap(labelBitmap, r.left, r.top, null);
            }
        }
    }
}
