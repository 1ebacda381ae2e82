package com.melrizo.app;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

/**
 * Stub keeping initializeFlipper callable while having no effect.
 */
public class ReactNativeFlipper {

  /**
   * No-op: Flipper is not initialized in this build.
   */
  public static void initializeFlipper(Context context, ReactInstanceManager reactInstanceManager) {}
}
