package com.melvarel.sdk;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.session.MediaSessionCompat;

import com.firebase.jobdispatcher.JobParameters;

import java.util.ArrayList;

class SMNotificationManager {

    /**
     * The default channel serves new messages; the silent one serves media status updates, which
     * have a non-null status.
     */
    final String DEFAULT_CHANNEL_ID = "SMChannel001";
    final String SILENT_CHANNEL_ID = "SMChannel002";

    private WebServiceManager webServiceManager;

    private NotificationCompat.Builder notifBuilder;
    private final Context context;

    private boolean jobOngoing;

    SMNotificationManager(Context context) {
        // Get the application context out of the one given to always have a non-null context
        this.context = context.getApplicationContext();
    }

    Intent getIntent() {
        return new Intent();
    }

    SMManager getSMManager() {
        return SMManager.getInstance();
    }

    /**
     * Created on first use and reused afterwards.
     */
    WebServiceManager getWebServiceManager() {
        if (webServiceManager == null) {
            webServiceManager = new WebServiceManager(context);
        }

        return webServiceManager;
    }

    DownloadAsyncTask getDownloadAsyncTask(AfterDownload afterDownload) {
        return new DownloadAsyncTask(afterDownload);
    }

    NotificationCompat.BigPictureStyle getBigPictureStyle() {
        return new NotificationCompat.BigPictureStyle();
    }

    android.support.v4.media.app.NotificationCompat.MediaStyle getMediaStyle() {
        return new android.support.v4.media.app.NotificationCompat.MediaStyle();
    }

    /**
     * This method is used to receive the notification data and display the notification
     *
     * @param notificationMessage Message containing the notification data
     */
    void displayNotification(NotificationMessage notificationMessage, Bundle bundle) {
        // This function shouldn't be executed when the message come from a media push notification
        displayNotification(notificationMessage, bundle, null, null, null, null);
    }

    /**
     * This method is used to receive the notification data, display the notification and setup a delay
     * between the display of the notification and it's tracking for dynamic image notification only
     *
     * @param notificationMessage Message containing the notification data
     * @param bundle Bundle containing all the additional parameters for deeplinks / BI tracking
     * @param smNotificationJobService JobService used to track media notifications with delay
     * @param jobParameters JobParameters relative to the job service we used
     * @return true if an ongoing media notification need to be tracked, false if not
     */
    boolean displayNotification(NotificationMessage notificationMessage, Bundle bundle,
                                SMNotificationJobService smNotificationJobService,
                                JobParameters jobParameters) {
        // This function shouldn't be executed when the message come from a media push notification
        return displayNotification(notificationMessage, bundle, null, null, smNotificationJobService,
                jobParameters);
    }

    /**
     * This method is used to display a media notification or notify a status update for the current
     * media notification
     *
     * @param notificationMessage Message containing the notification data
     * @param bundle Bundle containing all the additional parameters for deeplinks / BI tracking
     * @param mediaSessionToken MediaSessionToken linked to the MediaPlayer
     * @param status Current status of the MediaPlayer (Play / Pause / Stop / NotificationDismissed)
     */
    void displayNotification(NotificationMessage notificationMessage, Bundle bundle,
                             MediaSessionCompat.Token mediaSessionToken, String status) {
        displayNotification(notificationMessage, bundle, mediaSessionToken, status, null, null);
    }

    /**
     * This method is used to receive the notification data, display the notification and setup a delay
     * between the display of the notification and it's tracking and video / audio pushes as stickers
     * if necessary
     *
     * @param notificationMessage Message containing the notification data
     * @param bundle              Bundle containing all the additional parameters for deeplinks / BI tracking
     * @param status Current status of the MediaPlayer (Play / Pause / Stop / NotificationDismissed)
     * @param mediaSessionToken   MediaSessionToken linked to the MediaPlayer
     * @param smNotificationJobService JobService used to track media notifications with delay
     * @param jobParameters JobParameters relative to the job service we used
     * @return true if an ongoing media notification need to be tracked, false if not
     */
    boolean displayNotification(final NotificationMessage notificationMessage, final Bundle bundle,
                                final MediaSessionCompat.Token mediaSessionToken, final String status,
                                final SMNotificationJobService smNotificationJobService,
                                final JobParameters jobParameters) {

        // The hash of the message id (notificationId below) is the request code of the content
        // intent and the base for the playback and delete request codes, which add 1 to 4 to it.
        SMManager smManager = getSMManager();
        final Bitmap largeIcon = smManager.getNotificationLargeIcon();
        // Create an ID used for the notification
        final int notificationId = notificationMessage.id.hashCode();

        // Reset on every call, because this field is both the return value and the gate for the
        // display at the end.
        jobOngoing = false;

        try {
            // Create the notification builder using the NotificationChannel constructor
            try {
                // Checks whether the support library has the channel-aware constructor. If it does
                // not, getConstructor throws and the catch uses the constructor without a channel.
                // A non-null status marks a media status update, which goes to the silent channel
                // so that each redraw does not alert again.
                NotificationCompat.Builder.class.getConstructor(Context.class, String.class);
                if (status != null) {
                    notifBuilder = new NotificationCompat.Builder(context, SILENT_CHANNEL_ID);
                } else {
                    notifBuilder = new NotificationCompat.Builder(context, DEFAULT_CHANNEL_ID);
                }
            } catch (Exception e) {
                // Create the notification builder without NotificationChannel constructor
                notifBuilder = new NotificationCompat.Builder(context);
            }

            // Set all the parameters common to the basic styles of notification
            notifBuilder.setSmallIcon(smManager.getNotificationSmallIcon());
            if (largeIcon != null) {
                notifBuilder.setLargeIcon(largeIcon);
            }
            notifBuilder.setContentTitle(notificationMessage.notificationTitle);
            notifBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationMessage.notificationBody));
            notifBuilder.setContentText(notificationMessage.notificationBody);

            // The addition of default light, vibration and sound properties need to be done for the other Android version
            // because we can't do it with a NotificationChannel
            if (status == null && DeviceManager.getAndroidVersion() < Build.VERSION_CODES.O) {
                // Configure the light
                notifBuilder.setLights(Color.GREEN, 1000, 500);

                // Configure vibration
                notifBuilder.setVibrate(new long[]{0, 250});

                // Configure the sound to play when the notification is received
                if (notificationMessage.sound != null
                        && !notificationMessage.sound.equals("")) {
                    // This runs only before Android O and never for media updates. "demo" plays
                    // the app sound resource named by getSound, any other non-empty value plays
                    // the system default, and a null or empty value adds no sound.
                    switch (notificationMessage.sound){
                        case "demo":
                            Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + smManager.getSound());
                            notifBuilder.setSound(soundUri);
                            break;
                        default:
                            notifBuilder.setDefaults(Notification.DEFAULT_SOUND);
                            break;
                    }
                }
            }

            // Make the notification activable / create the notification buttons
            if (notificationMessage.notificationButtons != null) {

                int nb = 0;

                for (SMNotificationButton button :
                        notificationMessage.notificationButtons) {
                    // Only 3 button will be added, the others will be ignored
                    if (nb < 3) {
                        // Each button's request code is the hash of its id, so buttons with
                        // different ids get separate PendingIntents.
                        notifBuilder.addAction(0,
                                button.label,
                                getPendingIntent(true, button.id.hashCode(), button, notificationMessage, bundle));
                        ++nb;
                    } else {
                        break;
                    }
                }
            }

            // Set the intent to launch the activity when the notification is selected
            notifBuilder.setContentIntent(getPendingIntent(false, notificationId, notificationMessage.mainAction, notificationMessage, bundle));

            if (notificationMessage.mediaUrl != null && !notificationMessage.mediaUrl.equals("")) {
                // mediaType must be non-null whenever mediaUrl is set, and it is matched
                // case-insensitively. A type outside the listed extensions matches no case, and
                // the plain text notification is shown.
                switch (notificationMessage.mediaType.toLowerCase()) {
                    // Images
                    case "bmp":
                    case "gif":
                    case "jpeg":
                    case "jpg":
                    case "png":
                    case "webp": {
                        DownloadAsyncTask downloadAsyncTask = getDownloadAsyncTask(
                                new AfterDownload() {
                                    @Override
                                    public void onAfterDownload(Bitmap bitmap) {
                                        // A failed download shows the text notification.
                                        if (bitmap != null) {
                                            NotificationCompat.BigPictureStyle bigPictureStyle = getBigPictureStyle();
                                            bigPictureStyle.bigPicture(bitmap);
                                            // The downloaded picture also fills the expanded large
                                            // icon, but only when the app set no large icon.
                                            if (largeIcon == null) {
                                                bigPictureStyle.bigLargeIcon(bitmap);
                                            }
                                            notifBuilder.setStyle(bigPictureStyle);
                                        }
                                        buildAndDisplayNotification(notifBuilder, notificationMessage.id, notificationId);
                                        // No job to finish when displayed without a job service
                                        if (smNotificationJobService != null) {
                                            smNotificationJobService.jobFinished(jobParameters, false);
                                        }
                                    }
                                }
                        );
                        // Indicate to the NotificationJobService to keep this job for the moment
                        jobOngoing = true;
                        // Download the image and display it in the notification
                        downloadAsyncTask.execute(notificationMessage.mediaUrl);
                        break;
                    }
                    // Audios
                    case "rtttl":
                    case "flac":
                    case "ogg":
                    case "mp3":
                    case "wav":
                    case "mxmf":
                    case "xmf":
                    case "rtx":
                    case "ota":
                    case "imy":
                    case "mid": {
                        android.support.v4.media.app.NotificationCompat.MediaStyle mediaStyle = getMediaStyle();
                        // Attach the media session token if we have one
                        if (mediaSessionToken != null) {
                            mediaStyle.setMediaSession(mediaSessionToken);
                        }
                        // Create a new actions ArrayList to reset the action buttons available (Stop / Play / Pause)
                        notifBuilder.mActions = new ArrayList<>();

                        // Use the status to display the correct buttons inside the notification
                        if (status == null || status.equals("Stop")) {
                            // Configure the play button
                            notifBuilder.addAction(R.drawable.sm_ic_play, "Play", getPlayBackPendingIntent(notificationId, "Play", bundle));
                            mediaStyle.setShowActionsInCompactView(0);
                        } else if (status.equals("Play")) {
                            // Configure the pause and stop buttons
                            notifBuilder.addAction(R.drawable.sm_ic_pause, "Pause", getPlayBackPendingIntent(notificationId, "Pause", bundle));
                            notifBuilder.addAction(R.drawable.sm_ic_stop, "Stop", getPlayBackPendingIntent(notificationId, "Stop", bundle));
                            mediaStyle.setShowActionsInCompactView(0, 1);
                        } else if (status.equals("Pause")) {
                            // Configure the play and stop buttons
                            notifBuilder.addAction(R.drawable.sm_ic_play, "Play", getPlayBackPendingIntent(notificationId, "Play", bundle));
                            notifBuilder.addAction(R.drawable.sm_ic_stop, "Stop", getPlayBackPendingIntent(notificationId, "Stop", bundle));
                            mediaStyle.setShowActionsInCompactView(0, 1);
                        }

                        notifBuilder.setStyle(mediaStyle);
                        // Dismissing the notification sends StopService to the media player
                        // service.
                        notifBuilder.setDeleteIntent(getDeletePendingIntent(notificationId, bundle));

                        break;
                    }
                }
            }

            // Images leave the display to the download callback; every other case displays here.
            if (!jobOngoing) {
                // Display the notification and the used buttons
                buildAndDisplayNotification(notifBuilder, notificationMessage.id, notificationId);
            }
        } catch (Exception e) {
            // Send an error message
            SMLog.e("SM_SDK", context.getString(R.string.sm_error_creating_notification), e);
        }

        return jobOngoing;
    }

    void buildAndDisplayNotification(NotificationCompat.Builder notifBuilder,
                                     String notificationMessageId, int notificationId) {
        // Get the NotificationManager service instance
        NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Build the notification
        Notification notif = notifBuilder.build();
        // Set the auto cancel to remove automatically the notification as soon as it has been
        // selected
        notif.flags |= Notification.FLAG_AUTO_CANCEL;

        // Send the notification to the NotificationManager
        SMLog.d("SM_SDK", "Displaying the notification " + notificationId);

        // The message id is the tag and 0 is the numeric id, so a later notification with the same
        // message id replaces the one on screen. Media status updates rely on this to redraw in
        // place; the hashed notificationId is only logged here.
        notifManager.notify(notificationMessageId, 0, notif);
    }

    PendingIntent getPendingIntent(boolean isButton, int requestCode, SMNotificationButton button, NotificationMessage notificationMessage, Bundle bundle) {
        // Create the intent which will be used to display the activity
        Intent notificationActivityIntent = getIntent();

        // A deep link opens button.value as a URI through ACTION_VIEW instead of the SDK activity,
        // so that value must parse as a URI.
        if (button != null && button.action == ButtonFactory.BUTTON_ACTION_DEEP_LINK) {
            notificationActivityIntent.setAction(Intent.ACTION_VIEW);
            notificationActivityIntent.setData(Uri.parse(button.value));
        } else {
            notificationActivityIntent.setClass(context, SMManager.NOTIFICATION_ACTIVITY);
        }

        if (isButton && button != null) {
            notificationActivityIntent.putExtra(PROPERTY_BUTTON_ID, button.id);
        }
        // The activity is told to show the message on a main tap when no display type is set, and
        // on any tap, button or not, when the type is ShowDialog.
        if ((!isButton && notificationMessage.displayType == null) || notificationMessage.displayType == NotificationMessage.DisplayType.ShowDialog) {
            notificationActivityIntent.putExtra(PROPERTY_DISPLAY_MESSAGE, true);
        } else {
            notificationActivityIntent.putExtra(PROPERTY_DISPLAY_MESSAGE, false);
        }
        notificationActivityIntent.putExtra(PROPERTY_NOTIFICATION_ID, notificationMessage.id);
        notificationActivityIntent.putExtras(bundle);

        notificationActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // FLAG_ONE_SHOT lets each intent fire once. The request code keeps the content intent and
        // every button apart, since extras alone do not.
        return PendingIntent.getActivity(context,
                requestCode,
                notificationActivityIntent,
                PendingIntent.FLAG_ONE_SHOT);
    }

    /**
     * This method is used to get a PendingIntent to be used as a button in a media notification
     *
     * @param notificationId Id of the notification
     * @param action Action performed by the PendingIntent (Play / Stop / Pause)
     * @param bundle Bundle containing all the additional parameters for deeplinks / BI tracking
     * @return Returns the correct PendingIntent to be used
     */
    PendingIntent getPlayBackPendingIntent(int notificationId, String action, Bundle bundle) {
        // Stays null for any action other than Play, Pause or Stop.
        PendingIntent mediaPlayBackPendingIntent = null;
        // Create the intent which will be used to send the event to the correct service
        Intent notificationMediaPlayerIntent = getIntent();
        notificationMediaPlayerIntent.setClass(context, SMMediaPlayerService.class);
        notificationMediaPlayerIntent.setAction(action);
        notificationMediaPlayerIntent.putExtras(bundle);

        // Create the correct PendingIntent based on the action, use different codes to allow
        // different pendingIntent for each audio action
        switch (action) {
            // Extras do not make PendingIntents distinct, so each action needs its own request
            // code or they would overwrite each other. With notificationId 100, Play, Pause and
            // Stop use 101, 102 and 103, and the delete intent uses 104. A hash near
            // Integer.MAX_VALUE wraps to negative values but stays distinct.
            case "Play": {
                mediaPlayBackPendingIntent = PendingIntent.getService(context, notificationId + 1, notificationMediaPlayerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                break;
            }
            case "Pause": {
                mediaPlayBackPendingIntent = PendingIntent.getService(context, notificationId + 2, notificationMediaPlayerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                break;
            }
            case "Stop": {
                mediaPlayBackPendingIntent = PendingIntent.getService(context, notificationId + 3, notificationMediaPlayerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                break;
            }
        }

        return mediaPlayBackPendingIntent;
    }

    /**
     * This method is used to get a PendingIntent to be used to send a stop action to the MediaPlayer
     * when the notification is dismissed
     *
     * @param notificationId Id of the notification
     * @param bundle Bundle containing all the additional parameters for deeplinks / BI tracking
     * @return Returns the PendingIntent to be used
     */
    PendingIntent getDeletePendingIntent(int notificationId, Bundle bundle) {
        Intent intent = getIntent();

        intent.setClass(context, SMMediaPlayerService.class);
        intent.putExtras(bundle);
        intent.setAction("StopService");

        // FLAG_CANCEL_CURRENT cancels any earlier delete intent with the same request code before
        // this one is created.
        return PendingIntent.getService(context, notificationId + 4, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    @TargetApi(Build.VERSION_CODES.O)
    void createDefaultNotificationChannel() {
        if (DeviceManager.getAndroidVersion() >= Build.VERSION_CODES.O) {
            boolean channelSupported = true;
            try {
                // Both the runtime version and the presence of the class are checked before any
                // channel API is used.
                Class.forName("android.app.NotificationChannel");
            } catch (Exception e) {
                channelSupported = false;
            }
            if (channelSupported) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel notificationChannel = notificationManager.getNotificationChannel(DEFAULT_CHANNEL_ID);
                // The channel is created only when it is missing, so an existing channel and any
                // user changes to it stay as they are. Its lights and vibration match what the
                // builder sets before Android O.
                if (notificationChannel == null) {
                    notificationChannel = new NotificationChannel(DEFAULT_CHANNEL_ID, "SMDefaultChannel", NotificationManager.IMPORTANCE_DEFAULT);
                    notificationChannel.enableLights(true);
                    notificationChannel.setLightColor(Color.GREEN);
                    notificationChannel.enableVibration(true);
                    notificationChannel.setVibrationPattern(new long[] {0, 250});
                    notificationManager.createNotificationChannel(notificationChannel);
                }
            }
        }
    }

    /**
     * The channel of media status updates: created when missing, like the default one, but with no
     * sound, lights or vibration, so that each redraw stays quiet.
     */
    @TargetApi(Build.VERSION_CODES.O)
    void createSilentNotificationChannel() {
        if (DeviceManager.getAndroidVersion() >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager.getNotificationChannel(SILENT_CHANNEL_ID) == null) {
                NotificationChannel notificationChannel = new NotificationChannel(SILENT_CHANNEL_ID, "SMSilentChannel", NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setSound(null, null);
                notificationChannel.enableLights(false);
                notificationChannel.enableVibration(false);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    static final String PROPERTY_NOTIFICATION_ID = "NotificationId";
    static final String PROPERTY_BUTTON_ID = "buttonId";
    static final String PROPERTY_DISPLAY_MESSAGE = "DisplayMessage";
}
