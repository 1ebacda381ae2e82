package com.melvarel.sdk;

import android.util.Log;

/**
 * Logging of the SDK, written onto android.util.Log.
 */
class SMLog {
    static void d(String tag, String message) {
        Log.d(tag, message);
    }

    static void i(String tag, String message) {
        Log.i(tag, message);
    }

    static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
