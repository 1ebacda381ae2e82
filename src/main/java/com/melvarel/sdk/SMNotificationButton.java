package com.melvarel.sdk;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * A message button; action is one of ButtonFactory's BUTTON_ACTION_* values.
 */
public class SMNotificationButton implements Serializable {
    static final long serialVersionUID = 1l;

    public String id;
    public String label;
    public String value;
    public int action;
    public Hashtable<String, String> data;
}
