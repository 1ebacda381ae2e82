package com.melvarel.sdk;

/**
 * How often in-app messages and contents are fetched. Stored by name and read back with valueOf.
 */
public enum SMInAppRefreshType {
    None, Minutely, Hourly, Daily
}
