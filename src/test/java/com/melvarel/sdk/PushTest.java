/*
 * Checks how a push that reaches the SDK becomes a posted notification, an in-app dialog, or only
 * a reported event. Each test starts registered with notifications on, then hands payloads
 * straight to the background receiver. For foreground cases it broadcasts them while a screen is
 * open. Pushes with media are posted only after the scheduled job service runs, which
 * runScheduledJob starts by hand. Results are read from the shadow NotificationManager, keyed by
 * push id with id 0, and from the platform's recorded events.
 */
package com.melvarel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class PushTest extends PlatformTest {
    private NotificationManager notifications;

    @Before
    public void start() {
        startRegistered(settings());
        // Waits for notifications to be enabled before any push is fed in.
        waitFor(() -> manager.areNotificationEnabled());
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification posted(String id) {
        // Looks up the notification by the push id as tag and 0 as id. Null means nothing was
        // posted for that push.
        return shadowOf(notifications).getNotification(id, 0);
    }

    private void inBackground(Bundle extras) {
        new SMBackgroundGcmBroadcastReceiver().onReceive(app, PushPayload.receive(extras));
    }

    /**
     * Runs the job the background receiver scheduled, as the dispatcher would.
     */
    private SMNotificationJobService runScheduledJob() {
        // Takes the next service start the app requested, which must be the job service, or the
        // assertion fails before anything runs.
        Intent job = shadowOf(app).getNextStartedService();
        assertEquals(SMNotificationJobService.class.getName(), job.getComponent().getClassName());
        // create followed by startCommand is the lifecycle the system would run. The returned
        // service lets a test wait for it to stop itself.
        return Robolectric.buildService(SMNotificationJobService.class, job).create().startCommand(0, 1).get();
    }

    /**
     * AES-256-CBC with the SHA-256 of the platform's key, as the platform encrypts a push.
     */
    static String encrypt(String text, byte[] iv) throws Exception {
        // PKCS5 padding with a 16-byte IV. The key is the 32-byte SHA-256 digest of the ASCII key
        // string, which makes this AES-256.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] key = MessageDigest.getInstance("SHA-256").digest("melrizo-decryption-key".getBytes("US-ASCII"));
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        // The ciphertext is Base64-encoded so it fits into the JSON string fields of the aps
        // alert.
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes("UTF-8")));
    }

    static Bundle encrypted(String id) throws Exception {
        // A fixed 16-byte IV keeps the payloads repeatable. The same IV encrypts both title and
        // body and is sent as Base64 in the encrypt token.
        byte[] iv = "0123456789abcdef".getBytes("US-ASCII");
        Bundle extras = PushPayload.extras(id, 1, encrypt("Secret title", iv), encrypt("Secret body", iv));
        // Replaces the sm block, so the encrypted push carries an encrypt token and no data field.
        extras.putString("sm", "{\"id\": \"" + id + "\", \"type\": 1, \"encrypt\": {\"token\": \"" + Base64.getEncoder().encodeToString(iv) + "\"}}");
        return extras;
    }

    @Test
    public void aPushInTheBackgroundIsReportedCachedAndPostedWithAtMostThreeButtons() {
        Bundle extras = PushPayload.extras("bg1", 1, "Tonight", "Premiere at 8");
        // Four buttons are sent, and the posted notification carries only three actions.
        extras.putString("btn", "[" + PushPayload.button("b1", "One", "", 0) + "," + PushPayload.button("b2", "Two", "", 0) + ","
                + PushPayload.button("b3", "Three", "", 0) + "," + PushPayload.button("b4", "Four", "", 0) + "]");

        inBackground(extras);

        Notification notification = posted("bg1");
        assertEquals("Tonight", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Premiere at 8", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(3, notification.actions.length);
        // getSavedIntent recovers the intent inside the PendingIntent, so the tap target and its
        // extras can be checked.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SMNotificationActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("bg1", tap.getStringExtra("NotificationId"));
        // With no pushType, a body tap shows the message while a button tap does not.
        assertTrue(tap.getBooleanExtra("DisplayMessage", false));
        Intent button = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
        assertEquals("b2", button.getStringExtra("buttonId"));
        assertFalse(button.getBooleanExtra("DisplayMessage", true));
        // The posted push is also cached as the latest notification.
        assertEquals("bg1", manager.getCacheManager().getLatestNotification().id);
        waitFor(() -> events("PushReceived").size() == 1);
    }

    @Test
    public void theDisplayTypeDecidesWhichTapsShowTheMessage() {
        Bundle dialog = PushPayload.extras("bg2", 1, "T", "B");
        // pushType is sent as a string. With 1, even a button tap shows the message, and with 0
        // even a body tap doesn't.
        dialog.putString("pushType", "1");
        dialog.putString("btn", "[" + PushPayload.button("b1", "One", "", 0) + "]");
        Bundle only = PushPayload.extras("bg3", 1, "T", "B");
        only.putString("pushType", "0");

        inBackground(dialog);
        inBackground(only);

        assertTrue(shadowOf(posted("bg2").actions[0].actionIntent).getSavedIntent().getBooleanExtra("DisplayMessage", false));
        assertFalse(shadowOf(posted("bg3").contentIntent).getSavedIntent().getBooleanExtra("DisplayMessage", true));
    }

    @Test
    public void hiddenPushesAreOnlyReportedAndNothingIsPostedWithNotificationsOff() {
        Bundle hidden = PushPayload.extras("bg4", 1, "T", "B");
        // Type -1 is hidden, bg5 has type 0, and bg6 arrives after notifications are disabled. All
        // three are still reported as PushReceived, and none is posted.
        hidden.putString("pushType", "-1");
        inBackground(hidden);
        inBackground(PushPayload.extras("bg5", 0, "T", "B"));
        manager.disableNotifications();
        inBackground(PushPayload.extras("bg6", 1, "T", "B"));

        waitFor(() -> events("PushReceived").size() == 3);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void anImagePushGoesThroughTheJobAndBecomesABigPicture() {
        Bundle extras = PushPayload.extras("bg7", 1, "Poster", "New poster");
        // A file URI lets the job load the picture from disk rather than the network.
        extras.putString("media", "{\"url\": \"" + new File("src/main/res/drawable/sm_ic_play.png").toURI() + "\", \"type\": \"PNG\"}");
        inBackground(extras);
        // The receiver doesn't post a media push itself. The notification appears only after the
        // job has run.
        assertNull(posted("bg7"));

        runScheduledJob();
        // The job posts from another thread, hence the polling.
        waitFor(() -> posted("bg7") != null);
        assertNotNull(posted("bg7").extras.get(Notification.EXTRA_PICTURE));

        // An image that can't be downloaded leaves the text notification, and the job ends.
        extras = PushPayload.extras("bg7b", 1, "Poster", "New poster");
        extras.putString("media", "{\"url\": \"" + new File("missing.png").toURI() + "\", \"type\": \"png\"}");
        inBackground(extras);
        SMNotificationJobService job = runScheduledJob();
        waitFor(() -> posted("bg7b") != null);
        assertNull(posted("bg7b").extras.get(Notification.EXTRA_PICTURE));
        // Even after the download fails, the job ends by stopping itself.
        waitFor(() -> shadowOf(job).isStoppedBySelf());
    }

    @Test
    public void anAudioPushGetsAPlayButtonThatStartsThePlayer() {
        Bundle extras = PushPayload.extras("bg8", 1, "Trailer", "Listen");
        // An mp3 media type gives the notification a Play action instead of a picture.
        extras.putString("media", "{\"url\": \"https://example.org/trailer.mp3\", \"type\": \"mp3\"}");
        inBackground(extras);
        runScheduledJob();

        Notification notification = posted("bg8");
        assertEquals(1, notification.actions.length);
        assertEquals("Play", notification.actions[0].title.toString());
        Intent play = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(SMMediaPlayerService.class.getName(), play.getComponent().getClassName());
        assertEquals(SMMediaPlayerService.PLAY, play.getAction());
        // Dismissing the notification sends STOP_SERVICE to the player, just as the Play action
        // sends PLAY.
        assertEquals(SMMediaPlayerService.STOP_SERVICE, shadowOf(notification.deleteIntent).getSavedIntent().getAction());
    }

    @Test
    public void anEncryptedPushInTheBackgroundIsPostedOnceDecrypted() throws Exception {
        // The decryption key is empty after newProcess, yet the title comes out decrypted, so the
        // key has to be obtained while the job runs.
        inBackground(encrypted("bg9"));
        runScheduledJob();

        waitFor(() -> posted("bg9") != null);
        assertEquals("Secret title", posted("bg9").extras.getString(Notification.EXTRA_TITLE));

        // Without the key, nothing is posted and the job ends.
        manager.getStorageManager().write(SMManager.PROPERTY_UNIQUE_ID, "unknown-device");
        SMManager.SECURITY_DECRYPTION_KEY = "";
        inBackground(encrypted("bg10"));
        SMNotificationJobService job = runScheduledJob();
        waitFor(() -> shadowOf(job).isStoppedBySelf());
        assertNull(posted("bg10"));
    }

    @Test
    public void theNewestAppScreenStaysTheTapTargetWhenAnOlderOneCloses() {
        // Two screens open in order. The first is destroyed and the second only stopped, so the
        // second is the newest one still alive.
        ActivityController<SMNotificationActivity> first = Robolectric.buildActivity(SMNotificationActivity.class).setup();
        ActivityController<SMBaseActivity> second = Robolectric.buildActivity(SMBaseActivity.class).setup();
        first.pause().stop().destroy();
        second.pause().stop();

        inBackground(PushPayload.extras("bg11", 1, "T", "B"));
        // The tap goes to that surviving screen's class rather than to the default notification
        // activity.
        assertEquals(SMBaseActivity.class.getName(), shadowOf(posted("bg11").contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aPlainPushInTheForegroundIsShownInTheAppAndNotPosted() throws Exception {
        final List<String> received = new ArrayList<>();
        // Registered on the application context. It collects the push id from each
        // received-notification broadcast the SDK sends.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getStringExtra("id"));
            }
        }, new IntentFilter(SMManager.BROADCAST_EVENT_RECEIVED_REMOTE_NOTIFICATION));
        Activity activity = Robolectric.buildActivity(SMNotificationActivity.class).setup().get();

        // With a screen in the foreground, both pushes are expected as dialogs, the encrypted one
        // after decryption, and none is posted.
        app.sendBroadcast(PushPayload.receive(PushPayload.extras("fg1", 1, "Now", "In the app")));
        app.sendBroadcast(PushPayload.receive(encrypted("fg2")));

        List<Dialog> dialogs = new ArrayList<>();
        waitFor(() -> {
            // The list is rebuilt on every poll, because the dialogs appear one by one as the
            // pushes are handled.
            dialogs.clear();
            for (android.app.Fragment fragment : activity.getFragmentManager().getFragments())
                if (fragment instanceof SMDialogFragment)
                    dialogs.add(((SMDialogFragment) fragment).getDialog());
            return dialogs.size() == 2;
        });
        // Dialog order follows broadcast order: fg1 first, then the decrypted fg2.
        assertEquals("Now", ((TextView) dialogs.get(0).findViewById(R.id.sm_dialog_title)).getText().toString());
        Dialog secret = dialogs.get(1);
        assertEquals("Secret title", ((TextView) secret.findViewById(R.id.sm_dialog_title)).getText().toString());
        assertEquals("fg1", received.get(0));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void connectivityComingBackRetriesThePendingEvents() {
        Robolectric.buildActivity(SMNotificationActivity.class).setup();
        // A logout is queued as pending and the manager is marked offline. The connectivity
        // broadcast should then send the cached event and clear the flag.
        manager.getCacheManager().addToEventsCache(new SMEventUserLogout("ann@example.org", null, null));
        manager.noConnectivity = true;

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        waitFor(() -> events("UserLogout").size() == 1);
        assertFalse(manager.noConnectivity);
    }
}
