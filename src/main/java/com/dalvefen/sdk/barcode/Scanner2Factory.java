/*
 * Builds Scanner2 instances from a Context, optionally with an engine-parameter Bundle; both
 * overloads declare throws Exception, so callers must catch or rethrow it.
 */
package com.dalvefen.sdk.barcode;

import android.content.Context;
import android.os.Bundle;

public class Scanner2Factory {
    public Scanner2Factory() {throw new RuntimeException("Stub!");}

    public static Scanner2 getScanner(Context context, Bundle engineParams) throws Exception {throw new RuntimeException("Stub!");}
    public static Scanner2 getScanner(Context context) throws Exception {throw new RuntimeException("Stub!");}
}
