/*
 * Checks MelrizoNativeUtils under Robolectric by calling each method through the registered
 * package, just as the bridge does. Every promise result goes into one list in call order, so each
 * test reads its results by index. setUp starts an activity whose intent carries a launchArgs
 * bundle and makes it the React context's current activity. Window flags are read only after the
 * main looper is idled, so that UI work posted by the module has already run.
 */
package com.melrizo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MelrizoNativeUtilsTest {
    private ReactApplicationContext context;
    private Activity activity;
    /**
     * Rejections are stored as AssertionError objects, so the indexes stay aligned and a failed
     * call shows up in the asserts.
     */
    private final List<Object> resolved = new ArrayList<>();

    @Before
    public void makeTheModule() {
        context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        Bundle launchArgs = new Bundle();
        launchArgs.putString("screen", "films");
        launchArgs.putInt("cinema", 12);
        // The bundle travels as the "launchArgs" extra, which the first test expects getLaunchArgs
        // to return.
        activity = Robolectric.buildActivity(Activity.class, new Intent().putExtra("launchArgs", launchArgs)).setup().get();
        // Makes the activity current, so the module methods can reach its window and intent.
        context.onHostResume(activity);
    }

    /**
     * Calls a method as JavaScript does through the bridge: by its name, among the @ReactMethod
     * methods of the module the package registered.
     */
    static Object call(ReactApplicationContext context, String name, Object... arguments) throws Exception {
        // A new module is built on every call, so anything that must survive between calls cannot
        // live in the module instance.
        List<NativeModule> modules = new MelrizoNativeUtilsPackage().createNativeModules(context);
        assertEquals("MelrizoNativeUtils", modules.get(0).getName());
        for (Method method : modules.get(0).getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(ReactMethod.class)) {
                method.setAccessible(true);
                // Unlike ExampleRun.call, this does not idle the looper; decorFlags and the last
                // test idle it themselves.
                return method.invoke(modules.get(0), arguments);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private Promise promise() {
        return new Promise() {
            @Override
            public void resolve(Object value) {
                resolved.add(value);
            }

            @Override
            public void reject(String code, String message) {
                resolved.add(new AssertionError(code + " " + message));
            }
        };
    }

    private int decorFlags() {
        // Idling first lets any flag changes that the module posted to the main thread take
        // effect.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getWindow().getDecorView().getSystemUiVisibility();
    }

    @Test
    public void eachMethodDoesItsJobThroughThePackage() throws Exception {
        call(context, "getLaunchArgs", promise());
        assertEquals("films", ((ReadableMap) resolved.get(0)).getString("screen"));
        // The int 12 put into the bundle is read back as the double 12.0.
        assertEquals(12.0, ((ReadableMap) resolved.get(0)).getDouble("cinema"), 0);

        JavaOnlyMap channel = new JavaOnlyMap();
        channel.putString("id", "news");
        channel.putString("name", "News");
        channel.putString("description", "What is on");
        channel.putString("importance", "HIGH");
        call(context, "createNotificationChannel", channel, promise());
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The importance name "HIGH" maps to IMPORTANCE_HIGH.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel("news").getImportance());
        assertEquals("What is on", notifications.getNotificationChannel("news").getDescription());

        call(context, "setNavBarHidden", true, promise());
        assertTrue((decorFlags() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);

        call(context, "getSafeAreaInsets", promise());
        // Index 3, because getLaunchArgs, createNotificationChannel and setNavBarHidden resolved
        // into indexes 0 to 2.
        assertTrue(((ReadableMap) resolved.get(3)).getDouble("top") >= 0);

        // Returns "{}" before anything has been stored.
        assertEquals("{}", call(context, "getSharedPreferences"));
        call(context, "setSharedPreferences", "{\"seen\":true}", promise());
        // A fresh context and module still read back the stored string, so it is kept outside the
        // module.
        assertEquals("{\"seen\":true}", call(new ReactApplicationContext(RuntimeEnvironment.getApplication()), "getSharedPreferences"));
        // Indexes 1 and 2 hold the results of createNotificationChannel and setNavBarHidden, and
        // both resolved true.
        assertEquals(Arrays.asList(true, true), resolved.subList(1, 3));
    }

    @Test
    public void importanceNamesMapOntoChannelLevels() throws Exception {
        // The other three importance levels; "HIGH" is covered by the first test.
        String[] names = {"MIN", "LOW", "DEFAULT"};
        int[] levels = {NotificationManager.IMPORTANCE_MIN, NotificationManager.IMPORTANCE_LOW, NotificationManager.IMPORTANCE_DEFAULT};
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < names.length; i++) {
            JavaOnlyMap channel = new JavaOnlyMap();
            channel.putString("id", names[i]);
            channel.putString("name", names[i]);
            channel.putString("importance", names[i]);
            call(context, "createNotificationChannel", channel, promise());
            assertEquals(levels[i], notifications.getNotificationChannel(names[i]).getImportance());
        }
    }

    @Test
    public void darkContentSetsTheLightNavigationFlagAndOtherStylesClearIt() throws Exception {
        // "dark-content" sets the light navigation bar flag; any other style, such as
        // "light-content", clears it.
        call(context, "setNavBarStyle", "dark-content", promise());
        assertTrue((decorFlags() & View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR) != 0);

        call(context, "setNavBarStyle", "light-content", promise());
        assertEquals(0, decorFlags() & View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }

    @Test
    public void withoutAnActivityTheInsetsAreZeroAndTheLaunchArgsEmpty() throws Exception {
        Activity plain = Robolectric.buildActivity(Activity.class).setup().get();
        // An activity without the extra gives an empty launchArgs map at index 0.
        context.onHostResume(plain);
        call(context, "getLaunchArgs", promise());
        // With no current activity, the insets at index 1 are all zero and the launchArgs at index
        // 2 are empty.
        context.onHostResume(null);
        call(context, "getSafeAreaInsets", promise());
        call(context, "getLaunchArgs", promise());
        call(context, "setNavBarHidden", true, promise());
        // Idling lets work posted to the main thread finish, including any resolve made there,
        // before the list is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(((JavaOnlyMap) resolved.get(0)).isEmpty());
        ReadableMap insets = (ReadableMap) resolved.get(1);
        for (String side : new String[]{"top", "bottom", "left", "right"})
            assertEquals(0.0, insets.getDouble(side), 0);
        assertTrue(((JavaOnlyMap) resolved.get(2)).isEmpty());
        // setNavBarHidden still resolves true even when there is no activity.
        assertEquals(true, resolved.get(3));
    }
}
