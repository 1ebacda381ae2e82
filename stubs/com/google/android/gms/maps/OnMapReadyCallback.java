// Stand-in for Google Maps (a renderer, not served). Only the members the SDK calls.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
