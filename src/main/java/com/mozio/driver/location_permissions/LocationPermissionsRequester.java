/*
 * Asks for location permission on behalf of one caller and routes the system's answer back to it.
 * checkLocationPermissions either answers at once or stores the listener and starts a request with
 * code 1. onRequestPermissionsResult then matches that code and reports granted or denied to the
 * stored listener.
 */
package com.mozio.driver.location_permissions;

import io.flutter.app.FlutterActivity;

import unnamed.LocationPermissionHelper;
import unnamed.LocationPermissionsListener;

/**
 * An activity that asks for location permission and tells one listener the answer.
 */
public abstract class LocationPermissionsRequester extends FlutterActivity {
    private static final int LOCATION_PERMISSION_REQUEST = 1;

    private final LocationPermissionHelper helper = new LocationPermissionHelper();

    /**
     * Only one waiting caller is kept; a second call made before the answer arrives replaces the
     * first, and the first never hears back.
     */
    private LocationPermissionsListener listener;

    /**
     * With permission held the listener hears granted at once; otherwise it is kept until the
     * answer to the request arrives.
     */
    public void checkLocationPermissions(LocationPermissionsListener listener) {
        if (helper.hasLocationPermission(this)) {
            listener.onPermissionsGranted();
            return;
        }
        this.listener = listener;
        helper.requestLocationPermission(this, LOCATION_PERMISSION_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results with another request code, or results that arrive when no listener has waited,
        // go only to the superclass.
        if (requestCode != LOCATION_PERMISSION_REQUEST || listener == null) return;

        if (helper.allGranted(grantResults)) {
            listener.onPermissionsGranted();
        } else {
            listener.onPermissionsDenied();
        }
    }
}
