/*
 * Drives the app end to end under Robolectric against a local PlatformServer. The application's
 * onCreate starts the SDK, and the run waits for its first platform requests. It then broadcasts a
 * push while the app is in the background, taps the notification that was posted and waits for the
 * message dialog. Last, it calls the React Native module by reflection. The platform's recorded
 * requests are the state every wait checks, and the outcomes are printed, not asserted.
 */
package com.melrizo.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.google.gson.JsonObject;
import com.melrizo.app.MelrizoNativeUtilsPackage;
import com.melvarel.platform.PlatformServer;
import com.melvarel.sdk.SMManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Plays Android's and React Native's part for the app: runs it against the platform stand-in,
 * delivers a push, taps its notification, then calls the native module as JavaScript would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleRun {
    /**
     * Static so that one server serves the whole class: it is started before the test and stopped
     * after it.
     */
    private static PlatformServer platform;

    @BeforeClass
    public static void startThePlatform() throws Exception {
        platform = new PlatformServer(new File("stubs/platform-data.json")).start(0);
        // ExampleApplication.onCreate reads this property into WebServiceUrl, so it must be set
        // before the application is created.
        System.setProperty("platform.url", platform.getUrl());
    }

    @AfterClass
    public static void stopThePlatform() {
        platform.stop();
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SMManager sdk = SMManager.getInstance();
        // Waits for two recorded requests from the SDK that onCreate started; the next line
        // expects the first record to carry SMUniqueID.
        runUntil(() -> platform.getRecords().size() >= 2);
        System.out.println("device id: " + platform.getRecords().get(0).get("SMUniqueID").getAsString() + ", push token: " + sdk.getGCMToken());

        ActivityController<ExampleActivity> screen = Robolectric.buildActivity(ExampleActivity.class).setup();
        // Pausing and stopping the screen leaves no activity in front, so the push below is
        // expected to end as a posted notification rather than in the app.
        screen.pause().stop();

        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // The category is the app's package, so the broadcast reaches the app's own push receiver.
        push.addCategory(app.getPackageName());
        push.putExtra("aps", "{\"alert\": {\"title\": \"Tonight\", \"body\": \"The premiere starts at 8\"}}");
        // Type 1 is SMMessageType.Message, which is shown as an alert dialog once the notification
        // is opened.
        push.putExtra("sm", "{\"id\": \"push-1\", \"type\": 1, \"data\": {\"film\": \"42\"}}");
        push.putExtra("btn", "[{\"id\": \"push-1-tickets\", \"label\": \"Tickets\", \"value\": \"https://example.org/tickets\", \"action\": 4}]");
        app.sendBroadcast(push);
        // A condition that is already true gives one pass of runUntil: one 50 ms sleep and one
        // idle of the main looper.
        runUntil(() -> true);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by tag "push-1", the sm id of the push, and by id 0.
        Notification notification = shadowOf(notifications).getNotification("push-1", 0);
        System.out.println("notification posted: " + notification.extras.getString(Notification.EXTRA_TITLE) + " / "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " / button " + notification.actions[0].title);

        // Sending the content intent records the activity start in the shadow application, and the
        // next line reads that intent back.
        notification.contentIntent.send();
        Intent tapped = shadowOf(app).getNextStartedActivity();
        Activity opened = Robolectric.buildActivity(ExampleActivity.class, tapped).setup().get();
        // Waits up to 10 seconds for the fragment tagged "dialog" to appear.
        runUntil(() -> opened.getFragmentManager().findFragmentByTag("dialog") != null);
        DialogFragment dialog = (DialogFragment) opened.getFragmentManager().findFragmentByTag("dialog");
        System.out.println("tapped, the app shows: " + ((TextView) dialog.getDialog().findViewById(com.melvarel.sdk.R.id.sm_dialog_title)).getText());
        // Two more records than at the first wait are expected after the tap.
        runUntil(() -> platform.getRecords().size() >= 4);

        ReactApplicationContext reactContext = new ReactApplicationContext(app);
        // Makes the opened screen the current activity, so that module methods which need an
        // activity have one.
        reactContext.onHostResume(opened);
        // The package returns a single module, so index 0 is it.
        NativeModule module = new MelrizoNativeUtilsPackage().createNativeModules(reactContext).get(0);
        JavaOnlyMap channel = new JavaOnlyMap();
        channel.putString("id", "news");
        channel.putString("name", "News");
        channel.putString("description", "What is on");
        channel.putString("importance", "HIGH");
        call(module, "getLaunchArgs", promise("getLaunchArgs"));
        call(module, "createNotificationChannel", channel, promise("createNotificationChannel"));
        call(module, "getSafeAreaInsets", promise("getSafeAreaInsets"));
        call(module, "setSharedPreferences", "{\"lastFilm\":\"42\"}", promise("setSharedPreferences"));
        // getSharedPreferences takes no promise and returns its value directly.
        System.out.println(module.getName() + ".getSharedPreferences -> " + call(module, "getSharedPreferences"));

        System.out.println("last push: " + sdk.getLastRemotePushNotification());
        // Records with an Action are events and are printed with their MessageID; the others are
        // printed as device infos.
        for (JsonObject record : platform.getRecords())
            System.out.println("platform recorded: " + record.get("Path").getAsString() + " "
                    + (record.has("Action") ? record.get("Action").getAsString() + " " + record.get("MessageID") : "infos of " + record.get("SMUniqueID")));
    }

    /**
     * The bridge finds a module's method by its name among those marked @ReactMethod.
     */
    private static Object call(NativeModule module, String name, Object... arguments) throws Exception {
        // Only the methods declared on the module's own class are searched, and the first one
        // whose name matches wins.
        for (Method method : module.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(ReactMethod.class)) {
                method.setAccessible(true);
                // The arguments must match the method's parameters in number and type, or invoke
                // throws.
                Object result = method.invoke(module, arguments);
                // Idling runs any work the method posted to the main thread before the result is
                // returned.
                shadowOf(Looper.getMainLooper()).idle();
                return result;
            }
        }
        // The method is not found either when no method has that name or when it lacks
        // @ReactMethod.
        throw new NoSuchMethodException(name);
    }

    /**
     * Prints each outcome, tagged with the method name, instead of checking it.
     */
    private static Promise promise(final String method) {
        return new Promise() {
            @Override
            public void resolve(Object value) {
                System.out.println("MelrizoNativeUtils." + method + " resolved " + value);
            }

            @Override
            public void reject(String code, String message) {
                System.out.println("MelrizoNativeUtils." + method + " rejected " + code + ": " + message);
            }
        };
    }

    /**
     * Runs the app's main thread while the SDK's requests come back.
     */
    private static void runUntil(BooleanSupplier condition) throws InterruptedException {
        // Sets a deadline 10 seconds ahead; once it has passed, the loop simply ends without
        // failing.
        long end = System.currentTimeMillis() + 10000;
        // A do-while loop always makes one pass, so the main looper is idled at least once even
        // when the condition already holds.
        do {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        } while (!condition.getAsBoolean() && System.currentTimeMillis() < end);
    }
}
