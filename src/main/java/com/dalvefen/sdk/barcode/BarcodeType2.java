package com.dalvefen.sdk.barcode;

/**
 * Compile-only: the formats that Scanner2.setFormats takes. The real values live on the glasses.
 */
public enum BarcodeType2 {
}
