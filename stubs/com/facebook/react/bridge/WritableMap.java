// Stand-in for React Native's bridge (a host program: native libraries and a JavaScript engine).
// Only the members the app's module and its host call.
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {
    void putDouble(String key, double value);

    void putString(String key, String value);

    void putBoolean(String key, boolean value);

    void putMap(String key, ReadableMap value);

    void putNull(String key);
}
