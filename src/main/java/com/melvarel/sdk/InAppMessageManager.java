/*
 * Fetches in-app messages, caches them, reports their receipt to the server and displays a message
 * by id. fetchNewMessages checks the schedule from InAppManager. It asks for all messages on the
 * first fetch and, after that, for messages after the previous fetch time. storeNewMessages
 * records the request time, parses each message, sends one push-received event per message, adds
 * the messages to the cache and broadcasts id and title summaries. displayMessageById looks in the
 * cache first and falls back to the server, caching what it gets before showing it.
 */
package com.melvarel.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;

class InAppMessageManager extends InAppManager {

    NotificationMessageDisplayer getNotificationMessageDisplayer(Activity currentHostActivity) {
        return new NotificationMessageDisplayer(currentHostActivity);
    }

    @Override
    Intent getIntent(String intentName) {
        return new Intent(intentName);
    }

    @Override
    LocalBroadcastManager getLocalBroadcastManager(Context context) {
        return LocalBroadcastManager.getInstance(context);
    }

    /**
     * The event is tagged with the inAppMessage logical type so the server can tell it apart from
     * other message kinds.
     */
    SMEventPushReceived getEventPushReceived(String messageId, Hashtable<String, String> data) {
        return new SMEventPushReceived(messageId, BaseMessage.LogicalType.inAppMessage, data);
    }

    public InAppMessageManager() {
        super("SMInAppMessage");
    }

    void displayMessageById(final String messageId, final Activity currentHostActivity) {
        // A null or empty id is only logged.
        if (messageId != null && !messageId.equals("")) {
            final CacheManager cacheManager = getSMManager().getCacheManager();
            InternalInAppMessage internalInAppMessage = cacheManager.getFromInAppMessageCache(
                    messageId);
            // On a cache miss the message is shown later, from the callback, on the activity
            // captured here.
            if (internalInAppMessage == null) {
                getWebServiceManager(currentHostActivity).getMessageById(messageId, new SMCallback() {
                    @Override
                    public void onSuccess(String res) {
                        SMLog.i("SM_SDK", currentHostActivity
                                .getString(R.string.sm_message_retrieved_from_server));
                        // The constructor logs parse failures instead of throwing, so a bad
                        // response still yields a message object. That object is cached and passed
                        // to displayMessage with whatever fields were parsed.
                        InternalInAppMessage message = new InternalInAppMessage(res);
                        cacheManager.addToInAppMessageCache(message);
                        displayMessage(message, currentHostActivity);
                    }

                    @Override
                    public void onError(int errorCode, Exception ex) {
                        SMLog.d("SM_SDK", currentHostActivity
                                .getString(R.string.sm_error_getting_message_from_server));
                    }
                });
            } else
                displayMessage(internalInAppMessage, currentHostActivity);
        } else
            SMLog.i("SM_SDK", "Message id is null, nothing will be done");
    }

    void displayMessage(InternalInAppMessage message, Activity currentHostActivity) {
        if (message != null)
            getNotificationMessageDisplayer(currentHostActivity).displayMessage(message);
        else
            SMLog.i("SM_SDK", "InternalInAppMessage is null, nothing will be done");
    }

    void fetchNewMessages(final Context context) {
        final long timeOfLastFetch = isItTimeToGetNewData(context, SMManager.IN_APP_MESSAGES_REFRESH_TYPE);
        // Taken before the request so that the stored last fetch is the request time. The next
        // incremental fetch then starts from that time and does not miss messages created during
        // the request.
        final long now = getDate().getTime();
        if (timeOfLastFetch != FETCH_NOT_NEEDED) {
            SMCallback smCallback = new SMCallback() {
                @Override
                public void onSuccess(String res) {
                    SMLog.i("SM_SDK", context.getString(R.string.sm_messages_retrieved_from_server));
                    storeNewMessages(context, res, now);
                }

                @Override
                public void onError(int errorCode, Exception ex) {
                    SMLog.d("SM_SDK", context.getString(R.string
                            .sm_error_getting_messages_from_server));
                }
            };

            // The first fetch uses the overload without a date. Later fetches pass the stored time
            // of the previous fetch.
            if (timeOfLastFetch == NO_LAST_FETCH)
                getWebServiceManager(context).getMessagesAfterDate(smCallback);
            else
                getWebServiceManager(context).getMessagesAfterDate(timeOfLastFetch, smCallback);
        }
        else
            SMLog.d("SM_SDK", "In-App messages: no fetch needed");
    }

    void storeNewMessages(final Context context, String res, long now) {
        // Recorded before the empty check and before parsing, so an empty or failing response
        // still moves the incremental start point forward.
        setLastFetch(context, now);

        if (TextUtils.isEmpty(res))
            return;

        ArrayList<InternalInAppMessage> receivedInAppMessages = new ArrayList<>();
        WebServiceManager webServiceManager = getWebServiceManager(context);

        try {
            JSONArray messagesJSONArray = new JSONArray(res);
            SMInAppMessage[] smInAppMessages = new SMInAppMessage[messagesJSONArray.length()];

            for(int i = 0; i < messagesJSONArray.length(); i++) {
                InternalInAppMessage message = new InternalInAppMessage(messagesJSONArray.getString(i));
                receivedInAppMessages.add(message);

                // The summary uses the title, or the body's text when the title is empty.
                smInAppMessages[i] = new SMInAppMessage(message.id, TextUtils.isEmpty(message.title) ? message.body.toString() : message.title);

                // Events are sent inside the loop, so if a later entry fails to parse, the earlier
                // events have already gone out but nothing is cached or broadcast.
                webServiceManager.sendEvent(getEventPushReceived(message.id, message.data));
            }

            // Messages are added to the cache, which is not cleared first, unlike the contents
            // cache.
            getSMManager().getCacheManager().addToInAppMessageCache(receivedInAppMessages);

            sendBroadcast(context, "SMReceivedInAppMessage", "SMDataInAppMessages", smInAppMessages);
        } catch (Exception ex) {
            SMLog.e("SM_SDK", context.getString(R.string.sm_error_parsing_messages), ex);
        }
    }
}
