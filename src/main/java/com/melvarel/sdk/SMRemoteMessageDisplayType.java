package com.melvarel.sdk;

/**
 * Automatic shows pushes received in the foreground in the app; None leaves them to the app.
 */
public enum SMRemoteMessageDisplayType {
    Automatic, None
}
