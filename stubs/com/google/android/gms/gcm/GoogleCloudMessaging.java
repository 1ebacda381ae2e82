// Stand-in for Google Cloud Messaging on the device (not served): registers through the InstanceID
// stand-in, so both give the same token. Only the members the SDK calls.
package com.google.android.gms.gcm;

import android.content.Context;

import com.google.android.gms.iid.InstanceID;

public class GoogleCloudMessaging {
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) {
        return InstanceID.getInstance(context).getToken(senderIds[0], "GCM", null);
    }
}
