package com.melvarel.sdk;

import android.util.Log;

/**
 * Logging of the SDK, written onto android.util.Log. A null message, such as an exception's
 * missing one, is logged as "null" since Log refuses it.
 */
class SMLog {
    static void d(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    static void i(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, String.valueOf(message), throwable);
    }
}
