// Stand-in for Google Maps (a renderer, not served). Only the members the SDK calls.
package com.google.android.gms.maps.model;

public class LatLngBounds {
    public static final class Builder {
        public Builder include(LatLng point) {
            return this;
        }
    }
}
