package com.melvarel.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;

/**
 * Base activity that shows a message carried by its launching intent, becomes the notification
 * target while alive, and listens for foreground pushes between onStart and onStop.
 */
public class SMBaseActivity extends AppCompatActivity {

    Class previousNotificationActivity;

    private WebServiceManager webServiceManager;
    private SMForegroundGcmBroadcastReceiver foregroundGcmBroadcastReceiver;

    WebServiceManager getWebServiceManager() {
        if (webServiceManager == null) {
            webServiceManager = new WebServiceManager(this);
        }
        return webServiceManager;
    }

    /**
     * Created once and reused, so onStop unregisters the same receiver instance that onStart
     * registered; unregisterReceiver throws for an instance that was never registered.
     */
    SMForegroundGcmBroadcastReceiver getSMForegroundGcmBroadcastReceiver() {
        if (foregroundGcmBroadcastReceiver == null) {
            foregroundGcmBroadcastReceiver = new SMForegroundGcmBroadcastReceiver(this);
        }
        return foregroundGcmBroadcastReceiver;
    }

    SMManager getSMManager() {
        return SMManager.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sell_base);

        executeBaseOperationsOnCreate();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sell_base, menu);
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        executeBaseOperationsOnStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        executeBaseOperationsOnStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        executeBaseOperationsOnDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // someone clicked on the notification, show them the message
        getSMManager().checkAndDisplayMessage(intent, this);
    }

    void executeBaseOperationsOnCreate() {
        // if this was invoked from a notification, display the message if any
        getSMManager().checkAndDisplayMessage(getIntent(), this);

        // Save the current notification activity and store the current one, as we are in the foreground
        previousNotificationActivity = SMManager.NOTIFICATION_ACTIVITY;
        SMManager.NOTIFICATION_ACTIVITY = this.getClass();
    }

    void executeBaseOperationsOnStart() {
        // Paired with unregisterReceiver in executeBaseOperationsOnStop; both go through the
        // lazily created instance.
        registerReceiver(getSMForegroundGcmBroadcastReceiver(), getSMForegroundGcmBroadcastReceiver().getIntentFilter());

        getSMManager().registerDevice(this);
    }

    void executeBaseOperationsOnStop() {
        unregisterReceiver(getSMForegroundGcmBroadcastReceiver());
    }

    /**
     * Restores the value captured in executeBaseOperationsOnCreate, unless a newer activity has
     * become the notification target since.
     */
    void executeBaseOperationsOnDestroy() {
        // Reset the notification activity to previous state
        if (SMManager.NOTIFICATION_ACTIVITY == this.getClass())
            SMManager.NOTIFICATION_ACTIVITY = previousNotificationActivity;
    }
}
