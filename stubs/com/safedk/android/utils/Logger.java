// Stand-in for SafeDK's logger, which the SafeDK-instrumented call wrappers report to.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
