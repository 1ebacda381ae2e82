package com.melrizo.example;

import android.app.Application;

import com.melvarel.sdk.SMInAppRefreshType;
import com.melvarel.sdk.SMManager;
import com.melvarel.sdk.SMSettings;

/**
 * The app that embeds the SDK: it starts it with its platform's url and credentials.
 */
public class ExampleApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        SMSettings settings = new SMSettings();
        settings.WebServiceUrl = System.getProperty("platform.url");
        settings.ClientId = "melrizo-client";
        settings.PrivateKey = "melrizo-private-key";
        settings.InAppContentRefreshType = SMInAppRefreshType.Hourly;
        SMManager.getInstance().start(settings, this);
    }
}
