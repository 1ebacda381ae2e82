/*
 * Empty interface that is marked deprecated and declares no methods.
 */
package com.melvarel.sdk;

@Deprecated
public interface SMNotificationCallback {
}
