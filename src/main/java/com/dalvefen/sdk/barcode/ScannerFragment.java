/*
 * Android Fragment that hands barcode scans to a listener: Listener receives ScanResult arrays and
 * Listener2 receives ScanResult2 arrays, each with a Bitmap and an onError callback. It overrides
 * the onCreate, onCreateView, onStart and onStop lifecycle hooks and exposes surface-texture
 * callbacks with the TextureView.SurfaceTextureListener signatures. As written, every method and
 * the constructor throw RuntimeException.
 */
package com.dalvefen.sdk.barcode;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ScannerFragment extends Fragment {
    public ScannerFragment() {throw new RuntimeException("Stub!");}

    @Deprecated
    public void setListener(Listener listener) { throw new RuntimeException("Stub!"); }

    public void setListener2(Listener2 listener) { throw new RuntimeException("Stub!"); }

    @Override
    public void onCreate(Bundle savedInstanceState) { throw new RuntimeException("Stub!"); }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) { throw new RuntimeException("Stub!"); }

    @Override
    public void onStart() { throw new RuntimeException("Stub!"); }

    @Override
    public void onStop() { throw new RuntimeException("Stub!"); }

    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) { throw new RuntimeException("Stub!"); }

    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) { throw new RuntimeException("Stub!"); }

    /**
     * Returns a boolean, as TextureView.SurfaceTextureListener does; in that interface true tells
     * the TextureView to release the texture itself.
     */
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) { throw new RuntimeException("Stub!"); }

    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) { throw new RuntimeException("Stub!"); }

    /**
     * Argument key names; ARG_BARCODE2_TYPES shares its value with
     * ScannerIntent.EXTRA_BARCODE2_TYPES, and ARG_LICENSE_KEY with
     * Scanner2Constants.PARAM_LICENSE_KEY.
     */
    public static final String ARG_ZOOM_IN_MODE = "zoom_in_mode";

    public static final String ARG_SCANNING_RECT = "scanning_rect";

    @Deprecated
    public static final String ARG_BARCODE_TYPES = "barcode_types";

    public static final String ARG_BARCODE2_TYPES = "barcode2_types";

    @Deprecated
    public static final String ARG_LICENSE_KEY = "license_key";

    /**
     * Used by the deprecated setListener; onError takes no arguments, so a failure reaches the
     * listener without any detail.
     */
    public interface Listener {
        void onScanResult(Bitmap barcodeImage, ScanResult[] scanResults);
        void onError();
    }
    public interface Listener2 {
        void onScan2Result(Bitmap barcodeImage, ScanResult2[] scanResults);
        void onError();
    }
}
