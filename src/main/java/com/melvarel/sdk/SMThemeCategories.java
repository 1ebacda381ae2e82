/*
 * Theme category enum with a single constant, DeviceDefault.
 */
package com.melvarel.sdk;

public enum SMThemeCategories {
    DeviceDefault
}
