/*
 * Reads a single attribute from a style resource, with a fallback default.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Reads one attribute of a style resource.
 */
class StyleHelper {
    int getDimensionInPixelFromStyle(Context context, int attr, int style, int defaultValue) {
        // One attribute is asked for, so its value is at index 0.
        TypedArray values = context.obtainStyledAttributes(style, new int[]{attr});
        int result = values.getDimensionPixelSize(0, defaultValue);
        // Recycling must come after the read, because the TypedArray cannot be used once it is
        // recycled.
        values.recycle();
        return result;
    }

    int getLayoutDimension(Context context, int attr, int style, int defaultValue) {
        TypedArray values = context.obtainStyledAttributes(style, new int[]{attr});
        // Unlike getDimensionPixelSize, getLayoutDimension also accepts the match_parent and
        // wrap_content constants.
        int result = values.getLayoutDimension(0, defaultValue);
        values.recycle();
        return result;
    }
}
