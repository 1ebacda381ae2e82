/*
 * Handles a broadcast whose intent extras carry a push message, and reports its delivery to a
 * server. It reads reportUrl, notificationId, gqlQuery and the message ID, and stops if any is
 * missing. It then puts the message ID into the query text and POSTs that text as a JSON body to
 * reportUrl on a separate thread. Responses and errors are only logged.
 */
package com.melrizo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(">>onReceive", "called");
        // The intent extras are wrapped as a push message so that its data map and message ID can
        // be read.
        RemoteMessage remoteMessage = new RemoteMessage(intent.getExtras());
        Map<String, String> data = remoteMessage.getData();

        final String reportUrl = data.get("reportUrl");
        Log.d(">>onReceive ", "reportUrl: " + reportUrl);

        String notificationId = data.get("notificationId");
        Log.d(">>onReceive ", "notificationId: " + notificationId);

        final String gqlQuery = data.get("gqlQuery");
        Log.d(">>onReceive ", "gqlQuery: " + gqlQuery);

        String messageId = remoteMessage.getMessageId();
        Log.d(">>onReceive ", "messageId: " + messageId);

        // early return if any required data is missing
        if (reportUrl == null || notificationId == null || gqlQuery == null || messageId == null) {
            return;
        }
        // Every literal "$$messageId" in the query is replaced with the message ID; for example a
        // query containing id:"$$messageId" with ID 0:42 is sent as id:"0:42".
        final String gqlQueryWithMessageId = gqlQuery.replace("$$messageId", messageId);
        Log.d(">>onReceive ", "gqlQueryWithMessageId: " + gqlQueryWithMessageId);
        // The request runs on a new thread because onReceive runs on the main thread, where
        // network access is refused; onReceive returns without waiting for it.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(reportUrl);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("Accept", "application/json");

                    try (OutputStream os = connection.getOutputStream()) {
                        byte[] input = gqlQueryWithMessageId.getBytes("utf-8");
                        os.write(input, 0, input.length);
                    }

                    // getInputStream throws for error response statuses, so a rejected report ends
                    // in the catch block and is only logged.
                    InputStream responseStream = connection.getInputStream();
                    try (Scanner scanner = new Scanner(responseStream)) {
                        // The \A delimiter makes the whole response a single token, so next reads
                        // the full body; an empty body throws, which is also caught and logged
                        // below.
                        String responseBody = scanner.useDelimiter("\\A").next();
                        Log.d(">>onReceive", "responseBody: " + responseBody);
                    }
                    Log.d(">>onReceive", "completed");

                } catch( Exception error) {
                    Log.d(">>onReceive", "error: " + error);
                    Log.d(">>onReceive", "error: " + error.getMessage());
                } finally {
                    if (connection != null) {
                        // The connection is released whether the request succeeded or failed.
                        connection.disconnect();
                    }
                }
            }
        });

        thread.start();
    }
}
