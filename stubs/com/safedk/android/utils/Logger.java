/*
 * Stand-in for SafeDK's Logger. SafeDK is build-time instrumentation that is not served by any
 * registry; the calls it weaves into the code only log, so this writes the line to logcat.
 */
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String msg) {
        Log.d("SafeDK", msg);
    }
}
