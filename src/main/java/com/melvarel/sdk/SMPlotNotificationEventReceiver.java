package com.melvarel.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.plotprojects.retail.android.SentNotification;

import java.util.Hashtable;

public class SMPlotNotificationEventReceiver extends BroadcastReceiver {

    private String MESSAGE_ID_PROPERTY = "MessageId";
    private String GEOFENCE_ID_PROPERTY = "GeofenceId";
    private String INTEGRATOR_PROPERTY = "Integrator";

    private int MESSAGE_ID_INDEX = 0;
    private int GEOFENCE_ID_INDEX = 1;

    WebServiceManager webServiceManager;

    WebServiceManager getWebServiceManager(Context context) {
        return new WebServiceManager(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The broadcast must carry the SentNotification under the "notification" extra.
        SentNotification sentNotification = intent.getParcelableExtra("notification");
        WebServiceManager webServiceManager = getWebServiceManager(context);

        // Properties are built for every broadcast, but an event is sent only when the action
        // contains plot.SentNotification or plot.OpenedNotification.
        Hashtable<String /* key */, String /* value */> properties = new Hashtable<String, String>();

        // The notification id must hold at least two ';'-separated parts, the message id and then
        // the geofence id. "42;7" gives MessageId "42" and GeofenceId "7"; a single part throws at
        // GEOFENCE_ID_INDEX.
        String[] plotExtraPayloadValues = sentNotification.getId().split(";");

        // Populate the hashtable with the plot data needed for push logs (Integrator name, message id and geofence id).
        // This data is used for plot analytics.
        properties.put(INTEGRATOR_PROPERTY, "PLOT");
        properties.put(MESSAGE_ID_PROPERTY, plotExtraPayloadValues[MESSAGE_ID_INDEX]);
        properties.put(GEOFENCE_ID_PROPERTY, plotExtraPayloadValues[GEOFENCE_ID_INDEX]);


        // if action is plot.SentNotification, a push sent event will be logged.
        // if action is plot.OpenedNotification, a push open event will be logged.
        if (intent.getAction().contains("plot.SentNotification"))
            webServiceManager.sendEvent(new SMEventPushReceived(sentNotification.getMatchId(), BaseMessage.LogicalType.push, properties));
        else if (intent.getAction().contains("plot.OpenedNotification"))
            webServiceManager.sendEvent(new SMEventPushOpened(sentNotification.getMatchId(), BaseMessage.LogicalType.push, properties));
    }
}
