package com.melrizo.example;

import com.melvarel.sdk.SMBaseActivity;

/**
 * The app's screen: as an SMBaseActivity it receives pushes in the foreground and opens tapped
 * notifications.
 */
public class ExampleActivity extends SMBaseActivity {
}
