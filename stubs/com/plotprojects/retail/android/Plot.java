// Stand-in for the Plot geofencing library (not served): keeps whether geofencing is enabled;
// watches no location. Only the members the SDK calls.
package com.plotprojects.retail.android;

import android.content.Context;

public class Plot {
    private static boolean initialized = false;
    private static boolean enabled = false;

    /**
     * Geofencing is enabled on the first init, as Plot does on an app's first run.
     */
    public static void init(Context context) {
        if (!initialized) {
            initialized = true;
            enabled = true;
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void enable() {
        enabled = true;
    }

    public static void disable() {
        enabled = false;
    }

    public static void setStringSegmentationProperty(String property, String value) {
    }
}
