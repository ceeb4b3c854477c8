package com.beldanix.onsight.core.gl;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.beldanix.onsight.core.AndroidCaptureManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Snapshot of a live frame as a plain 2D texture. A CPU copy of its pixels is kept so
 * recreateGlResources can rebuild the texture.
 */
public class FreezeTexture implements ISourceInputTexture {
	private int mTextureId = -1;
	private float[] mTextureMatrix = new float[16];
	private ByteBuffer mTextureBuff = null;
	private AndroidCaptureManager.Resolution mTextureResolution = new AndroidCaptureManager.Resolution(0, 0);
	
	//--------------------------------------------------------------------------
	// Interface
	//--------------------------------------------------------------------------

	public FreezeTexture() {
		// Initialize texture matrix
		Matrix.setIdentityM(mTextureMatrix, 0);
	}

	@Override
	public void recreateGlResources() {

		// Guards mTextureBuff, which create(), clearTexture() and releaseGlResources() also change
		// under this lock.
		synchronized (this) { 
			// The old id is dropped without being deleted; with no stored frame, getTextureId()
			// then returns -1.
			mTextureId = -1;

			// If a frame was captured, then recreate the texture from its pixels
			if (mTextureBuff != null) {
				((Buffer) mTextureBuff).rewind();
				// The same buffer is uploaded on every recreate, which is why it is rewound first.
				mTextureId = GLUtils.generateAndAllocTextureObject(GLES20.GL_TEXTURE_2D, mTextureResolution.Width, mTextureResolution.Height, mTextureBuff);
			}
		}
	}

	@Override
	public void releaseGlResources() {

		synchronized (this) { 
			// Delete resources
			if (mTextureId >= 0) {
				GLES20.glDeleteTextures(1, new int[] { mTextureId }, 0);
				mTextureId = -1;
			}
			// Dropping the pixels means a later recreate builds no texture until create() runs
			// again.
			mTextureBuff = null;
		}
	}

	@Override
	public int getWidth() {
		return mTextureResolution.Width;
	}

	@Override
	public int getHeight() {
		return mTextureResolution.Height;
	}

	@Override
	public int getTextureId() {
		return mTextureId;
	}

	@Override
	public int getSourceId() {
		return 0;
	}

	@Override
	public boolean isEglImageExt() {
		return false;	// Plain 2D texture, not an EglImageExt texture
	}

	@Override
	public boolean isStale() {
		return false;	// Texture is never stale
	}

	@Override
	public float[] getTextureMatrix() {
		return mTextureMatrix;
	}

	/**
	 * Issues GL calls directly, so a GL context must be current. The snapshot has the live
	 * texture's size.
	 */
	public void create(ISourceInputTexture liveTexture, Boolean flipVertical) {
		mTextureResolution.set(liveTexture.getWidth(), liveTexture.getHeight());

		// Create image texture
		if (mTextureId > 0) {
			GLES20.glDeleteTextures(1, new int[] { mTextureId }, 0);
			mTextureId = -1;
		}

		// Null data allocates storage only; the render pass below fills it.
		mTextureId = GLUtils.generateAndAllocTextureObject(GLES20.GL_TEXTURE_2D, liveTexture.getWidth(), liveTexture.getHeight(), null);
		// Get frame buffer
		int frameBufferObj = GLUtils.generateFramebufferObject(mTextureId);

		// Create renderer for drawing into our frame buffer
		OutputRenderer renderer = new OutputRenderer("FreezeTexture", null);
		renderer.recreateGlResources();
		renderer.setOutputSource(liveTexture);
		renderer.setOutputResolution(liveTexture.getWidth(), liveTexture.getHeight());
		renderer.enableDrawing(true);
		// Frame and output share one size, so the copy is 1:1.
		renderer.setFrame(0, liveTexture.getWidth(), 0, liveTexture.getHeight());
		renderer.enableFlipVertical(flipVertical);

		// Render into the texture and load it into memory
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferObj);
		renderer.draw();

		synchronized (this) {
			// Store off the pixels for later resource recreation
			mTextureBuff = GLUtils.readPixels(0, 0, liveTexture.getWidth(), liveTexture.getHeight());
		}

		// Cleanup
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		renderer.releaseGlResources();
		GLES20.glDeleteFramebuffers(1, new int[] {frameBufferObj}, 0);
		GLUtils.checkError("StillImageTexture::create");
	}

	public void clearTexture() {
		synchronized (this) {
			// Drop the stored pixels
			mTextureBuff = null;
		}
	}
}
