/*
 * Holds a license-key parameter name and a static engine-version query; the constructor and
 * getEngineVersion throw RuntimeException as written.
 */
package com.dalvefen.sdk.barcode;

public class Scanner2Constants {
    public Scanner2Constants() {throw new RuntimeException("Stub!");}

    public static final String PARAM_LICENSE_KEY = "license_key";

    public static float getEngineVersion() {throw new RuntimeException("Stub!");}
}
