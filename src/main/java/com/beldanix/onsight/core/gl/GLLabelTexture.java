package com.beldanix.onsight.core.gl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLES20;

/**
 * One line of overlay text, drawn into a Bitmap (white on translucent black) and uploaded as a
 * 2D texture on the GL thread when it changes.
 */
public class GLLabelTexture {
    private static final float TEXT_SIZE = 24f;
    private static final int PADDING = 4;

    private String mText = "";
    private Bitmap mBitmap = null;
    private int mTextureId = -1;
    private boolean mDirty = false;

    public synchronized void setText(String text) {
        text = text != null ? text : "";
        if (text.equals(mText)) {
            return;
        }
        mText = text;
        mBitmap = render(text);
        mDirty = true;
    }

    public synchronized String getText() {
        return mText;
    }

    public synchronized Bitmap getBitmap() {
        return mBitmap;
    }

    public synchronized int getWidth() {
        return mBitmap != null ? mBitmap.getWidth() : 0;
    }

    public synchronized int getHeight() {
        return mBitmap != null ? mBitmap.getHeight() : 0;
    }

    /**
     * The GL context is new: the old texture went with the old one, so the text is uploaded
     * again.
     */
    public synchronized void recreate() {
        mTextureId = -1;
        mDirty = true;
    }

    /**
     * GL thread only: uploads the text when it changed since the last upload.
     */
    public synchronized int getTextureId() {
        if (mDirty) {
            if (mTextureId > 0) {
                GLES20.glDeleteTextures(1, new int[] { mTextureId }, 0);
                mTextureId = -1;
            }
            if (mBitmap != null) {
                mTextureId = GLUtils.generateAndAllocTextureObject(GLES20.GL_TEXTURE_2D, mBitmap.getWidth(), mBitmap.getHeight(), null);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
                android.opengl.GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            }
            mDirty = false;
        }
        return mTextureId;
    }

    private static Bitmap render(String text) {
        if (text.isEmpty()) {
            return null;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(TEXT_SIZE);
        paint.setColor(0xffffffff);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        int width = (int) Math.ceil(paint.measureText(text)) + 2 * PADDING;
        int height = (int) Math.ceil(metrics.descent - metrics.ascent) + 2 * PADDING;
        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0x80000000);
        canvas.drawText(text, PADDING, PADDING - metrics.ascent, paint);
        return bitmap;
    }
}
