// Stand-in for React Native's bridge (a host program: native libraries and a JavaScript engine).
// Only the members the app's module and its host call.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;

/**
 * A map that stays on the Java side; printed as JSON-like text.
 */
public class JavaOnlyMap extends LinkedHashMap<String, Object> implements WritableMap {
    @Override
    public String getString(String name) {
        return (String) get(name);
    }

    @Override
    public double getDouble(String name) {
        return (Double) get(name);
    }

    @Override
    public void putDouble(String key, double value) {
        put(key, value);
    }

    @Override
    public void putString(String key, String value) {
        put(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        put(key, value);
    }

    @Override
    public void putMap(String key, ReadableMap value) {
        put(key, value);
    }

    @Override
    public void putNull(String key) {
        put(key, null);
    }
}
