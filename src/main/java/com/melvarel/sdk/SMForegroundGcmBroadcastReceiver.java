/*
 * Handles two kinds of broadcast while registered at runtime: incoming push messages and
 * connectivity changes. For a push, it acts only when SMManager is set to display remote messages
 * automatically. It then rebuilds the message from the intent extras, reports a received event
 * and, for messages with no action, buttons or media, broadcasts a notice, caches the message and
 * shows it, fetching a decryption key first when required. For a connectivity change it clears the
 * shared SMManager no-connectivity flag once a network is up, then either retries pending calls or
 * sends the first SetInfo.
 */
package com.melvarel.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Hashtable;

public class SMForegroundGcmBroadcastReceiver extends BroadcastReceiver
{
    private final Context context;
    private WebServiceManager webServiceManager;
    private ConnectivityManager connectivityManager;
    private NotificationMessageDisplayer notificationMessageDisplayer;

    private final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    public SMForegroundGcmBroadcastReceiver(Context context)
    {
        this.context = context;
    }

    /**
     * Creates the WebServiceManager on first use and returns the same instance afterwards, so
     * events and retries from this receiver share one manager.
     */
    WebServiceManager getWebServiceManager()
    {
        if(webServiceManager == null)
        {
            webServiceManager = new WebServiceManager(context);
        }

        return webServiceManager;
    }

    NotificationMessageDisplayer getNotificationMessageDisplayer()
    {
        if(notificationMessageDisplayer == null)
        {
            // The cast requires the constructor context to be an Activity; any other context
            // throws ClassCastException here on the first display.
            notificationMessageDisplayer = new NotificationMessageDisplayer((Activity)context);
        }

        return notificationMessageDisplayer;
    }

    SMManager getSMManager()
    {
        return SMManager.getInstance();
    }

    SMEventPushReceived getSMEventPushReceived(String id, BaseMessage.LogicalType logicalType, Hashtable<String, String> data)
    {
        return new SMEventPushReceived(id, logicalType, data);
    }

    Intent getIntent(String action)
    {
        return new Intent(action);
    }

    ConnectivityManager getConnectivityManager()
    {
        if(connectivityManager == null)
        {
            connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        return connectivityManager;
    }

    /**
     * Builds the filter the caller registers this receiver with: the push receive action plus the
     * connectivity change action, the only two actions onReceive handles, with the app package as
     * category.
     */
    public IntentFilter getIntentFilter()
    {
        IntentFilter filter = new IntentFilter(ACTION_RECEIVE);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addCategory(context.getPackageName());
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        final Bundle extras = intent.getExtras();
        String action = intent.getAction();

        switch(action)
        {
            case ACTION_RECEIVE: // Remote notification
                SMLog.i("SM_SDK", "Message received in SMForegroundGcmBroadcastReceiver!");
                if(SMManager.REMOTE_MESSAGE_DISPLAY_TYPE == SMRemoteMessageDisplayType.Automatic) // remote notification type
                {
                    // create a NotificationMessage to differentiate if we need to show / not show the message.
                    final NotificationMessage message = new NotificationMessage(extras);

                    // Only a message with an id, no main action (null or action 0), no buttons, no
                    // media URL and a display type other than NotificationOnly goes further; any
                    // other message is left alone here. Example: a message whose mainAction.action
                    // is 3 is skipped before any event is sent.
                    if(!TextUtils.isEmpty(message.id)
                            && message.displayType != NotificationMessage.DisplayType.NotificationOnly
                            && (message.mainAction == null || message.mainAction.action == 0)
                            && (message.notificationButtons == null || message.notificationButtons.length == 0)
                            && (message.mediaUrl == null || message.mediaUrl.equals("")))
                    {
                        // The received event goes out before the display checks, so messages that
                        // are hidden, of undefined type or arriving with notifications disabled
                        // are still reported.
                        getWebServiceManager().sendEvent(getSMEventPushReceived(message.id, message.logicalType, message.data));

                        if(message.displayType != NotificationMessage.DisplayType.Hidden &&
                                message.type != SMMessageType.Hidden &&
                                message.type != SMMessageType.Undefined &&
                                getSMManager().areNotificationEnabled())
                        {
                            // Announces the id and title to the app before display starts,
                            // carrying the package name as category.
                            Intent broadcastIntent = getIntent("SMReceivedRemoteNotification");
                            broadcastIntent.putExtra("id", message.id);
                            broadcastIntent.putExtra("title", message.notificationTitle);
                            broadcastIntent.addCategory(context.getPackageName());

                            SMLog.i("SM_SDK", "Sending broadcast SMReceivedRemoteNotification");
                            context.sendBroadcast(broadcastIntent);

                            // The message is cached as the latest notification before display,
                            // including when display waits on the key fetch.
                            getSMManager().getCacheManager().setLatestNotification(message);

                            if(message.needsDecryption)
                            {
                                SMLog.i("SM_SDK", "The message needs decrypting");
                                // The callback ignores the returned string and rebuilds the
                                // message from the same extras, so the NotificationMessage
                                // constructor runs again after the key fetch; on error the message
                                // is only logged and never shown.
                                SMCallback callback = new SMCallback()
                                {
                                    @Override
                                    public void onSuccess(String result)
                                    {
                                        NotificationMessage m = new NotificationMessage(extras);
                                        getNotificationMessageDisplayer().displayMessage(m);
                                    }

                                    @Override
                                    public void onError(int code, Exception exception)
                                    {
                                        SMLog.e("SM_SDK", "Error while retrieving the security key", exception);
                                    }
                                };
                                getSMManager().fetchDecryptionKey(callback);
                            }
                            else
                            {
                                getNotificationMessageDisplayer().displayMessage(message);
                            }
                        }
                    }
                }
                break;

            case ConnectivityManager.CONNECTIVITY_ACTION:

                SMManager manager = getSMManager();

                // Acts only when the shared noConnectivity flag is set; otherwise connectivity
                // broadcasts are ignored.
                if (manager.noConnectivity)
                {
                    NetworkInfo networkInfo = getConnectivityManager().getActiveNetworkInfo();

                    if (networkInfo != null && networkInfo.isConnected())
                    {
                        // Clearing the flag first makes later connectivity broadcasts do nothing
                        // until the flag is set again, so the retry or the first SetInfo runs once
                        // per outage.
                        manager.noConnectivity = false;

                        // Retry pending calls once the first SetInfo has been sent, otherwise send it now.
                        if (SMManager.firstSetInfoSent)
                        {
                            getWebServiceManager().retry();
                        }
                        else
                        {
                            manager.executeFirstSetInfo();
                        }
                    }
                }
                break;
        }
    }
}
