/*
 * Checks what SMManager.start does against the test platform. A full start registers the device,
 * broadcasts and keeps the push token, and creates two notification channels. A start with a blank
 * key or URL leaves the manager not correctly started. A start in a fresh process sends device
 * infos again only after a stored value has changed.
 */
package com.melvarel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SMManagerStartTest extends PlatformTest {
    @Test
    public void startRegistersTheDeviceStoresTheTokenAndMakesBothChannels() {
        // The receiver adds to a final list so the test body can read the token once waiting ends.
        final List<String> tokens = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                tokens.add(intent.getStringExtra(SMManager.BROADCAST_DATA_GCM_TOKEN));
            }
        }, new IntentFilter(SMManager.BROADCAST_EVENT_RECEIVED_GCM_TOKEN));

        startRegistered(settings());
        // Both the token broadcast and a record on the devices end point must be seen, since
        // neither is known to come first.
        waitFor(() -> !tokens.isEmpty() && records(SMManager.END_POINT_DEVICES, null).size() > 0);

        String deviceId = manager.getStorageManager().read(SMManager.PROPERTY_UNIQUE_ID);
        JsonObject device = platform.getDevice(deviceId);
        assertNotNull(device);
        // The broadcast token, the manager's token and the device's registration id must all be
        // the same value.
        assertEquals(tokens.get(0), manager.getGCMToken());
        assertEquals(tokens.get(0), device.get(SMManager.PROPERTY_REG_ID).getAsString());
        assertEquals("true", device.get(SMManager.PROPERTY_NOTIFICATION_ENABLED).getAsString());
        assertEquals(SMManager.VERSION_LIB, device.get("SMSDKVersion").getAsString());
        assertTrue(manager.areNotificationEnabled());

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel("SMChannel001"));
        // The second channel is expected to have low importance and no sound.
        assertEquals(NotificationManager.IMPORTANCE_LOW, notifications.getNotificationChannel("SMChannel002").getImportance());
        assertEquals(null, notifications.getNotificationChannel("SMChannel002").getSound());
    }

    @Test
    public void withoutClientIdOrKeyNothingStartsOrIsSentUntilARightStart() {
        SMSettings settings = settings();
        // A blank private key alone makes start refuse.
        settings.PrivateKey = "";
        manager.start(settings, app);
        settle();

        assertFalse(manager.correctlyStarted);
        // An empty record list shows that a refused start sends nothing to the platform.
        assertTrue(platform.getRecords().isEmpty());

        // The same manager can still start after a refused start.
        startRegistered(settings());
        assertTrue(manager.correctlyStarted);
    }

    @Test
    public void anEmptyUrlIsRefusedWithoutAThrow() {
        SMSettings settings = settings();
        settings.WebServiceUrl = "";
        // The test fails if start throws here.
        manager.start(settings, app);

        assertFalse(manager.correctlyStarted);
    }

    @Test
    public void aLaterStartSendsInfosOnlyWhenTheyChanged() throws Exception {
        startRegistered(settings());
        waitFor(() -> records(SMManager.END_POINT_DEVICES, null).size() == 1);

        newProcess();
        manager.start(settings(), app);
        settle();
        // The settings have not changed, so the count stays at one and the infos are not sent
        // again.
        assertEquals(1, records(SMManager.END_POINT_DEVICES, null).size());

        // A changed stored country makes the next start see different infos and send a second
        // device record.
        manager.getStorageManager().write("SMCountry", "somewhere else");
        newProcess();
        manager.start(settings(), app);
        waitFor(() -> records(SMManager.END_POINT_DEVICES, null).size() == 2);
    }
}
