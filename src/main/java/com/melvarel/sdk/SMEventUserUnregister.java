/*
 * Marks a user unregistration event; the no-argument constructor starts with an empty email and no
 * options or callback, and both set UserUnregistration.
 */
package com.melvarel.sdk;

import java.util.Hashtable;

public class SMEventUserUnregister extends SMEventUser {
    static final long serialVersionUID = 1l;

    public SMEventUserUnregister() {
        super("", null, null);
        Action = SMEventActionEnum.UserUnregistration;
    }

    public SMEventUserUnregister(String email, Hashtable<String, String> options, SMCallback callback) {
        super(email, options, callback);
        Action = SMEventActionEnum.UserUnregistration;
    }
}
