/*
 * Marks a user logout event; the no-argument constructor starts with an empty email and no options
 * or callback, and both set UserLogout.
 */
package com.melvarel.sdk;

import java.util.Hashtable;

public class SMEventUserLogout extends SMEventUser {
    static final long serialVersionUID = 1l;

    public SMEventUserLogout() {
        super("", null, null);
        Action = SMEventActionEnum.UserLogout;
    }

    public SMEventUserLogout(String email, Hashtable<String, String> options, SMCallback callback) {
        super(email, options, callback);
        Action = SMEventActionEnum.UserLogout;
    }
}
