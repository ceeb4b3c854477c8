/*
 * String names for launching the barcode scan action and reading its results, with deprecated key
 * names kept beside their type2 and result2 counterparts.
 */
package com.dalvefen.sdk.barcode;

public final class ScannerIntent {
    /**
     * Package-private, so only code in this package can construct it, and construction throws
     * RuntimeException as written.
     */
    ScannerIntent() {throw new RuntimeException("Stub!");}

    public static final String ACTION = "com.dalvefen.action.SCAN_BARCODE";

    public static final String RESULT_RECEIVER = "result_receiver";

    public static final String EXTRA_ENABLE_PREVIEW = "enable_preview";

    @Deprecated
    public static final String EXTRA_LICENSE_KEY = "license_key";

    @Deprecated
    public static final String EXTRA_SCANNING_RECT = "scanning_rect";

    @Deprecated
    public static final String EXTRA_BARCODE_TYPES = "barcode_types";

    /**
     * Same value as ScannerFragment.ARG_BARCODE2_TYPES.
     */
    public static final String EXTRA_BARCODE2_TYPES = "barcode2_types";

    @Deprecated
    public static final String RESULT_EXTRA_BARCODE_TYPE = "type";

    @Deprecated
    public static final String RESULT_EXTRA_SCAN_RESULT = "result";

    public static final String RESULT_EXTRA_BARCODE_TYPE2 = "type2";

    public static final String RESULT_EXTRA_SCAN_RESULT2 = "result2";

    public static final String RESULT_EXTRA_BARCODE_TEXT = "text";
}
