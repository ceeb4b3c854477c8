/*
 * Callback that receives a SurfaceTexture together with a native id and a surface type.
 */
package com.beldanix.onsight.core.gl;

import android.graphics.SurfaceTexture;

public interface IOnSurfaceTextureUpdatedListener {
    void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture, int nativeId, int surfaceType);
}
