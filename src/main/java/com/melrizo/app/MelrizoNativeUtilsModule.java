/*
 * Exposes a React Native module that JavaScript calls mostly through promises, with one
 * synchronous reader. Its methods read launch extras from the current activity's intent and
 * register notification channels. They also change navigation-bar look and visibility by editing
 * decor-view system UI flags on the UI thread, report safe-area insets in density-independent
 * units, and keep one string in a private preferences file. The inset method relies on two private
 * helpers: one reads a global setting for a hidden navigation bar, the other compares real and
 * usable display size.
 */
package com.melrizo.app;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.facebook.common.internal.ImmutableMap;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;

import java.util.Map;

public class MelrizoNativeUtilsModule extends ReactContextBaseJavaModule {


    /**
     * Maps the importance names sent from JavaScript onto platform constants; for example "HIGH"
     * becomes NotificationManager.IMPORTANCE_HIGH. Lookup is exact, so "high" has no entry.
     */
    private static final Map<String, Integer> importanceMap = ImmutableMap.of(
            "MIN", NotificationManager.IMPORTANCE_MIN,
            "LOW", NotificationManager.IMPORTANCE_LOW,
            "DEFAULT", NotificationManager.IMPORTANCE_DEFAULT,
            "HIGH", NotificationManager.IMPORTANCE_HIGH
    );

    ReactApplicationContext reactContext;
    private final ReactApplicationContext baseContext;
    /**
     * The getter and setter below both use this file name and key, so a value written by one is
     * the value read back by the other.
     */
    private final String preferencesName = "react-native";
    private final String preferencesKey = "melrizo";

    public MelrizoNativeUtilsModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        baseContext = getReactApplicationContext();
    }

    @Override
    public String getName() {
        // JavaScript finds this module under this name, so renaming it breaks every caller on that
        // side.
        return "MelrizoNativeUtils";
    }

    @ReactMethod
    public void getLaunchArgs(Promise promise) {
        Activity currentActivity = getReactApplicationContext().getCurrentActivity();
        // Launch arguments arrive as a "launchArgs" bundle extra on the activity intent; when
        // absent, or with no activity, an empty map is resolved instead of null, so callers can
        // read keys unconditionally.
        if (currentActivity != null && currentActivity.getIntent() != null && currentActivity.getIntent().getBundleExtra("launchArgs") != null) {
            promise.resolve(Arguments.fromBundle(currentActivity.getIntent().getBundleExtra("launchArgs")));
        } else {
            promise.resolve(Arguments.createMap());
        }
    }

    @ReactMethod
    private void createNotificationChannel(ReadableMap config, Promise promise) {
        // Notification channels exist only from API 26, so older systems register nothing and
        // resolve false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = config.getString("id");
            String name = config.getString("name");
            String importanceString = config.getString("importance");
            // The config is expected to carry id, name, importance and description strings, and
            // importance must be one of the keys in importanceMap.
            int importance = importanceMap.get(importanceString);

            NotificationChannel notificationChannel = new NotificationChannel(id, name, importance);
            notificationChannel.setDescription(config.getString("description"));

            // Register the notificationChannel with the system; you can't change the importance
            // or other notificationChannel settings after this.
            NotificationManager notificationManager = getReactApplicationContext().getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
            promise.resolve(true);
        } else {
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void setNavBarStyle(final String style, final Promise promise) {
        // The activity is read on the calling thread and captured for the posted runnable; if it
        // is null the posted work does nothing, yet the promise still resolves true.
        final Activity activity = getReactApplicationContext().getCurrentActivity();
        // The light-navigation-bar flag is only applied from API 26, so older systems resolve
        // false without touching the window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            UiThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activity != null) {
                        View decor = activity.getWindow().getDecorView();
                        int flags = decor.getSystemUiVisibility();
                        // Only the exact string "dark-content" sets the light-navigation-bar flag,
                        // which asks for dark navigation icons; any other value, null included,
                        // clears it. Reading the current flags first keeps every other bit as it
                        // was.
                        if ("dark-content".equals(style)) {
                            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                        } else {
                            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                        }
                        decor.setSystemUiVisibility(flags);
                    }
                }
            });
            // The promise resolves right after posting, so it does not wait for the flag change to
            // be applied.
            promise.resolve(true);
        } else {
            promise.resolve(false);
        }

    }

    @ReactMethod
    public void setNavBarHidden(final Boolean hidden, final Promise promise) {
        final Activity activity = getReactApplicationContext().getCurrentActivity();
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Without an activity there is no window, and nothing changes.
                if (activity == null)
                    return;
                View decor = activity.getWindow().getDecorView();
                int flags = decor.getSystemUiVisibility();
                // Hiding sets the navigation, fullscreen and immersive flags together; showing
                // clears those same three and leaves other system UI flags untouched.
                if (hidden) {
                    flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;
                } else {
                    flags &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                    flags &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
                    flags &= ~View.SYSTEM_UI_FLAG_IMMERSIVE;
                }
                decor.setSystemUiVisibility(flags);
            }
        });
        // Resolves true in every case, including when there is no activity and nothing was
        // changed.
        promise.resolve(true);
    }

    @ReactMethod
    public void getSafeAreaInsets(Promise promise) {
        WritableMap map = Arguments.createMap();
        // Insets arrive in pixels and are divided by this density to give dp; for example a
        // 96-pixel top inset at density 3.0 becomes 32.
        float scale = getReactApplicationContext().getResources().getDisplayMetrics().density;
        Activity activity = getReactApplicationContext().getCurrentActivity();
        // Without an activity, or before its decor view is attached to a window, there is no window
        // to measure, so all four insets are reported as 0.
        if (activity == null || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.getWindow().getDecorView().getRootWindowInsets() == null)) {
            map.putDouble("top", 0);
            map.putDouble("bottom", 0);
            map.putDouble("right", 0);
            map.putDouble("left", 0);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            WindowInsets insets = getReactApplicationContext()
                    .getCurrentActivity()
                    .getWindow()
                    .getDecorView()
                    .getRootWindowInsets();
            map.putDouble("top", insets.getStableInsetTop() / scale);
            // When the global hidden-navigation-bar setting is on, the bottom inset is forced to
            // 0.
            map.putDouble("bottom", samsungHiddenNavigationbar() ? 0 : insets.getStableInsetBottom() / scale);
            map.putDouble("right", insets.getStableInsetRight() / scale);
            map.putDouble("left", insets.getStableInsetLeft() / scale);
        } else {
            // Before API 23 there are no root window insets, so heights come from the system
            // dimension resources status_bar_height and navigation_bar_height, and left and right
            // stay 0.
            Context context = getReactApplicationContext();
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            float topDp = 0;
            // getIdentifier returns 0 when no such resource exists, which leaves the top at 0; the
            // value read here is in pixels and is converted below.
            if (resourceId > 0) {
                topDp = context.getResources().getDimensionPixelSize(resourceId);
            }

            resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");

            float bottomDp = 0;
            // A bottom inset is reported only when the real display is larger than the usable area
            // and the hidden-navigation-bar setting is off.
            if (immersiveModeEnabled() && !samsungHiddenNavigationbar()) {
                bottomDp = context.getResources().getDimensionPixelSize(resourceId);
            }
            map.putDouble("top", topDp / scale);
            map.putDouble("bottom", bottomDp / scale);
            map.putDouble("right", 0);
            map.putDouble("left", 0);
        }
        promise.resolve(map);
    }

    /**
     * Reads the global setting navigationbar_hide_bar_enabled, where any non-zero value means the
     * navigation bar is hidden. Below API 24 it returns false, and any failure, such as an absent
     * setting or no current activity, also gives false.
     */
    private boolean samsungHiddenNavigationbar() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }
        try {
            int withoutNavButtons = Settings.Global.getInt(getCurrentActivity().getContentResolver(), "navigationbar_hide_bar_enabled");
            return withoutNavButtons != 0;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Real metrics cover the whole screen, while getMetrics gives the area left to the app; for
     * example real 1080x2340 against usable 1080x2214 returns true. A larger width alone is also
     * enough.
     */
    private boolean immersiveModeEnabled() {

        // Real display size larger than the usable area means system bars are hidden
        WindowManager windowManager = (WindowManager) reactContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        final DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        display.getRealMetrics(realDisplayMetrics);
        int realHeight = realDisplayMetrics.heightPixels;
        int realWidth = realDisplayMetrics.widthPixels;
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        int displayHeight = displayMetrics.heightPixels;
        int displayWidth = displayMetrics.widthPixels;
        return (realWidth > displayWidth) || (realHeight > displayHeight);
    }

    /**
     * Runs synchronously on the JavaScript thread and returns the stored string, or "{}" when
     * nothing has been stored yet.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getSharedPreferences() {
        ReactApplicationContext context = getReactApplicationContext();
        SharedPreferences sharedPref = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        return sharedPref.getString(preferencesKey, "{}");
    }

    @ReactMethod
    public void setSharedPreferences(String value, Promise promise) {
        ReactApplicationContext context = getReactApplicationContext();
        SharedPreferences sharedPref = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // commit writes synchronously before the promise resolves, so a read right after
        // resolution sees the new value, which replaces any earlier one.
        editor.putString(preferencesKey, value).commit();
        promise.resolve(null);
    }

}
