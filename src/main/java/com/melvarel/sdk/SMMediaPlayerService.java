/*
 * Plays one audio URL per notification in a background service, driven by start intents whose
 * action is Play, Pause, Stop or StopService. Each intent rebuilds the notification from its
 * extras, and a notification with a new id stops and resets the player and becomes current, unless
 * the action is StopService. The action is then routed through the media session's transport
 * controls to a callback that drives the MediaPlayer and refreshes the notification with the
 * matching state. The prepared flag is shared between that callback and the player listeners: play
 * prepares asynchronously when it is false and resumes when it is true, while stop, completion and
 * a new player all clear it.
 */
package com.melvarel.sdk;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;

/**
 * Media player service, used to play audio files from push notifications
 */
public class SMMediaPlayerService extends Service {
    /**
     * Constant used to differentiate an PAUSE action
     */
    public static final String PAUSE = "Pause";
    /**
     * Constant used to differentiate an PLAY action
     */
    public static final String PLAY = "Play";
    /**
     * Constant used to differentiate an STOP action
     */
    public static final String STOP = "Stop";
    /**
     * Constant used to differentiate an STOP_SERVICE action
     */
    public static final String STOP_SERVICE = "StopService";

    /**
     * The media player instance
     */
    MediaPlayer mediaPlayer;
    /**
     * The media session instance
     */
    MediaSessionCompat mediaSession;
    /**
     * The URL of the current track
     */
    String currentTrack;
    /**
     * The notification details of the currently playing media
     */
    NotificationMessage currentNotification;
    /**
     * Object to manage the creation of push notifications
     */
    private SMNotificationManager smNotificationManager;

    /**
     * True only from onPrepared until the next stop, completion or new player; while false, play
     * must prepare the source again.
     */
    boolean prepared = false;

    MediaSessionCompat getMediaSession() {
        return new MediaSessionCompat(getApplicationContext(), "MelvarelMediaPlayerSession");
    }

    MediaPlayer getMediaPlayer() {
        return new MediaPlayer();
    }

    NotificationMessage getNotification(Bundle bundle) {
        return new NotificationMessage(bundle);
    }

    /**
     * Created lazily on first use and then reused by every session callback.
     */
    SMNotificationManager getSMNotificationManager() {
        if (smNotificationManager == null) {
            smNotificationManager = new SMNotificationManager(getApplicationContext());
        }

        return smNotificationManager;
    }

    @Override
    public void onCreate() {
        SMLog.i("SM_SDK", "SMMediaPlayerService is starting");

        // The player and the session are both created here, because onStartCommand and the session
        // callback use them without null checks.
        initMediaPlayer();

        mediaSession = getMediaSession();
        mediaSession.setActive(true);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            final NotificationMessage notification = getNotification(intent.getExtras());

            // The first intent simply adopts its notification and URL; nothing is playing yet to
            // reset.
            if (currentNotification == null) {
                currentNotification = notification;
                currentTrack = notification.mediaUrl;
            // If there's already a media being played, reset currently playing data
            } else if (!notification.id.equals(currentNotification.id) && !action.equals(STOP_SERVICE)) {
                // Stop and reset return the player to the idle state, so a new data source can be
                // set; clearing prepared makes the next play call prepareMedia.
                mediaPlayer.stop();
                mediaPlayer.reset();
                prepared = false;

                currentNotification = notification;
                currentTrack = notification.mediaUrl;
            }

            // The callback is replaced on every start intent and captures that intent, so
            // notification refreshes use the extras of the latest intent.
            mediaSession.setCallback(new MediaSessionCompat.Callback() {
                @Override
                public void onPlay() {
                    super.onPlay();
                    SMLog.i("SM_SDK", "SMMediaPlayerService - Play media");

                    // An unprepared player is prepared asynchronously and starts in onPrepared; a
                    // prepared one, for example after a pause, resumes with start.
                    if(!prepared)
                    {
                        prepareMedia();
                    }
                    else {
                        mediaPlayer.start();
                    }

                    getSMNotificationManager().displayNotification(currentNotification, intent.getExtras(), mediaSession.getSessionToken(), PLAY);
                }

                @Override
                public void onPause() {
                    super.onPause();
                    SMLog.i("SM_SDK", "SMMediaPlayerService - Pause media");

                    mediaPlayer.pause();

                    getSMNotificationManager().displayNotification(currentNotification, intent.getExtras(), mediaSession.getSessionToken(), PAUSE);
                }

                @Override
                public void onStop() {
                    super.onStop();
                    SMLog.i("SM_SDK", "SMMediaPlayerService - Stop media");

                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    prepared = false;

                    getSMNotificationManager().displayNotification(currentNotification, intent.getExtras(), mediaSession.getSessionToken(), STOP);
                }
            });

            // The transport controls dispatch to the callback set just above; an action matching
            // no case is ignored.
            switch (action) {
                case PLAY:
                    mediaSession.getController().getTransportControls().play();
                    break;

                case PAUSE:
                    mediaSession.getController().getTransportControls().pause();
                    break;

                case STOP:
                    mediaSession.getController().getTransportControls().stop();
                    break;

                case STOP_SERVICE:
                    // If there's no currently displayed notification, or the current notification ID
                    // is equal to the notification ID of the stop service intent, then stop the service
                    if (currentNotification == null || currentNotification.id.equals(notification.id)) {
                        stopSelf();
                    }
                    break;
            }
        } 

        // START_STICKY lets the system restart the service with a null intent, which the null
        // check above skips.
        return START_STICKY;
    }

    void initMediaPlayer() {
        mediaPlayer = getMediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The extra code selects the detail text and the what code selects the cause. For example,
        // a server-died error releases and replaces the player, replaces the message and returns
        // true. Any other error returns false, which makes the player call the completion
        // listener, and that resets it.
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                boolean retVal;
                String logMessage;

                logMessage = "Error while trying to play media: ";
                retVal = false;

                switch (extra) {
                    case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                        logMessage += "File format not supported. ";
                        break;
                    case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                        logMessage += "Time out. ";
                        break;
                    case MediaPlayer.MEDIA_ERROR_IO:
                        logMessage += "File or network error. ";
                        break;
                    case MediaPlayer.MEDIA_ERROR_MALFORMED:
                        logMessage += "File corrupted. ";
                        break;
                }

                switch (what) {
                    case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                        logMessage += "Unknown error";
                        break;
                    case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                        retVal = true;
                        SMMediaPlayerService.this.mediaPlayer.release();
                        // Builds a fresh player with all three listeners registered again and
                        // clears prepared, so the next play prepares currentTrack from scratch.
                        initMediaPlayer();
                        logMessage = "MediaPlayer died, a new one has been instantiated";
                        break;
                }

                SMLog.d("SM_SDK", logMessage);

                return retVal;
            }
        });
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // The flag is set before starting, so a play after a pause resumes instead of
                // preparing again.
                prepared = true;
                mediaPlayer.start();
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Completion returns the player to idle, so playing again re-prepares the same
                // currentTrack from the beginning.
                SMMediaPlayerService.this.mediaPlayer.stop();
                SMMediaPlayerService.this.mediaPlayer.reset();
                prepared = false;
            }
        });

        prepared = false;
    }

    void prepareMedia() {
        try {
            // A data source can only be set on an idle player, which every path here provides: a
            // new player or one just reset. On failure the error is logged and prepared stays
            // false.
            mediaPlayer.setDataSource(currentTrack);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            SMLog.e("SM_SDK", "Error while setting media player data source", e);
        }
    }

    @Override
    public void onDestroy() {
        // The null checks cover a destroy that happens before onCreate has assigned these fields.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }

        if (mediaSession != null) {
            mediaSession.release();
        }

        SMLog.i("SM_SDK", "SMMediaPlayerService is being destroyed");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
