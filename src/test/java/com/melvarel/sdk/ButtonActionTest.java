/*
 * Checks how ButtonFactory.onButtonClick handles each kind of notification button on message "m1":
 * which intent it starts, which local broadcasts it sends and which ClickButton events reach the
 * platform. Setup registers through the shared base, builds a plain activity, and adds one
 * receiver that collects button-click broadcasts and the "app.refresh" action in arrival order.
 * click() builds a button whose id is "b" plus its action number, then returns the next activity
 * the shadow saw started, or null if none was started.
 */
package com.melvarel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ButtonActionTest extends PlatformTest {
    private Activity activity;
    private NotificationMessage message;
    /**
     * The receiver fills this list on every broadcast, and the tests index into it by arrival
     * order.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void start() {
        startRegistered(settings());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        message = new NotificationMessage(PushPayload.extras("m1", 1, "Hello", "World"));
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(SMManager.BROADCAST_EVENT_BUTTON_CLICKED));
        // The same receiver also listens for the event button's value, so that broadcast lands in
        // the same list as the click broadcasts.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("app.refresh"));
    }

    private SMNotificationButton button(String id, int action, String value) {
        SMNotificationButton button = new SMNotificationButton();
        button.id = id;
        button.label = "L" + id;
        button.action = action;
        button.value = value;
        return button;
    }

    private Intent click(int action, String value) {
        new ButtonFactory(activity).onButtonClick(button("b" + action, action, value), message);
        // getNextStartedActivity removes the intent it returns, so each click reads only the
        // activity it started itself.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * An app on the device that opens the intent.
     */
    private void handled(Intent intent) {
        // Registers a matching activity for the intent on the shadow package manager, so a query
        // for that intent finds an app that can open it.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "viewer";
        info.activityInfo.name = "Viewer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void eachActionOpensWhatItNamesAndEveryClickIsReportedAndBroadcast() {
        handled(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+3212")));
        handled(new Intent(Intent.ACTION_VIEW, Uri.parse("sms:+3212")));
        handled(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org")));
        handled(new Intent(Intent.ACTION_VIEW, Uri.parse("melrizo://film/1")));

        assertEquals("tel:+3212", click(ButtonFactory.BUTTON_ACTION_PHONE, "+3212").getDataString());
        assertEquals("sms:+3212", click(ButtonFactory.BUTTON_ACTION_SMS, "+3212").getDataString());
        assertEquals("https://example.org", click(ButtonFactory.BUTTON_ACTION_BROWSER, "https://example.org").getDataString());
        // No app is registered for com.absent.app, so the app action falls back to that package's
        // store page.
        assertEquals("market://details?id=com.absent.app", click(ButtonFactory.BUTTON_ACTION_APP, "com.absent.app").getDataString());
        // With an empty value, the store action opens the page of the running package, here the
        // test app itself.
        assertEquals("market://details?id=com.melvarel.sdk", click(ButtonFactory.BUTTON_ACTION_OPEN_STORE, "").getDataString());
        assertEquals("https://example.org", click(ButtonFactory.BUTTON_ACTION_PASSBOOK, "https://example.org").getDataString());
        assertEquals("melrizo://film/1", click(ButtonFactory.BUTTON_ACTION_DEEP_LINK, "melrizo://film/1").getDataString());
        // The event action starts no activity; it sends its value as a broadcast instead.
        assertNull(click(ButtonFactory.BUTTON_ACTION_EVENT, "app.refresh"));
        // This button's id is "b8", the return-text action's number, and it is passed on as
        // NotificationButtonID.
        Intent response = click(ButtonFactory.BUTTON_ACTION_RETURN_TEXT, "");
        assertEquals(new ComponentName(activity, SMResponseActivity.class), response.getComponent());
        assertEquals("b8", response.getStringExtra("NotificationButtonID"));

        // Nine clicks give nine events. There are ten broadcasts: one per click plus
        // "app.refresh", which must sit at index 7, straight after the seven clicks that open an
        // intent.
        waitFor(() -> events("ClickButton").size() == 9);
        assertEquals("app.refresh", broadcasts.get(7).getAction());
        assertEquals(10, broadcasts.size());
        // Index 0 holds the phone click, so its id "b1" shows that the phone action's number is 1.
        assertEquals("b1", ((SMNotificationButton) broadcasts.get(0).getSerializableExtra(SMManager.BROADCAST_DATA_BUTTON)).id);
        assertEquals("m1", events("ClickButton").get(0).get("MessageID").getAsString());
    }

    @Test
    public void anEmailOpensTheMailerAndTheOkButtonSendsNoClick() {
        Intent mail = new Intent(Intent.ACTION_SEND);
        mail.setType("plain/text");
        handled(mail);

        new ButtonFactory(activity).onButtonClick(button("b3", ButtonFactory.BUTTON_ACTION_EMAIL, "ann@example.org"), message);
        // A button with id "#", the default action and no value acts as the OK button: it is
        // broadcast like any click but sends no ClickButton event.
        new ButtonFactory(activity).onButtonClick(button("#", ButtonFactory.BUTTON_ACTION_DEFAULT, null), message);

        assertEquals("ann@example.org", shadowOf(activity).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        waitFor(() -> events("ClickButton").size() == 1);
        // The count is checked again after settle(), so a late second event would still fail the
        // test.
        settle();
        assertEquals(2, broadcasts.size());
        assertEquals(1, events("ClickButton").size());
    }
}
