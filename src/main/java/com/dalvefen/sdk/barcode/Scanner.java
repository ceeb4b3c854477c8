/*
 * Static, deprecated scanning API: init takes a Context and optionally a license key, and scan
 * takes raw image bytes with their width and height, optionally narrowed by a ScanningRect and a
 * list of BarcodeType values. As written, the constructor and every method throw RuntimeException.
 */
package com.dalvefen.sdk.barcode;

import android.content.Context;

@Deprecated
public class Scanner {
    public Scanner() {throw new RuntimeException("Stub!");}

    public static void init(Context context) {throw new RuntimeException("Stub!");}

    public static void init(Context context, String licenseKey) {throw new RuntimeException("Stub!");}

    public static ScanResult[] scan(byte[] data, int width, int height) {throw new RuntimeException("Stub!");}

    public static ScanResult[] scan(byte[] data, int width, int height, ScanningRect rect) {throw new RuntimeException("Stub!");}

    public static ScanResult[] scan(byte[] data, int width, int height, ScanningRect rect, BarcodeType... types) {throw new RuntimeException("Stub!");}

    public static ScanResult[] convertToResults(ScanResult2[] results) {throw new RuntimeException("Stub!");}
}
