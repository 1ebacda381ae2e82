package com.melvarel.sdk;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

public class SMRegistrationIntentService extends IntentService {

    GoogleCloudMessaging getGoogleCloudMessaging() {
        return GoogleCloudMessaging.getInstance(this);
    }

    InstanceID getInstanceID() {
        return InstanceID.getInstance(this);
    }

    RegistrationManager getRegistrationManager() {
        return new RegistrationManager(SMRegistrationIntentService.this);
    }

    public SMRegistrationIntentService() {
        super("SMRegistrationIntentService");
    }

    /**
     * IntentService runs this on a worker thread, so the blocking token calls below stay off the
     * main thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays empty when the registration call throws, which skips storing below.
        String token = "";

        int googlePlayServicesVersion = this.getResources().getInteger(R.integer.google_play_services_version);

        // The threshold is compared with the integer resource. Values of 7500000 or more use
        // InstanceID tokens; lower values use the legacy GoogleCloudMessaging.register call.
        if (googlePlayServicesVersion >= 7500000) {
            // Use the new implementation for the GCM token registration if the version of gmscoreapp >= 7.5.0
            try {
                SMLog.i("SM_SDK", getString(R.string.sm_gcm_registering));

                // Get the InstanceID instance
                InstanceID instanceID = getInstanceID();

                // Get the token for the application id
                token = instanceID.getToken(SMManager.GOOGLE_APPLICATION_ID, "GCM", null);

                SMLog.d("SM_SDK", getString(R.string.sm_gcm_token, token));
            } catch (Exception e) {
                // In case of error, save this cause of issue
                SMLog.e("SM_SDK", getString(R.string.sm_error_registration), e);
            }
        } else {
            // Use the legacy implementation for the GCM token registration if the version of gmscoreapp < 7.5.0
            try {
                SMLog.i("SM_SDK", getString(R.string.sm_gcm_registering));

                GoogleCloudMessaging gcm = getGoogleCloudMessaging();

                // Register the device on Google Cloud Messaging
                token = gcm.register(new String[]{ SMManager.GOOGLE_APPLICATION_ID });

                SMLog.d("SM_SDK", getString(R.string.sm_gcm_token, token));
            } catch (Exception e) {
                // In case of error, save this cause of issue
                SMLog.e("SM_SDK", getString(R.string.sm_error_registration), e);
            }
        }

        // Only a non-empty token is stored, so a failed attempt does not call storeRegistrationId.
        if (!token.equals("")) {
            RegistrationManager registrationManager = getRegistrationManager();

            // Store the GCM token
            registrationManager.storeRegistrationId(token);
        }
    }
}
