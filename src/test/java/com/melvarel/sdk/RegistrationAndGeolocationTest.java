/*
 * Checks two flows that report device state through set-info requests on the devices endpoint:
 * getting a push token through the legacy registration service, and switching geolocation on and
 * off. Exact counts are asserted only after settle, so a late duplicate request would be caught. A
 * last test broadcasts a geofence notification's sent and opened actions and checks that they turn
 * into PushReceived and PushOpened events carrying the ids given.
 */
package com.melvarel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.plotprojects.retail.android.SentNotification;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RegistrationAndGeolocationTest extends PlatformTest {
    private List<JsonObject> setInfos() {
        return records(SMManager.END_POINT_DEVICES, null);
    }

    @Test
    public void theLegacyRegistrationStoresTheTokenOnceThroughItsService() {
        SMSettings settings = settings();
        // This test relies on a GoogleApplicationId to get a token and its first set-info.
        settings.GoogleApplicationId = "1234";
        startRegistered(settings);
        waitFor(() -> setInfos().size() == 1);
        String token = manager.getGCMToken();
        // Clearing the stored token makes the next screen start the registration service again.
        manager.getStorageManager().write(SMManager.PROPERTY_REG_ID, "");

        Robolectric.buildActivity(SMNotificationActivity.class).setup();
        Intent registration = shadowOf(app).getNextStartedService();
        assertEquals(SMRegistrationIntentService.class.getName(), registration.getComponent().getClassName());
        SMRegistrationIntentService service = Robolectric.buildService(SMRegistrationIntentService.class, registration).create().get();
        // The intent is handled twice. The token stays the same, so only one more set-info is
        // expected, two in total.
        service.onHandleIntent(registration);
        service.onHandleIntent(registration);

        waitFor(() -> setInfos().size() == 2);
        settle();
        assertEquals(2, setInfos().size());
        assertEquals(token, manager.getGCMToken());
        assertEquals(token, setInfos().get(1).get(SMManager.PROPERTY_REG_ID).getAsString());
    }

    @Test
    public void geolocationStartsWithTheFirstActivityAndEachChangeSendsASetInfo() {
        SMSettings settings = settings();
        // Geolocation is configured, but it stays off until the first screen is created.
        settings.ConfigureGeolocation = true;
        startRegistered(settings);
        waitFor(() -> setInfos().size() == 1);
        assertFalse(manager.isGeolocationEnabled());

        Robolectric.buildActivity(Activity.class).setup();
        assertTrue(SMManager.plotApiStarted);
        assertTrue(manager.isGeolocationEnabled());
        // The second disable changes nothing. That leaves three set-infos: registration, enabling
        // with location 1, and disabling with 0.
        manager.disableGeolocation();
        manager.disableGeolocation();

        waitFor(() -> setInfos().size() == 3);
        settle();
        assertEquals("1", setInfos().get(1).get(SMManager.PROPERTY_LOCATION_ENABLED).getAsString());
        assertEquals("0", setInfos().get(2).get(SMManager.PROPERTY_LOCATION_ENABLED).getAsString());
        assertEquals(3, setInfos().size());
        assertFalse(manager.isGeolocationEnabled());
    }

    @Test
    public void withoutGeolocationConfiguredEnablingOnlyLogs() {
        startRegistered(settings());
        Robolectric.buildActivity(Activity.class).setup();
        // Without ConfigureGeolocation, enabling neither starts the location API nor turns
        // geolocation on.
        manager.enableGeolocation();

        assertFalse(SMManager.plotApiStarted);
        assertFalse(manager.isGeolocationEnabled());
    }

    @Test
    public void plotNotificationsAreReportedAsReceivedAndOpened() {
        startRegistered(settings());
        for (String action : new String[]{"SentNotification", "OpenedNotification"}) {
            Intent intent = new Intent("com.melvarel.sdk.plot." + action);
            // The first id string packs two ids around a semicolon, so 42;7 gives MessageId 42 and
            // GeofenceId 7. The second argument becomes the opened event's MessageID.
            intent.putExtra("notification", new SentNotification("42;7", "match-1"));
            app.sendBroadcast(intent);
        }

        waitFor(() -> events("PushReceived").size() == 1 && events("PushOpened").size() == 1);
        JsonObject data = events("PushReceived").get(0).getAsJsonObject("Data");
        assertEquals("PLOT", data.get("Integrator").getAsString());
        assertEquals("42", data.get("MessageId").getAsString());
        assertEquals("7", data.get("GeofenceId").getAsString());
        assertEquals("match-1", events("PushOpened").get(0).get("MessageID").getAsString());
    }
}
