/*
 * Converts between a bitmap and its PNG bytes; a null input gives null.
 */
package com.melvarel.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * PNG bytes of a bitmap and back; null gives null.
 */
class BitmapHelper {
    byte[] getByteArrayFromBitmap(Bitmap bitmap) {
        if (bitmap == null)
            return null;

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality of 100 for this format.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    Bitmap getBitmapFromByteArray(byte[] bytes) {
        if (bytes == null)
            return null;

        // decodeByteArray gives null when the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
