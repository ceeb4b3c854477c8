/*
 * Compiles a vertex and fragment shader pair into a linked GL program and offers helpers to use it
 * and to upload 4x4 matrix uniforms. The constructor keeps both sources and builds at once, and
 * recreate builds again from the same sources. On a compile or link failure the log is written and
 * the program id is left at 0, so bind then makes no program current instead of throwing. The
 * shader objects are deleted after linking; only the program id is kept.
 */
package com.beldanix.onsight.core.gl;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.beldanix.onsight.supportclasses.CLogger;

import java.nio.IntBuffer;

public class GLProgram {
	private static final String TAG = "GLProgram";
	
    /**
     * Filled once at class load and passed by setUniformIdentity.
     */
    public static float[] IDENTITY_MATRIX = new float[16];
    static {
    	Matrix.setIdentityM(IDENTITY_MATRIX, 0); 
    }
   
    /**
     * 0 means no usable program, after a failed build or after release.
     */
    private int mProgramId = 0;	
    private String mVertexShader;
    private String mFragmentShader;
    
    //--------------------------------------------------------------------------
	// Interface
	//--------------------------------------------------------------------------
    
    public GLProgram(String vertShader, String fragShader) {
    	
    	mVertexShader = vertShader;
    	mFragmentShader = fragShader;
    	
    	recreate();
    }

	public void recreate() {
		
		// Create shaders
		mProgramId = GLES20.glCreateProgram();  
		int vertexShader = loadShader(mVertexShader, GLES20.GL_VERTEX_SHADER);  
		int fragmentShader = loadShader(mFragmentShader, GLES20.GL_FRAGMENT_SHADER);  

		// If either of the shaders fail to compile, then delete the program
		if (vertexShader == 0 || fragmentShader == 0) {  
			// Setting the id to 0 skips the attach and link block that follows.
			GLES20.glDeleteProgram(mProgramId);
			mProgramId = 0;
		}  

		// If all went well, then bind and link the shaders
		if (mProgramId != 0) {
			// Bind the shaders  
			GLES20.glAttachShader(mProgramId, vertexShader);
			GLES20.glAttachShader(mProgramId, fragmentShader);

			//Link them together into a program  
			GLES20.glLinkProgram(mProgramId);

			// Check to make sure the linking was successful
			IntBuffer linkStatus = GLUtils.allocateIntBuffer(1);
			// The link status is written into a one-int buffer, and get() reads its first element.
			GLES20.glGetProgramiv(mProgramId, GLES20.GL_LINK_STATUS, linkStatus);  
			if (linkStatus.get() != GLES20.GL_TRUE){  
				CLogger.Error(TAG + ": Error linking program: " + GLES20.glGetProgramInfoLog(mProgramId));
				GLES20.glDeleteProgram(mProgramId);
				mProgramId = 0;
			}
		}

		// Delete the shaders
		if (vertexShader != 0) GLES20.glDeleteShader(vertexShader);
		if (fragmentShader != 0) GLES20.glDeleteShader(fragmentShader);
	}

	public void release() {
		
		// Guarded so a second release does nothing.
		if (mProgramId != 0) {
			GLES20.glDeleteProgram(mProgramId);
			mProgramId = 0;
		}
	}

	public void bind() {
		
		GLES20.glUseProgram(mProgramId);
	}
	
	public void unBind() {
		
		GLES20.glUseProgram(0);
	}
	
	public int getUniformLocation(String name) {
		
		// Gives -1 when the name is not an active uniform, for example one the compiler dropped as
		// unused.
		return GLES20.glGetUniformLocation(mProgramId, name);
	}

	public int getAttributeLocation(String name) {
		
		return GLES20.glGetAttribLocation(mProgramId, name);
	}
	
    public void setUniformIdentity(int uniformLocation) {

		GLES20.glUniformMatrix4fv(uniformLocation, 1, false, IDENTITY_MATRIX , 0);
    }

    /**
     * Translation is applied before scaling, so offsets are scaled too. Example: scale 2, flipH
     * true, flipV false gives x scale -2 and y scale 2, and xOffset 0.5 moves by -1.0 in x. Z
     * scale is 0, flattening z.
     */
    public void setUniformMatrix(int uniformLocation, float scale, float xOffset, float yOffset, boolean flipV, boolean flipH) {
    	float[] transform = new float[16];

		Matrix.setIdentityM(transform, 0);
		if (flipH) Matrix.scaleM(transform, 0, -scale, scale * (flipV ? -1 : 1), 0.0F);
		else Matrix.scaleM(transform, 0, scale, scale * (flipV ? -1 : 1), 0.0F);
		Matrix.translateM(transform, 0, xOffset, yOffset, 0.0F);

		GLES20.glUniformMatrix4fv(uniformLocation, 1, false, transform, 0);
	}

    public void setUniformMatrix(int uniformLocation, float[] transform) {

		GLES20.glUniformMatrix4fv(uniformLocation, 1, false, transform, 0);
	}

	public void setUniformOrtho(int uniformLocation, float left, float right, float bottom, float top) {
    	float[] orthoProjection = new float[16];

		// Near and far are fixed at -1 and 1; with bounds -1..1 x and y pass unchanged.
		Matrix.orthoM(orthoProjection, 0, left, right, bottom, top, -1.0f, 1.0f);
    	
		GLES20.glUniformMatrix4fv(uniformLocation, 1, false, orthoProjection, 0);
    }

	//--------------------------------------------------------------------------
	// Internal
	//--------------------------------------------------------------------------
    
	private static int loadShader(String shaderSource, int type) {

		// Returns 0 on a compile failure, which recreate checks for.
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, shaderSource);
		GLES20.glCompileShader(shader);
		
		IntBuffer compiled = GLUtils.allocateIntBuffer(1);
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled);
		if (compiled.get() != GLES20.GL_TRUE) {

			CLogger.Error(TAG + ": Error compiling shader: " + GLES20.glGetShaderInfoLog(shader));
			GLES20.glDeleteShader(shader);
			shader = 0;
		}
		
		return shader;
	}
}
