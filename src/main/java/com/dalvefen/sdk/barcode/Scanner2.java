/*
 * Barcode engine contract: pick formats, test whether a format is supported, pass settings in a
 * Bundle, and scan image bytes of a given size inside a Rect.
 */
package com.dalvefen.sdk.barcode;

import android.graphics.Rect;
import android.os.Bundle;

public interface Scanner2 {
    boolean isFormatSupported(BarcodeType2 format);
    void setFormats(BarcodeType2[] formats);
    void setEngineBundle(Bundle bundle);
    ScanResult2[] scan(byte[] data, int width, int height, Rect rect);
}
