/*
 * Registers exactly one native module, MelrizoNativeUtilsModule, with React Native, and no views.
 */
package com.melrizo.app;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Hands MelrizoNativeUtilsModule to React Native; the app lists this package among its packages.
 */
public class MelrizoNativeUtilsPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds a fresh module bound to the given context.
        return Collections.<NativeModule>singletonList(new MelrizoNativeUtilsModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // No view managers are registered.
        return Collections.emptyList();
    }
}
