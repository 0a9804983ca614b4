/*
 * Static wrappers that pass a tag and message unchanged to android.util.Log at verbose, debug,
 * info or warning level, so SDK code logs through one class.
 */
package com.valvonex.sdk.util;

import android.util.Log;

/**
 * SDK logging to the Android log.
 */
public class Vlog {
    public static void v(String tag, String message) {
        Log.v(tag, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }
}
