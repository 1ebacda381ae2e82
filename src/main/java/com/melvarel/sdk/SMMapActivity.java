/*
 * Shows a Google map for the inherited message. On create, it picks a layout, passes it to the
 * parent activity and asks the map fragment for the map asynchronously. When the map arrives, it
 * checks the location permission, turns on zoom controls and places one marker for each entry of
 * the message body. A later permission answer switches the my-location layer on or off, so
 * onMapReady must already have stored the map. Menu selections either close the activity or go to
 * the parent's button action handler.
 */
package com.melvarel.sdk;

import android.Manifest;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.PermissionChecker;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Activity to display maps using Google Maps SDK
 */
public class SMMapActivity extends MainActivity implements OnMapReadyCallback {
    /**
     * Google map
     */
    GoogleMap googleMap;

    /**
     * Finds the map fragment by its resource id; onCreate calls it only after superOnCreate has
     * received the chosen layout.
     */
    MapFragment getMapFragment() {
        return (MapFragment) getFragmentManager().findFragmentById(R.id.map);
    }

    /**
     * Builds a new manager on each call; onMapReady calls it once for each map delivery.
     */
    PermissionManager getPermissionManager() {
        return new PermissionManager(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int layout;

        // Probes at runtime for the design library: if CoordinatorLayout loads, the newer layout
        // is used, and any exception falls back to the older one.
        try {
            Class.forName("android.support.design.widget.CoordinatorLayout");
            layout = R.layout.activity_map;
        } catch (Exception e) {
            layout = R.layout.activity_map_old;
        }

        superOnCreate(savedInstanceState, layout);

        MapFragment mapFragment = getMapFragment();

        // The map comes back later through onMapReady, so googleMap stays null until that callback
        // runs.
        mapFragment.getMapAsync(this);
    }

    void superOnCreate(Bundle savedInstanceState, int layout) {
        super.onCreate(savedInstanceState, layout);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        SMMapMarker[] markers;
        PermissionManager permissionManager;
        String[] permissions;

        permissionManager = getPermissionManager();
        permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        this.googleMap = googleMap;

        // When this check returns true, the location layer is enabled now; otherwise the code
        // relies on onRequestPermissionsResult matching the same integer resource as the request
        // code.
        if (permissionManager.checkAndManagePermissions(findViewById(R.id.map), R.string.sm_permission_explanation_location, permissions, getResources().getInteger(R.integer.sm_permission_request_location))) {
            this.googleMap.setMyLocationEnabled(true);
        }

        this.googleMap.getUiSettings().setZoomControlsEnabled(true);

        // A String body carries no markers, so only a non-String body is cast to a marker array.
        if (message != null && message.body != null && !message.body.getClass().equals(String.class)) {
            LatLngBounds.Builder boundsBuilder;

            markers = (SMMapMarker[]) message.body;
            boundsBuilder = new LatLngBounds.Builder();

            // Each entry becomes one map marker, with its description as the snippet, and its
            // point is also added to the bounds builder.
            for (SMMapMarker marker : markers) {
                LatLng latLng = new LatLng(marker.latitude, marker.longitude);

                boundsBuilder.include(latLng);

                this.googleMap.addMarker(new MarkerOptions().title(marker.title).snippet(marker.description).position(latLng));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The layer is enabled when the code matches and either result is granted, and disabled
        // otherwise; for example, a matching code with results {DENIED, GRANTED} enables it.
        if (requestCode == getResources().getInteger(R.integer.sm_permission_request_location)
                && grantResults.length > 0 && (grantResults[0] == PermissionChecker.PERMISSION_GRANTED || grantResults[1] == PermissionChecker.PERMISSION_GRANTED)) {
            googleMap.setMyLocationEnabled(true);
        } else {
            googleMap.setMyLocationEnabled(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id;

        id = item.getItemId();

        // The home button closes the activity and consumes the event; any other id runs
        // executeButtonAction and then falls through to the parent handler.
        if (id == android.R.id.home) {
            finish();
            return true;
        } else {
            executeButtonAction(id);
        }

        return superOnOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu, R.menu.menu_map);
    }
}
