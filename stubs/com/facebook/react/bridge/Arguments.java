// Stand-in for React Native's bridge (a host program: native libraries and a JavaScript engine).
// Only the members the app's module and its host call.
package com.facebook.react.bridge;

import android.os.Bundle;

public class Arguments {
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    /**
     * Strings, numbers, booleans and nested bundles; any other value is passed as its text.
     */
    public static WritableMap fromBundle(Bundle bundle) {
        WritableMap map = createMap();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value == null)
                map.putNull(key);
            else if (value instanceof Number)
                map.putDouble(key, ((Number) value).doubleValue());
            else if (value instanceof Boolean)
                map.putBoolean(key, (Boolean) value);
            else if (value instanceof Bundle)
                map.putMap(key, fromBundle((Bundle) value));
            else
                map.putString(key, value.toString());
        }
        return map;
    }
}
