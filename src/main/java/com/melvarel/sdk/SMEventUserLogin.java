/*
 * Marks a user login event; the no-argument constructor starts with an empty email and no options
 * or callback, and both set UserLogin.
 */
package com.melvarel.sdk;

import java.util.Hashtable;

public class SMEventUserLogin extends SMEventUser {
    static final long serialVersionUID = 1l;

    public SMEventUserLogin() {
        super("", null, null);
        Action = SMEventActionEnum.UserLogin;
    }

    public SMEventUserLogin(String email, Hashtable<String, String> options, SMCallback callback) {
        super(email, options, callback);
        Action = SMEventActionEnum.UserLogin;
    }

}
