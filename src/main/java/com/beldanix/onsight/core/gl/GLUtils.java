package com.beldanix.onsight.core.gl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.beldanix.onsight.supportclasses.CLogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * GL helpers; all but the buffer allocators need a current GL context.
 */
public class GLUtils {
    private static final String TAG = "GLUtils";

    /**
     * Logs and returns false when GL reports an error.
     */
    public static boolean checkError(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            CLogger.Error(TAG, op + ": glError 0x" + Integer.toHexString(error));
            return false;
        }
        return true;
    }

    public static IntBuffer allocateIntBuffer(int count) {
        return ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
    }

    public static FloatBuffer allocateFloatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).rewind();
        return buffer;
    }

    /**
     * A new RGBA texture of the given size, filled from data when it is not null. For the
     * external OES target no storage is allocated: the SurfaceTexture supplies it.
     */
    public static int generateAndAllocTextureObject(int target, int width, int height, ByteBuffer data) {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(target, ids[0]);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        if (target != GLES11Ext.GL_TEXTURE_EXTERNAL_OES) {
            GLES20.glTexImage2D(target, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, data);
        }
        GLES20.glBindTexture(target, 0);
        checkError("generateAndAllocTextureObject");
        return ids[0];
    }

    /**
     * A framebuffer whose colour attachment is the given 2D texture.
     */
    public static int generateFramebufferObject(int textureId) {
        int[] ids = new int[1];
        GLES20.glGenFramebuffers(1, ids, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, ids[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureId, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        checkError("generateFramebufferObject");
        return ids[0];
    }

    /**
     * A vertex buffer object holding the given floats.
     */
    public static int generateBufferObject(float[] values) {
        int[] ids = new int[1];
        GLES20.glGenBuffers(1, ids, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, ids[0]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, values.length * 4, allocateFloatBuffer(values), GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        return ids[0];
    }

    /**
     * The RGBA pixels of the bound framebuffer's rectangle, bottom row first.
     */
    public static ByteBuffer readPixels(int x, int y, int width, int height) {
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(x, y, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        pixels.rewind();
        return pixels;
    }
}
