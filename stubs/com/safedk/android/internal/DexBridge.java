/*
 * Stand-in for SafeDK's DexBridge. SafeDK is build-time instrumentation that is not served by any
 * registry; its hook at application start only logs here.
 */
package com.safedk.android.internal;

import android.app.Application;
import android.util.Log;

public class DexBridge {
    public static void appClassOnCreateBefore(Application app) {
        Log.d("SafeDK", "appClassOnCreateBefore " + app.getClass().getName());
    }
}
