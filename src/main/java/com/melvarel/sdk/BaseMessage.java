package com.melvarel.sdk;

import java.util.Hashtable;

/**
 * Fields shared by pushes, in-app messages and in-app contents. body is a String, or an
 * SMMapMarker[] for map messages.
 */
public abstract class BaseMessage {
    public enum LogicalType { push, inAppMessage, inAppContent }

    String id = "";
    String title = "";
    Object body = "";
    Hashtable<String, String> data;
    LogicalType logicalType;
}
