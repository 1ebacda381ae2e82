/*
 * Opens the notification activity with intents shaped like the ones a posted push carries, then
 * checks what the user sees and which events reach the platform. Each test starts with the SDK
 * registered against the base class's platform server and builds the activity through Robolectric.
 * It then polls the recorded events with waitFor, because they are sent from another thread. The
 * last test instead feeds a push to the background receiver and shows the stored copy again on a
 * screen built without any intent.
 */
package com.melvarel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class NotificationTapTest extends PlatformTest {
    @Before
    public void start() {
        startRegistered(settings());
    }

    /**
     * Mirrors a tap intent: the payload extras, the id pulled out of the sm JSON, the
     * DisplayMessage flag, and a buttonId only when a button was tapped. The regex expects the
     * exact "id": "..." spacing that PushPayload writes, so extras("p1", ...) yields p1. Without a
     * match, replaceAll would return the whole JSON unchanged.
     */
    private Intent tap(Bundle extras, String buttonId, boolean displayMessage) {
        Intent intent = new Intent(app, SMNotificationActivity.class);
        intent.putExtras(extras);
        intent.putExtra("NotificationId", extras.getString("sm").replaceAll(".*\"id\": \"([^\"]+)\".*", "$1"));
        intent.putExtra("DisplayMessage", displayMessage);
        if (buttonId != null)
            intent.putExtra("buttonId", buttonId);
        return intent;
    }

    @Test
    public void aTapShowsTheMessageAndSendsItsOpenedEvent() {
        Activity activity = Robolectric.buildActivity(SMNotificationActivity.class, tap(PushPayload.extras("p1", 1, "Hello", "World"), null, true)).setup().get();

        assertNotNull(DisplayMessageTest.shownDialog(activity));
        // The event is posted asynchronously, so it is polled for rather than asserted at once.
        waitFor(() -> events("PushOpened").size() == 1);
        assertEquals("push", events("PushOpened").get(0).get("LogicalType").getAsString());
    }

    @Test
    public void aTappedButtonRunsItsActionAndADeepLinkOnlyReportsTheClick() {
        Bundle extras = PushPayload.extras("p2", 1, "Hello", "World");
        extras.putString("btn", "[" + PushPayload.button("b1", "Open", "https://example.org", 6) + ", " + PushPayload.button("b2", "Deep", "melrizo://film/1", 13) + "]");

        // The two taps differ in the DisplayMessage flag as well as the button. Each tap reports
        // both PushOpened and ClickButton, which gives two of each.
        Activity first = Robolectric.buildActivity(SMNotificationActivity.class, tap(extras, "b1", true)).setup().get();
        Robolectric.buildActivity(SMNotificationActivity.class, tap(extras, "b2", false)).setup();

        waitFor(() -> events("PushOpened").size() == 2 && events("ClickButton").size() == 2);
        // Even with DisplayMessage set, tapping a button leaves no dialog fragment behind.
        assertNull(first.getFragmentManager().findFragmentByTag("dialog"));
        // Action 6 turns the button value into a store details URI and uses the value as given, so
        // here a web URL ends up after id=.
        assertEquals("market://details?id=https://example.org", shadowOf(first).getNextStartedActivity().getDataString());
        // Index 1 is the second tap, the deep-link button b2 with action 13. Its click event
        // carries the button label.
        assertEquals("Deep", events("ClickButton").get(1).get("BtnLabel").getAsString());
    }

    @Test
    public void theMainActionRunsWhenTheBodyIsTapped() {
        Bundle extras = PushPayload.extras("p3", 1, "Hello", "World");
        // A mainAction runs when the intent has no buttonId. Its action 6 builds the same store
        // URI as a button with that action would.
        extras.putString("mainAction", "{\"action\": 6, \"value\": \"com.melrizo.films\"}");

        Activity activity = Robolectric.buildActivity(SMNotificationActivity.class, tap(extras, null, false)).setup().get();

        assertEquals("market://details?id=com.melrizo.films", shadowOf(activity).getNextStartedActivity().getDataString());
        waitFor(() -> events("ClickButton").size() == 1);
    }

    @Test
    public void anIntentFromRecentsDoesNothing() {
        Intent intent = tap(PushPayload.extras("p4", 1, "Hello", "World"), null, true);
        // This flag marks a relaunch from the recent apps list. The test expects neither a dialog
        // nor any event.
        intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);

        Activity activity = Robolectric.buildActivity(SMNotificationActivity.class, intent).setup().get();
        // Waits a fixed time, because the check is that an event never arrives.
        settle();

        assertNull(activity.getFragmentManager().findFragmentByTag("dialog"));
        assertTrue(events("PushOpened").isEmpty());
    }

    @Test
    public void theLastReceivedPushIsKeptAndShownAgain() {
        // A fresh process has no stored push before the first one is received.
        assertNull(manager.getLastRemotePushNotification());
        new SMBackgroundGcmBroadcastReceiver().onReceive(app, PushPayload.receive(PushPayload.extras("p5", 1, "Latest", "Body")));

        HashMap<String, String> last = manager.getLastRemotePushNotification();
        assertEquals("p5", last.get("id"));
        assertEquals("Latest", last.get("title"));
        // Built without an intent, so the dialog that appears can only come from the stored last
        // push.
        Activity activity = Robolectric.buildActivity(SMNotificationActivity.class).setup().get();
        manager.displayLastReceivedRemotePushNotification(activity);
        assertNotNull(DisplayMessageTest.shownDialog(activity));
    }
}
