package com.dalvefen.sdk.barcode;

/**
 * Compile-only, like the rest of this package: the body throws, and the real class lives on the
 * glasses.
 */
public class ScanResult2 {
    public ScanResult2() {throw new RuntimeException("Stub!");}
}
