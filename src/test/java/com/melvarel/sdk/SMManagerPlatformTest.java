/*
 * Drives SMManager's public calls against the test platform and checks the requests it records:
 * set-infos on the devices endpoint, events, in-app message fetches, the decryption key and
 * reloads. registeredWithToken waits for the first set-info and then settles, so later counts
 * start from exactly one. Several tests restart the SDK with newProcess to see what survives in
 * stored preferences. Calls are repeated on purpose and exact counts asserted after settle, so a
 * redundant request would show up.
 */
package com.melvarel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.melvarel.platform.PlatformServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SMManagerPlatformTest extends PlatformTest {
    private List<JsonObject> setInfos() {
        return records(SMManager.END_POINT_DEVICES, null);
    }

    private void registeredWithToken() {
        startRegistered(settings());
        waitFor(() -> setInfos().size() == 1);
        settle();
    }

    @Test
    public void notificationsSendASetInfoOnlyOnAChange() {
        registeredWithToken();

        // The second disable doesn't change the state, so only one more set-info is expected, with
        // the flag sent as the string false.
        manager.disableNotifications();
        manager.disableNotifications();
        waitFor(() -> setInfos().size() == 2);
        assertFalse(manager.areNotificationEnabled());
        assertEquals("false", setInfos().get(1).get(SMManager.PROPERTY_NOTIFICATION_ENABLED).getAsString());

        // The same holds for enabling: two calls lead to one set-info, three in all.
        manager.enableNotifications();
        manager.enableNotifications();
        waitFor(() -> setInfos().size() == 3);
        settle();
        assertEquals(3, setInfos().size());
        assertTrue(manager.areNotificationEnabled());
    }

    @Test
    public void inAppMessagesAreFetchedCachedAndBroadcastThenSwitchedOffForLaterStarts() throws Exception {
        final List<SMInAppMessage[]> received = new ArrayList<>();
        // In-app messages arrive through LocalBroadcastManager, so the receiver is registered
        // there rather than on the context.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add((SMInAppMessage[]) intent.getSerializableExtra(SMManager.BROADCAST_DATA_IN_APP_MESSAGES));
            }
        }, new IntentFilter(SMManager.BROADCAST_EVENT_RECEIVED_IN_APP_MESSAGE));
        registeredWithToken();

        manager.enableInAppMessages(SMInAppRefreshType.Daily);
        // One fetch is expected to give one broadcast and three PushReceived events. It also sends
        // one InAppOptOut event and a set-info with the in-app flag true.
        waitFor(() -> received.size() == 1 && events("PushReceived").size() == 3);
        assertTrue(manager.areInAppMessagesEnabled());
        assertEquals("Welcome", received.get(0)[0].title);
        assertEquals("Our cinemas", manager.getCacheManager().getFromInAppMessageCache("iam-cinemas").title);
        assertEquals(1, events("InAppOptOut").size());
        assertEquals("true", setInfos().get(1).get(SMManager.PROPERTY_IN_APP_MESSAGE_ENABLED).getAsString());

        manager.disableInAppMessages();
        // Disabling sends a second InAppOptOut event and a third set-info, and sets the static
        // refresh type back to None.
        waitFor(() -> events("InAppOptOut").size() == 2 && setInfos().size() == 3);
        assertFalse(manager.areInAppMessagesEnabled());
        assertEquals(SMInAppRefreshType.None, SMManager.IN_APP_MESSAGES_REFRESH_TYPE);

        // newProcess keeps the stored preferences, so the disabled state survives even though the
        // new settings ask for a Daily refresh.
        newProcess();
        SMSettings settings = settings();
        settings.InAppMessageRefreshType = SMInAppRefreshType.Daily;
        manager.start(settings, app);
        // Clearing the last fetch time makes the daily refresh due, as if a day had passed.
        // Nothing is fetched, so the counts stay at one broadcast and three PushReceived events.
        manager.getStorageManager().write("SMInAppMessageLastFetch", ""); // as a day later
        Robolectric.buildActivity(Activity.class).create().start();
        settle();
        assertEquals(1, received.size());
        assertEquals(3, events("PushReceived").size());
    }

    @Test
    public void eventsReachThePlatformAndUnchangedCustomValuesAreSkipped() {
        registeredWithToken();
        Hashtable<String, String> plan = new Hashtable<>();
        plan.put("plan", "gold");

        // sendSMEvent skips the copy with unchanged values, while sendEvent with the same plan is
        // still sent. Two custom events plus the four user events make six.
        manager.sendSMEvent(new SMEvent(plan, null));
        manager.sendSMEvent(new SMEvent(new Hashtable<>(plan), null));
        manager.sendSMEvent(new SMEventUserLogin("ann@example.org", null, null));
        manager.sendSMEvent(new SMEventUserLogout("ann@example.org", null, null));
        manager.sendSMEvent(new SMEventUserRegister("ann@example.org", null, null));
        manager.sendSMEvent(new SMEventUserUnregister("ann@example.org", null, null));
        manager.sendEvent(new SMEvent(plan, null));
        SMDeviceInfos infos = new SMDeviceInfos();
        infos.ExternalId = "customer-7";
        // The repeated device infos lead to one set-info, two in all with the registration one.
        manager.sendDeviceInfos(infos);
        manager.sendDeviceInfos(infos);

        waitFor(() -> events(null).size() == 6 && setInfos().size() == 2);
        settle();
        assertEquals(2, events("UserCustomEvent").size());
        assertEquals("gold", events("UserCustomEvent").get(0).getAsJsonObject("Data").get("plan").getAsString());
        assertEquals("ann@example.org", events("UserLogin").get(0).get("Email").getAsString());
        assertEquals(1, events("UserUnregistration").size());
        assertEquals("customer-7", setInfos().get(1).get(SMManager.PROPERTY_EXTERNAL_ID).getAsString());
        assertEquals(2, setInfos().size());
    }

    @Test
    public void eventsSentWhileThePlatformIsDownAreKeptAcrossARestartAndRetried() throws Exception {
        registeredWithToken();
        // With the server down, the event fails, stays in the events cache, and noConnectivity is
        // set.
        platform.stop();

        manager.sendEvent(new SMEventUserLogin("ann@example.org", null, null));
        waitFor(() -> manager.getCacheManager().getEventsCache().size() == 1);
        assertTrue(manager.noConnectivity);

        // Dropping everything up to the last colon leaves the port. The new server listens on it,
        // so the restarted SDK reaches the platform at the same address.
        int port = Integer.parseInt(SMManager.WEB_SERVICE_URL.replaceAll(".*:", ""));
        newProcess();
        platform = new PlatformServer(new File("stubs/platform-data.json")).start(port);
        manager.start(settings(), app);
        waitFor(() -> events("UserLogin").size() == 1 && manager.getCacheManager().getEventsCache().isEmpty());
        // tryCount is 2: the failed attempt plus the retry after the restart.
        assertEquals(2, events("UserLogin").get(0).get("tryCount").getAsInt());
    }

    @Test
    public void aRequestThePlatformRefusesReachesOnError() {
        registeredWithToken();
        // With a wrong private key the platform is expected to answer 401. The callback receives
        // that code, and the event stays in the cache.
        SMManager.SECURITY_PRIVATE_KEY = "not-the-key";
        final List<Integer> codes = new ArrayList<>();
        SMEvent event = new SMEventUserLogin("ann@example.org", null, new SMCallback() {
            @Override
            public void onSuccess(String data) {
                codes.add(200);
            }

            @Override
            public void onError(int code, Exception ex) {
                codes.add(code);
            }
        });

        manager.sendEvent(event);
        waitFor(() -> !codes.isEmpty());
        assertEquals(Integer.valueOf(401), codes.get(0));
        assertEquals(event, manager.getCacheManager().getEventsCache().get(0));
    }

    @Test
    public void theDecryptionKeyComesFromThePlatform() {
        registeredWithToken();
        final List<String> keys = new ArrayList<>();
        manager.fetchDecryptionKey(new SMCallback() {
            @Override
            public void onSuccess(String data) {
                keys.add(data);
            }

            @Override
            public void onError(int code, Exception ex) {
            }
        });

        waitFor(() -> !keys.isEmpty());
        assertEquals("melrizo-decryption-key", keys.get(0));
        // The fetched key is also stored in SECURITY_DECRYPTION_KEY.
        assertEquals("melrizo-decryption-key", SMManager.SECURITY_DECRYPTION_KEY);
    }

    @Test
    public void reloadToAnotherPlatformSwitchesNotificationsOffOnTheOldOneThenOnOnTheNewOne() throws Exception {
        registeredWithToken();
        // Stores a custom event value, so the test can check that the reload empties the
        // SMEventParams preferences.
        manager.sendSMEvent(new SMEvent(new Hashtable<>(java.util.Collections.singletonMap("plan", "gold")), null));
        PlatformServer other = new PlatformServer(new File("stubs/platform-data.json")).start(0);
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        SMSettings settings = settings();
        // No slash is added here, and the server runs on a different port, so this counts as a
        // change of platform.
        settings.WebServiceUrl = other.getUrl();

        // The device id stays the same across the reload and is used to find the device on the new
        // server.
        String deviceId = manager.getStorageManager().read(SMManager.PROPERTY_UNIQUE_ID);

        manager.reload(settings, activity);
        waitFor(() -> other.getDevice(deviceId) != null);
        other.stop();
        // The old platform receives notifications off, the new one notifications on.
        assertEquals("false", setInfos().get(1).get(SMManager.PROPERTY_NOTIFICATION_ENABLED).getAsString());
        assertEquals("true", other.getDevice(deviceId).get(SMManager.PROPERTY_NOTIFICATION_ENABLED).getAsString());
        assertTrue(manager.areNotificationEnabled());
        assertTrue(app.getSharedPreferences("SMEventParams", Context.MODE_PRIVATE).getAll().isEmpty());
        assertTrue(manager.correctlyStarted);
    }

    @Test
    public void reloadWithAnotherClientClearsTheEventsAndSendsItsSetInfo() {
        registeredWithToken();
        manager.getCacheManager().addToEventsCache(new SMEventUserLogin("ann@example.org", null, null));
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        SMSettings settings = settings();
        // Another client on the same platform. The events cache is cleared, and the Hourly refresh
        // leaves in-app messages enabled.
        settings.ClientId = "melrizo-staging";
        settings.PrivateKey = "melrizo-staging-key";
        settings.InAppMessageRefreshType = SMInAppRefreshType.Hourly;

        manager.reload(settings, activity);
        waitFor(() -> setInfos().size() == 3 && events("InAppOptOut").size() == 1);
        settle();
        // The same platform url, given with its slash, is no platform change: notifications stay on.
        assertEquals(3, setInfos().size());
        for (JsonObject setInfo : setInfos())
            assertEquals("true", setInfo.get(SMManager.PROPERTY_NOTIFICATION_ENABLED).getAsString());
        assertTrue(manager.getCacheManager().getEventsCache().isEmpty());
        assertTrue(manager.areInAppMessagesEnabled());
        assertEquals("true", setInfos().get(2).get(SMManager.PROPERTY_IN_APP_MESSAGE_ENABLED).getAsString());
    }
}
