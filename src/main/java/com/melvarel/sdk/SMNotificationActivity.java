package com.melvarel.sdk;

/**
 * Default activity opened by a tapped notification when no SMBaseActivity of the app is in front.
 */
public class SMNotificationActivity extends SMBaseActivity {
}
