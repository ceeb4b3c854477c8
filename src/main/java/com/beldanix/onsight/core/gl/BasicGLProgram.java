/*
 * Wraps a GLProgram built from one vertex shader and one of two fragment shaders, sampling either
 * an external OES texture or a plain 2D texture, and caches its uniform and attribute locations.
 * recreate must run on the GL thread before any method that touches the program, and again after
 * release, since those calls dereference the GLProgram it creates. The setters bind the program
 * and upload a projection, model-view or texture matrix. drawQuad binds the texture and two vertex
 * buffers, draws a four-vertex strip, then disables both attributes and unbinds the program.
 */
package com.beldanix.onsight.core.gl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

public class BasicGLProgram {
	private static final String TAG = "BasicGLProgram";
	public static final boolean VERBOSE = false;
	public static final boolean VERBOSE_ARRAYS = false;

    /**
     * Position is projection times model-view times vertex, so with both at their recreate
     * defaults aVertex x and y reach clip space unchanged; texture coordinates go through
     * uTexMatrix and only xy is passed on.
     */
    private static final String VERTEX_SHADER =                               
    		"\nuniform mat4 uProjectionMatrix;\n" +
    		"uniform mat4 uModelViewMatrix;\n" +
    		"uniform mat4 uTexMatrix;\n" +
    		"attribute vec4 aVertex;\n" +
    		"attribute vec4 aTextureCoord;\n\n" +
    		"varying vec2 vTextureCoord;\n\n" +
    		"void main()\n" +
    		"{\n" +
    		"gl_Position = uProjectionMatrix * uModelViewMatrix * aVertex;\n" +
    		"vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
    		"}\n";

    /**
     * Needed when the texture is bound to GL_TEXTURE_EXTERNAL_OES; the #extension directive has to
     * precede the other shader statements.
     */
    private static final String FRAGMENT_SHADER_EXT = 
    		"\n#extension GL_OES_EGL_image_external : require\n" +
    		"precision mediump float;\n" + 
    		"varying vec2 vTextureCoord;\n\n" +
    		"uniform samplerExternalOES sTexture;\n\n" +
    		"void main()\n" + 
    		"{\n" +
    		"gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
    		"}\n";

    private static final String FRAGMENT_SHADER_2D = 
    		"\nprecision mediump float;\n" + 
    		"varying vec2 vTextureCoord;\n\n" +
    		"uniform sampler2D sTexture;\n\n" +
    		"void main()\n" + 
    		"{\n" +
    		"gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
    		"}\n";

    /**
     * Null until recreate and again after release.
     */
    private GLProgram mGlProgram = null;
    /**
     * These locations stay -1 until recreate reads them from the linked program.
     */
    private int mProjectionMatrixLoc = -1;
    private int mModelViewMatrixLoc = -1;
    private int mTexMatrixLoc = -1;
    private int mVertexLoc = -1;
    private int mTextureCoordLoc = -1;
    
    private String mName;
    private boolean mUseEglImageExt;
    
	//--------------------------------------------------------------------------
	// Interface
	//--------------------------------------------------------------------------
	
	public BasicGLProgram(String name, boolean useEglImageExt) {
		
		mName = name;
		mUseEglImageExt = useEglImageExt;
	}
	
	public void recreate() {
		
        // The flag given at construction picks the sampler type, and bindTexture uses the same
        // flag so the bound target matches the shader.
        mGlProgram = new GLProgram(VERTEX_SHADER, mUseEglImageExt ? FRAGMENT_SHADER_EXT : FRAGMENT_SHADER_2D);
        // Uniform uploads go to the program in use, so it is bound before the defaults are set.
        mGlProgram.bind();
        
        mProjectionMatrixLoc = mGlProgram.getUniformLocation("uProjectionMatrix"); 
        mModelViewMatrixLoc = mGlProgram.getUniformLocation("uModelViewMatrix"); 
        mTexMatrixLoc = mGlProgram.getUniformLocation("uTexMatrix");
        
        // Set ortho projection for 1:1 coordinate mapping
        mGlProgram.setUniformOrtho(mProjectionMatrixLoc, -1.0f, 1.0f, -1.0f, 1.0f);
        
        // Set identity transformation matrices
        mGlProgram.setUniformIdentity(mModelViewMatrixLoc); 
        mGlProgram.setUniformIdentity(mTexMatrixLoc);
        
        // Get the locations of the model and texture coordinate
        mVertexLoc = mGlProgram.getAttributeLocation("aVertex");
        mTextureCoordLoc = mGlProgram.getAttributeLocation("aTextureCoord");
        
        // Leaves no program current; each setter below binds again before uploading.
        mGlProgram.unBind();
	}
	
	public void release() {
		
		mGlProgram.release();
		mGlProgram = null;
	}
	
	/**
	 * Binds without unbinding, so the program stays current afterwards; for example left 0 and
	 * right 1920 map x=960 to clip x 0.
	 */
	public void setOrthoView(int left, int right, int bottom, int top) {
		
		mGlProgram.bind();
		mGlProgram.setUniformOrtho(mProjectionMatrixLoc, left, right, bottom, top);
	}

	public void setModelViewIdentity() {
		
		mGlProgram.bind();
		mGlProgram.setUniformIdentity(mModelViewMatrixLoc);
	}

	/**
	 * GLProgram builds this matrix as a scale with optional sign flips followed by a translation.
	 */
	public void setModelView(float scale, float xLoc, float yLoc, boolean flipV, boolean flipH) {
		
		mGlProgram.bind();
		mGlProgram.setUniformMatrix(mModelViewMatrixLoc, scale, xLoc, yLoc, flipV, flipH);
	}

	public void setTexMatrixIdentity() {
		
		mGlProgram.bind();
		mGlProgram.setUniformIdentity(mTexMatrixLoc);
	}

	public void setTexMatrix(float[] matrix) {
		
		mGlProgram.bind();
		mGlProgram.setUniformMatrix(mTexMatrixLoc, matrix);
	}

	/**
	 * A null textureTransform resets the texture matrix to identity, and a buffer id of 0 or less
	 * disables that attribute instead of binding it. The vertex buffer is bound first; its
	 * attribute pointer is recorded at that moment, so rebinding GL_ARRAY_BUFFER for the texture
	 * buffer does not disturb it.
	 */
	public void drawQuad(int textureId, float[] textureTransform, int modelBufferId, int textureBufferId) {
		
		mGlProgram.bind();
		
		// Bind the texture to be drawn
    	bindTexture(textureId); 
		
		// Set the texture matrix
        if (textureTransform == null) mGlProgram.setUniformIdentity(mTexMatrixLoc);
        else mGlProgram.setUniformMatrix(mTexMatrixLoc, textureTransform);

		// Set the model buffer and get it ready to draw
		bindVertexBuffer(modelBufferId); 
			
        // Set the texture buffer and draw it
        bindTextureBuffer(textureBufferId);
		
		// 4 vertices creates 2 triangles that define a rectangle (texture)
        drawTriangleStrip(0, 4);	
        
        // Cleanup
    	bindVertexBuffer(0);
    	// Leaves both attributes disabled and GL_ARRAY_BUFFER at 0 after the draw.
    	bindTextureBuffer(0);

		mGlProgram.unBind();
	}

	public void bindTexture(int textureId) {
        // The target must match the sampler type of the fragment shader chosen in recreate.
        GLES20.glBindTexture(mUseEglImageExt ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D, textureId);
	}

	public void bind() {
		
		mGlProgram.bind();
	}

	/**
	 * Each vertex reads two tightly packed floats from offset 0; GL fills the shader's vec4 z and
	 * w with 0 and 1.
	 */
	public void bindVertexBuffer(int modelBufferId) {

		if (modelBufferId > 0) {
			
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, modelBufferId);
			// glVertexAttribPointer takes the buffer currently bound to GL_ARRAY_BUFFER, so the
			// bind on the line above must come first.
			GLES20.glVertexAttribPointer(mVertexLoc, 2, GLES20.GL_FLOAT, false, 0, 0);
			GLES20.glEnableVertexAttribArray(mVertexLoc);
		}
		else {
			
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
			GLES20.glDisableVertexAttribArray(mVertexLoc);
		}
	}

	/**
	 * Works like bindVertexBuffer, but feeds aTextureCoord.
	 */
	public void bindTextureBuffer(int textureBufferId) {

		if (textureBufferId > 0) {
			
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, textureBufferId);
			GLES20.glVertexAttribPointer(mTextureCoordLoc, 2, GLES20.GL_FLOAT, false, 0, 0);
			GLES20.glEnableVertexAttribArray(mTextureCoordLoc);
		}
		else {
			
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
			GLES20.glDisableVertexAttribArray(mTextureCoordLoc);
		}
	}

	/**
	 * The arguments are a first vertex and a vertex count for glDrawArrays, so 0 and 4 give two
	 * triangles.
	 */
	public void drawTriangleStrip(int triStart, int triCount) {
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, triStart, triCount);	
	}
	
	public void unBind() {

		mGlProgram.unBind();
        // Reports any GL error raised since the last check, tagged with this instance's name.
        GLUtils.checkError(TAG + mName + " ::unBind");
	}
}
