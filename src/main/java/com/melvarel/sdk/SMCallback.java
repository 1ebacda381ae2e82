package com.melvarel.sdk;

/**
 * Result of a call to the platform, delivered on the main thread.
 */
public interface SMCallback {
    void onSuccess(String data);

    void onError(int code, Exception ex);
}
