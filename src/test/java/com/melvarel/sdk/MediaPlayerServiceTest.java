/*
 * Drives the media player service through the life of one audio push under Robolectric. Each play,
 * pause or stop intent goes in through onStartCommand, and then the matching transport callback is
 * invoked by hand. After each step the test reads the notification posted under the push id as tag
 * with id 0, checking its channel and its button titles. The service and its media session carry
 * over from step to step, so the order of the commands matters. The two closing stop-service
 * commands check that only a stop naming the playing push makes the service stop itself.
 */
package com.melvarel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaSession;
import android.os.Bundle;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MediaPlayerServiceTest extends PlatformTest {
    private static Intent command(String action, String id) {
        Bundle extras = PushPayload.extras(id, 1, "Trailer", "Listen");
        extras.putString("media", "{\"url\": \"https://example.org/" + id + ".mp3\", \"type\": \"mp3\"}");
        return new Intent(action).putExtras(extras);
    }

    /**
     * Robolectric's session passes no transport control on, so the framework callback that
     * MediaSessionCompat registers is called directly.
     */
    private static MediaSession.Callback controls(SMMediaPlayerService service) throws Exception {
        // Reads the private mCallback of the framework session, which is a handler object, and
        // then that handler's own mCallback field, which holds the callback. Either read throws if
        // the field name doesn't exist in the Android classes Robolectric loads.
        Object handler = field(MediaSession.class, "mCallback").get(service.mediaSession.getMediaSession());
        return (MediaSession.Callback) field(handler.getClass(), "mCallback").get(handler);
    }

    /**
     * getDeclaredField sees only fields declared by that exact class, not inherited ones, so the
     * class passed must be the one that declares the field.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Keeps the actions in posting order, so the joined string checks the order of the buttons as
     * well as their titles.
     */
    private String[] buttons(Notification notification) {
        String[] titles = new String[notification.actions.length];
        for (int i = 0; i < titles.length; i++)
            titles[i] = notification.actions[i].title.toString();
        return titles;
    }

    @Test
    public void playPauseAndStopRedrawTheNotificationQuietlyAndStopServiceEndsIt() throws Exception {
        manager.setApplication(app);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        SMMediaPlayerService service = Robolectric.buildService(SMMediaPlayerService.class).create().get();

        // Each command is followed by the callback it leads to, and the notification is read only
        // after both have run.
        service.onStartCommand(command(SMMediaPlayerService.PLAY, "a1"), 0, 1);
        controls(service).onPlay();
        Notification notification = shadowOf(notifications).getNotification("a1", 0);
        assertEquals("SMChannel002", notification.getChannelId());
        // While playing, the notification offers Pause and then Stop.
        assertEquals("Pause,Stop", String.join(",", buttons(notification)));

        service.onStartCommand(command(SMMediaPlayerService.PAUSE, "a1"), 0, 2);
        controls(service).onPause();
        assertEquals("Play,Stop", String.join(",", buttons(shadowOf(notifications).getNotification("a1", 0))));

        service.onStartCommand(command(SMMediaPlayerService.STOP, "a1"), 0, 3);
        controls(service).onStop();
        // After stop only Play is left, and the player reports that it is no longer prepared.
        assertEquals("Play", String.join(",", buttons(shadowOf(notifications).getNotification("a1", 0))));
        assertFalse(service.prepared);

        // A stop-service for another push id must leave the service running. The second one names
        // a1, the playing push, and ends it.
        service.onStartCommand(command(SMMediaPlayerService.STOP_SERVICE, "other"), 0, 4);
        assertFalse(shadowOf(service).isStoppedBySelf());
        service.onStartCommand(command(SMMediaPlayerService.STOP_SERVICE, "a1"), 0, 5);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
