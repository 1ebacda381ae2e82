/*
 * Fetches a single image URL off the main thread and passes the decoded bitmap, or null on
 * failure, to its AfterDownload.
 */
package com.melvarel.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads an image off the main thread and hands it to AfterDownload on the main thread.
 */
class DownloadAsyncTask extends AsyncTask<String, Void, Bitmap> {
    private final AfterDownload afterDownload;

    DownloadAsyncTask(AfterDownload afterDownload) {
        this.afterDownload = afterDownload;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        try {
            // Only the first URL passed to execute is used.
            InputStream stream = new URL(urls[0]).openStream();
            try {
                return BitmapFactory.decodeStream(stream);
            } finally {
                stream.close();
            }
        } catch (Exception ex) {
            SMLog.e("SM_SDK", "Error while downloading " + urls[0], ex);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // AsyncTask runs onPostExecute on the main thread.
        afterDownload.onAfterDownload(bitmap);
    }
}
