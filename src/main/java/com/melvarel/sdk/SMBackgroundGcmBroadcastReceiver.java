/*
 * Handles an incoming push broadcast by parsing its extras into a NotificationMessage, reporting a
 * push-received event through WebServiceManager, then deciding whether and how to show a
 * notification. Display goes one of two ways: messages with media or needing decryption are handed
 * to SMNotificationJobService through Firebase JobDispatcher, and all others are drawn at once by
 * SMNotificationManager. Each collaborator comes from a package-private method that can be
 * overridden. onReceive must store the context before the WebServiceManager is first built,
 * because that manager is created lazily from the stored context.
 */
package com.melvarel.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Trigger;

import java.util.Hashtable;

public class SMBackgroundGcmBroadcastReceiver extends BroadcastReceiver {

   /**
    * Set at the start of each onReceive, and read by getWebServiceManager when it first builds its
    * manager.
    */
   private Context context;
   private WebServiceManager webServiceManager;

   SMManager getSMManager() {
      return SMManager.getInstance();
   }

   /**
    * The manager is built on the first call and then reused, so later calls keep the context from
    * that first call.
    */
   WebServiceManager getWebServiceManager() {
      if (webServiceManager == null) {
         webServiceManager = new WebServiceManager(context);
      }

      return webServiceManager;
   }

   SMEventPushReceived getSMEventPushReceived(String messageId, BaseMessage.LogicalType logicalType, Hashtable<String, String> data) {
      return new SMEventPushReceived(messageId, logicalType, data);
   }

   Intent getIntent(String action) {
      return new Intent(action);
   }

   @Override
   public void onReceive(Context context, Intent intent) {

      // The foreground state is read before any other work, and the same value is used by both
      // later checks.
      boolean appInBackground = isInBackground();

      this.context = context;
      WebServiceManager webServiceManager = getWebServiceManager();

      SMLog.i("SM_SDK", "Message received in SMBackgroundGcmBroadcastReceiver!");
      Bundle extras = intent.getExtras();

      NotificationMessage message = new NotificationMessage(extras);

      // A message is reported only if its id is non-empty and at least one other condition holds.
      // For example, a message that arrives while the app is in the foreground, with Automatic
      // display, no main action, no buttons and no media, is dropped here: no event is sent and
      // nothing is shown.
      if ((appInBackground ||
            message.displayType == NotificationMessage.DisplayType.NotificationOnly ||
            SMManager.REMOTE_MESSAGE_DISPLAY_TYPE != SMRemoteMessageDisplayType.Automatic ||
            (message.mainAction != null && message.mainAction.action != 0) ||
            (message.notificationButtons != null && message.notificationButtons.length > 0) ||
            (message.mediaUrl != null && !message.mediaUrl.equals(""))) && (message.id != null && !message.id.equals(""))) {

         //send push received event
         SMEventPushReceived eventPushReceived = getSMEventPushReceived(message.id, message.logicalType, message.data);
         webServiceManager.sendEvent(eventPushReceived);

         // The event above is sent even for Hidden or Undefined messages; only the display step is
         // skipped for them.
         if (message.displayType != NotificationMessage.DisplayType.Hidden &&
               message.type != SMMessageType.Hidden &&
               message.type != SMMessageType.Undefined) {
            if (getSMManager().areNotificationEnabled()) {

               // The in-app broadcast is sent only below Android O. The category limits it to
               // receivers in this app's package.
               if (DeviceManager.getAndroidVersion() < android.os.Build.VERSION_CODES.O) {
                  //notify app that a notification was received
                  Intent broadcastIntent = getIntent("SMReceivedRemoteNotification");
                  broadcastIntent.putExtra("id", message.id);
                  broadcastIntent.putExtra("title", message.notificationTitle);
                  broadcastIntent.addCategory(context.getPackageName());
                  SMLog.i("SM_SDK", "Sending broadcast SMReceivedRemoteNotification");
                  context.sendBroadcast(broadcastIntent);
               }

               getSMManager().getCacheManager().setLatestNotification(message);
               // In the foreground, a display type of None keeps the notification from being
               // drawn. It is still cached as the latest notification on the line above.
               if (appInBackground || SMManager.REMOTE_MESSAGE_DISPLAY_TYPE != SMRemoteMessageDisplayType.None) {
                  if ((message.mediaUrl != null && !message.mediaUrl.equals("")) || message.needsDecryption) {
                     //the job dispatcher is an optional dependency, check that it is available
                     boolean classPresent = false;
                     try {
                        // The reflection check lets the SDK run without the optional dependency.
                        // Any exception, such as ClassNotFoundException, leaves classPresent
                        // false.
                        Class.forName("com.firebase.jobdispatcher.FirebaseJobDispatcher");
                        classPresent = true;
                     } catch (Exception ignore) {
                     }

                     if (classPresent) {
                        try {
                           SMLog.d("SM_SDK", "Schedule a job to create the notification");
                           FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
                           Job.Builder newJobBuilder = dispatcher.newJobBuilder();
                           // The decryption flag is put into the extras so the job service gets it
                           // along with the push payload.
                           extras.putBoolean("NeedsDecryption", message.needsDecryption);
                           newJobBuilder.setService(SMNotificationJobService.class);
                           // The message id is used as the job tag, and the job is set to run at
                           // once.
                           newJobBuilder.setTag(message.id);
                           newJobBuilder.setExtras(extras);
                           newJobBuilder.setTrigger(Trigger.NOW);

                           // mustSchedule throws if scheduling fails. The catch below only logs
                           // the error, so the notification is then not shown.
                           dispatcher.mustSchedule(newJobBuilder.build());
                        } catch (Exception e){
                           SMLog.i("SM_SDK", e.getMessage());
                        }
                     } else {
                        SMLog.d("SM_SDK", "WARNING: The SDK cannot instantiate com.firebase.jobdispatcher.FirebaseJobDispatcher class, are you missing the 'com.firebase:firebase-jobdispatcher' dependency?");
                     }
                  } else {
                     SMNotificationManager notificationManager = new SMNotificationManager(context);
                     notificationManager.displayNotification(message, extras);
                  }
               }
            }
         }
      }
   }

   boolean isInBackground(){
      return ApplicationStateHandler.isBackground();
   }
}
