/*
 * Checks SMManager.displayMessage, which finds a message by id, either in the in-app message cache
 * or through the platform, and shows it on an SMNotificationActivity according to its type. Alerts
 * appear in an SMDialogFragment tagged "dialog", which shownDialog() waits for and unwraps. URL
 * and HTML messages start SMViewActivity, and map messages start SMMapActivity. The tests replay
 * the started intents to build those screens and inspect them. Messages whose ids do not start
 * with "iam-" are put in the cache before the call.
 */
package com.melvarel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class DisplayMessageTest extends PlatformTest {
    private Activity activity;

    @Before
    public void startInFront() {
        startRegistered(settings());
        activity = Robolectric.buildActivity(SMNotificationActivity.class).setup().get();
    }

    static Dialog shownDialog(Activity activity) {
        // The dialog can appear after displayMessage returns, so this waits for the fragment
        // before reading its dialog.
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("dialog") != null);
        return ((SMDialogFragment) activity.getFragmentManager().findFragmentByTag("dialog")).getDialog();
    }

    @Test
    public void aPlainMessageFetchedFromThePlatformShowsAsAnAlertWithItsButtonsInARow() {
        final List<String> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter(SMManager.BROADCAST_EVENT_WILL_DISPLAY_NOTIFICATION));

        manager.displayMessage("iam-welcome", activity);
        Dialog dialog = shownDialog(activity);

        assertEquals("Welcome", ((TextView) dialog.findViewById(R.id.sm_dialog_title)).getText().toString());
        assertEquals("Thanks for installing the app.", ((TextView) dialog.findViewById(R.id.sm_dialog_message)).getText().toString());
        // Buttons are laid out in rows inside the container; here there is a single row holding
        // "Visit" and then "Later".
        LinearLayout buttons = dialog.findViewById(R.id.sm_dialog_button_container);
        LinearLayout row = (LinearLayout) buttons.getChildAt(0);
        assertEquals(1, buttons.getChildCount());
        assertEquals("Visit", ((Button) row.getChildAt(0)).getText().toString());
        assertEquals("Later", ((Button) row.getChildAt(1)).getText().toString());
        // Exactly one will-display broadcast is sent for the shown message.
        assertEquals(1, broadcasts.size());
        waitFor(() -> events("PushOpened").size() == 1);
        assertEquals("iam-welcome", events("PushOpened").get(0).get("MessageID").getAsString());
        // After the fetch the message is held in the in-app cache.
        assertNotNull(manager.getCacheManager().getFromInAppMessageCache("iam-welcome"));
    }

    @Test
    public void aCachedMessageWithoutButtonsGetsAnOkButton() {
        // Type 1 is shown as an alert; the empty title and the absence of buttons are the two
        // cases under test.
        InternalInAppMessage message = new InternalInAppMessage("{\"sm\": {\"id\": \"cached\", \"type\": 1, \"title\": \"\", \"body\": \"Hi\"}}");
        manager.getCacheManager().addToInAppMessageCache(message);

        manager.displayMessage("cached", activity);
        Dialog dialog = shownDialog(activity);

        // An empty title hides the title view instead of showing a blank line.
        assertEquals(android.view.View.GONE, dialog.findViewById(R.id.sm_dialog_title).getVisibility());
        LinearLayout buttons = dialog.findViewById(R.id.sm_dialog_button_container);
        assertEquals("OK", ((Button) ((LinearLayout) buttons.getChildAt(0)).getChildAt(0)).getText().toString());
        settle();
        // The message was found in the cache, so nothing was requested from the message endpoint.
        assertTrue(records(SMManager.END_POINT_MESSAGE, null).isEmpty());
    }

    @Test
    public void anEmptyIdDoesNothing() {
        // An empty id leads to neither a dialog nor a started screen.
        manager.displayMessage("", activity);
        settle();
        assertNull(activity.getFragmentManager().findFragmentByTag("dialog"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aUrlMessageOpensTheViewScreenWithNavigation() {
        manager.displayMessage("iam-news", activity);
        // peekNextStartedActivity leaves the intent in place so that the next line can take it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SMViewActivity.class.getName(), intent.getComponent().getClassName());

        SMViewActivity view = Robolectric.buildActivity(SMViewActivity.class, intent).setup().get();
        assertEquals("https://example.org/news", shadowOf(view.webView).getLastLoadedUrl());
        // The view screen is built only from the started intent, so its extras must be enough to
        // load the URL and offer back navigation.
        assertTrue(view.actionBarMenu.findItem(R.id.sm_action_navigation_back).isVisible());
    }

    @Test
    public void anHtmlMessageShowsItsWholeBody() {
        // Java escaping leaves \" inside the JSON, which parses to a plain quote; the body also
        // holds % and # to check that they pass through unchanged.
        String body = "<p style=\\\"color: #336699\\\">100% <a href=\\\"#end\\\">seats</a></p>";
        manager.getCacheManager().addToInAppMessageCache(new InternalInAppMessage("{\"sm\": {\"id\": \"html\", \"type\": 3, \"title\": \"T\", \"body\": \"" + body + "\"}}"));
        manager.displayMessage("html", activity);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        SMViewActivity view = Robolectric.buildActivity(SMViewActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // Removing the backslashes gives the text the JSON decodes to; for example, style=\"color:
        // #336699\" becomes style="color: #336699".
        assertEquals(body.replace("\\", ""), shadowOf(view.webView).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void aMapMessageOpensTheMapScreenWithItsMarkers() {
        manager.displayMessage("iam-cinemas", activity);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SMMapActivity.class.getName(), intent.getComponent().getClassName());

        SMMapActivity map = Robolectric.buildActivity(SMMapActivity.class, intent).setup().get();
        final List<MarkerOptions> markers = new ArrayList<>();
        // A GoogleMap subclass records every marker the map screen adds once the map is ready.
        map.onMapReady(new GoogleMap() {
            @Override
            public Marker addMarker(MarkerOptions options) {
                markers.add(options);
                return super.addMarker(options);
            }
        });
        assertEquals(2, markers.size());
        assertEquals("Berlin", markers.get(0).getTitle());
        // The longitude is a double, so it is compared within 0.0001.
        assertEquals(11.575, markers.get(1).getPosition().longitude, 0.0001);
    }
}
