/*
 * Static logging front end: each level forwards straight to the matching android.util.Log call,
 * and the one-argument overloads use TAG.
 */
package com.beldanix.onsight.supportclasses;

import android.util.Log;

/**
 * The library's logger: every level goes to android.util.Log, under the given tag or the
 * library's own.
 */
public class CLogger {
    /**
     * The tag that every one-argument overload logs under.
     */
    public static final String TAG = "Onsight";

    public static void Debug(String message) {
        Log.d(TAG, message);
    }

    public static void Debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void Info(String message) {
        Log.i(TAG, message);
    }

    public static void Info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void Warn(String message) {
        Log.w(TAG, message);
    }

    public static void Warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void Error(String message) {
        Log.e(TAG, message);
    }

    public static void Error(String tag, String message) {
        Log.e(tag, message);
    }
}
