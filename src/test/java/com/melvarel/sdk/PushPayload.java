/*
 * Builds push payloads as JSON strings by concatenation: the aps alert, an sm block with id, type
 * and a fixed campaign, button objects, and the receive intent that wraps them. Values are
 * inserted without escaping, so they must not contain quotes.
 */
package com.melvarel.sdk;

import android.content.Intent;
import android.os.Bundle;

/**
 * The extras of a push as the platform sends them.
 */
class PushPayload {
    static Bundle extras(String id, int type, String title, String body) {
        Bundle extras = new Bundle();
        extras.putString("aps", "{\"alert\": {\"title\": \"" + title + "\", \"body\": \"" + body + "\"}}");
        extras.putString("sm", "{\"id\": \"" + id + "\", \"type\": " + type + ", \"data\": {\"campaign\": \"c1\"}}");
        return extras;
    }

    static String button(String id, String label, String value, int action) {
        return "{\"id\": \"" + id + "\", \"label\": \"" + label + "\", \"value\": \"" + value + "\", \"action\": " + action + "}";
    }

    static Intent receive(Bundle extras) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.addCategory("com.melvarel.sdk");
        intent.putExtras(extras);
        return intent;
    }
}
