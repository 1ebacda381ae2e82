/*
 * Base class for the SDK's Robolectric tests. Before each test it starts a PlatformServer from the
 * stub data on port 0, so the system picks a free port, takes the Robolectric application and
 * resets the shared SMManager through newProcess. Subclasses start the SDK with settings that
 * point at that server, trigger the behaviour under test, and call waitFor to run the main looper
 * until the server's recorded requests match. They read those requests through records and events.
 * The server held in platform is stopped after each test.
 */
package com.melvarel.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.melvarel.platform.PlatformServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs each test against a fresh platform stand-in on a free loopback port, with the SDK's state
 * reset as in a new process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlatformTest {
    /**
     * Client id and private key that settings() puts into every SMSettings it builds.
     */
    static final String CLIENT_ID = "melrizo-client";
    static final String PRIVATE_KEY = "melrizo-private-key";

    PlatformServer platform;
    Application app;
    /**
     * The singleton object itself is kept for every test. newProcess overwrites its fields in
     * place.
     */
    SMManager manager = SMManager.getInstance();

    @Before
    public void startPlatform() throws Exception {
        platform = new PlatformServer(new File("stubs/platform-data.json")).start(0);
        app = RuntimeEnvironment.getApplication();
        newProcess();
    }

    /**
     * What a new process of the app starts with; the stored preferences and files stay.
     */
    void newProcess() throws Exception {
        // Lets requests still running from the previous step finish before the state they touch is
        // reset.
        settle();
        SMManager fresh = new SMManager();
        // Copies every non-static, non-final field from a newly constructed manager. Final fields
        // keep their current values, and statics are reset one by one below.
        for (Field field : SMManager.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                field.setAccessible(true);
                field.set(manager, field.get(fresh));
            }
        }
        // Static configuration outlives a test in the same JVM, so each value is set back
        // explicitly. A static field added to SMManager has to be reset here as well.
        SMManager.SECURITY_PRIVATE_KEY = SMManager.SECURITY_PUBLIC_KEY = SMManager.SECURITY_DECRYPTION_KEY = "";
        SMManager.WEB_SERVICE_URL = SMManager.GOOGLE_APPLICATION_ID = "";
        SMManager.CACHE_ITEM_LIFE_SPAN = SMClearCache.Auto;
        SMManager.IN_APP_CONTENT_REFRESH_TYPE = SMManager.IN_APP_MESSAGES_REFRESH_TYPE = SMInAppRefreshType.None;
        SMManager.REMOTE_MESSAGE_DISPLAY_TYPE = SMRemoteMessageDisplayType.Automatic;
        SMManager.firstSetInfoSent = SMManager.inAppContentActivated = SMManager.inAppMessagesActivated = false;
        SMManager.geolocationActivated = SMManager.plotApiStarted = false;
        SMManager.NOTIFICATION_ACTIVITY = SMNotificationActivity.class;
        ApplicationStateHandler.refs = 0;
    }

    @After
    public void stopPlatform() {
        platform.stop();
    }

    SMSettings settings() {
        SMSettings settings = new SMSettings();
        // The settings every test starts from, aimed at this test's own server.
        settings.WebServiceUrl = platform.getUrl() + "/";
        settings.ClientId = CLIENT_ID;
        settings.PrivateKey = PRIVATE_KEY;
        return settings;
    }

    /**
     * Starts the SDK and waits until the platform has registered the device.
     */
    void startRegistered(SMSettings settings) {
        manager.start(settings, app);
        // Registration counts as done once the SDK has stored a non-empty unique device id.
        waitFor(() -> !manager.getStorageManager().read(SMManager.PROPERTY_UNIQUE_ID).isEmpty());
    }

    /**
     * Runs the main looper while the requests, made on another thread, come back.
     */
    static void waitFor(BooleanSupplier condition) {
        // Idles the main looper before each check, so that callbacks posted back from worker
        // threads run. It polls every 5 ms for up to 10 seconds and then fails with an
        // AssertionError.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            try {
                Thread.sleep(5);
            } catch (InterruptedException ex) {
                // An interruption becomes a test failure rather than being swallowed.
                throw new AssertionError(ex);
            }
        }
    }

    /**
     * Lets queued requests finish, for tests that check that nothing was sent.
     */
    static void settle() {
        // Waits 300 ms of wall time while still idling the looper, so an absence check doesn't
        // pass only because a request hadn't arrived yet.
        long end = System.currentTimeMillis() + 300;
        waitFor(() -> System.currentTimeMillis() >= end);
    }

    List<JsonObject> records(String path, String action) {
        List<JsonObject> found = new ArrayList<>();
        // With a null action the Action field is never read, so every record on the path is kept.
        for (JsonObject record : platform.getRecords())
            if (record.get("Path").getAsString().equals(path) && (action == null || action.equals(record.get("Action").getAsString())))
                found.add(record);
        return found;
    }

    List<JsonObject> events(String action) {
        // Events are the records on the SDK's event endpoint, and events(null) returns all of
        // them.
        return records(SMManager.END_POINT_EVENT, action);
    }
}
