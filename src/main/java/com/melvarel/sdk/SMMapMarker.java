package com.melvarel.sdk;

import java.io.Serializable;

/**
 * A marker of a map message.
 */
public class SMMapMarker implements Serializable {
    static final long serialVersionUID = 1l;

    public double latitude;
    public double longitude;
    public String title;
    public String description;
}
