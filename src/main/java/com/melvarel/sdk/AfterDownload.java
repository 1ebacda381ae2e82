package com.melvarel.sdk;

import android.graphics.Bitmap;

interface AfterDownload {
    /**
     * Called on the main thread with the downloaded bitmap, or null when the download failed.
     */
    void onAfterDownload(Bitmap bitmap);
}
